package com.xd.ads.common.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

    /**
     * GET 请求 (在子线程中同步执行), 2xx 时把返回内容交给 onSuccess, 否则 onFail;
     * 设置了系统属性 xd.server 时, 请求发往该地址加上 url 自身的路径和参数.
     */
    public static void getSync(final String url, final NetUtil.NetCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    String target = url;
                    String server = System.getProperty("xd.server");
                    if (server != null && server.length() > 0) {
                        target = server + new URL(url).getFile();
                    }
                    connection = (HttpURLConnection) new URL(target).openConnection();
                    connection.setRequestMethod("GET");
                    int code = connection.getResponseCode();
                    if (code >= 200 && code < 300) {
                        callback.onSuccess(Streams.read(connection.getInputStream()));
                    } else {
                        InputStream error = connection.getErrorStream();
                        callback.onFail(code, error != null ? Streams.read(error) : connection.getResponseMessage());
                    }
                } catch (IOException e) {
                    callback.onFail(-1, e.getMessage());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }
}
