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
    private Response tapTapRoute(Request r) throws Exception {
        return null;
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
