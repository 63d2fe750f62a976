package com.xd.sdklib.helper.http;

import android.content.Context;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Asynchronous HTTP client (the maker's copy of loopj android-async-http): each request runs on a
 * pool thread and its result reaches the response handler on the handler's looper.
 * When the system property "xd.server" is set, every request goes to that base with the URL's own
 * path and query.
 */
public class AsyncHttpClient {

    private static final int TIMEOUT = 10 * 1000;

    private final ExecutorService threadPool = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "AsyncHttpClient");
            t.setDaemon(true);
            return t;
        }
    });
    private CookieStore cookieStore;

    public void setCookieStore(CookieStore cookieStore) {
        this.cookieStore = cookieStore;
    }

    public void get(String url, AsyncHttpResponseHandler responseHandler) {
        get(url, null, responseHandler);
    }

    public void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        send("GET", withQuery(url, params), null, null, null, responseHandler);
    }

    public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        byte[] body = params == null ? null : bytes(params.paramString());
        send("POST", url, body, "application/x-www-form-urlencoded", null, responseHandler);
    }

    public void post(Context context, String url, HttpEntity entity, String contentType,
                     AsyncHttpResponseHandler responseHandler) {
        send("POST", url, entityBytes(entity), contentType, null, responseHandler);
    }

    /** A post with an Authorization header carrying {@code header}. */
    public void postAddHeader(Context context, String url, StringEntity entity, String contentType,
                              JsonHttpResponseHandler responseHandler, String header) {
        send("POST", url, entityBytes(entity), contentType, header, responseHandler);
    }

    private static String withQuery(String url, RequestParams params) {
        if (params == null) return url;
        String query = params.paramString().trim();
        if (query.length() == 0) return url;
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    /** The address a request really goes to: ${xd.server} + the URL's path and query when set. */
    static String target(String url) {
        url = url.replace(" ", "%20");
        String server = System.getProperty("xd.server");
        if (server == null || server.length() == 0) return url;
        int scheme = url.indexOf("://");
        int slash = url.indexOf('/', scheme < 0 ? 0 : scheme + 3);
        String rest = slash < 0 ? "/" : url.substring(slash);
        if (server.endsWith("/")) server = server.substring(0, server.length() - 1);
        return server + rest;
    }

    private void send(final String method, final String url, final byte[] body, final String contentType,
                      final String authorization, final AsyncHttpResponseHandler handler) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (handler != null) handler.sendStart();
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(target(url)).openConnection();
                    conn.setConnectTimeout(TIMEOUT);
                    conn.setReadTimeout(TIMEOUT);
                    conn.setRequestMethod(method);
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    String cookies = cookieHeader(url);
                    if (cookies != null) conn.setRequestProperty("Cookie", cookies);
                    if (authorization != null) conn.setRequestProperty("Authorization", authorization);
                    if (body != null) {
                        conn.setDoOutput(true);
                        if (contentType != null) conn.setRequestProperty("Content-Type", contentType);
                        OutputStream os = conn.getOutputStream();
                        os.write(body);
                        os.close();
                    }
                    int status = conn.getResponseCode();
                    InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                    byte[] data = in == null ? null : readAll(in);
                    List<Header> headers = new ArrayList<Header>();
                    for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
                        if (e.getKey() == null) continue;
                        for (String v : e.getValue()) {
                            headers.add(new BasicHeader(e.getKey(), v));
                        }
                    }
                    if (handler != null) {
                        handler.sendResponse(status, conn.getResponseMessage(),
                                headers.toArray(new Header[0]), data == null || data.length == 0 ? null : data);
                    }
                } catch (Throwable e) {
                    if (handler != null) handler.sendError(e);
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        });
    }

    /** The stored cookies that belong to the URL asked for (not the ${xd.server} address it goes to). */
    private String cookieHeader(String url) {
        if (cookieStore == null) return null;
        URL u;
        try {
            u = new URL(url.replace(" ", "%20"));
        } catch (MalformedURLException e) {
            return null;
        }
        String host = u.getHost().toLowerCase(Locale.ROOT);
        String path = u.getPath().length() == 0 ? "/" : u.getPath();
        StringBuilder sb = new StringBuilder();
        Date now = new Date();
        for (Cookie c : cookieStore.getCookies()) {
            // only cookies whose domain and path match the URL; secure ones only over https
            if (c.isExpired(now)) continue;
            String domain = c.getDomain() == null ? "" : c.getDomain().toLowerCase(Locale.ROOT);
            if (domain.startsWith(".")) domain = domain.substring(1);
            if (domain.length() == 0 || !(host.equals(domain) || host.endsWith("." + domain))) continue;
            if (c.getPath() != null && !path.startsWith(c.getPath())) continue;
            if (c.isSecure() && !"https".equalsIgnoreCase(u.getProtocol())) continue;
            if (sb.length() > 0) sb.append("; ");
            sb.append(c.getName()).append('=').append(c.getValue());
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    private static byte[] entityBytes(HttpEntity entity) {
        if (entity == null) return null;
        try {
            return readAll(entity.getContent());
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] bytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (IOException e) {
            return s.getBytes();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }
}
