package com.xd.sdklib.helper;

import android.widget.Toast;

import com.xd.sdk.ActivityManager;
import com.xd.sdk.capcha.CaptchaDialog;
import com.xd.sdk.privacy.RealNameDialog;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.http.PersistentCookieStore;
import com.xd.sdklib.helper.http.RequestParams;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONObject;

/**
 * 账号登录服务：密码、注册、游客、存储的token、第三方、网页session
 * 登录成功回调2和token，失败回调6和服务器的信息
 */
public class XDLoginService {
    private static final String USER = "/user";
    private static final String SESSION = "/user/session";
    private static final String AUTO_LOGIN_URL = "/user/auto_login_url";
    private static final String GAME_NAME = "/sdk/game_name";
    private static final String LOGIN = "/authorizations";
    private static final String REGISTER = "/users";
    private static final String GUEST = "/guests";
    private static final String BIND_GUEST = "/guests/bind";
    private static final String WX_LOGIN = "/authorizations/weixin";
    private static final String QQ_LOGIN = "/authorizations/qq";
    private static final String APPLE_LOGIN = "/authorizations/apple";
    private static final String TAPTAP_LOGIN = "/authorizations/taptap";
    private static final String PAY_URL = "https://www.gamevendor.example/orders/pay/";
    private static final String NETWORK_ERROR = "网络连接失败，请稍后再试";

    // 自动登录地址，后面拼接页面地址
    public static String AUTOLOGINURL = "";
    private static String GAMENAME = "";
    // 二次验证和验证码时再用的用户名密码
    private static String pendingUsername = "";
    private static String pendingPassword = "";

    public static String getAutoLoginUrlWithRedirect(String link) {
        if (AUTOLOGINURL == null || AUTOLOGINURL.length() == 0) {
            return link;
        }
        return AUTOLOGINURL + link;
    }

    public static void fetchAutoLoginUrl() {
        fetchAutoLoginUrl(null);
    }

