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

        public Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    private StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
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
        byte[] out = res.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", res.body.startsWith("{") || res.body.startsWith("[")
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
        StringBuilder hex = new StringBuilder();
        for (byte b : md5((clientId + "/" + name).getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static byte[] md5(byte[] in) throws Exception {
        return java.security.MessageDigest.getInstance("MD5").digest(in);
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
                        ? "http://" + r.headers.get("Host") + r.path + "?client_id=" + clientId + "&from=" + (from + TAPTAP_BOARD_PAGE) : "";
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
    private Response xdRoute(Request r) throws Exception {
        return null;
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
