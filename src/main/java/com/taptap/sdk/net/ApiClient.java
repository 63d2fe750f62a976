package com.taptap.sdk.net;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.taptap.sdk.AccessToken;
import com.taptap.sdk.error.TapTapException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * HTTP calls of the TapTap SDK, run on a background thread and answered on the main thread. Authorized calls
 * carry an OAuth MAC header signed with the current access token's MAC key. With the system property
 * "xd.server" set, each request goes to that base with the URL's own path and query.
 */
public class ApiClient {

    public interface ResponseCallback<T> {
        void onSuccess(T response);

        void onFailure(Throwable ex);
    }

    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final SecureRandom random = new SecureRandom();

    public static void get(String url, Map<String, String> params, ResponseCallback<JSONObject> callback) {
        request("GET", withQuery(url, params), null, false, callback);
    }

    public static void getAuthorized(String url, Map<String, String> params, ResponseCallback<JSONObject> callback) {
        request("GET", withQuery(url, params), null, true, callback);
    }

    public static void postAuthorized(String url, Map<String, String> params, ResponseCallback<JSONObject> callback) {
        request("POST", url, encodeForm(params), true, callback);
    }

    private static void request(final String method, final String url, final String body, boolean authorized,
                                final ResponseCallback<JSONObject> callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final AccessToken token = authorized ? AccessToken.getCurrentAccessToken() : null;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL target = new URL(redirect(url));
                    HttpURLConnection connection = (HttpURLConnection) target.openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.setRequestMethod(method);
                    if (token != null) {
                        connection.setRequestProperty("Authorization", macHeader(token, method, target));
                    }
                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(body.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    int status = connection.getResponseCode();
                    String text;
                    try {
                        text = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
                    } finally {
                        connection.disconnect();
                    }
                    if (status < 200 || status >= 300) {
                        throw new TapTapException(text, status);
                    }
                    deliver(mainHandler, callback, new JSONObject(text), null);
                } catch (Exception e) {
                    deliver(mainHandler, callback, null, e);
                }
            }
        });
    }

    private static void deliver(Handler handler, final ResponseCallback<JSONObject> callback,
                                final JSONObject response, final Throwable error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (error != null) {
                    callback.onFailure(error);
                } else {
                    callback.onSuccess(response);
                }
            }
        });
    }

    private static String redirect(String url) throws IOException {
        String base = System.getProperty("xd.server");
        if (base == null || base.isEmpty()) {
            return url;
        }
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + new URL(url).getFile();
    }

    /** OAuth 2.0 MAC authorization: ts, nonce, method, request URI, host, port and an empty ext, signed. */
    private static String macHeader(AccessToken token, String method, URL url) throws Exception {
        String ts = String.valueOf(System.currentTimeMillis() / 1000);
        String nonce = Long.toHexString(random.nextLong());
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        String normalized = ts + "\n" + nonce + "\n" + method + "\n" + url.getFile() + "\n"
                + url.getHost() + "\n" + port + "\n" + "" + "\n";
        String algorithm = "hmac-sha-256".equalsIgnoreCase(token.mac_algorithm) ? "HmacSHA256" : "HmacSHA1";
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(token.mac_key.getBytes(StandardCharsets.UTF_8), algorithm));
        String signature = Base64.encodeToString(mac.doFinal(normalized.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        return String.format("MAC id=\"%s\",ts=\"%s\",nonce=\"%s\",mac=\"%s\"", token.kid, ts, nonce, signature);
    }

    private static String withQuery(String url, Map<String, String> params) {
        String query = encodeForm(params);
        if (query == null || query.isEmpty()) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    private static String encodeForm(Map<String, String> params) {
        if (params == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try {
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
