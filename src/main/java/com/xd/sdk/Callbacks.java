/*
 * Keeps pending callbacks in one static map under random UUID keys, so a caller can pass a plain
 * string in place of the callback object. register stores the callback and returns its key.
 * onSuccess and onFailure remove the entry before invoking it, so each key fires at most once, and
 * unknown or already used keys are ignored.
 */
package com.xd.sdk;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Callbacks {

    /**
     * Created lazily on the first put; put and get both synchronize on the class, so they never
     * run at the same time.
     */
    private static volatile Map<String, Callback> callbacks = null;

    private Callbacks() { }

    private static synchronized void put(String name, Callback callback) {
        if (callbacks == null)
            callbacks = new HashMap<String, Callback>();
        callbacks.put(name, callback);
    }
    
    private static synchronized Callback get(String name) {
        if (callbacks != null)
            return callbacks.remove(name);
        return null;
    }

    public static String register(Callback callback) {
        String key = UUID.randomUUID().toString();
        Callbacks.put(key, callback);
        return key;
    }

    public static void onSuccess(String name, Object ... args) {
        Callback callback = Callbacks.get(name);
        if (callback != null) callback.onSuccess(args);
    }

    public static void onFailure(String name, Object ... args) {
        Callback callback = Callbacks.get(name);
        if (callback != null) callback.onFailure(args);
    }

}
