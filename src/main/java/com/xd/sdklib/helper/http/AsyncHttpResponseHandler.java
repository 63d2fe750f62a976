package com.xd.sdklib.helper.http;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;

import java.io.UnsupportedEncodingException;

/**
 * Receives the result of a request made with {@link AsyncHttpClient}. Every callback is delivered
 * through a Handler on the looper of the thread that created the handler (else the main looper):
 * onStart, then a success or failure form, then onFinish.
 * A 2xx answer goes to onSuccess(int, Header[], String), then onSuccess(String). An error status goes
 * to onFailure(int, String body, String errMsg), then onFailure(Throwable, String body); a failure
 * without an answer goes to onFailure(Throwable, null), then onFailure(Throwable).
 */
public class AsyncHttpResponseHandler {

    private final Handler handler;

    public AsyncHttpResponseHandler() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void onStart() {
    }

    public void onFinish() {
    }

    public void onSuccess(String content) {
    }

    public void onSuccess(int statusCode, Header[] headers, String content) {
        onSuccess(content);
    }

    public void onFailure(Throwable error) {
    }

    public void onFailure(Throwable error, String content) {
        onFailure(error);
    }

    public void onFailure(int statusCode, String responseBody, String errMsg) {
        onFailure(new HttpResponseException(statusCode, errMsg), responseBody);
    }

    // ---- called on the request thread by AsyncHttpClient ----

    void sendStart() {
        post(new Runnable() {
            @Override
            public void run() {
                onStart();
            }
        });
    }

    void sendResponse(final int statusCode, final String reason, final Header[] headers, final byte[] body) {
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (statusCode >= 300) {
                        handleFailure(statusCode, reason, body);
                    } else {
                        handleSuccess(statusCode, headers, body);
                    }
                } finally {
                    onFinish();
                }
            }
        });
    }

    void sendError(final Throwable error) {
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    handleError(error);
                } finally {
                    onFinish();
                }
            }
        });
    }

    // ---- dispatch on the handler's thread ----

    void handleSuccess(int statusCode, Header[] headers, byte[] body) {
        onSuccess(statusCode, headers, text(body));
    }

    void handleFailure(int statusCode, String reason, byte[] body) {
        onFailure(statusCode, text(body), reason);
    }

    void handleError(Throwable error) {
        onFailure(error, (String) null);
    }

    static String text(byte[] body) {
        if (body == null) return null;
        try {
            return new String(body, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(body);
        }
    }

    private void post(Runnable r) {
        handler.post(r);
    }
}
