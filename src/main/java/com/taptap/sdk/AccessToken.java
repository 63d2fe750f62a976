package com.taptap.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's MAC token. Kept in the SDK's preferences, so it survives restarts; cleared by logout.
 */
public class AccessToken {
    private static final String KEY = "access_token";

    private static AccessToken current;

    public String kid;
    public String access_token;
    public String token_type;
    public String mac_key;
    public String mac_algorithm;

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    static void setCurrentAccessToken(AccessToken token) {
        current = token;
        SharedPreferences preferences = preferences();
        if (preferences == null) {
            return;
        }
        if (token == null) {
            preferences.edit().remove(KEY).apply();
        } else {
            preferences.edit().putString(KEY, token.toJson().toString()).apply();
        }
    }

    /** Loads the token kept by an earlier run. */
    static void load() {
        SharedPreferences preferences = preferences();
        String saved = preferences == null ? null : preferences.getString(KEY, null);
        current = null;
        if (saved != null) {
            try {
                current = fromJson(new JSONObject(saved));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    static AccessToken fromJson(JSONObject json) {
        AccessToken token = new AccessToken();
        token.kid = json.optString("kid", null);
        token.access_token = json.optString("access_token", null);
        token.token_type = json.optString("token_type", null);
        token.mac_key = json.optString("mac_key", null);
        token.mac_algorithm = json.optString("mac_algorithm", null);
        return token;
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("kid", kid);
            json.put("access_token", access_token);
            json.put("token_type", token_type);
            json.put("mac_key", mac_key);
            json.put("mac_algorithm", mac_algorithm);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static SharedPreferences preferences() {
        Context context = TapTapSdk.getContext();
        return context == null ? null : context.getSharedPreferences("taptap_sdk", Context.MODE_PRIVATE);
    }
}
