package com.taptap.sdk.forum;

import android.content.Context;
import android.util.AttributeSet;

import org.json.JSONObject;

/**
 * The TapTap screens' bridge WebView (inflated from their layouts): the XDLive bridge, with the handler and
 * responder forms the forum and app board use.
 */
public class JavaScriptBridgeWebView extends com.zenlelix.xdlive.view.widget.JavaScriptBridgeWebView {

    public interface ResponseCallback {
        void respond(Object data);
    }

    public interface BridgeHandler {
        void handle(Object data, ResponseCallback callBack);
    }

    public interface MessageResponder {
        void respond(String data);
    }

    public interface MessageHandler {
        void handle(Object data, MessageResponder responder);
    }

    public JavaScriptBridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void registerHandler(String handlerName, final BridgeHandler handler) {
        registerHandler(handlerName, new WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, final WebViewJavascriptBridgeResponseCallback response) {
                handler.handle(data, new ResponseCallback() {
                    @Override
                    public void respond(Object result) {
                        response.onResult(result);
                    }
                });
            }
        });
    }

    public void registerHandler(String handlerName, final MessageHandler handler) {
        registerHandler(handlerName, new WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, final WebViewJavascriptBridgeResponseCallback response) {
                handler.handle(data, new MessageResponder() {
                    @Override
                    public void respond(String result) {
                        response.onResult(result);
                    }
                });
            }
        });
    }

    public void callHandler(String handlerName) {
        callHandler(handlerName, null);
    }

    public void callHandlerWithData(String handlerName, JSONObject data) {
        callHandler(handlerName, data);
    }
}
