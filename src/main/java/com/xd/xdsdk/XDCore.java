/*
 * Static entry point through which a game drives the SDK. It stores per-app settings fetched from
 * a server, forwards login, payment, binding and dialog requests to XDPlatform, and sends result
 * codes back to the game's XDCallback. setCallback must run first: it installs the listener lis,
 * which wraps each (code, data) result in a Message for mainHandler, and mainHandler calls the
 * matching XDCallback method on the main thread. initSDK then checks its arguments, sets up
 * XDPlatform on the UI thread, copies the appid_info response into static fields, and sets up the
 * WeChat, QQ and TapTap helpers before reporting success and setting isInited. All state is
 * static, so the getInstance object and the static methods read the same fields.
 */
package com.xd.xdsdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.pingplusplus.android.Pingpp;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.privacy.BindMobileDialog;
import com.xd.sdk.privacy.PrivacyDialog;
import com.xd.sdk.privacy.RealNameAndPhoneDialog;
import com.xd.sdklib.helper.AdSdkUtill;
import com.xd.sdklib.helper.TapDBUtil;
import com.xd.sdklib.helper.XDCountTimeService;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDNotification;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.XDViewActivity;
import com.xd.sdklib.helper.XDViewCore;
import com.xd.sdklib.helper.api.QQAPIHelper;
import com.xd.sdklib.helper.api.TapTapAPIHelper;
import com.xd.sdklib.helper.api.WXAPIHelper;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class XDCore {
    private static final int REQUEST_EXTERNAL_STORAGE = 99;
    //游戏名
    public static final String gameName = "js";
    public static final String gameNameClient = "jsandroid";   //android版标记上为安卓版
    public static final String gameDisplayName = "将神";
    public static final String OAUTHHOST = "https://api-sdk.northwind.example/v1";
    public static final String OAUTHHOST_V2 = "https://api-sdk.northwind.example/v2";
    public static final String HOST = "http://www.northwind.example";
    public static final String SOURCE = "";
    public static final String SERVICE_URL = "https://www.northwind.example/service/form/";
    public static final String ucentBbs_src = "http://bbs.northwind.example/forum.php";      //论坛
    public static final String ucentBbs_text = gameDisplayName + "论坛";
    public static final String ucentWeb_src = "http://js.northwind.example/";
    public static final String ucentWeb_text = gameDisplayName + "官网";  //官网
    public static final String TAG = XDCore.class.getSimpleName();
    /**
     * Copied into Pingpp.DEBUG during initSDK.
     */
    public static final boolean DEBUG_MODE = true;
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built object to
     * other threads.
     */
    protected static volatile XDCore platform = null;

    /**
     * Appends path directly to HOST with no separator, so path should start with a slash: "/news"
     * gives HOST followed by "/news".
     */
    public static String getSiteURL(String path) {
        return HOST + path;
    }

    /**
     * Assigned only by the private setCallback, which the public setCallback feeds with a wrapper
     * that posts to mainHandler. Every result path in this class calls lis.onResult, so those
     * paths need setCallback to have run first; until then lis is null.
     */
    private static OnResultListener lis;
    private String currentApp;
    private String currentSid;
    private String currentServerName;
    private boolean forceLogin = true;
    /**
     * The game's callback. Once it is set, later setCallback calls are ignored, so it cannot be
     * replaced.
     */
    private static XDCallback xdCallback;

    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Filled by goonInitSDK during initSDK. It is sent with every login request and every payment,
     * and it is an empty string until then.
     */
    private static String appid = "";
    /**
     * This field and the ones below keep their empty-string defaults until the appid_info response
     * supplies them.
     */
    private static String wxAppId = "";
    private static String qqAppId = "";
    private static String taptapId = "";
    private static String pingppAppId = "";
    private static String alipayEname = "";
    private static String wxQrcodeAppid = "";
    private static String kfApp = "";
    private static String kfLink = "";
    private static String tapdbAppid = "";

    /*  实名制控制字段  */
    private static int needLoginShiming = 2;
    /**
     * Like needLoginShiming above, this default holds until the init response supplies a
     * need_charge_shiming integer.
     */
    private static int needChargeShiming = 1;
    /* 是否注册游戏用户-实名制及手机绑定触发  */
    private static int needRegisterShiming = 1;
    /*  是否强制绑定手机号  */
    private static int needBindMobile = 0;
    //隐私策略地址url
    private static String privacyUrl;
    //最新版本更新时间
    private static long privacyUrlTime;
    /**
     * Set from the init response through optString with a null fallback, so it can still be null
     * after a successful init.
     */
    private static String appleClientId;
    private static boolean isBundleIdError;
    protected static boolean showWelcome = true;
    /**
     * Set to true by accountSwitch and set back to false only when that switch's logout leaves a
     * user still logged in.
     */
    private static boolean isAccountSwitch = false;

    private static boolean isPaying = false;
    /**
     * Decides whether a payment is in progress by whether XDPlatform's progress dialog is showing.
     * pay() refuses to start while this returns true.
     */
    public static boolean isPaying() {
        return XDPlatform.getInstance().isProgressDialogShowing();
    }

    /**
     * Becomes true only in the success branch of the appid_info response. It goes back to false on
     * network failure, which allows initSDK to be retried. The open* methods and initSDK's
     * re-entry check read it.
     */
    private static boolean isInited = false;

    /**
     * Starts false and is switched on for good by setEmulatorPay. No method shown switches it off.
     */
    private static boolean isAlipayEmulator = false;
    
    /**
     * Keeps XD_EMULATOR_WITH_PAY unless setEmulatorPay or setEmulatorPayType changes it.
     */
    private static EmulatorPayType emulatorPayType = EmulatorPayType.XD_EMULATOR_WITH_PAY;

    public static String getWXAppId() {
        return wxAppId;
    }

    public static void setWXAppId(String appId) {
        wxAppId = appId;
    }

    public static String getQqAppId() {
        return qqAppId;
    }

    public static void setQqAppId(String qqAppId) {
        XDCore.qqAppId = qqAppId;
    }

    public static String getTaptapId() {
        return taptapId;
    }

    public static void setTaptapId(String taptapId) {
        XDCore.taptapId = taptapId;
    }

    public static String getPingppAppId() {
        return pingppAppId;
    }

    public static void setPingppAppId(String pingppAppId) {
        XDCore.pingppAppId = pingppAppId;
    }

    public static void setAppleClientId(String appleClientId) {
        XDCore.appleClientId = appleClientId;
    }

    public static String getAppleClientId() {
        return appleClientId;
    }

    public static String getAlipayEname() {
        return alipayEname;
    }

    public static void setAlipayEname(String alipayEname) {
        XDCore.alipayEname = alipayEname;
    }

    public static String getWxQrcodeAppid() {
        return wxQrcodeAppid;
    }

    public static void setWxQrcodeAppid(String wxQrcodeAppid) {
        XDCore.wxQrcodeAppid = wxQrcodeAppid;
    }

    protected static String getKfApp() {
        return kfApp;
    }

    protected static void setKfApp(String kfApp) {
        XDCore.kfApp = kfApp;
    }

    public static String getKfLink() {
        return kfLink;
    }

    public static void setKfLink(String kfLink) {
        XDCore.kfLink = kfLink;
    }

    public static String getTapdbAppid() {
        return tapdbAppid;
    }

    public static void setTapdbAppid(String tapdbAppid) {
        XDCore.tapdbAppid = tapdbAppid;
    }

    public static int getNeedLoginShiming() {
        return needLoginShiming;
    }

    public static void setNeedLoginShiming(int needLoginShiming) {
        XDCore.needLoginShiming = needLoginShiming;
    }

    public static int getNeedChargeShiming() {
        return needChargeShiming;
    }

    public static void setNeedChargeShiming(int needChargeShiming) {
        XDCore.needChargeShiming = needChargeShiming;
    }

    public static int getNeedRegisterShiming() {
        return needRegisterShiming;
    }

    public static void setNeedRegisterShiming(int needRegisterShiming) {
        XDCore.needRegisterShiming = needRegisterShiming;
    }

    public static int getNeedBindMobile() {
        return needBindMobile;
    }

    public static void setNeedBindMobile(int needBindMobile) {
        XDCore.needBindMobile = needBindMobile;
    }

    public static void setPrivacyUrl(String privacyUrl) {
        XDCore.privacyUrl = privacyUrl;
    }

    public static String getPrivacyUrl() {
        return privacyUrl;
    }

    public static long getPrivacyUrlTime() {
        return privacyUrlTime;
    }

    public static void setPrivacyUrlTime(long privacyUrlTime) {
        XDCore.privacyUrlTime = privacyUrlTime;
    }

    public static boolean isInited() {
        return isInited;
    }

    /**
     * Double-checked locking: the unsynchronized check skips the lock once the object exists, and
     * the second check inside the lock stops two threads from each creating one.
     */
    public static XDCore getInstance() {
        if (platform == null) {
            synchronized (XDCore.class) {
                if (platform == null) {
                    platform = new XDCore();
                }
            }
        }

        return platform;
    }

    /**
     * Copied from the init response's relation_confirmed key when it is present and not the text
     * "null".
     */
    private static String relationConfirmed = "";

    public static String getRelationConfirmed() {
        return relationConfirmed;
    }

    public static void setRelationConfirmed(String relationConfirmed) {
        XDCore.relationConfirmed = relationConfirmed;
    }

    /*LOGIN SECTION*/

    public static boolean isLogined() {
        // Login state comes entirely from XDUser. No state is kept here.
        if (XDUser.hasLoggedin())
            return true;
        else
            return false;
    }

    /**
     * Private overload that only stores the listener. The public overload is the one that builds
     * it.
     */
    private static void setCallback(OnResultListener callback) {
        lis = callback;
    }

    /**
     * Only the first call has any effect. The listener it installs turns each result into a
     * Message with what = code and obj = data and posts it to mainHandler, so XDCallback methods
     * run on the main looper whatever thread reported the result.
     */
    public static void setCallback(final XDCallback xdCallback) {
        if (XDCore.xdCallback != null) {
            Log.e(TAG, "已经设置过callback。");
            return;
        }

        setCallback(new OnResultListener() {
            @Override
            public void onResult(int code, String data) {
                Message message = new Message();
                message.what = code;
                message.obj = data;
                mainHandler.sendMessage(message);
            }
        });

        // Assigned after lis. Both stay null together until this method completes.
        XDCore.xdCallback = xdCallback;
    }

    /**
     * Holds six characters from the last WeChat code accepted by wxLogin. Starts empty.
     */
    private static String wxUntiRepeat = "";

    public String getAppId() {
        return appid;
    }

    /**
     * Drops a code whose characters at indices 3 to 8 match those of the previous accepted code,
     * so the same authorization is not sent twice. The code must be at least nine characters long
     * or substring throws. The stored SDK appid and the appId argument are both passed to
     * getWXUser, and the result arrives through lis.
     */
    public void wxLogin(String code, String appId) {
        XDLoginService loginService = new XDLoginService();

        if (code.substring(3, 9).equals(wxUntiRepeat))
            return;
        else
            wxUntiRepeat = code.substring(3, 9);

        loginService.getWXUser(lis, appid, code, appId);
    }

    /**
     * Sends the Apple sign-in fields with the SDK appid to XDLoginService. The outcome is reported
     * through lis.
     */
    public void appleLogin(String identifier, String idToken,
                           String authorizationCode, String displayName) {
        XDLoginService loginService = new XDLoginService();
        loginService.getAppleUser(lis, appid, identifier, idToken,
                authorizationCode, displayName);
    }

    /**
     * The argument order differs from the service call: oauthId is passed before accessToken.
     */
    public void qqLogin(String accessToken, String oauthId, String userName) {
        XDLoginService loginService = new XDLoginService();
        loginService.getQQUser(lis, appid, oauthId, accessToken, userName);
    }

    public static final boolean isEmulatorPay() {
        return isAlipayEmulator;
    }

    /**
     * Sets the emulator flag to true in every case. A null type leaves the current emulatorPayType
     * unchanged.
     */
    public void setEmulatorPay(EmulatorPayType emulatorPayType) {
        isAlipayEmulator = true;
        if (null != emulatorPayType)
            setEmulatorPayType(emulatorPayType);
    }

    public void loginWithGuester() {
        XDPlatform.getInstance().loginWithGuester();
    }

    public void loginWithWX(Activity activity) {
        XDPlatform.getInstance().loginWithWX(activity);
    }

    public static void onActivityResultData(int requestCode, int resultCode, Intent data) {
        XDPlatform.onActivityResultData(requestCode, resultCode, data);
    }

    public void loginWithQQ() {
        XDPlatform.getInstance().loginWithQQ();
    }

    public void loginWithXD() {
        XDPlatform.getInstance().openLoginView();
    }

    /**
     * Legacy overload. It passes gid as the appId, ignores server and chn, gives no channel or
     * version, and disables TapDB, so its orientation argument is the only other value used.
     */
    public void initSDK(Activity activity, String gid, String server, String chn, int orientation) {
        initSDK(activity, gid, null, null, false, orientation);
    }

    /**
     * Checks run synchronously on the calling thread. The remaining setup and the config request
     * then run on the activity's UI thread, and the outcome reaches the game as INIT_SUCCESS or
     * INIT_FAIL through lis.
     */
    @SuppressLint("InlinedApi")
    public static void initSDK(final Activity activity, final String appId, final String ymChannel, final String ymVersion, final boolean enableTapDB, final int orientation) {
        // isInited becomes true only when the HTTP response succeeds, so a second call made before
        // that response passes this check.
        if (isInited) {
            Log.e(TAG, "已经进行过初始化");
            return;
        }
        // lis is assigned only alongside xdCallback in setCallback, which is why lis is
        // null-checked here before reporting.
        if (null == xdCallback) {
            if (null != lis) lis.onResult(Constants.XD_ACTION_RET_INIT_FAIL, "没有设置callback");
            Log.e(TAG, "没有设置callback");
            return;
        }
        // A null appId and an empty appId fail separately, each with its own message.
        if (null == appId) {
            lis.onResult(Constants.XD_ACTION_RET_INIT_FAIL, "没有设置appID");
            Log.e(TAG, "没有设置appID");
            return;
        }
        if (0 == appId.length()) {
            lis.onResult(Constants.XD_ACTION_RET_INIT_FAIL, "appID不能为空");
            Log.e(TAG, "appID不能为空");
            return;
        }
        // A non-null channel from the ad SDK turns on ad events and replaces the caller's
        // ymChannel. Otherwise ymChannel is used.
        String validChannel = AdSdkUtill.initAdSdk(activity, appId);
        if (null != validChannel){
            XDPlatform.getInstance().setEnableAdAction(true);
        }else{
            validChannel = ymChannel;
        }
        // TapDB needs both a channel and a version, so requesting TapDB without them fails before
        // any UI work starts.
        if (enableTapDB && (null == validChannel || null == ymVersion)) {
            lis.onResult(Constants.XD_ACTION_RET_INIT_FAIL, "channel 或 version 不能为空");
            Log.e(TAG, "channel 或 version 不能为空");
            return;
        }
        // Final copy so the anonymous response handler can read the channel chosen above.
        final String finalValidChannel = validChannel;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                XDPlatform.initFlags();

                XDPlatform.set(lis, appId);
                XDPlatform.setActivity(activity);
                // Orientation 0 selects sensor landscape and any other value selects sensor
                // portrait. The same test passes the landscape flag to XDPlatform.getInstance.
                if (orientation == 0) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
                XDPlatform.getInstance(activity, Boolean.valueOf(orientation == 0));

                // Stores appId into the static appid before the config request, so login and pay
                // can use it.
                goonInitSDK(appId, orientation);

                Pingpp.DEBUG = DEBUG_MODE;
                // Shown on the current activity. Each response branch below dismisses it.
                XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity());
                // Requests per-app settings with appId as the client_id query parameter. Each
                // handler below runs when the request finishes.
                XDHTTPService.get("https://api-sdk.northwind.example/v3/sdk/appid_info?client_id=" + appId, null, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        XDPlatform.dismissProgressBar();

                        try {
                            // Each optional key is copied only when it is present and does not
                            // read as the text "null", which is how getString renders a JSON null.
                            // Otherwise the field keeps its previous value.
                            if (response.has("pingpp_appid") && !response.getString("pingpp_appid").equals("null")) {
                                setPingppAppId(response.getString("pingpp_appid"));
                            }

                            if (response.has("wx_appid") && !response.getString("wx_appid").equals("null")) {
                                // An empty wx_appid stores the empty value and also hides WeChat
                                // login. A missing key hides nothing.
                                setWXAppId(response.getString("wx_appid"));
                                if(TextUtils.isEmpty(XDCore.getWXAppId())) {
                                    XDCore.hideWX();
                                }
                            }

                            // QQ is also skipped when the value is "0". Only a present but empty
                            // value hides QQ login.
                            if (response.has("qq_appid") && !response.getString("qq_appid").equals("null") && !response.getString("qq_appid").equals("0")) {
                                setQqAppId(response.getString("qq_appid"));
                                if(TextUtils.isEmpty(XDCore.getQqAppId())) {
                                    XDCore.hideQQ();
                                }
                            }

                            if (response.has("alipay_ename") && !response.getString("alipay_ename").equals("null")) {
                                setAlipayEname(response.getString("alipay_ename"));
                            }

                            if (response.has("wx_qrcode_appid") && !response.getString("wx_qrcode_appid").equals("null")) {
                                setWxQrcodeAppid(response.getString("wx_qrcode_appid"));
                            }

                            if (response.has("kf_app") && !response.getString("kf_app").equals("null")) {
                                setKfApp(response.getString("kf_app"));
                            }

                            if (response.has("relation_confirmed") && !response.getString("relation_confirmed").equals("null")) {
                                setRelationConfirmed(response.getString("relation_confirmed"));
                            }

                            // TapDB is switched on only when the caller asked for it and the
                            // response has a non-empty tapdb_appid. In every other case it is
                            // switched off, and then setLevel, setServer, onResume, onStop and the
                            // login handler skip TapDB.
                            if(enableTapDB && response.has("tapdb_appid") && !response.getString("tapdb_appid").equals("null") && !response.getString("tapdb_appid").equals("")) {
                                XDPlatform.getInstance().setEnableTapdb(true);
                                setTapdbAppid(response.getString("tapdb_appid"));
                                TapDBUtil.init(activity, getTapdbAppid(), finalValidChannel, ymVersion);
                            } else {
                                XDPlatform.getInstance().setEnableTapdb(false);
                            }

                            if (response.has("taptap_client_id") && !response.getString("taptap_client_id").equals("null")) {
                                setTaptapId(response.getString("taptap_client_id"));
                            }

                            if(response.has("kefu_link") && !response.getString("kefu_link").equals("null")) {
                                setKfLink(response.getString("kefu_link"));
                            }
                            // The need_* values are read with getInt, so a non-numeric value
                            // throws and init fails through the catch below.
                            if(response.has("need_login_shiming")) {
                                setNeedLoginShiming(response.getInt("need_login_shiming"));
                            }
                            if(response.has("need_charge_shiming")) {
                                setNeedChargeShiming(response.getInt("need_charge_shiming"));
                            }
                            if(response.has("need_register_shiming")) {
                                setNeedRegisterShiming(response.getInt("need_register_shiming"));
                            }
                            if(response.has("need_bind_mobile")) {
                                setNeedBindMobile(response.getInt("need_bind_mobile"));
                            }
                            if(response.has("apple_client_id")) {
                                setAppleClientId(response.optString("apple_client_id",null));
                            }
                            // contract_url must be an object holding both url and lastUpdated. If
                            // either is missing, getString or getLong throws and init fails.
                            if(response.has("contract_url")) {
                                JSONObject jsonObject = response.getJSONObject("contract_url");
                                setPrivacyUrl(jsonObject.getString("url"));
                                setPrivacyUrlTime(jsonObject.getLong("lastUpdated"));
                            }

                        } catch (Exception e) {
                            // Any parse error reports INIT_FAIL with the exception message and
                            // returns before the helpers are set up or isInited is set.
                            lis.onResult(Constants.XD_ACTION_RET_INIT_FAIL, e.getMessage());
                            return;
                        }

                        // Runs with whatever IDs were stored, which may still be empty strings
                        // when the response lacked them.
                        WXAPIHelper.init(XDPlatform._context, getWXAppId());
                        QQAPIHelper.init(XDPlatform._context, getQqAppId());
                        TapTapAPIHelper.init(XDPlatform._context, getTaptapId());
                        // Only the first successful response marks the SDK initialized. If a
                        // response arrives after isInited is already true, INIT_FAIL is reported
                        // instead.
                        if(!isInited) {
                            lis.onResult(Constants.XD_ACTION_RET_INIT_SUCCESS, "");
                            isInited = true;
                        } else {
                            lis.onResult(Constants.XD_ACTION_RET_INIT_FAIL, "内部错误");
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // Network failure: the game is told, a toast is shown, and isInited is
                        // cleared so initSDK can be called again.
                        XDPlatform.dismissProgressBar();
                        lis.onResult(Constants.XD_ACTION_RET_INIT_FAIL, throwable.getMessage());
                        Toast.makeText(XDPlatform._context, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
                        isInited = false;
                    }

                    @Override
                    public void onFailure(Throwable throwable, JSONObject jsonObject) {
                        // Same as the network failure case above, but without the toast.
                        XDPlatform.dismissProgressBar();
                        lis.onResult(Constants.XD_ACTION_RET_INIT_FAIL, throwable.getMessage());
                        isInited = false;
                    }
                });
            }
        });
    }

    private static void goonInitSDK(String appId, int orientation) {
        appid = appId;
    }

    /**
     * Returns an empty string, not null, when no user is logged in.
     */
    public static String getUserId() {
        if (XDCore.isLogined()) {
            return XDUser.getUser().getID();
        }
        return "";
    }

    /**
     * A call while logged out is only logged and still runs the full teardown. The local user is
     * cleared, the binding flag is reset and views are closed before XDPlatform's logout. Its done
     * callback reports LOGOUT_FAIL if a user is still logged in and LOGOUT_SUCCESS otherwise.
     */
    public static void logout() {
        if (!XDCore.isLogined()) {
            Log.e(TAG, "尚未登录");
        }

        XDUser.logout();
        XDPlatform.isBinding = false;
        XDView.close();
        XDPlatform.getInstance().logout(new XDNotification.Logout() {

            @Override
            public void done() {
                    if (XDUser.hasLoggedin()) {
                        lis.onResult(Constants.XD_ACTION_RET_LOGOUT_FAIL, "");
                    } else {
                        lis.onResult(Constants.XD_ACTION_RET_LOGOUT_SUCCESS, "");
                    }
            }
        });
    }

    @Deprecated
    public void logout(Context con, int orientation) {
        XDCore.logout();
    }

    @Deprecated
    private void enterPlatform(Context con) {
        openUserCenter();
    }

    /**
     * Returns true as soon as the work is queued for a logged-in user. The user center opens later
     * on the UI thread, and PLATFORM_ENTER is reported after it opens. Returns false, with nothing
     * reported, when no user is logged in.
     */
    public static boolean openUserCenter() {
        if (XDCore.isLogined()) {
            XDPlatform.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    XDPlatform.initFlags();
                    XDPlatform.getInstance().openUserCenter_();
                    lis.onResult(Constants.XD_ACTION_RET_PLATFORM_ENTER, "");
                }
            });
            return true;
        } else {
            return false;
        }
    }

    /**
     * Requires init and login. A guest gets an alert offering to bind a full account. Other users
     * go straight to the report page at SERVICE_URL followed by the kf_app value from init.
     */
    public static void openReport() {
        if(!isInited()) {
            Log.e("XDSDK", "Please init first");
            return;
        }
        if (!isLoggedIn()) {
            Log.e("XDSDK", "Please login first");
            return;
        }
        if (XDUser.getUser() != null && XDUser.getUser().isGuester()){
            // 游客用户绑定账号
            XDView.alert(XDPlatform._context,
                    "当前为游客账号，为防止游戏记录丢失，请尽快到用户中心升级为正式账号!", "",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The confirm button opens the bind screen. The cancel button below
                            // only closes the alert.
                            XDPlatform.isNeedCallback = true;
                            XDViewActivity.showBind(XDPlatform._context, false);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //do nothing
                        }
                    }, "现在就去", "回到游戏");
        } else {
            XDViewCore.openReport(SERVICE_URL+getKfApp());
        }
    }

    /**
     * Requires init. The dialog is shown on XDPlatform's activity through that activity's UI
     * thread.
     */
    public static void openPrivacyDialog() {
        if(!isInited()) {
            Log.e("XDSDK", "Please init first");
            return;
        }
        XDPlatform.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PrivacyDialog.openPrivacyDialog(XDPlatform.getActivity());
            }
        });
    }

    public static boolean isLoggedIn() {
        return XDCore.isLogined();
    }

    /**
     * Logs out and then opens login if no user remains. If a user is still logged in after logout,
     * the switch flag is cleared and ACCOUNTSWITCH_FAIL is reported.
     */
    @Deprecated
    private void accountSwitch(Context con) {
        isAccountSwitch = true;
        XDUser.logout();
        XDPlatform.getInstance().logout(new XDNotification.Logout() {

            @Override
            public void done() {
                if (XDUser.hasLoggedin()) {
                    isAccountSwitch = false;
                    lis.onResult(Constants.XD_ACTION_RET_ACCOUNTSWITCH_FAIL, "");

                } else {
                    XDPlatform.getInstance().openLogin();
                }
            }

        });
    }

    /**
     * Reports EXIT_PAGE before finishing. con must be an Activity, otherwise the cast throws
     * ClassCastException.
     */
    public void exit(Context con) {
        lis.onResult(Constants.XD_ACTION_RET_EXIT_PAGE, "游戏退出");
        ((Activity) con).finish();
    }

    /**
     * Runs on XDPlatform's activity UI thread: flags are reset, then the stored user is checked or
     * login is shown. The result arrives through lis.
     */
    public static void login() {
        XDPlatform.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                XDPlatform.initFlags();
                XDPlatform.getInstance().checkLoginUser();
            }
        });
    }

    @Deprecated
    public void Login(Context con, int orientation) { XDCore.login(); }

    /**
     * A random UUID with its four hyphens removed, giving 32 hex characters (36 − 4).
     */
    public static String getOrderId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Returns true only once the request has been handed to XDPlatform.Pay. The final result comes
     * later as code 17, 19 or 18. A payment already in progress is only logged. Not being logged
     * in, or a bad price, is reported as code 18, which mainHandler passes to onPayFailed.
     */
    public static boolean pay(Map<String, String> props) {
        if (isPaying()) {
            Log.e(TAG, "正在进行支付流程");
            return false;
        }
        if (!isLogined()) {
            lis.onResult(18, "login first");
            Log.v("XDSDK::payForProduct", "login first");
            return false;
        }

        try {
            // A null or non-numeric Product_Price throws NumberFormatException, which the catch
            // reports as a parameter error. For example "600" becomes amount "600", while "6.00"
            // fails.
            int price = Integer.valueOf(props.get("Product_Price"));

            // Zero and negative prices are rejected before any request is built.
            if (price <= 0) {
                lis.onResult(18, "参数错误");
                return false;
            }

            // Game keys are renamed to request keys. Every optional key is left out when the game
            // did not supply it.
            Map<String, String> params = new HashMap<>();
            params.put("amount", String.valueOf(price));
            params.put("appid", appid);

            // Without an OrderId a fresh 32-character ID is generated, so two calls without one
            // never share an order.
            if (props.get("OrderId") == null)
                params.put("orderid", getOrderId());
            else
                params.put("orderid", props.get("OrderId"));

            if (props.get("EXT") != null)
                params.put("ext", props.get("EXT"));

            if (props.get("Sid") != null)
                params.put("sid", props.get("Sid"));

            if (props.get("Role_Id") != null)
                params.put("role_id", props.get("Role_Id"));

            if (props.get("Product_Id") != null)
                params.put("product_id", props.get("Product_Id"));

            if (props.get("Product_Name") != null)
                params.put("product_name", props.get("Product_Name"));

            XDPlatform.getInstance().Pay(ActivityManager.getInstance().currentActivity(), params);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            lis.onResult(18, "参数错误");
            return false;
        }

        return true;
    }

    @Deprecated
    public void payForProduct(final Map<String, String> props) {
        XDCore.pay(props);
    }

    private void hideToolBar() {
    }

    private void showToolBar(int value) {
    }

    public void pause() {
    }

    /**
     * Returns an empty string, not null, when no user is logged in.
     */
    public static String getAccessToken() {
        if (XDCore.isLogined()) {
            return XDUser.getUser().getToken();
        }
        return "";
    }

    public void onDestroy(Context con) {
    }

    /**
     * hideWX, hideQQ, hideApple and hideGuest only ever hide their entries. setLoginEntries is the
     * way to show them again.
     */
    public static void hideWX() {
        XDPlatform.getInstance().setHideWX(true);
    }

    public static void hideQQ() {
        XDPlatform.getInstance().setHideQQ(true);
    }

    public static void hideApple() {
        XDPlatform.getInstance().setHideApple(true);
    }

    /**
     * Clears XDPlatform's hide-VC flag. Nothing else in this class sets or clears it.
     */
    public static void showVC() {
        XDPlatform.getInstance().setHideVC(false);
    }
    public static void hideGuest() {
        XDPlatform.getInstance().setHideGuester(true);
    }

    /**
     * setWXWeb and setQQWeb only switch their web login mode on.
     */
    public static void setWXWeb() {
        XDPlatform.getInstance().setUseWXWeb(true);
    }

    public static void setQQWeb() {
        XDPlatform.getInstance().setUseQQWeb(true);
    }

    /**
     * Requires init and a current user, then opens the same dialog as openRealNameAndPhoneView.
     */
    public static void openRealName() {
        if(!isInited) {
            Log.e(XDCore.class.getSimpleName(), "SDK should have been initialized first.");
            return;
        }
        if(null == XDUser.getUser()) {
            Log.e(XDCore.class.getSimpleName(), "You have not logged in.");
            return;
        }
        RealNameAndPhoneDialog.openRealNameAndPhoneDialog();
    }

    /**
     * Same init and user checks as openRealName before the mobile-binding dialog opens.
     */
    public static void openBindMobile() {
        if(!isInited) {
            Log.e(XDCore.class.getSimpleName(), "SDK should have been initialized first.");
            return;
        }
        if(null == XDUser.getUser()) {
            Log.e(XDCore.class.getSimpleName(), "You have not logged in.");
            return;
        }
        BindMobileDialog.openBindMobile();
    }

    /**
     * Only a logged-in guest may bind. Any other state reports GUEST_BIND_FAILED at once.
     * isNeedBindCallback asks for the bind result to be reported, and mainHandler clears it on
     * either bind result. Any exception, such as one from a missing user, is reported as an
     * internal error.
     */
    public static void openUserBindView() {
        try {
            if(!isLoggedIn() || !XDUser.getUser().isGuester()) {
                lis.onResult(Constants.XD_ACTION_GUEST_BIND_FAILED, "Wrong user status.");
                return;
            }
            XDPlatform.isNeedBindCallback = true;
            XDViewActivity.showBind(XDPlatform._context, false);
        }catch (Exception e) {
            lis.onResult(Constants.XD_ACTION_GUEST_BIND_FAILED, "Internal error");
        }
    }

    public static void openRealNameAndPhoneView() {
        if(!isInited) {
            Log.e(XDCore.class.getSimpleName(), "SDK should have been initialized first.");
            return;
        }
        if(null == XDUser.getUser()) {
            Log.e(XDCore.class.getSimpleName(), "You have not logged in.");
            return;
        }
        RealNameAndPhoneDialog.openRealNameAndPhoneDialog();
    }

    /**
     * Turns TapTap login off. setLoginEntries can turn it back on.
     */
    public static void hideTapTap() {
        XDPlatform.getInstance().setUseTapTap(false);
    }

    /**
     * Null restores the WeChat, QQ, guest, Apple and TapTap entries. Otherwise each entry shows
     * only if its token is in the array: {"WX_LOGIN","TAPTAP_LOGIN"} shows WeChat and TapTap and
     * hides QQ, guest and Apple. The VC flag is not touched.
     */
    public static void setLoginEntries(String[] loginEntriesArray) {
        XDPlatform.getInstance().setLoginEntriesArray(loginEntriesArray);

        if(null == loginEntriesArray) {
            XDPlatform.getInstance().setHideWX(false);
            XDPlatform.getInstance().setHideQQ(false);
            XDPlatform.getInstance().setHideGuester(false);
            XDPlatform.getInstance().setHideApple(false);
            XDPlatform.getInstance().setUseTapTap(true);
        }else {
            List<String> lstLoginEntries = Arrays.asList(loginEntriesArray);
            XDPlatform.getInstance().setHideWX(!lstLoginEntries.contains("WX_LOGIN"));
            XDPlatform.getInstance().setHideQQ(!lstLoginEntries.contains("QQ_LOGIN"));
            XDPlatform.getInstance().setHideGuester(!lstLoginEntries.contains("GUEST_LOGIN"));
            XDPlatform.getInstance().setUseTapTap(lstLoginEntries.contains("TAPTAP_LOGIN"));
            XDPlatform.getInstance().setHideApple(!lstLoginEntries.contains("APPLE_LOGIN"));
        }
    }

    /**
     * The local user is logged out first, so the register view starts with no current user.
     */
    public void openRegisterView() {
        XDUser.logout();
        XDPlatform.getInstance().openRegisterView();
    }

    /**
     * Each call returns a new wrapper that reads lis when a result arrives, not when the wrapper
     * is created.
     */
    public final OnResultListener getRetInfo() {
        return new OnResultListener() {

            @Override
            public void onResult(int code, String msg) {
                lis.onResult(code, msg);
            }
        };
    }

    /**
     * Asks for confirmation on the current activity and passes the choice to exitCallback.
     * exitCallback must not be null, because it is called when a button is clicked.
     */
    public static void exit(final ExitCallback exitCallback) {
        XDView.alert(ActivityManager.getInstance().currentActivity(),
                "是否确定退出？", "",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        exitCallback.onConfirm();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        exitCallback.onCancle();
                    }
                }, "确定", "取消");
    }

    /**
     * Forwarded to TapDB only when init enabled TapDB. Otherwise the call does nothing.
     */
    public static void setLevel(int level) {
        if(XDPlatform.getInstance().isEnableTapdb()) {
            TapDBUtil.setLevel(level);
        }
    }

    /**
     * Same TapDB condition as setLevel.
     */
    public static void setServer(String serverName) {
        if(XDPlatform.getInstance().isEnableTapdb()) {
            TapDBUtil.setServer(serverName);
        }
    }

    /**
     * Meant for the game's activity resume: a TapDB resume when enabled, an ad-SDK resume session
     * event, and a resume of the count-time service.
     */
    public static void onResume(Activity activity) {
        if(XDPlatform.getInstance().isEnableTapdb()) {
            TapDBUtil.onResume(activity);
        }
        AdSdkUtill.sendSessionEvent(AdSdkUtill.EVENT_ON_RESUME, activity);
        XDCountTimeService.onResume();
    }

    /**
     * Dismisses the count-time popup first, then mirrors onResume with TapDB stop, an ad-SDK pause
     * session event, and a stop of the count-time service.
     */
    public static void onStop(Activity activity) {
        XDPlatform.dismissCountTimePop(false);

        if(XDPlatform.getInstance().isEnableTapdb()) {
            TapDBUtil.onStop(activity);
        }
        AdSdkUtill.sendSessionEvent(AdSdkUtill.EVENT_ON_PAUSE, activity);
        XDCountTimeService.onStop();
    }

    public static EmulatorPayType getEmulatorPayType() {
        return emulatorPayType;
    }

    public static void setEmulatorPayType(EmulatorPayType emulatorPayType) {
        XDCore.emulatorPayType = emulatorPayType;
    }

    public static String getAdChannelName(Context context) {
        return AdSdkUtill.getChannelName(context);
    }

    /**
     * Fixed value returned as the SDK version.
     */
    public static String getSDKVersion() {
        return "4.1.3";
    }

    /**
     * Bound to the main looper, so every XDCallback method runs on the UI thread. Messages posted
     * while xdCallback is null are dropped.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (xdCallback == null)
                return;
            switch (msg.what) {
                case Constants.XD_ACTION_RET_INIT_SUCCESS:
                    xdCallback.onInitSucceed();
                    break;
                case Constants.XD_ACTION_RET_INIT_FAIL:
                    xdCallback.onInitFailed((String) msg.obj);
                    break;
                case Constants.XD_ACTION_RET_LOGOUT_SUCCESS:
                // Logout success and logout failure are handled the same way. The game receives
                // onLogoutSucceed in both cases, and the count-time state is set to logged out.
                case Constants.XD_ACTION_RET_LOGOUT_FAIL:
                    XDCountTimeService.changeLoginState(false);
                    xdCallback.onLogoutSucceed();
                    XDPlatform.dismissCountTimePop(true);
                    break;
                // Before the game hears of the login, the user ID and name are passed to TapDB
                // when it is enabled, and ad events are sent when ad actions are enabled.
                case Constants.XD_ACTION_RET_LOGIN_SUCCESS:
                    //透传TapDB用户ID，与XDSDK ID对应
                    if(XDPlatform.getInstance().isEnableTapdb()) {
                        TapDBUtil.setUser(XDUser.getUser().getID());
                        TapDBUtil.setName(XDUser.getUserName());
                    }
                    if(XDPlatform.getInstance().isEnableAdAction()) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("userUniqueId", XDUser.getUser().getID());
                            AdSdkUtill.sendEvent(AdSdkUtill.EVENT_UNIQUE_ID, jsonObject.toString());
                            String siteName = "Guest";
                            // Maps the user's site code to a name for the register event. Any code
                            // not listed keeps "Guest"; for example "8" gives "WeiXin".
                            switch (XDUser.getUser().getSite()) {
                                case "0"://VC
                                    siteName = "VC";
                                    break;
                                case "1"://官方账号
                                    siteName = "Northwind";
                                    break;
                                case "3"://QQ登录
                                    siteName = "QQ";
                                    break;
                                case "8"://微信登录
                                    siteName = "WeiXin";
                                    break;
                                case "9":
                                    siteName = "TapTap";
                                    break;
                            }
                            AdSdkUtill.sendRegisterEventWithUniqueId(XDPlatform.getActivity(), XDUser.getUser().getID(), siteName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // The count-time service is set to logged in before onLoginSucceed gives the
                    // game the token.
                    XDCountTimeService.changeLoginState(true);
                    xdCallback.onLoginSucceed(XDUser.getUser().getToken());
                    break;
                // The game is told first, then the partial login is cleared both locally and in
                // XDPlatform. The logout callback is empty, and any exception from it is only
                // printed.
                case Constants.XD_ACTION_RET_LOGIN_CANCEL:
                    xdCallback.onLoginCanceled();
                    XDUser.logout();
                    try {
                        XDPlatform.getInstance().logout(new XDNotification.Logout() {

                            @Override
                            public void done() {
                            }

                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case Constants.XD_ACTION_RET_LOGIN_FAIL:
                    xdCallback.onLoginFailed((String) msg.obj);
                    break;
                // Payment results: 17 is completed, 19 is canceled, and 18 is failed. pay() also
                // uses 18 for its own rejections.
                case 17:
                    xdCallback.onPayCompleted();
                    break;
                case 19:
                    xdCallback.onPayCanceled();
                    break;
                case 18:
                    xdCallback.onPayFailed((String) msg.obj);
                    break;
                case Constants.XD_ACTION_RET_REALNAME_SUCCESS:
                    // A successful real-name check dismisses the count-time popup as a login-state
                    // change before the game is told.
                    XDPlatform.dismissCountTimePopByLoginStateChange();
                    xdCallback.onRealNameSucceed();
                    break;
                case Constants.XD_ACTION_RET_REALNAME_FAILED:
                    xdCallback.onRealNameFailed((String) msg.obj);
                    break;
                case Constants.XD_ACTION_GUEST_BIND_FAILED:
                    // Both bind outcomes clear isNeedBindCallback, which openUserBindView set.
                    // Success also dismisses the count-time popup and passes the current token.
                    XDPlatform.isNeedBindCallback = false;
                    xdCallback.onGuestBindFailed((String) msg.obj);
                    break;
                case Constants.XD_ACTION_GUEST_BIND_SUCCESS:
                    XDPlatform.isNeedBindCallback = false;
                    XDPlatform.dismissCountTimePopByLoginStateChange();
                    xdCallback.onGuestBindSucceed(XDUser.getUser().getToken());
                    break;
            }
        }
    };

    /**
     * Value stored by setEmulatorPay or setEmulatorPayType. XD_EMULATOR_WITH_PAY is the default
     * until one of them is called.
     */
    public enum EmulatorPayType {
        XD_EMULATOR_WITH_PAY,
        XD_EMULATOR_NO_PAY
    }
}
