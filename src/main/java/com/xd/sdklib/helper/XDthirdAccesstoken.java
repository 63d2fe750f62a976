/*
 * Persists one set of third-party login credentials (WeChat, QQ, Apple or TapTap) in a private
 * SharedPreferences file, and later hands them to XDLoginService for server-side checking. Each
 * public setter first calls cleanToken, so saving one provider's credentials erases any other
 * provider's, and the new values are written only when the required ones are non-empty.
 * isTokenValidate and check read the stored fields back, and check picks the first provider with
 * complete fields in the order QQ, WeChat, Apple, TapTap. The expiry time is stored alongside but
 * is reset by every setter and is not read by the validity checks.
 */
package com.xd.sdklib.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

/**
 * 用于保存第三方登录的token
 * <p>
 * 支持微信、QQ、Apple、TapTap，check() 时读取已保存的token交由服务端校验
 */
@TargetApi(9)
public class XDthirdAccesstoken {
    /**
     * Name of the preferences file that holds every key read and written here; MODE_PRIVATE keeps
     * it to this app.
     */
    private static final String PREFS_NAME = "XDthirdAccesstoken";
    private static final String XD_PRE_FILENAME = "XDthirdAccessFile";
    private static final String TAG = "XDthirdAccesstoken";
    private static final String FILEPATH = Environment.getExternalStorageDirectory().getPath() + "/zenlelix";
    /**
     * Used for every preferences access, so every method other than the constructor depends on it
     * being set.
     */
    private Context context = null;

    public XDthirdAccesstoken(Context context) {
        this.context = context;
    }

    /**
     * cleanToken runs before the emptiness test, so an empty token still clears whatever was
     * stored; authType is saved only alongside a non-empty token.
     */
    public void setAppleRefreshToken(String rt, String authType) {
        cleanToken();

        if (rt.isEmpty() == false) {
            this.setAppleToken(rt);
            this.setAuthType(authType);
        }
    }

    /**
     * Same pattern as the Apple setter, but under the Token key, which isWXTokenValidate and check
     * treat as the WeChat refresh token.
     */
    public void setWXRefreshToken(String rt, String authType) {
        cleanToken();

        if (rt.isEmpty() == false) {
            this.setWXToken(rt);
            this.setAuthType(authType);
        }
    }

    /**
     * Both the open id and the access token must be non-empty; if either is empty the store is
     * left fully cleared.
     */
    public void setQQOpenIdAndAccessToken(String openId, String accessToken, String authType) {
        cleanToken();

        if (openId.isEmpty() == false && accessToken.isEmpty() == false) {
            this.setQQOpenId(openId);
            this.setQQAccessToken(accessToken);
            this.setAuthType(authType);
        }
    }

    /**
     * Unlike the other setters, authType must be non-empty here too. TextUtils.isEmpty treats null
     * the same as an empty string, so any missing field leaves the store cleared.
     */
    public void setTapTapMacKeyAndToken(
            String macKey,
            String kid,
            String tokenType,
            String accessToken,
            String macAlgorithm,
            String authType) {
        cleanToken();

        if (!TextUtils.isEmpty(macKey) &&
                !TextUtils.isEmpty(kid) &&
                !TextUtils.isEmpty(tokenType) &&
                !TextUtils.isEmpty(accessToken) &&
                !TextUtils.isEmpty(macAlgorithm) &&
                !TextUtils.isEmpty(authType)) {
            // Fields are committed one by one, with auth_type written last.
            this.setTapTapMacKey(macKey);
            this.setTapTapKid(kid);
            this.setTapTapTokenType(tokenType);
            this.setTapTapAccessToken(accessToken);
            this.setTapTapMacAlgorithm(macAlgorithm);
            this.setAuthType(authType);
        }
    }

    /**
     * True when any provider has all its fields non-empty; only presence is tested, not expiry.
     */
    public boolean isTokenValidate() {
        return this.isQQTokenValidate()
                || this.isWXTokenValidate()
                || this.isAppleTokenValidate()
                || this.isTapTapTokenValidate();
    }

    private boolean isAppleTokenValidate() {
        String rt = getAppleToken();
        return rt.isEmpty() == false;
    }

    private boolean isWXTokenValidate() {
        String rt = getToken();
        return rt.isEmpty() == false;
    }

    private boolean isQQTokenValidate() {
        String accessToken = getQQAccessToken();
        String openId = getQQOpenId();
        return accessToken.isEmpty() == false && openId.isEmpty() == false;
    }

    /**
     * All five TapTap fields must be non-empty; auth_type is not part of this check.
     */
    private boolean isTapTapTokenValidate() {
        String macKey = getTapTapMacKey();
        String kid = getTapTapKid();
        String tokenType = getTapTapTokenType();
        String accessToken = getTapTapAccessToken();
        String macAlgorithm = getTapTapMacAlgorithm();

        return !macKey.isEmpty() &&
                !kid.isEmpty() &&
                !tokenType.isEmpty() &&
                !accessToken.isEmpty() &&
                !macAlgorithm.isEmpty();
    }

