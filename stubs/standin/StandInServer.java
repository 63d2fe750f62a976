// Stand-in for the game's servers (XD SDK, ads, TapTap, diagnostics; none can be reached from here).
// A JDK HttpServer on loopback at a free port; start() points the project's own HTTP classes at it
// through the system property "xd.server". It answers by path, computing each answer from the
// request and from what it keeps in memory; every request it received is kept in `requests`.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {

    /** One request as the server received it. */
    public static class Request {
        public String method;
        public String path;
        public String query;
        public String body;
        public Map<String, String> headers = new LinkedHashMap<>();
        /** query and form parameters together */
        public Map<String, String> params = new LinkedHashMap<>();

        public String param(String name) {
            return params.get(name);
        }
    }

    /** An answer: status and body text. */
    public static class Response {
        public final int status;
        public final String body;

        /** set for a binary answer (an image): sent instead of body, with this type */
        public String contentType;
        public byte[] bytes;

        public Response(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public Response(int status, String body, String contentType, byte[] bytes) {
            this(status, body);
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    private StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        Map<String, Object> contract = new LinkedHashMap<>();
        contract.put("url", base() + "/privacy");
        contract.put("lastUpdated", 1600000000L);
        appInfo.put("contract_url", contract);
    }

    /** Starts a server and points the "xd.server" setting at it. */
    public static StandInServer start() throws IOException {
        StandInServer s = new StandInServer();
        System.setProperty("xd.server", s.base());
        return s;
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        System.clearProperty("xd.server");
        server.stop(0);
    }

    /** The last request received on that path, or null. */
    public Request last(String path) {
        synchronized (requests) {
            for (int i = requests.size() - 1; i >= 0; i--) {
                if (requests.get(i).path.equals(path)) return requests.get(i);
            }
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        Request r = new Request();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        r.query = ex.getRequestURI().getRawQuery();
        r.body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        for (String h : ex.getRequestHeaders().keySet()) r.headers.put(h, ex.getRequestHeaders().getFirst(h));
        parseForm(r.query, r.params);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) parseForm(r.body, r.params);
        requests.add(r);
        Response res;
        try {
            res = route(r);
        } catch (Exception e) {
            res = new Response(500, "{\"error\":\"" + e + "\"}");
        }
        if (res == null) res = new Response(404, "{\"error\":\"not found\"}");
        byte[] out = res.bytes != null ? res.bytes : res.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", res.contentType != null ? res.contentType
                : res.body.startsWith("{") || res.body.startsWith("[")
                ? "application/json;charset=utf-8" : "text/plain;charset=utf-8");
        ex.sendResponseHeaders(res.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Response route(Request r) throws Exception {
        Response res = adsRoute(r);
        if (res == null) res = tapTapRoute(r);
        if (res == null) res = xdRoute(r);
        if (res == null) res = payRoute(r);
        if (res == null) res = accountRoute(r);
        if (res == null) res = diagnosticsRoute(r);
        return res;
    }

    // ---- ads SDK routes ----
    // GET /v3/sdk/get_ad_parameter?client_id=..&name=..: the ad account of that game and channel,
    // GDT when the name says "gdt", else TT (Toutiao), encrypted as com.xd.ads DecodeUtil decrypts it.
    private Response adsRoute(Request r) throws Exception {
        if (!r.path.equals("/v3/sdk/get_ad_parameter")) return null;
        String clientId = r.param("client_id");
        String name = r.param("name");
        if (clientId == null || clientId.isEmpty() || name == null || name.isEmpty()) {
            return new Response(400, "{\"error\":\"client_id and name are required\"}");
        }
        org.json.JSONObject param = new org.json.JSONObject();
        if (name.toLowerCase().contains("gdt")) {
            param.put("channelName", "GDT");
            param.put("userActionSetId", adAppId(clientId));
            param.put("secretKey", adSecretKey(clientId, name));
        } else {
            param.put("channelName", "TT");
            param.put("appName", clientId);
            param.put("appID", adAppId(clientId));
            param.put("channel", name);
        }
        org.json.JSONArray plain = new org.json.JSONArray().put(new org.json.JSONObject().put("parameter", param.toString()));
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE,
                new javax.crypto.spec.SecretKeySpec(md5(ADS_DECODE_KEY.getBytes(StandardCharsets.UTF_8)), "AES"),
                new javax.crypto.spec.IvParameterSpec(new byte[16]));
        String encrypted = java.util.Base64.getEncoder().encodeToString(cipher.doFinal(plain.toString().getBytes(StandardCharsets.UTF_8)));
        return new Response(200, new org.json.JSONObject().put("parameter_str", encrypted).toString());
    }

    /** The key com.xd.ads DecodeUtil uses (AES-128, key = MD5 of it, zero IV). */
    private static final String ADS_DECODE_KEY = "YOUR_DECODE_KEY";

    /** The ad app id (TT appID, GDT userActionSetId) the server gives a game's client_id. */
    public static String adAppId(String clientId) {
        return String.valueOf(100000 + Math.floorMod(clientId.hashCode(), 900000));
    }

    /** The GDT secret key the server gives a game's client_id on that channel name. */
    public static String adSecretKey(String clientId, String name) throws Exception {
        return md5Hex(clientId + "/" + name);
    }

    private static byte[] md5(byte[] in) throws Exception {
        return java.security.MessageDigest.getInstance("MD5").digest(in);
    }

    private static String md5Hex(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : md5(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    // ---- TapTap routes ----
    // TapTap accounts by token id (kid): the MAC token and the profile; the app board's articles, newest first.
    private final java.util.Map<String, org.json.JSONObject> tapTapAccounts = new java.util.concurrent.ConcurrentHashMap<>();
    private final List<org.json.JSONObject> tapTapArticles = Collections.synchronizedList(new ArrayList<>());
    private static final int TAPTAP_BOARD_PAGE = 10;

    /** What TapTap gives its app when a user signs in: a new account with this name and its MAC token. */
    public org.json.JSONObject tapTapSignIn(String name) throws Exception {
        int n = tapTapAccounts.size() + 1;
        org.json.JSONObject token = new org.json.JSONObject()
                .put("kid", "kid-" + n + "-" + Long.toHexString(System.nanoTime()))
                .put("access_token", "at-" + Long.toHexString(Double.doubleToLongBits(Math.random())))
                .put("token_type", "mac")
                .put("mac_key", "mk-" + Long.toHexString(Double.doubleToLongBits(Math.random())))
                .put("mac_algorithm", "hmac-sha-1");
        org.json.JSONObject profile = new org.json.JSONObject()
                .put("name", name)
                .put("avatar", "https://img.example/avatar/" + n + ".png")
                .put("openid", "openid-" + n)
                .put("unionid", "unionid-" + n)
                .put("is_certified", false);
        tapTapAccounts.put(token.getString("kid"), new org.json.JSONObject().put("token", token).put("profile", profile));
        return token;
    }

    /** Posts an article on the app board; it becomes the newest. */
    public org.json.JSONObject addTapTapArticle(String title) throws Exception {
        int id = tapTapArticles.size() + 1;
        org.json.JSONObject article = new org.json.JSONObject()
                .put("id", String.valueOf(id))
                .put("title", title)
                .put("summary", "About " + title)
                .put("banner", "https://img.example/board/" + id + ".png")
                .put("uri", "tapitk://forum/topic?id=" + id)
                .put("created_time", System.currentTimeMillis() / 1000);
        tapTapArticles.add(0, article);
        return article;
    }

    private Response tapTapRoute(Request r) throws Exception {
        switch (r.path) {
            case "/account/profile/v1": {
                org.json.JSONObject account = tapTapAccount(r);
                if (account == null) return tapTapError(401, "invalid token");
                return new Response(200, new org.json.JSONObject().put("success", true)
                        .put("data", account.getJSONObject("profile")).toString());
            }
            case "/account/certify-idcard/v1": {
                org.json.JSONObject account = tapTapAccount(r);
                if (account == null) return tapTapError(401, "invalid token");
                String name = r.param("real_name"), idcard = r.param("idcard");
                if (name == null || name.isEmpty() || !validIdCard(idcard)) return tapTapError(400, "invalid name or idcard");
                account.getJSONObject("profile").put("is_certified", true);
                return new Response(200, new org.json.JSONObject().put("success", true)
                        .put("data", account.getJSONObject("profile")).toString());
            }
            case "/app-board/v1/list": {
                String clientId = r.param("client_id");
                if (clientId == null || clientId.isEmpty()) return tapTapError(400, "client_id required");
                int from = r.param("from") == null ? 0 : Integer.parseInt(r.param("from"));
                org.json.JSONArray list = new org.json.JSONArray();
                int total;
                synchronized (tapTapArticles) {
                    total = tapTapArticles.size();
                    for (int i = from; i < Math.min(total, from + TAPTAP_BOARD_PAGE); i++) list.put(tapTapArticles.get(i));
                }
                String prev = from + TAPTAP_BOARD_PAGE < total
                        ? "http://" + r.headers.get("Host") + r.path + "?client_id=" + clientId + "&from=" + (from + TAPTAP_BOARD_PAGE) : null; // the last page has no prev
                return new Response(200, new org.json.JSONObject().put("success", true).put("data", new org.json.JSONObject()
                        .put("list", list).put("paging", new org.json.JSONObject().put("prev", prev))).toString());
            }
            default:
                return null;
        }
    }

    private static Response tapTapError(int status, String msg) throws Exception {
        return new Response(status, new org.json.JSONObject().put("success", false)
                .put("data", new org.json.JSONObject().put("code", status).put("msg", msg)).toString());
    }

    /** The account whose MAC token signed this request (OAuth 2.0 MAC: ts, nonce, method, URI, host, port, ext). */
    private org.json.JSONObject tapTapAccount(Request r) throws Exception {
        String auth = r.headers.get("Authorization");
        if (auth == null || !auth.startsWith("MAC ")) return null;
        Map<String, String> fields = new LinkedHashMap<>();
        for (String part : auth.substring(4).split(",")) {
            int i = part.indexOf('=');
            if (i > 0) fields.put(part.substring(0, i).trim(), part.substring(i + 1).trim().replace("\"", ""));
        }
        org.json.JSONObject account = fields.get("id") == null ? null : tapTapAccounts.get(fields.get("id"));
        if (account == null) return null;
        org.json.JSONObject token = account.getJSONObject("token");
        String host = r.headers.get("Host");
        int colon = host.lastIndexOf(':');
        String normalized = fields.get("ts") + "\n" + fields.get("nonce") + "\n" + r.method + "\n" + r.path
                + (r.query == null ? "" : "?" + r.query) + "\n" + host.substring(0, colon) + "\n" + host.substring(colon + 1) + "\n\n";
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
        mac.init(new javax.crypto.spec.SecretKeySpec(token.getString("mac_key").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = java.util.Base64.getEncoder().encodeToString(mac.doFinal(normalized.getBytes(StandardCharsets.UTF_8)));
        return expected.equals(fields.get("mac")) ? account : null;
    }

    /** An 18-character resident ID number with its GB 11643 check character. */
    private static boolean validIdCard(String id) {
        if (id == null || !id.matches("\\d{17}[\\dXx]")) return false;
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * weights[i];
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
    }

    // ---- XD SDK routes ----
    // Account service of the XD SDK (XDLoginService, XDCountTimeService, VerificationHelper, XDCore.initSDK).
    // Every answer is JSON; an error is {"error": code, "error_description": message} with a 4xx status,
    // except the password login, which answers 200 with "error" (and "needCaptcha") as its page expects.

    /** One XD account (a guest has site "" and its id is also its token). */
    public static class XdUser {
        public String id;
        public String username;
        public String password;
        public String name;
        /** "" guest, "1" XD account, "3" QQ, "8" WeChat, "9" TapTap, "10" Apple */
        public String site;
        public String areaCode = "";
        public String phone = "";
        public int authorizState;
        /** a password login must be confirmed with an SMS code sent to the bound phone */
        public boolean twoFactor;
        /** seconds of play a day, -1 = no limit */
        public int playLimit = -1;
        public int played;
    }

    /** Fields of GET /v3/sdk/appid_info (contract_url: a map of url and lastUpdated); a test may change them before initSDK. */
    public final Map<String, Object> appInfo = new LinkedHashMap<>();
    {
        appInfo.put("wx_appid", "wx-standin");
        appInfo.put("qq_appid", "1100000");
        appInfo.put("alipay_ename", "standin");
        appInfo.put("wx_qrcode_appid", "wx-qrcode-standin");
        appInfo.put("kf_app", "standin");
        appInfo.put("relation_confirmed", "1");
        appInfo.put("tapdb_appid", "tapdb-standin");
        appInfo.put("taptap_client_id", "taptap-standin");
        appInfo.put("kefu_link", "");
        appInfo.put("pingpp_appid", "app_standin");
        appInfo.put("need_login_shiming", 0);
        appInfo.put("need_charge_shiming", 0);
        appInfo.put("need_register_shiming", 0);
        appInfo.put("need_bind_mobile", 0);
        appInfo.put("apple_client_id", "com.example.standin");
        appInfo.put("game_name", "StandInGame");
    }
    /** users by id */
    public final Map<String, XdUser> xdUsers = Collections.synchronizedMap(new LinkedHashMap<>());
    /** access token (or guest id) -> user id */
    public final Map<String, String> xdTokens = Collections.synchronizedMap(new LinkedHashMap<>());
    /** WeChat / Apple refresh token -> user id */
    public final Map<String, String> xdRefreshTokens = Collections.synchronizedMap(new LinkedHashMap<>());
    /** "provider:identity" -> user id */
    public final Map<String, String> xdThirdParty = Collections.synchronizedMap(new LinkedHashMap<>());
    /** phone (without area code), or the uid of a two-factor login -> the last SMS code sent */
    public final Map<String, String> smsCodes = Collections.synchronizedMap(new LinkedHashMap<>());
    /** failed password logins per username; from captchaAfter on a captcha is needed */
    public final Map<String, Integer> failedLogins = Collections.synchronizedMap(new LinkedHashMap<>());
    public int captchaAfter = 3;
    /** text of the last captcha image served */
    public volatile String captcha;
    private int xdSeq;

    /** Creates an XD account ("1") that can log in with that password. */
    public synchronized XdUser addUser(String username, String password) {
        XdUser u = newUser("1");
        u.username = username;
        u.password = password;
        u.name = username;
        return u;
    }

    /** The last SMS code sent to that phone (or for that two-factor uid), or null. */
    public String lastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** The user an access token (or guest id) belongs to, or null. */
    public XdUser userByToken(String token) {
        String id = token == null ? null : xdTokens.get(token);
        return id == null ? null : xdUsers.get(id);
    }

    public XdUser userByName(String username) {
        synchronized (xdUsers) {
            for (XdUser u : xdUsers.values()) if (username.equals(u.username)) return u;
        }
        return null;
    }

    private Response xdRoute(Request r) throws Exception {
        switch (r.path) {
            case "/v3/sdk/appid_info": return xdAppInfo(r);
            case "/v1/sdk/game_name": return ok(json("game_name", appInfo.get("game_name")));
            case "/v1/guests": return xdGuest(r);
            case "/v1/user": return xdUserInfo(r);
            case "/v1/user/session": return xdSession(r);
            case "/v1/user/auto_login_url": return xdAutoLoginUrl(r);
            case "/v1/authorizations": return xdPasswordLogin(r);
            case "/v1/users": return xdRegister(r);
            case "/v1/authorizations/weixin": return xdThirdLogin(r, "weixin", "8");
            case "/v1/authorizations/qq": return xdThirdLogin(r, "qq", "3");
            case "/v1/authorizations/apple": return xdThirdLogin(r, "apple", "10");
            case "/v1/authorizations/taptap": return xdThirdLogin(r, "taptap", "9");
            case "/v1/sms/send": return xdSendSms(r);
            case "/v1/user/play_time": return xdPlayTime(r);
            case "/v1/user/play_time_end": return xdPlayTimeEnd(r);
            case "/security/captcha/refresh/": return xdCaptcha();
            default: return null;
        }
    }

    private Response xdAppInfo(Request r) {
        if (empty(r.param("client_id"))) return error(400, "invalid_client", "client_id is missing");
        return ok(json(pairs(appInfo)));
    }

    private synchronized Response xdGuest(Request r) {
        if (empty(r.param("client_id"))) return error(400, "invalid_client", "client_id is missing");
        XdUser g = newUser("");
        g.name = "游客" + g.id;
        xdTokens.put(g.id, g.id);
        return ok(json("id", g.id));
    }

    private Response xdUserInfo(Request r) {
        XdUser u = userByToken(r.param("access_token"));
        if (u == null) return error(401, "invalid_token", "登录已失效，请重新登录");
        return ok(userJson(u));
    }

    private Response xdSession(Request r) {
        String cookies = r.headers.get("Cookie");
        if (cookies != null) {
            for (String c : cookies.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && userByToken(kv[1]) != null && !userByToken(kv[1]).site.isEmpty()) {
                    return ok(tokenJson(userByToken(kv[1]), kv[1]));
                }
            }
        }
        return error(401, "no_session", "未登录");
    }

    private Response xdAutoLoginUrl(Request r) {
        XdUser u = userByToken(r.param("access_token"));
        if (u == null) return error(401, "invalid_token", "登录已失效，请重新登录");
        return ok(json("url", base() + "/sdk/auto_login?access_token=" + r.param("access_token") + "&redirect="));
    }

    private synchronized Response xdPasswordLogin(Request r) {
        String username = r.param("username");
        XdUser u = username == null ? null : userByName(username);
        int failed = failedLogins.getOrDefault(String.valueOf(username), 0);
        if (failed >= captchaAfter) {
            if (empty(r.param("captcha"))) return ok(json("error", "请输入验证码", "needCaptcha", true));
            if (!r.param("captcha").equalsIgnoreCase(captcha)) return ok(json("error", "验证码错误", "needCaptcha", true));
        }
        if (u == null || !u.password.equals(r.param("password"))) {
            failedLogins.put(String.valueOf(username), failed + 1);
            return ok(json("error", "用户名或密码错误", "needCaptcha", failed + 1 >= captchaAfter));
        }
        failedLogins.remove(username);
        if (u.twoFactor) {
            if (empty(r.param("code"))) {
                return ok(json("two_auth", true, "uid", u.id, "phone", mask(u.phone)));
            }
            if (!r.param("code").equals(smsCodes.get(u.id))) return ok(json("error", "短信验证码错误"));
            smsCodes.remove(u.id);
        }
        return ok(tokenJson(u, issueToken(u)));
    }

    private synchronized Response xdRegister(Request r) {
        String username = r.param("username");
        String password = r.param("password");
        if (empty(username) || empty(password)) return error(400, "invalid_request", "用户名和密码不能为空");
        if (userByName(username) != null) return error(400, "username_taken", "用户名已被注册");
        String mobile = r.param("mobile");
        if (mobile != null) {
            if (empty(r.param("code")) || !r.param("code").equals(smsCodes.get(mobile))) {
                return error(400, "invalid_code", "短信验证码错误");
            }
            smsCodes.remove(mobile);
        } else if (!password.equals(r.param("password_confirmation"))) {
            return error(400, "invalid_request", "两次输入的密码不一致");
        }
        XdUser u = addUser(username, password);
        if (mobile != null) {
            u.phone = mobile;
            u.areaCode = r.param("area_code") == null ? "" : r.param("area_code");
        }
        return ok(tokenJson(u, issueToken(u)));
    }

    /** A third-party login: by the platform's credentials, or by a refresh token issued before. */
    private synchronized Response xdThirdLogin(Request r, String provider, String site) {
        String identity;
        String rt = r.param("refresh_token");
        if (!empty(rt)) {
            String id = xdRefreshTokens.get(rt);
            if (id == null) return error(401, "invalid_grant", "授权已过期，请重新登录");
            XdUser u = xdUsers.get(id);
            return ok(tokenJson(u, issueToken(u), "refresh_token", rt));
        }
        switch (provider) {
            case "weixin": identity = r.param("code"); break;
            case "qq": identity = empty(r.param("access_token")) ? null : r.param("openid"); break;
            case "apple": identity = empty(r.param("id_token")) ? r.param("code") : r.param("id_token"); break;
            default: identity = empty(r.param("mac_key")) || empty(r.param("access_token")) ? null : r.param("kid");
        }
        if (empty(identity)) return error(400, "invalid_grant", "授权失败");
        String key = provider + ":" + identity;
        String id = xdThirdParty.get(key);
        XdUser u = id == null ? null : xdUsers.get(id);
        if (u == null) {
            u = newUser(site);
            u.name = provider + "_" + u.id;
            xdThirdParty.put(key, u.id);
        }
        String refresh = provider + "-rt-" + (++xdSeq);
        xdRefreshTokens.put(refresh, u.id);
        return ok(tokenJson(u, issueToken(u), "refresh_token", refresh));
    }

    /** Sends a code to area_code+mobile, or (uid) to the phone of a two-factor login. */
    private synchronized Response xdSendSms(Request r) {
        String uid = r.param("uid");
        if (!empty(uid)) {
            XdUser u = xdUsers.get(uid);
            if (u == null || u.phone.isEmpty()) return error(400, "invalid_user", "用户不存在");
            smsCodes.put(uid, newCode());
            return ok(json("mobile", mask(u.phone)));
        }
        String mobile = r.param("mobile");
        if (empty(mobile) || !mobile.matches("\\d{5,15}")) return error(400, "invalid_mobile", "手机号码格式错误");
        if ("bind".equals(r.param("type"))) {
            XdUser me = userByToken(r.param("access_token"));
            if (me == null) return error(401, "invalid_token", "登录已失效，请重新登录");
            if (phoneTaken(mobile, me)) return error(400, "mobile_taken", "该手机号已绑定其他账号");
        }
        smsCodes.put(mobile, newCode());
        return ok(json("mobile", mask(mobile)));
    }

    /** Adds play_seconds to the user's play time; answers what is left and which pop-up to show. */
    private synchronized Response xdPlayTime(Request r) {
        XdUser u = userByToken(r.param("access_token"));
        if (u == null) return error(401, "invalid_token", "登录已失效，请重新登录");
        int add = 0;
        try {
            add = Math.max(0, Integer.parseInt(r.param("play_seconds")));
        } catch (Exception ignored) {
        }
        u.played += add;
        return ok(playJson(u));
    }

    /** The countdown pop-up closed (background, login change, logout or time up): answers the play state. */
    private synchronized Response xdPlayTimeEnd(Request r) {
        XdUser u = userByToken(r.param("access_token"));
        if (u == null) return error(401, "invalid_token", "登录已失效，请重新登录");
        return ok(playJson(u));
    }

    private Response xdCaptcha() {
        captcha = String.valueOf(1000 + new java.util.Random().nextInt(9000));
        return new Response(200, "", "image/png", CAPTCHA_PNG);
    }

    /** The avatar, a 64x64 PNG of one colour, and the captcha image, a 120x40 one of another. */
    private static final byte[] AVATAR_PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAIAAAAlC+aJAAAAT0lEQVR42u3PQQkAAAgEsAtqA0sazQi+hcEKLNXzWgQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQELgt9NnFpXFqM9wAAAABJRU5ErkJggg==");
    private static final byte[] CAPTCHA_PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAHgAAAAoCAIAAAC6iKlyAAAAUElEQVR42u3QQQ0AAAgEoGtoevNoC+eDjQRkujgQBaJFI1q0aAuiRSNatGgLokUjWrRoRItGtGjRiBaNaNGiES0a0aJFI1o0okWLRrRoRP+zor8SmSA4eQ8AAAAASUVORK5CYII=");

    private String playJson(XdUser u) {
        int remain = u.playLimit < 0 ? -1 : Math.max(0, u.playLimit - u.played);
        int showType = u.playLimit < 0 ? 0 : (u.site.isEmpty() ? 1 : 2);
        return json("remain_time", remain, "show_type", showType, "title", "健康游戏提示",
                "final_desc", u.site.isEmpty() ? "您的游戏体验时间已用完" : "您今日游戏时间已用完", "interval", 60);
    }

    /** Whether another user than me has that phone. */
    private boolean phoneTaken(String mobile, XdUser me) {
        synchronized (xdUsers) {
            for (XdUser u : xdUsers.values()) if (u != me && mobile.equals(u.phone)) return true;
        }
        return false;
    }

    private XdUser newUser(String site) {
        XdUser u = new XdUser();
        u.id = String.valueOf(100000 + (++xdSeq));
        u.site = site;
        xdUsers.put(u.id, u);
        return u;
    }

    private String issueToken(XdUser u) {
        String t = "xdt-" + u.id + "-" + (++xdSeq);
        xdTokens.put(t, u.id);
        return t;
    }

    private static String tokenJson(XdUser u, String token, Object... more) {
        Object[] kv = new Object[4 + more.length];
        kv[0] = "access_token";
        kv[1] = token;
        kv[2] = "user_id";
        kv[3] = u.id;
        System.arraycopy(more, 0, kv, 4, more.length);
        return json(kv);
    }

    private static String userJson(XdUser u) {
        return json("id", u.id, "name", u.name, "site", u.site, "xd_id", u.site.equals("1") ? u.id : "",
                "phone", u.phone, "authoriz_state", u.authorizState, "tmp_to_xd", false);
    }

    private static String newCode() {
        return String.valueOf(100000 + new java.util.Random().nextInt(900000));
    }

    private static String mask(String phone) {
        return phone.length() < 7 ? phone : phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static Response ok(String body) {
        return new Response(200, body);
    }

    private static Response error(int status, String error, String description) {
        return new Response(status, json("error", error, "error_description", description));
    }

    /** A JSON value written as is. */
    private static class Raw {
        final String json;

        Raw(String json) {
            this.json = json;
        }
    }

    private static Object[] pairs(Map<?, ?> map) {
        List<Object> kv = new ArrayList<>();
        synchronized (map) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                kv.add(e.getKey());
                kv.add(e.getValue());
            }
        }
        return kv.toArray();
    }

    /** {"k": v, ...} from key, value pairs (String, Number, Boolean, Raw, Map). */
    private static String json(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (sb.length() > 1) sb.append(',');
            sb.append(quote(String.valueOf(kv[i]))).append(':');
            Object v = kv[i + 1];
            if (v instanceof Raw) sb.append(((Raw) v).json);
            else if (v instanceof Map) sb.append(json(pairs((Map<?, ?>) v)));
            else if (v instanceof Number || v instanceof Boolean) sb.append(v);
            else if (v == null) sb.append("null");
            else sb.append(quote(v.toString()));
        }
        return sb.append('}').toString();
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    // ---- XD pay routes ----
    // The pay screen's server side (XDServerService, XDPayActivity): orders for the logged-in user or
    // guest, the Alipay app's signed order string, the Ping++ charge (WeChat) of an order.

    /** One order made by create_order / create_temp_order. */
    public static class XdOrder {
        public String id, userId, clientId, gameOrderId, paymentType, subPayment, productId;
        public java.math.BigDecimal amount;
    }

    /** orders by id */
    public final Map<String, XdOrder> orders = Collections.synchronizedMap(new LinkedHashMap<>());
    /** user id -> the most (yuan) one order of that user may be; a larger order is refused with a notice */
    public final Map<String, java.math.BigDecimal> purchaseLimits = Collections.synchronizedMap(new LinkedHashMap<>());

    private Response payRoute(Request r) throws Exception {
        switch (r.path) {
            case "/v1/sdk/create_order": return payCreateOrder(r, r.param("access_token"));
            case "/v1/sdk/create_temp_order": return payCreateOrder(r, r.param("temp_uid"));
            case "/v2/sdk/alipay_unified_order": return payAlipaySign(r);
            case "/v1/sdk/pingpp_charge": return payPingppCharge(r);
            default: return null;
        }
    }

    private synchronized Response payCreateOrder(Request r, String token) {
        XdUser u = userByToken(token);
        if (u == null) return error(401, "invalid_token", "登录已失效，请重新登录");
        if (empty(r.param("client_id")) || empty(r.param("order_id"))) return error(400, "invalid_request", "参数错误");
        java.math.BigDecimal amount;
        try {
            amount = new java.math.BigDecimal(r.param("amount")).setScale(2, java.math.RoundingMode.UNNECESSARY);
        } catch (Exception e) {
            return error(400, "invalid_amount", "金额错误");
        }
        if (amount.signum() <= 0) return error(400, "invalid_amount", "金额错误");
        java.math.BigDecimal limit = purchaseLimits.get(u.id);
        if (limit != null && amount.compareTo(limit) > 0) {
            return ok("[" + json("title", "充值限制", "msg", "根据防沉迷规定，您单次充值不能超过" + limit.toPlainString() + "元") + "]");
        }
        XdOrder o = new XdOrder();
        o.id = "xdo" + (++xdSeq);
        o.userId = u.id;
        o.clientId = r.param("client_id");
        o.gameOrderId = r.param("order_id");
        o.paymentType = r.param("paymentType");
        o.subPayment = r.param("subPayment");
        o.productId = r.param("product_id");
        o.amount = amount;
        orders.put(o.id, o);
        return ok(json("id", o.id, "appAmount", amount.toPlainString(), "order_id", o.gameOrderId,
                "paymentType", o.paymentType, "product_id", o.productId == null ? "" : o.productId));
    }

    /** Signs an order for the Alipay app: the request's sign is MD5 of its sorted fields (as XDServerService makes it). */
    private Response payAlipaySign(Request r) throws Exception {
        XdOrder o = empty(r.param("id")) ? null : orders.get(r.param("id"));
        if (o == null) return error(404, "invalid_order", "订单不存在");
        String[] keys = {"amount", "body", "client_id", "id", "notify_url", "subject"};
        StringBuilder signed = new StringBuilder();
        for (String k : keys) signed.append(signed.length() == 0 ? "" : "&").append(k).append('=').append(r.param(k) == null ? "" : r.param(k));
        if (!md5Hex(signed.toString()).equals(r.param("sign"))) return error(400, "invalid_sign", "签名错误");
        if (!o.clientId.equals(r.param("client_id")) || o.amount.compareTo(new java.math.BigDecimal(r.param("amount"))) != 0) {
            return error(400, "invalid_order", "订单信息不符");
        }
        String subject = URLDecoder.decode(r.param("subject"), "UTF-8");
        String biz = json("out_trade_no", o.id, "total_amount", o.amount.toPlainString(), "subject", subject,
                "body", r.param("body"), "product_code", "QUICK_MSECURITY_PAY");
        String orderStr = "app_id=" + o.clientId + "&biz_content=" + java.net.URLEncoder.encode(biz, "UTF-8")
                + "&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&version=1.0";
        return ok(json("env", "sandbox", "orderStr", orderStr + "&sign=" + md5Hex(orderStr)));
    }

    /** A Ping++ charge for an order of the user whose token comes with it. */
    private Response payPingppCharge(Request r) {
        XdOrder o = empty(r.param("order_id")) ? null : orders.get(r.param("order_id"));
        if (o == null) return error(404, "invalid_order", "订单不存在");
        XdUser u = userByToken(r.param("access_token"));
        if (u == null || !u.id.equals(o.userId)) return error(401, "invalid_token", "登录已失效，请重新登录");
        String channel = empty(o.subPayment) ? "wx" : o.subPayment;
        String charge = "ch_" + o.id;
        return ok(json("id", charge, "object", "charge", "app", String.valueOf(appInfo.get("pingpp_appid")),
                "channel", channel, "order_no", o.id, "amount", o.amount.movePointRight(2).intValueExact(),
                "currency", "cny", "subject", r.param("subject") == null ? "" : r.param("subject"),
                "body", r.param("body") == null ? "" : r.param("body"), "paid", false,
                "credential", new Raw(json("object", "credential", channel,
                        new Raw(json("appId", String.valueOf(appInfo.get("wx_appid")), "partnerId", o.clientId,
                                "prepayId", "wx" + o.id, "nonceStr", Long.toHexString(System.nanoTime()),
                                "timeStamp", System.currentTimeMillis() / 1000, "packageValue", "Sign=WXPay"))))));
    }

    // ---- XD account-screen routes (user centre, real name, bind mobile, privacy) ----
    // GET /ucenter/avatar.php?uid= (a user's id or XD id): the avatar, a PNG.
    // POST /v1/user/bind_mobile_and_shiming (form: access_token, realname, realid, area_code, mobile, code),
    // /v1/user/user_fcm_set (form: access_token, is_tmp, realname, realid) and /v1/user/bind_mobile
    // (JSON: access_token, area_code, mobile, code): set the real name and/or the phone of the token's user.
    // POST /v1/guests/bind (form: access_token of the account, guest_id): the guest's game goes to the account.
    /** guest id -> id of the account it was bound to */
    public final Map<String, String> boundGuests = Collections.synchronizedMap(new LinkedHashMap<>());
    /** user id -> the real name registered */
    public final Map<String, String> realNames = Collections.synchronizedMap(new LinkedHashMap<>());

    private Response accountRoute(Request r) throws Exception {
        switch (r.path) {
            case "/ucenter/avatar.php": return avatar(r);
            case "/v1/user/bind_mobile_and_shiming": return setRealNameAndPhone(r.params, true, true);
            case "/v1/user/user_fcm_set": return setRealNameAndPhone(r.params, true, false);
            case "/v1/user/bind_mobile": return setRealNameAndPhone(jsonParams(r.body), false, true);
            case "/v1/guests/bind": return bindGuest(r);
            default: return null;
        }
    }

    private Response avatar(Request r) {
        if (xdUsers.containsKey(String.valueOf(r.param("uid")))) return new Response(200, "", "image/png", AVATAR_PNG);
        return new Response(404, "");
    }

    private synchronized Response setRealNameAndPhone(Map<String, String> p, boolean realName, boolean phone) {
        XdUser u = userByToken(p.get("access_token"));
        if (u == null) return error(401, "invalid_token", "登录已失效，请重新登录");
        if (realName) {
            String name = p.get("realname");
            if (name == null || !name.matches("[\u4e00-\u9fa5·]{2,}")) return error(400, "invalid_realname", "姓名格式错误");
            if (!validIdCard(p.get("realid"))) return error(400, "invalid_realid", "身份证号码错误");
        }
        String mobile = p.get("mobile");
        if (phone) {
            if (empty(mobile) || !mobile.matches("\\d{5,15}")) return error(400, "invalid_mobile", "手机号码格式错误");
            if (empty(p.get("code")) || !p.get("code").equals(smsCodes.get(mobile))) return error(400, "invalid_code", "短信验证码错误");
            if (phoneTaken(mobile, u)) return error(400, "mobile_taken", "该手机号已绑定其他账号");
            smsCodes.remove(mobile);
            u.phone = mobile;
            u.areaCode = p.get("area_code") == null ? "" : p.get("area_code");
        }
        if (realName) {
            realNames.put(u.id, p.get("realname"));
            u.authorizState = 1;
        }
        return ok(userJson(u));
    }

    private synchronized Response bindGuest(Request r) {
        XdUser u = userByToken(r.param("access_token"));
        if (u == null) return error(401, "invalid_token", "登录已失效，请重新登录");
        XdUser g = xdUsers.get(String.valueOf(r.param("guest_id")));
        if (u.site.isEmpty() || g == null || !g.site.isEmpty()) return error(400, "invalid_guest", "游客账号不存在");
        if (boundGuests.containsKey(g.id)) return error(400, "guest_bound", "该游客账号已升级");
        boundGuests.put(g.id, u.id);
        xdTokens.remove(g.id);
        return ok(json("user_id", u.id, "guest_id", g.id));
    }

    private static Map<String, String> jsonParams(String body) throws Exception {
        Map<String, String> p = new LinkedHashMap<>();
        org.json.JSONObject o = new org.json.JSONObject(body == null || body.isEmpty() ? "{}" : body);
        for (java.util.Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String k = keys.next();
            p.put(k, o.optString(k));
        }
        return p;
    }

    // ---- diagnostics and config-report routes ----
    // GET /check.php: the hidden diagnostics upload; compares the SDK's settings with this game's
    // appid_info and answers the fields that differ. POST /check/config (JSON, ConfigParamsCheck):
    // checks the app's manifest report; code 0 when nothing is missing, else 1 with the problems.
    private Response diagnosticsRoute(Request r) throws Exception {
        switch (r.path) {
            case "/check.php": return diagnosticsCheck(r);
            case "/check/config": return configCheck(r);
            default: return null;
        }
    }

    /** The diagnostics field and the appid_info field it must equal. */
    private static final String[][] DIAGNOSTICS_FIELDS = {{"ename", "alipay_ename"}, {"wx_appid", "wx_appid"},
            {"wx_qrcode_appid", "wx_qrcode_appid"}, {"qq_appid", "qq_appid"}, {"kf_app", "kf_app"},
            {"pingpp_appid", "pingpp_appid"}, {"relation_confirmed", "relation_confirmed"}, {"taptap_appid", "taptap_client_id"}};

    private Response diagnosticsCheck(Request r) throws Exception {
        if (empty(r.param("xd_appid")) || empty(r.param("pkg"))) return error(400, "invalid_request", "xd_appid and pkg are required");
        org.json.JSONArray differ = new org.json.JSONArray();
        for (String[] f : DIAGNOSTICS_FIELDS) {
            if (!String.valueOf(appInfo.get(f[1])).equals(r.param(f[0]))) differ.put(f[0]);
        }
        return ok(new org.json.JSONObject().put("code", differ.length() == 0 ? 0 : 1).put("xd_appid", r.param("xd_appid"))
                .put("pkg", r.param("pkg")).put("differ", differ).toString());
    }

    private Response configCheck(Request r) throws Exception {
        org.json.JSONObject c = new org.json.JSONObject(r.body);
        org.json.JSONArray problems = new org.json.JSONArray();
        for (String k : new String[]{"appId", "packageName", "activities", "signatures"}) {
            if (c.optString(k).isEmpty() || c.optString(k).equals("[]")) problems.put("no " + k);
        }
        if (c.optBoolean("enableTapdb") && !c.optBoolean("hasTapDb")) problems.put("TapDB enabled but not in the app");
        return ok(new org.json.JSONObject().put("code", problems.length() == 0 ? 0 : 1).put("problems", problems).toString());
    }

    private static void parseForm(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i);
            String v = i < 0 ? "" : kv.substring(i + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
