/*
 * Keeps one shared, ordered list of function handlers and sends each JSON request to them. Every
 * registered handler gets the same params and the same reply listener. With no handlers
 * registered, the listener is answered at once with a "not ready" reply. Handlers are added and
 * removed through the enum's single instance.
 */
package com.zenlelix.xdlive;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public enum InvokeFuncService {
    INSTANCE;

    /**
     * Handlers run in the order they were added. Adding one twice runs it twice, and removing it
     * drops only its first entry.
     */
    private final List<FuncHandler> funcHandlers = new ArrayList<>();

    public interface FuncHandler {
        void onInvoke(JSONObject params, OnFuncCallbackListener callbackListener);
    }

    public interface OnFuncCallbackListener {
        void onFuncCallback(JSONObject ret);
    }

    public void addFuncHandler(FuncHandler handler) {
        funcHandlers.add(handler);
    }

    public void removeHandler(FuncHandler handler) {
        funcHandlers.remove(handler);
    }

    public void invoke(JSONObject params, OnFuncCallbackListener callbackListener) {
        // A null request is only logged, and the listener gets no reply.
        if (params == null) {
            Log.e(InvokeFuncService.class.getSimpleName(), "null params");
        } else {
            if (funcHandlers.size() > 0) {
                // The listener may be called once by each handler, or not at all, depending on the
                // handlers.
                for (FuncHandler handler : funcHandlers) {
                    handler.onInvoke(params, callbackListener);
                }
            } else {
                // The reply echoes the request id, or 0 when the request has none, so the caller
                // can match it.
                long id = params.optLong("id", 0);
                JSONObject ret = new JSONObject();
                try {
                    ret.put("id", id);
                    ret.put("status", -1);
                    ret.put("msg", "not ready");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callbackListener.onFuncCallback(ret);
            }
        }
    }
}