    /**
     * The order sets priority among providers, though every setter clears first, so the setters
     * leave at most one provider's fields stored. With nothing stored, no request is made.
     */
    public void check() {
        if (this.isQQTokenValidate()) {
            checkQQ(this.getQQOpenId(), this.getQQAccessToken(), this.getAuthType());
        } else if (this.isWXTokenValidate()) {
            checkWX(this.getToken(), this.getAuthType());
        } else if (this.isAppleTokenValidate()) {
            checkApple(this.getAppleToken(), this.getAuthType());
        } else if(this.isTapTapTokenValidate()) {
            checkTapTap(
                    this.getTapTapMacKey(),
                    this.getTapTapKid(),
                    this.getTapTapTokenType(),
                    this.getTapTapAccessToken(),
                    this.getTapTapMacAlgorithm(),
                    this.getAuthType()
            );
        }
    }

    /**
     * Writes empty strings and a zero expiry rather than removing keys. The getters default to the
     * same values, so a cleared key and a missing one read alike. commit writes synchronously
     * before returning.
     */
    public void cleanToken() {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("Token", "");
        editor.putString("AppleToken", "");
        editor.putString("OpenId", "");
        editor.putString("AccessToken", "");
        editor.putString("TapTapMacKey", "");
        editor.putString("TapTapKID", "");
        editor.putString("TapTapTokenType", "");
        editor.putString("TapTapAccessToken", "");
        editor.putString("TapTapMacAlgorithm", "");
        editor.putString("auth_type", "");
        editor.putLong("expired_time", 0);
        editor.commit();
    }

    /**
     * Each check builds a new XDLoginService and passes the stored values through unchanged.
     */
    private void checkApple(String token, String authType) {
        XDLoginService service = new XDLoginService();
        service.checkAppleRefreshToken(token, authType);
    }

    private void checkWX(String token, String authType) {
        XDLoginService service = new XDLoginService();
        service.checkWXRefreshToken(token, authType);
    }

    private void checkQQ(String openId, String accessToken, String authType) {
        XDLoginService service = new XDLoginService();
        service.checkQQOpenIdAndAccessToken(openId, accessToken, authType);
    }

    private void checkTapTap(
            String macKey, String kid, String tokenType,
            String accessToken, String macAlgorithm, String authType) {
        XDLoginService service = new XDLoginService();
        service.checkTapTapAccessToken(macKey, kid, tokenType, accessToken, macAlgorithm, authType);
    }

    /**
     * Each setter opens the preferences and commits a single key on its own, so a multi-field save
     * performs several separate writes.
     */
    private void setAppleToken(String rt) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("AppleToken", rt);
        editor.commit();
    }

    private void setWXToken(String rt) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("Token", rt);
        editor.commit();
    }

    private void setQQOpenId(String openId) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("OpenId", openId);
        editor.commit();
    }

    private void setQQAccessToken(String accessToken) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("AccessToken", accessToken);
        editor.commit();
    }


    private void setTapTapMacKey(String macKey) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("TapTapMacKey", macKey);
        editor.commit();
    }

    private void setTapTapKid(String kid) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("TapTapKID", kid);
        editor.commit();
    }

    private void setTapTapTokenType(String tokenType) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("TapTapTokenType", tokenType);
        editor.commit();
    }

    private void setTapTapAccessToken(String accessToken) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("TapTapAccessToken", accessToken);
        editor.commit();
    }

    private void setTapTapMacAlgorithm(String macAlgorithm) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("TapTapMacAlgorithm", macAlgorithm);
        editor.commit();
    }

    /**
     * Called last by every public setter, so auth_type is written only after the provider's fields
     * are stored.
     */
    private void setAuthType(String authType) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("auth_type", authType);
        editor.commit();
    }

    /**
     * Must be called after any token setter, because those call cleanToken, which resets
     * expired_time to 0.
     */
    public void setExpiredTime(long expiredTime) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("expired_time", expiredTime);
        editor.commit();
    }

    /**
     * Getters return "" for a missing key, so the validity checks can call isEmpty on their
     * results.
     */
    private String getAppleToken() {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String rt = settings.getString("AppleToken", "");
        return rt;
    }

    private String getToken() {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String rt = settings.getString("Token", "");
        return rt;
    }

    private String getQQOpenId() {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String openId = settings.getString("OpenId", "");
        return openId;
    }

    private String getQQAccessToken() {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String accessToken = settings.getString("AccessToken", "");
        return accessToken;
    }

    private String getTapTapMacKey() {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString("TapTapMacKey", "");
    }

    private String getTapTapKid() {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString("TapTapKID", "");
    }

    private String getTapTapTokenType() {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString("TapTapTokenType", "");
    }

    private String getTapTapAccessToken() {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString("TapTapAccessToken", "");
    }

    private String getTapTapMacAlgorithm() {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString("TapTapMacAlgorithm", "");
    }

    private String getAuthType() {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String authType = settings.getString("auth_type", "");
        return authType;
    }

    /**
     * Returns 0 when nothing was set or after cleanToken; the unit is whatever the caller passed
     * to setExpiredTime.
     */
    public long getExpiredTime() {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long expiredTime = settings.getLong("expired_time", 0);
        return expiredTime;
    }
}
