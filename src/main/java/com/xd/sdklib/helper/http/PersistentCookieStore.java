package com.xd.sdklib.helper.http;

import android.content.Context;

/**
 * Cookies kept in the app's SharedPreferences: the served loopj PersistentCookieStore
 * (getCookies, addCookie).
 */
public class PersistentCookieStore extends com.loopj.android.http.PersistentCookieStore {

    public PersistentCookieStore(Context context) {
        super(context);
    }
}
