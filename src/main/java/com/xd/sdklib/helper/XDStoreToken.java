/*
 * Keeps one token string under the key "XDToken" in a private SharedPreferences file, opened from
 * the stored context on every call.
 */
package com.xd.sdklib.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class XDStoreToken{
    private static final String PREFS_NAME = "XDUserToken";
    private Context context = null;

    public XDStoreToken(Context context){
        this.context = context;
    }

    public void setToken(String token) {
        SharedPreferences storeSettings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = storeSettings.edit();
        editor.putString("XDToken", token);
        // apply() writes to disk in the background, but getToken right after this call already
        // sees the new value.
        editor.apply();
    }

    public String getToken(){
        SharedPreferences storeSettings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        // Returns an empty string both when no token was ever set and after cleanToken, so callers
        // cannot tell the two apart.
        return storeSettings.getString("XDToken", "");
    }

    public void cleanToken() {
        SharedPreferences storeSettings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = storeSettings.edit();
        // Clearing stores an empty string rather than removing the key.
        editor.putString("XDToken", "");
        editor.apply();
    }

}
