package com.zenlelix.xdlive.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A WebView with a message bridge to its page.
 * <p>
 * In: the page calls {@code window.WebViewJavascriptBridgeAndroid.send(message)} with a JSON message, either
 * a call {@code {"handlerName": .., "data": .., "callbackId": ..}} (callbackId when it wants an answer) or
 * an answer to a native call {@code {"responseId": .., "responseData": ..}}.
 * <p>
 * Out: the bridge evaluates {@code WebViewJavascriptBridge._handleMessageFromNative(message)} with a call
 * {@code {"handlerName": .., "data": .., "callbackId": ..}} or an answer {@code {"responseId": .., "responseData": ..}}.
 * <p>
 * Handlers run on the main thread; calls to the page may come from any thread.
 */
public class JavaScriptBridgeWebView extends WebView {
    private static final String INTERFACE_NAME = "WebViewJavascriptBridgeAndroid";

    public interface WebViewJavascriptBridgeHandler {
        void handler(Object data, WebViewJavascriptBridgeResponseCallback response);
    }

    public interface WebViewJavascriptBridgeResponseCallback {
        void onResult(Object result);
    }

    private final Map<String, WebViewJavascriptBridgeHandler> handlers = new LinkedHashMap<>();
    private final Map<String, WebViewJavascriptBridgeResponseCallback> responseCallbacks = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long uniqueId = 0;

    public JavaScriptBridgeWebView(Context context) {
        this(context, null);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public JavaScriptBridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(this, INTERFACE_NAME);
    }

    public void registerHandler(String handlerName, WebViewJavascriptBridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    public List<String> getRegisteredHandlerNameList() {
        return new ArrayList<>(handlers.keySet());
    }

    public void callHandler(String handlerName, Object data) {
        callHandler(handlerName, data, null);
    }

    public void callHandler(String handlerName, Object data, WebViewJavascriptBridgeResponseCallback responseCallback) {
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", handlerName);
            message.put("data", data == null ? JSONObject.NULL : data);
            if (responseCallback != null) {
                String callbackId;
                synchronized (responseCallbacks) {
                    callbackId = "native_cb_" + (++uniqueId);
                    responseCallbacks.put(callbackId, responseCallback);
                }
                message.put("callbackId", callbackId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dispatchToPage(message);
    }

    /** The page's way in. */
    @JavascriptInterface
    public void send(final String message) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                handleMessageFromPage(message);
            }
        });
    }

    private void handleMessageFromPage(String message) {
        final JSONObject json;
        try {
            json = new JSONObject(message);
        } catch (JSONException e) {
            return;
        }

        if (json.has("responseId")) {
            WebViewJavascriptBridgeResponseCallback callback;
            synchronized (responseCallbacks) {
                callback = responseCallbacks.remove(json.optString("responseId"));
            }
            if (callback != null) {
                callback.onResult(value(json.opt("responseData")));
            }
            return;
        }

        String handlerName = json.optString("handlerName");
        WebViewJavascriptBridgeHandler handler = handlers.get(handlerName);
        if (handler == null) {
            return;
        }
        final String callbackId = json.optString("callbackId", null);
        handler.handler(value(json.opt("data")), new WebViewJavascriptBridgeResponseCallback() {
            @Override
            public void onResult(Object result) {
                if (callbackId == null) {
                    return;
                }
                JSONObject response = new JSONObject();
                try {
                    response.put("responseId", callbackId);
                    response.put("responseData", result == null ? JSONObject.NULL : result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dispatchToPage(response);
            }
        });
    }

    private void dispatchToPage(JSONObject message) {
        final String script = "WebViewJavascriptBridge._handleMessageFromNative(" + message.toString() + ");";
        runOnMain(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script, null);
            }
        });
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /** A JSON value as handlers take it: objects, arrays, strings, numbers, booleans; null for none. */
    private static Object value(Object o) {
        if (o == null || o == JSONObject.NULL) {
            return null;
        }
        if (o instanceof String) {
            String s = ((String) o).trim();
            if (s.startsWith("{") || s.startsWith("[")) {
                try {
                    return new JSONTokener(s).nextValue();
                } catch (JSONException ignored) {
                }
            }
        }
        return o;
    }
}