    public static void fetchAutoLoginUrl(final Runnable then) {
        if (!XDUser.hasLoggedin()) {
            if (then != null) then.run();
            return;
        }
        RequestParams params = new RequestParams();
        params.put("access_token", XDUser.getUser().getToken());
        XDHTTPService.get_(AUTO_LOGIN_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                AUTOLOGINURL = json.optString("url");
                if (then != null) then.run();
            }

            @Override
            public void onFailure(Throwable e, JSONObject json) {
                if (then != null) then.run();
            }

            @Override
            public void onFailure(Throwable e) {
                if (then != null) then.run();
            }
        });
    }

    public static void fetchAutoLoginUrlandPay(final String orderId) {
        fetchAutoLoginUrl(new Runnable() {
            @Override
            public void run() {
                XDPlatform.dismissProgressBar();
                XDViewCore.openWebView(PAY_URL + orderId);
            }
        });
    }

    public static void fetchGameName() {
        RequestParams params = new RequestParams();
        params.put("client_id", XDPlatform.getAppid());
        XDHTTPService.get_(GAME_NAME, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                GAMENAME = json.optString("game_name");
            }
        });
    }

    public static String getGAMENAME() {
        return GAMENAME;
    }

    public static void loginWithUsername(String username, String password) {
        pendingUsername = username;
        pendingPassword = password;
        pageLogin(credentials(), null);
    }

    // 二次验证：短信验证码
    public static void loginWithCode(String code, JsonHttpResponseHandler handler) {
        RequestParams params = credentials();
        params.put("code", code);
        pageLogin(params, handler);
    }

    public static void loginWithCaptcha(String captcha) {
        RequestParams params = credentials();
        params.put("captcha", captcha);
        pageLogin(params, null);
    }

    // 手机号注册
    public static void register(String username, String password, String areaCode, String phone, String smsCode) {
        RequestParams params = new RequestParams();
        params.put("client_id", XDPlatform.getAppid());
        params.put("username", username);
        params.put("password", password);
        params.put("area_code", areaCode);
        params.put("mobile", phone);
        params.put("code", smsCode);
        register(params);
    }

    // 旧版注册页
    public static void register(String username, String password, String confirmPassword) {
        RequestParams params = new RequestParams();
        params.put("client_id", XDPlatform.getAppid());
        params.put("username", username);
        params.put("password", password);
        params.put("password_confirmation", confirmPassword);
        register(params);
    }

    private static void register(RequestParams params) {
        XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity());
        XDHTTPService.post_(REGISTER, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                new XDLoginService().loggedIn(XDPlatform.getLis(), json, true);
            }

            @Override
            public void onFailure(Throwable e, JSONObject json) {
                XDPlatform.dismissProgressBar();
                XDView.alert(message(json));
            }

            @Override
            public void onFailure(Throwable e) {
                XDPlatform.dismissProgressBar();
                Toast.makeText(XDPlatform._context, NETWORK_ERROR, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static RequestParams credentials() {
        RequestParams params = new RequestParams();
        params.put("client_id", XDPlatform.getAppid());
        params.put("username", pendingUsername);
        params.put("password", pendingPassword);
        return params;
    }

    // 密码登录：two_auth 进入短信验证，needCaptcha 弹出验证码
    private static void pageLogin(RequestParams params, final JsonHttpResponseHandler page) {
        XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity());
        XDHTTPService.post_(LOGIN, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                if (page != null) page.onSuccess(json);
                if (json.has("access_token")) {
                    new XDLoginService().loggedIn(XDPlatform.getLis(), json, false);
                } else {
                    XDPlatform.dismissProgressBar();
                    if (json.optBoolean("two_auth")) {
                        XDViewActivity.showTwoAuth(ActivityManager.getInstance().currentActivity(),
                                json.optString("uid"), json.optString("phone"), pendingUsername, pendingPassword);
                    } else if (json.optBoolean("needCaptcha")) {
                        Toast.makeText(XDPlatform._context, json.optString("error"), Toast.LENGTH_SHORT).show();
                        CaptchaDialog.getInstance(ActivityManager.getInstance().currentActivity()).show();
                    } else {
                        XDView.alert(json.optString("error"));
                    }
                }
                if (page != null) page.onFinish();
            }

            @Override
            public void onFailure(Throwable e, JSONObject json) {
                XDPlatform.dismissProgressBar();
                XDView.alert(message(json));
                if (page != null) {
                    page.onFailure(e, json);
                    page.onFinish();
                }
            }

            @Override
            public void onFailure(Throwable e) {
                XDPlatform.dismissProgressBar();
                Toast.makeText(XDPlatform._context, NETWORK_ERROR, Toast.LENGTH_SHORT).show();
                if (page != null) {
                    page.onFailure(e);
                    page.onFinish();
                }
            }
        });
    }

    public static void logout(XDNotification.Logout notice) {
        // 清除网页session
        PersistentCookieStore cookieStore = new PersistentCookieStore(XDPlatform._context);
        cookieStore.clear();
        XDHTTPService.initialize_client().setCookieStore(cookieStore);
        AUTOLOGINURL = "";
        pendingUsername = "";
        pendingPassword = "";
        notice.done();
    }

    // 没有token时用网页session登录，否则打开登录页
    public void getUser(final OnResultListener l, String appid, String appkey) {
        getUser(l, appid, appkey, false);
    }

    public void getUser(final OnResultListener l, String appid, String appkey, boolean appuid) {
        RequestParams params = new RequestParams();
        params.put("client_id", appid);
        params.put("appuid", appuid ? "1" : "0");
        XDHTTPService.get_(SESSION, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                loggedIn(l, json, false);
            }

            @Override
            public void onFailure(Throwable e, JSONObject json) {
                XDPlatform.getInstance().openLogin();
            }

            @Override
            public void onFailure(Throwable e) {
                XDPlatform.getInstance().openLogin();
            }
        });
    }

    // token为空时用存储的token，否则是游客id
    public void getUserByToken(final OnResultListener l, final String token) {
        final boolean stored = token.equals("");
        String accessToken = stored ? new XDStoreToken(XDPlatform._context).getToken() : token;
        fetchUser(l, accessToken, false, new Runnable() {
            @Override
            public void run() {
                if (stored) {
                    new XDStoreToken(XDPlatform._context).cleanToken();
                } else {
                    new GuestId(XDPlatform._context, XDPlatform.getAppid()).cleanGuestId();
                }
            }
        });
    }

    public void getGuestUser(final OnResultListener l, final String appid) {
        RequestParams params = new RequestParams();
        params.put("client_id", appid);
        XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity());
        XDHTTPService.post_(GUEST, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                String guestId = json.optString("id");
                new GuestId(XDPlatform._context, appid).setGuestId(guestId);
                getUserByToken(l, guestId);
            }

            @Override
            public void onFailure(Throwable e, JSONObject json) {
                fail(l, message(json));
            }

            @Override
            public void onFailure(Throwable e) {
                fail(l, NETWORK_ERROR);
            }
        });
    }

    public void getWXUser(OnResultListener l, String appid, String code, final String mode) {
        RequestParams params = third(appid, mode);
        params.put("code", code);
        thirdLogin(l, WX_LOGIN, params, new Saver() {
            public void save(JSONObject json) {
                new XDthirdAccesstoken(XDPlatform._context).setWXRefreshToken(json.optString("refresh_token"), mode);
            }
        });
    }

    public void getQQUser(OnResultListener l, String appid, final String accessToken, final String openId, final String mode) {
        RequestParams params = third(appid, mode);
        params.put("access_token", accessToken);
        params.put("openid", openId);
        thirdLogin(l, QQ_LOGIN, params, new Saver() {
            public void save(JSONObject json) {
                new XDthirdAccesstoken(XDPlatform._context).setQQOpenIdAndAccessToken(openId, accessToken, mode);
            }
        });
    }

    public void getAppleUser(OnResultListener l, String appid, String code, String idToken, String authCode, final String mode) {
        RequestParams params = third(appid, mode);
        params.put("code", code);
        params.put("id_token", idToken);
        params.put("authorization_code", authCode);
        thirdLogin(l, APPLE_LOGIN, params, new Saver() {
            public void save(JSONObject json) {
                new XDthirdAccesstoken(XDPlatform._context).setAppleRefreshToken(json.optString("refresh_token"), mode);
            }
        });
    }

    public void getTapTapUser(OnResultListener l, String appid, final String macKey, final String kid, final String tokenType,
                              final String accessToken, final String macAlgorithm, final String mode) {
        RequestParams params = third(appid, mode);
        params.put("mac_key", macKey);
        params.put("kid", kid);
        params.put("token_type", tokenType);
        params.put("access_token", accessToken);
        params.put("mac_algorithm", macAlgorithm);
        thirdLogin(l, TAPTAP_LOGIN, params, new Saver() {
            public void save(JSONObject json) {
                new XDthirdAccesstoken(XDPlatform._context)
                        .setTapTapMacKeyAndToken(macKey, kid, tokenType, accessToken, macAlgorithm, mode);
            }
        });
    }

    public void checkWXRefreshToken(final String refreshToken, final String authType) {
        RequestParams params = third(XDPlatform.getAppid(), authType);
        params.put("refresh_token", refreshToken);
        thirdLogin(XDPlatform.getLis(), WX_LOGIN, params, new Saver() {
            public void save(JSONObject json) {
                new XDthirdAccesstoken(XDPlatform._context).setWXRefreshToken(json.optString("refresh_token", refreshToken), authType);
            }
        });
    }

    public void checkQQOpenIdAndAccessToken(String openId, String accessToken, String authType) {
        getQQUser(XDPlatform.getLis(), XDPlatform.getAppid(), accessToken, openId, authType);
    }

    public void checkAppleRefreshToken(final String refreshToken, final String authType) {
        RequestParams params = third(XDPlatform.getAppid(), authType);
        params.put("refresh_token", refreshToken);
        thirdLogin(XDPlatform.getLis(), APPLE_LOGIN, params, new Saver() {
            public void save(JSONObject json) {
                new XDthirdAccesstoken(XDPlatform._context).setAppleRefreshToken(json.optString("refresh_token", refreshToken), authType);
            }
        });
    }

    public void checkTapTapAccessToken(String macKey, String kid, String tokenType,
                                       String accessToken, String macAlgorithm, String authType) {
        getTapTapUser(XDPlatform.getLis(), XDPlatform.getAppid(), macKey, kid, tokenType, accessToken, macAlgorithm, authType);
    }

    // 实名检查：可以继续时回调2
    public void checkCurrentUserRealName(final OnResultListener l, final int strict) {
        if (!XDUser.hasLoggedin()) {
            l.onResult(6, "尚未登录");
            return;
        }
        RequestParams params = new RequestParams();
        params.put("access_token", XDUser.getUser().getToken());
        XDHTTPService.get_(USER, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                XDUser.setAuthoriz_state(json.optInt("authoriz_state"));
                XDUser.setPhone(json.isNull("phone") ? "" : json.optString("phone"));
                RealNameDialog.checkRealName(ActivityManager.getInstance().currentActivity(), json,
                        XDUser.getUser().isGuester(), false, l, strict);
            }

            @Override
            public void onFailure(Throwable e, JSONObject json) {
                l.onResult(6, message(json));
            }

            @Override
            public void onFailure(Throwable e) {
                l.onResult(6, NETWORK_ERROR);
            }
        });
    }

    private interface Saver {
        void save(JSONObject json);
    }

    private static RequestParams third(String appid, String mode) {
        RequestParams params = new RequestParams();
        params.put("client_id", appid);
        params.put("mode", mode);
        return params;
    }

    private void thirdLogin(final OnResultListener l, String url, RequestParams params, final Saver saver) {
        XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity());
        XDHTTPService.post_(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                saver.save(json);
                loggedIn(l, json, false);
            }

            @Override
            public void onFailure(Throwable e, JSONObject json) {
                new XDthirdAccesstoken(XDPlatform._context).cleanToken();
                fail(l, message(json));
            }

            @Override
            public void onFailure(Throwable e) {
                fail(l, NETWORK_ERROR);
            }
        });
    }

    // 保存token后获取用户，升级游客时绑定到该账号
    private void loggedIn(OnResultListener l, JSONObject json, boolean registering) {
        String guestId = XDPlatform.isBinding && XDUser.hasLoggedin() && XDUser.getUser().isGuester() ? XDUser.getUser().getID() : null;
        XDUser guest = XDUser.getUser();
        String guestToken = new XDStoreToken(XDPlatform._context).getToken();
        XDUser.setUser(json);
        fetchUser(guestId == null ? l : bindGuest(l, guestId, guest, guestToken), json.optString("access_token"), registering, new Runnable() {
            @Override
            public void run() {
                new XDStoreToken(XDPlatform._context).cleanToken();
            }
        });
    }

    // 获取用户信息，token失效时执行onInvalid
    private void fetchUser(final OnResultListener l, String accessToken, final boolean registering, final Runnable onInvalid) {
        RequestParams params = new RequestParams();
        params.put("access_token", accessToken);
        XDHTTPService.get_(USER, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                XDUser.setUserByToken(json);
                int need = registering ? XDCore.getNeedRegisterShiming() : XDCore.getNeedLoginShiming();
                if (need > 0) {
                    XDPlatform.dismissProgressBar();
                    RealNameDialog.checkRealName(ActivityManager.getInstance().currentActivity(), json,
                            XDUser.getUser().isGuester(), registering, new OnResultListener() {
                                @Override
                                public void onResult(int code, String msg) {
                                    if (code == 2) {
                                        succeed(l);
                                    } else {
                                        l.onResult(code == 5 ? 5 : 6, msg);
                                    }
                                }
                            }, need == 1 ? 3 : 0);
                } else {
                    succeed(l);
                }
            }

            @Override
            public void onFailure(Throwable e, JSONObject json) {
                onInvalid.run();
                fail(l, message(json));
            }

            @Override
            public void onFailure(Throwable e) {
                fail(l, NETWORK_ERROR);
            }
        });
    }

    // 绑定游客，失败时恢复游客登录
    private static OnResultListener bindGuest(final OnResultListener l, final String guestId, final XDUser guest, final String guestToken) {
        return new OnResultListener() {
            @Override
            public void onResult(int code, final String token) {
                if (code != 2) {
                    l.onResult(code, token);
                    return;
                }
                RequestParams params = new RequestParams();
                params.put("client_id", XDPlatform.getAppid());
                params.put("access_token", token);
                params.put("guest_id", guestId);
                XDHTTPService.post_(BIND_GUEST, params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        XDPlatform.isBinding = false;
                        new GuestId(XDPlatform._context, XDPlatform.getAppid()).cleanGuestId();
                        l.onResult(XDPlatform.isNeedBindCallback ? Constants.XD_ACTION_GUEST_BIND_SUCCESS : Constants.XD_ACTION_RET_LOGIN_SUCCESS, token);
                    }

                    @Override
                    public void onFailure(Throwable e, JSONObject json) {
                        XDUser.setUser(guest, guestToken);
                        l.onResult(Constants.XD_ACTION_GUEST_BIND_FAILED, message(json));
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        XDUser.setUser(guest, guestToken);
                        l.onResult(Constants.XD_ACTION_GUEST_BIND_FAILED, NETWORK_ERROR);
                    }
                });
            }
        };
    }

    private static void succeed(OnResultListener l) {
        XDPlatform.dismissProgressBar();
        ActivityManager.getInstance().finishActivity(XDViewActivity.class);
        ActivityManager.getInstance().finishActivity(XDStartView.class);
        l.onResult(Constants.XD_ACTION_RET_LOGIN_SUCCESS, XDUser.getUser().getToken());
    }

    private static void fail(OnResultListener l, String message) {
        XDPlatform.dismissProgressBar();
        l.onResult(Constants.XD_ACTION_RET_LOGIN_FAIL, message);
    }

    private static String message(JSONObject json) {
        if (json == null) return NETWORK_ERROR;
        String msg = json.optString("error_description");
        return msg.length() > 0 ? msg : json.optString("error");
    }
}
