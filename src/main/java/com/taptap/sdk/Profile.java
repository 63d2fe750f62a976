package com.taptap.sdk;

import android.content.SharedPreferences;

import com.taptap.sdk.error.TapTapException;
import com.taptap.sdk.net.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's TapTap profile. isCertified: 1 certified, 0 not, -1 unknown.
 */
public class Profile {
    private static final String KEY = "profile";

    public static Profile profile;

    private String name;
    private String avatar;
    private String openid;
    private String unionid;
    public int isCertified = -1;

    public static Profile getCurrentProfile() {
        return profile;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public static void fetchProfileForCurrentAccessToken(final ApiClient.ResponseCallback<Profile> callback) {
        String url = "https://api.example/account/profile/v1?client_id=" + TapTapSdk.getClientId();
        ApiClient.getAuthorized(url, null, new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject data = response.optJSONObject("data");
                if (!response.optBoolean("success") || data == null) {
                    callback.onFailure(new TapTapException(response.toString(), -1));
                    return;
                }
                profile = fromJson(data);
                save(data);
                callback.onSuccess(profile);
            }

            @Override
            public void onFailure(Throwable ex) {
                callback.onFailure(ex);
            }
        });
    }

    public static Profile fromJson(JSONObject json) {
        Profile p = new Profile();
        p.name = json.optString("name", null);
        p.avatar = json.optString("avatar", null);
        p.openid = json.optString("openid", null);
        p.unionid = json.optString("unionid", null);
        if (json.has("is_certified")) {
            p.isCertified = json.optBoolean("is_certified") ? 1 : 0;
        }
        return p;
    }

    /** Keeps the profile's JSON for later runs. */
    public static void save(JSONObject json) {
        SharedPreferences preferences = AccessToken.preferences();
        if (preferences == null) {
            return;
        }
        if (json == null) {
            preferences.edit().remove(KEY).apply();
        } else {
            preferences.edit().putString(KEY, json.toString()).apply();
        }
    }

    static void load() {
        SharedPreferences preferences = AccessToken.preferences();
        String saved = preferences == null ? null : preferences.getString(KEY, null);
        profile = null;
        if (saved != null) {
            try {
                profile = fromJson(new JSONObject(saved));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
