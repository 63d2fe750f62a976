/*
 * Acts as the single entry point of the SDK on Android. It keeps the shared context, activity, app
 * id, result listener and login-option flags in static fields. It routes login, guest, third-party
 * and payment calls to the login service, views and activities, and reports outcomes through the
 * stored OnResultListener as integer codes. Every UI change for the progress dialog and the
 * play-time countdown pop-up is posted as a Message to one main-looper Handler, so callers on any
 * thread go through it. A Timer thread decrements the shared countdown each second and posts
 * updates back to that Handler. getInstance(Context, Boolean) must run before the methods that use
 * _context or rootDialog, since only it assigns them.
 */
package com.xd.xdsdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.tauth.Tencent;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.Device;
import com.xd.sdk.privacy.RealNameAndPhoneDialog;
import com.xd.sdk.ui.AccountLimitTip;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.GuestId;
import com.xd.sdklib.helper.XDCountTimeService;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDNotification;
import com.xd.sdklib.helper.XDPayActivity;
import com.xd.sdklib.helper.XDProgressDialogInfo;
import com.xd.sdklib.helper.XDStartView;
import com.xd.sdklib.helper.XDStoreToken;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.XDViewActivity;
import com.xd.sdklib.helper.XDWxLoginUitl;
import com.xd.sdklib.helper.XDthirdAccesstoken;
import com.xd.sdklib.helper.api.QQAPIHelper;
import com.xd.sdklib.helper.api.TapTapAPIHelper;
import com.xd.sdklib.helper.http.AsyncHttpResponseHandler;
import com.xd.sdklib.helper.http.RequestParams;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class XDPlatform extends XDCore
{

    /** 显示进度条 */
    public static final int SHOW_PROGRESSBAR = 1000101;
    /** 删除进度条 */
    public static final int DISMISS_PROGRESSBAR = 1000102;

    /** 第三方授权Activity超时，消除等待进度条 */
    public  static final int DISMISS_PROGRESSBAR_AUTH_TIMEOUT = 100103;
    /** 第三方支付Activity超时，消除等待进度条 */
    public  static final int DISMISS_PROGRESSBAR_PAY_TIMEOUT  = 100104;
    /** 第三方授权或者支付Activity超时时长 */
    private static final long THIRD_ACTIVITY_TIMEOUT = 3 * 1000;

    /** 显示游戏时间弹窗 */
    public final static int SHOW_COUNT_TIME_POP = 100105;
    /** 删除游戏时间弹窗 */
    public final static int DISMISS_COUNT_TIME_POP = 100106;
    /** 改变游戏时间弹窗 */
    public final static int CHANGE_COUNT_TIME_POP = 100107;
    /** 取消游戏时间弹窗 */
    public final static int DISMISS_COUNT_TIME_POP_SIMPLE = 100108;
    /** 当前游戏时间弹窗剩余秒数 */
    private volatile static int currentTimerTime = 0;

    /**
     * Built once by initCountTimePop and then reused; later calls only dismiss it and refill its
     * text, and nothing sets it back to null.
     */
    private static PopupWindow mCountTimePop;
    /**
     * Non-null only while a countdown of 60 seconds or less is ticking. The DISMISS_COUNT_TIME_POP
     * case cancels and clears it, and initCountTimePop starts a new timer only when it is null, so
     * at most one ticks at a time.
     */
    private static Timer countTimeTimer;

    /**
     * Volatile so the double-checked locking in getInstance sees a fully built instance.
     */
    protected static volatile XDPlatform platform;
    protected static XDStartView startDialog;
    /**
     * Assigned only in getInstance(Context, Boolean), and rebuilt when the context changes. The
     * QQ, WX QR code, bind-phone, two-factor and Alipay QR views are all opened through it.
     */
    protected static XDView rootDialog;
    /**
     * Set only by getInstance(Context, Boolean); used for intents, token stores, toasts and the
     * package name.
     */
    public static Context     _context;
    /**
     * Set by setActivity. The countdown pop-up inflates its layout and anchors itself on this
     * activity's window.
     */
    public static Activity _activity;

    public String currentApp;
    public String currentSid;
    public String currentServerName;

    public   static Boolean pingpp_wx_status = true;
    private         String loginMethod = "login";
    private static  String appid = "";
    private static  String appkey = "";
    private static  XDWxLoginUitl wxLoginUtil;
    private static  Boolean isLandscape = false;//竖屏为false，横屏为true
    private static  OnResultListener lis;

    public          boolean forceLogin = true;

    /**
     * These option flags are static, so the instance setters below write values that are shared
     * process-wide.
     */
    private static boolean useTapTap=true;
    private static boolean hideVC=true;
    private static boolean hideWX=false;

    private static boolean useWXWeb=false;
    private static boolean useQQWeb=false;

    private static boolean hideQQ=false;
    private static boolean hideApple=false;
    private static boolean hideGuester=false;

    private static boolean enableTapdb=false;
    private static boolean enableAdAction=false;

    private static String[] loginEntries=null;
    private static ProgressDialog mProgressDialog = null;
    public    static Handler     pingxxHandler;

    /**
     * isBinding makes checkUser skip token auto-login. isIn3rdActivity arms the 3 s timeouts. All
     * of these are reset by initFlags except isNeedBindCallback.
     */
    public    static Boolean isBinding = false;
    public    static Boolean isNeedCallback = true;
    public    static Boolean isNeedBindCallback = false;
    public    static Boolean isIn3rdActivity = false;
    public    static Boolean isRegistering = false;

    /**
     * Restores the default flags, then posts a countdown dismissal with isLogOut false, which also
     * reports the remaining time, and stops the count-time service.
     */
    public static void initFlags(){
        isBinding = false;
        isNeedCallback = true;
        isIn3rdActivity = false;
        isRegistering = false;
        dismissCountTimePop(false);
        XDCountTimeService.onStop();
    }

    public String[] getLoginEntries(){
        return this.loginEntries;
    }

    /**
     * Writes the static field, so the value is shared by every caller of getInstance.
     */
    public void setLoginEntriesArray(String[] loginEntries) {
        this.loginEntries = loginEntries;
    }

    public void setHideGuester(boolean hideGuester) {
        this.hideGuester = hideGuester;
    }

    public boolean isHideGuester(){
        return this.hideGuester;
    }

    public void setHideVC(boolean hideVC) {
        this.hideVC = hideVC;
    }
    public boolean isHideVC(){
        return this.hideVC;
    }

    public boolean isHideWX() {
        return hideWX;
    }

    public void setHideWX(boolean hideWX) {
        this.hideWX = hideWX;
    }

    public boolean isUseWXWeb() {
        return useWXWeb;
    }

    public void setUseWXWeb(boolean useWXWeb) {
        this.useWXWeb = useWXWeb;
    }

    public boolean isUseQQWeb() {
        return useQQWeb;
    }

    public void setUseQQWeb(boolean useQQWeb) {
        this.useQQWeb = useQQWeb;
    }

    public boolean isHideQQ() {
        return hideQQ;
    }

    public void setHideQQ(boolean hideQQ) {
        this.hideQQ = hideQQ;
    }

    public boolean isHideApple() {
        return hideApple;
    }

    public void setHideApple(boolean hideApple) { this.hideApple = hideApple; }

    public boolean isEnableTapdb() {
        return enableTapdb;
    }

    public void setEnableTapdb(boolean enableTapdb) {
        this.enableTapdb = enableTapdb;
    }

    public boolean isEnableAdAction() {
        return enableAdAction;
    }

    public void setEnableAdAction(boolean enableAdAction) {
        this.enableAdAction = enableAdAction;
    }

    public boolean isUseTapTap() {
        return useTapTap;
    }

    public void setUseTapTap(boolean useTapTap) {
        this.useTapTap = useTapTap;
    }
    /**
     * Double-checked locking: the unsynchronized check keeps the common path lock-free, and the
     * second check inside the lock stops two threads from each creating an instance.
     */
    public static XDPlatform getInstance()
    {
        if (platform == null)
        {
            synchronized (XDPlatform.class)
            {
                if (platform == null)
                {
                    platform = new XDPlatform();
                }
            }
        }
        return platform;
    }

    /**
     * Besides returning the singleton, stores the context and orientation in statics on every
     * call, so the last caller's context wins.
     */
    public static XDPlatform getInstance(Context context,Boolean landscape){
        if (platform == null)
        {
            synchronized (XDPlatform.class)
            {
                if (platform == null)
                {
                    platform = new XDPlatform();
                }
            }
        }

        _context       = context;
        isLandscape = landscape;

        // Rebuilds the root view when there is none or when XDView reports that it was made for
        // another context; otherwise the existing one is kept.
        if (rootDialog == null || rootDialog.isContextChanged(context))
        {
            Log.i("XDView", "rootDialog inistall");
            rootDialog = new XDView(context,landscape);
        }

        return platform;
    }

    public static Activity getActivity() {
        return _activity;
    }

    /**
     * Also registers the activity as ActivityManager's default, so both places see the same one.
     */
    public static void setActivity(Activity activity) {
        _activity = activity;
        ActivityManager.getInstance().setDefaultActivity(activity);
    }

    public static void set(OnResultListener l,String appid){
        setLis(l);
        setAppid(appid);
    }

    /**
     * A valid third-party token takes the third-party check path; otherwise the stored listener
     * goes through checkUser.
     */
    public void checkLoginUser(){
        // 第三方 token 有效时直接校验，否则走普通检查
        XDthirdAccesstoken accesstoken=new XDthirdAccesstoken(_context);
        if(accesstoken.isTokenValidate()){
            accesstoken.check();
        }else{
            checkUser(getLis());
        }
    }

    public void checkUser(){
        checkUser(getLis());
    }

    /**
     * 手动登录
     * @param appuid
     */
    public void checkUser(boolean appuid){
        (new XDLoginService()).getUser(getLis(),getAppid(),appkey,appuid);
    }

    /**
     * Decides between a full login flow and silent auto-login from the stored token.
     */
    public void checkUser(OnResultListener l){
        XDLoginService xdLoginService=new XDLoginService();
        XDStoreToken storeToken=new XDStoreToken(_context);
        // 判断有没有token
        String token=storeToken.getToken();
        // An empty stored token means there is nothing to auto-login with, so the full getUser
        // flow runs.
        if(token.equals("")){
            //直接走登录
            xdLoginService.getUser(l,appid,appkey);
        }else{
            //如果是在切换账号的情况下就不走自动登录
            if(isBinding){
                xdLoginService.getUser(l,appid,appkey);
            }else{
                //走自动登录
                xdLoginService.getUserByToken(l,"");
            }
        }
    }

    /**
     * 检查游客
     * @param guest_token
     */
    public void checkGuester(String guest_token){
        (new XDLoginService()).getUserByToken(getLis(),guest_token);
    }
    /**
     * 打开登录页
     */
    public void openLogin(OnResultListener l) {
        // When nobody is logged in, both stored tokens are cleared before XDStartView opens, so it
        // cannot silently log in again with them. When someone is logged in, the listener gets
        // XD_ACTION_RET_LOGIN_NO_NEED and no view opens.
        if(!XDUser.hasLoggedin()){
            //未登录时清除token，防止用token再次登录
            XDStoreToken storeToken=new XDStoreToken(_context);
            storeToken.cleanToken();
            XDthirdAccesstoken thirdAccesstoken=new XDthirdAccesstoken(_context);
            thirdAccesstoken.cleanToken();
            //登录操作
            Intent intent=new Intent(_context,XDStartView.class);
            _context.startActivity(intent);
        }else{
            //已登录直接返回登录成功
            l.onResult(Constants.XD_ACTION_RET_LOGIN_NO_NEED,"");
        }
    }
    /**
     * 打开个人中心 功能列表
     */
    public void openUserCenter_() {
        XDViewActivity.openUserCenter(_context);
    }

    /**绑定手机*/
    public void openBindPhone(final com.xd.sdk.Callback callback){
        // Needs rootDialog from getInstance(Context, Boolean). When nobody is logged in, a
        // non-null callback gets onFailure and no view opens.
        if(XDUser.hasLoggedin()){
            rootDialog.showBindPhone(callback);
        }else{
            if(callback != null){
                callback.onFailure();
            }
        }
    }
    
    public void gotoAlipayQRcode(String task_id){
        // The dismissal is only posted to the main-looper handler, so the progress dialog closes
        // after this method returns.
        dismissProgressBar();
        rootDialog.gotoAlipayQRcode(task_id);
    }

    /**
     * Posts the countdown dismissal with isLogOut true before the logout request starts, so the
     * remaining play time is reported as a logout.
     */
    public void logout(final XDNotification.Logout notice) {
        dismissCountTimePop(true);
        XDLoginService.logout(new XDNotification.Logout() {
            @Override
            public void done() {
                notice.done();
            }
        });
    }

    public  void closeRootDialog(){
        rootDialog.dismiss();
    }

    /**
     * Maps a payment result string to a code on XDCore's result listener. "9000" and "success"
     * give 17, "cancel" gives 19, "8000" gives 18 with "8000" as data, and any other value gives
     * 18 with empty data.
     */
    public void triggerPurchase(String code) {
        OnResultListener l = XDCore.getInstance().getRetInfo();

        if(code.equals("9000")){
            l.onResult(17,"");
        }else if(code.equals("8000")){
            l.onResult(18,"8000");
        }else if(code.equals("success")){
            l.onResult(17,"");
        }else if(code.equals("cancel")){
            l.onResult(19,"");
        }else{
            l.onResult(18,"");
        }
    }

    /**
     * Unlike openLogin(OnResultListener), gives no callback when a user is already logged in.
     */
    public void openLogin(){
        if(!XDUser.hasLoggedin()){
            Intent intent=new Intent(_context,XDStartView.class);
            _context.startActivity(intent);
        }

    }

    /**
     * Passes the order to XDPayActivity as a JSON string extra named "orderInfo". Nothing happens
     * and nothing is reported when no user is logged in.
     */
    public void openPayActivity(JSONObject obj){
        if(XDUser.hasLoggedin()){
            Intent intent = new Intent(_context, XDPayActivity.class);
            intent.putExtra("orderInfo",obj.toString());
            _context.startActivity(intent);
        }

    }

    public void openLoginView () {
        XDViewActivity.showLogin(_context);
    }

    public void openLoginViewAndQQ() {
        if(!XDUser.hasLoggedin()){
            rootDialog.showQQLoginDirect(true);
        }
    }
    public void openWechatQRCode(){
        if(!XDUser.hasLoggedin()){
            rootDialog.showWechatQRCode(true);
        }
    }

    public void showTwoAuth(String uid, String phoneNumber, String username, String password){
        rootDialog.showTwoAuth(uid, phoneNumber, username, password);
    }

    /**
     * Runs on the UI thread of the current activity and creates rootDialog first if needed. When
     * getNeedChargeShiming() is 0, the order goes straight to the pay handler; otherwise a
     * real-name check comes first.
     */
    public void Pay ( final Context ctx, final Map<String, String> info){
        ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(rootDialog == null){
                    XDPlatform.getInstance(ctx,isLandscape);
                }
                if(XDCore.getNeedChargeShiming() == 0) {
                    Message msg = new Message();
                    msg.obj = new JSONObject(info);
                    pay_mHandler.sendMessage(msg);
                }else{
                    // Code 2 means the check passed. If the result was a fresh submission
                    // ("REALNAME_SUBMIT_SUCCESS"), code 25 is reported before payment continues.
                    // Any other code reports 18, with "REALNAME_CANCEL" renamed to
                    // "PAY_REALNAME_FAIL" and other results passed through.
                    new XDLoginService().checkCurrentUserRealName(new OnResultListener() {
                        @Override
                        public void onResult(int code, String result) {
                            if(code == 2){
                                if(result.equals("REALNAME_SUBMIT_SUCCESS")){
                                    XDPlatform.getLis().onResult(25, "");
                                }
                                Message msg = new Message();
                                msg.obj = new JSONObject(info);
                                pay_mHandler.sendMessage(msg);
                            }else{
                                String data = result;
                                if(result.equals("REALNAME_CANCEL")){
                                    data = "PAY_REALNAME_FAIL";
                                }
                                XDPlatform.getLis().onResult(18, data);
                            }
                        }
                    },XDCore.getNeedChargeShiming() == 1 ? 3:0);

                }
            }
        });
    }

    /**
     * Main-looper handler, so openPayActivity starts the activity on the UI thread even when Pay's
     * callback arrives elsewhere.
     */
    private static final Handler pay_mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            XDPlatform.getInstance().openPayActivity(( JSONObject)msg.obj);
        }
    };

    /**
     * Appends the did, system, sdk_version and model keys to an object the caller must already
     * have open on the stringer. It does nothing when no context has been stored. For example,
     * SDK_INT 28 gives the system value "android28".
     */
    public static void addDeviceInformation(JSONStringer jsonObject) {
        if (_context == null) return;

        try {
            jsonObject.key("did").value(Device.instance().getId());
            jsonObject.key("system").value("android" + Integer.toString(android.os.Build.VERSION.SDK_INT));
            jsonObject.key("sdk_version").value(getSDKVersion());
            jsonObject.key("model").value(android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every value is read back with getString, so numbers and nested objects end up as strings. If
     * a read throws, the loop stops and the map holds only the keys read so far.
     */
    public static Map<String, String> jsonToMap(JSONObject jsonObject) {
        Map<String, String> keyValues = new HashMap<String, String>();
        Iterator keys = jsonObject.keys();

        try {
            while (keys.hasNext()) {
                String key = (String) keys.next();
                String value = jsonObject.getString(key);
                keyValues.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return keyValues;
    }

    public static String getAppid() {
        return appid;
    }

    public static void setAppid(String appid) {
        XDPlatform.appid = appid;
    }

    public static OnResultListener getLis() {
        return lis;
    }

    public static void setLis(OnResultListener lis) {
        XDPlatform.lis = lis;
    }

    /**
     * Main-looper handler that owns the progress dialog and the countdown pop-up; the static
     * methods below only build messages for it. The outer try/catch keeps one failing case from
     * crashing the looper.
     */
    private static final Handler alert_mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            try
            {
                switch (msg.what)
                {
                    case DISMISS_PROGRESSBAR:
                        if (mProgressDialog != null && mProgressDialog.isShowing())
                        {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }
                    break;

                case SHOW_PROGRESSBAR:
                    XDProgressDialogInfo xdPDInfo = (XDProgressDialogInfo) msg.obj;

                    // Any dialog already showing is dismissed first, so at most one progress
                    // dialog is tracked in mProgressDialog.
                    checkProgressDialog();

                    mProgressDialog = new ProgressDialog(xdPDInfo.getContext());
                    mProgressDialog.setMessage(xdPDInfo.getContent());
                    mProgressDialog.setCancelable(xdPDInfo.isCancelable());

                    // The "return" button is added only when the caller asked for it in
                    // XDProgressDialogInfo.
                    if (xdPDInfo.isReturnButtonShow())
                    {
                        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "返回", new DialogInterface.OnClickListener()
                        {

                        public void onClick(DialogInterface dialog, int which)
                        {

                        }

                    });
                }

                mProgressDialog.show();

                break;

                // Posted 3 s after a third-party login started. The dialog is closed only if
                // isIn3rdActivity is still true; returning earlier clears that flag elsewhere.
                case DISMISS_PROGRESSBAR_AUTH_TIMEOUT:

                    if (mProgressDialog != null && mProgressDialog.isShowing())
                    {
                        if(isIn3rdActivity) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                            isIn3rdActivity = false;
                        }
                    }

                break;

                // Same as the auth timeout, but it also finishes XDPayActivity and reports code 18
                // with a payment-timeout message to the listener.
                case DISMISS_PROGRESSBAR_PAY_TIMEOUT:

                    if (mProgressDialog != null && mProgressDialog.isShowing())
                    {
                        if(isIn3rdActivity) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                            isIn3rdActivity = false;

                            ActivityManager.getInstance().finishActivity(XDPayActivity.class);
                            getLis().onResult(18, "支付超时");
                        }
                    }

                break;
                case     SHOW_COUNT_TIME_POP:
                    // arg1 holds the seconds and obj holds title, desc and finalDesc. A missing
                    // key makes getString throw, and the pop-up is then not shown.
                    int remainSeconds = msg.arg1;
                    int showType = msg.arg2;
                    try {
                        JSONObject jsonObj = (JSONObject) msg.obj;
                        initCountTimePop(jsonObj.getString("title"), jsonObj.getString("desc"), remainSeconds,jsonObj.getString("finalDesc"));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                // Closes the pop-up and stops the timer. It then reports the remaining seconds
                // and, when obj carries text, shows the account-limit tip.
                case        DISMISS_COUNT_TIME_POP:
                    if(mCountTimePop != null && mCountTimePop.isShowing()){
                        mCountTimePop.dismiss();
                    }
                    try {
                        if(countTimeTimer != null){
                            countTimeTimer.purge();
                            countTimeTimer.cancel();
                            countTimeTimer = null;
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }


                    // arg2 is set by dismissCountTimePop(boolean) and arg1 by
                    // dismissCountTimePopByLoginStateChange; a message from the timer carries 0 in
                    // both.
                    boolean isLogOut = msg.arg2 > 0;

                    boolean isLogin = msg.arg1 > 0;

                    // 当登录时
                    if(isLogin){
                        try {
                            LocalBroadcastManager.getInstance(XDPlatform.getActivity()).sendBroadcast(new Intent(AccountLimitTip.ACTION_DISMISS));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Reported on every dismissal, including logout and login changes, using
                    // whatever currentTimerTime holds at this point.
                    XDCountTimeService.sendGameEndTimeToServer(currentTimerTime, isLogin, isLogOut);
                    // Only the timer expiry and a non-positive showCountTimePop attach title and
                    // desc, so logout and login-change dismissals stop here.
                    if(msg.obj == null){
                        return;
                    }
                    try {
                        JSONObject jsonObj = (JSONObject) msg.obj;
                        String title = jsonObj.optString("title");
                        String desc = jsonObj.optString("desc");
                       //登出或者游客不走账号限制
                        XDUser user = XDUser.getUser();
                        if(user == null){
                            return;
                        }
                        XDCountTimeService.onStop();
                        // Users with an authorization state above 0 get tip type 5. For others, an
                        // open real-name dialog is told to close through a local broadcast and no
                        // tip is shown; otherwise they get tip type 2.
                        if(user.getAuthoriz_state() > 0){
                            AccountLimitTip.showAccountLimitTip(5,title,desc,3);
                        }else {
                                // 实名信息界面正在显示时通知其关闭
                                if (RealNameAndPhoneDialog.Real_Showing) {
                                    Intent intent = new Intent("real_name.close_unable");
                                    LocalBroadcastManager.getInstance(XDPlatform.getActivity()).sendBroadcast(intent);
                                    return;
                                }
                        }
                        if(user.getAuthoriz_state() <= 0){
                            AccountLimitTip.showAccountLimitTip(2,title,desc,3);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case CHANGE_COUNT_TIME_POP:
                    // arg1 is the new remaining-seconds value from the timer tick.
                    changeCountTimePop(msg.arg1);
                    break;
                case DISMISS_COUNT_TIME_POP_SIMPLE:
                    // Hides the pop-up only: the timer keeps running and nothing is reported.
                    if(mCountTimePop != null && mCountTimePop.isShowing()){
                        mCountTimePop.dismiss();
                    }
                    break;
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }

    };

    /**
     * Default dialog: loading text, not cancelable, no return button.
     */
    public static final void showProgressBar(Context context) {
        showProgressBar(context, "  载入中  ", false, false);
    }

    /**
     * Safe to call from any thread, because the dialog is created later by alert_mHandler on the
     * main looper.
     */
    public static final void showProgressBar(Context context, String content, boolean isCancelable, boolean isReturnButtonShow) {
        Message msg = new Message();
        msg.what = SHOW_PROGRESSBAR;

        XDProgressDialogInfo xdPDInfo = new XDProgressDialogInfo();
        xdPDInfo.setContext(context);
        xdPDInfo.setContent(content);
        xdPDInfo.setCancelable(isCancelable);
        xdPDInfo.setReturnButtonShow(isReturnButtonShow);

        msg.obj = xdPDInfo;

        alert_mHandler.sendMessage(msg);

    }

    /**
     * Reads the dialog on the calling thread and treats any exception as not showing.
     */
    public boolean isProgressDialogShowing(){
        boolean result = false;
        try{
            if(mProgressDialog != null && mProgressDialog.isShowing()){
                result = true;
            }
        }catch (Exception e){
        }
        return result;

    }

    /**
     * 清除之前的progress
     */
    private static void checkProgressDialog()
    {
        try
        {
            if (mProgressDialog != null && mProgressDialog.isShowing())
            {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * 倒计时弹窗
     * @param remainSeconds 剩余时长
     */
    public static  void showCountTimePop(String finalDesc,String title,int remainSeconds, int showType){
        XDUser user = XDUser.getUser();
        if(user == null || showType==0){
            return;
        }
        if(remainSeconds <= 0 || remainSeconds > 60 || mCountTimePop == null || !mCountTimePop.isShowing() || currentTimerTime <= 0 || currentTimerTime > 60) {
            if (remainSeconds > 0) {
                Message msg = alert_mHandler.obtainMessage();
                msg.arg1 = remainSeconds;
                msg.arg2 = showType;
                JSONObject object = new JSONObject();
                try {
                    //0-不显示弹窗， 1-显示无账号弹窗，2-有账号弹窗
                    String desc = showType == 2 ? (XDUser.getUser().getAuthoriz_state() == 0 ?  (remainSeconds > 60 ? ("您的游戏体验时间还剩余 15 分钟，登记实名信息后可深度体验。") : ("您的游戏体验时间还剩余 " + remainSeconds + " 秒，登记实名信息后可深度体验。")) :(remainSeconds > 60 ? ("您今日游戏时间还剩余 15 分钟，请注意适当休息。"): ("您今日游戏时间还剩余 " + remainSeconds + " 秒，请注意适当休息。"))) : (showType == 1?( remainSeconds > 60 ? ("距离健康保护时间还剩余 15 分钟，请注意适当休息。"): ("距离健康保护时间还剩余 " + remainSeconds + " 秒，请注意适当休息。")):" ");
                    object.put("desc", desc);
                    object.put("title", title);
                    object.put("finalDesc", finalDesc);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                msg.obj = object;
                msg.what = SHOW_COUNT_TIME_POP;
                alert_mHandler.sendMessage(msg);
            }else{
                // A remainSeconds of 0 or less ends the countdown at once: it is stored for the
                // time report, and a dismissal carrying the title and finalDesc is posted.
                currentTimerTime = remainSeconds;
                dismissCountTimePop(title,finalDesc);
            }
        }
    }

    /**
     * Posts a dismissal with no obj, so the time is reported but no account-limit tip follows.
     */
    public static  void dismissCountTimePop(boolean isLogOut){
        Log.d("CountTimePop"," dismissCountTimePop isLogout= "+isLogOut);
        Message msg = alert_mHandler.obtainMessage();
        msg.arg2 = isLogOut ? 1 : 0;
        msg.what = DISMISS_COUNT_TIME_POP;
        alert_mHandler.sendMessage(msg);
    }
    /**
     * 账号登录状态改变时，删除弹窗
     */
    public static void dismissCountTimePopByLoginStateChange(){
        XDUser user = XDUser.getUser();
        if(user == null || user.getToken() == null || user.getToken().length() <= 0 ){
            dismissCountTimePopSimple();
        }else {
            Message msg = alert_mHandler.obtainMessage();
            msg.arg1 = 1;
            msg.what = DISMISS_COUNT_TIME_POP;
            alert_mHandler.sendMessage(msg);
        }
    }
    public static  void dismissCountTimePopSimple(){
        Log.d("CountTimePop","dismissCountTimePopSimple");
        Message msg = alert_mHandler.obtainMessage();
        msg.what = DISMISS_COUNT_TIME_POP_SIMPLE;
        alert_mHandler.sendMessage(msg);
    }
    /**
     * Attaching title and desc makes the handler go on to the account-limit tip after reporting
     * the time.
     */
    private static  void dismissCountTimePop(String title,String desc){
        Message msg = alert_mHandler.obtainMessage();
        msg.what = DISMISS_COUNT_TIME_POP;
        JSONObject object = new JSONObject();
        try {
            object.put("title", title);
            object.put("desc", desc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        msg.obj = object;
        alert_mHandler.sendMessage(msg);
    }
    
    /**
     * Runs on the main looper and needs the activity from setActivity to inflate the layout and
     * anchor the pop-up.
     */
    private static void initCountTimePop(final String title, String content, int remainSeconds, final String finalDesc){
        if(mCountTimePop == null){
            mCountTimePop = new PopupWindow();
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(Res.layout("pop_count_time"), null);
            mCountTimePop.setContentView(view);
            mCountTimePop.setOutsideTouchable(false);
            // The size depends on orientation only when the window is first built: 350x65 dp in
            // portrait and 520x41 dp in landscape, converted to pixels.
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mCountTimePop.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 350, getActivity().getResources().getDisplayMetrics()));
                mCountTimePop.setHeight((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,65,getActivity().getResources().getDisplayMetrics()));

            } else {
                mCountTimePop.setHeight((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,41,getActivity().getResources().getDisplayMetrics()));
                mCountTimePop.setWidth((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,520,getActivity().getResources().getDisplayMetrics()));
            }
        }else  if(mCountTimePop.isShowing()){
            mCountTimePop.dismiss();
        }

        currentTimerTime = remainSeconds;
        View popView = mCountTimePop.getContentView();
        final TextView contentTv = (TextView) popView.findViewById(Res.id("tv_pop_count_content"));
         contentTv.setMovementMethod(LinkMovementMethod.getInstance());
        ImageButton closeBtn = (ImageButton) popView.findViewById(Res.id("ib_pop_count_close"));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCountTimePop.dismiss();
            }
        });
        contentTv.setText(getSpannableString(content,false,remainSeconds));
        // A timer starts only for 60 seconds or less and only if none is running; for longer times
        // the text is static. For example, 3 seconds gives ticks 2, 1, 0, then -1 posts the
        // dismissal about 4 s after the start.
        if(remainSeconds <= 60 && countTimeTimer == null) {
            countTimeTimer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread; each tick posts the new value rather than touching
                    // the view from this thread.
                    currentTimerTime--;
                    if(currentTimerTime >= 0){
                        Message msg = alert_mHandler.obtainMessage();
                        msg.what = CHANGE_COUNT_TIME_POP;
                        msg.arg1 = currentTimerTime;
                        alert_mHandler.sendMessage(msg);
                    }else {
                        // 计时器由主线程处理DISMISS_COUNT_TIME_POP时取消并置空
                        cancel();
                        dismissCountTimePop(title,finalDesc);
                    }
                }
            };
            // The first tick comes 1 s after scheduling and then every 1 s.
            countTimeTimer.schedule(task, 1000, 1000);
        }

        // Offset from the top: 100 dp in portrait, 40 dp in landscape.
        int y = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 100 : 40;
        mCountTimePop.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER_HORIZONTAL|Gravity.TOP, 0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, y, getActivity().getResources().getDisplayMetrics()));
    }

    /**
     * Rebuilds the spans from the current text with isNum true, so only the first number is
     * replaced with remainSeconds.
     */
    private static void changeCountTimePop(int remainSeconds){
        if(mCountTimePop != null && mCountTimePop.isShowing()){
            try {
                TextView contentTv = (TextView) mCountTimePop.getContentView().findViewById(Res.id("tv_pop_count_content"));
                contentTv.setText(getSpannableString(contentTv.getText().toString(), true, remainSeconds));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Splits the text into alternating text and digit runs. It colours each digit run, and makes
     * the real-name phrase clickable to open the real-name dialog.
     */
    private static SpannableStringBuilder getSpannableString(String oldStr, boolean isNum ,int currentTime){
        if(oldStr==null){
            return new SpannableStringBuilder("");
        }
        // For "剩余 45 秒，休息" listStr is ["剩余 ", " 秒，休息"]. Because the text starts with a non-digit,
        // listNum is ["", "45"], so listNum[index] after ++index is the number that follows
        // listStr[index-1].
        String[] listStr=Pattern.compile("\\d+").split(oldStr);
        String[] listNum =oldStr.split("\\D+");
        // With isNum, listNum[1], the first digit run, becomes currentTime; for example, 45
        // becomes 44 on a tick.
        if(listNum.length > 1 && isNum){
            listNum[1] = ""+currentTime;
        }
        ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#ff6600"));

        ClickableSpan clickSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                RealNameAndPhoneDialog.openRealNameAndPhoneDialog(2);
                mCountTimePop.dismiss();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                    ds.setColor(Color.parseColor("#ff6600"));
                    ds.setUnderlineText(false);
            }
        };

        SpannableStringBuilder ssRetString=new SpannableStringBuilder();

        // 文字段与数字段交替拼接，offset 为已拼接文本的长度
        int index = 0;
        int offset = 0;
        while (index < listStr.length) {
            int appendedLength = listStr[index].length();
            ssRetString.append(listStr[index]);
            // The phrase is six characters long, hence the +6. offset turns its index within this
            // chunk into a position in the whole builder.
            if(listStr[index].contains("登记实名信息")){
                int startIndex = listStr[index].indexOf("登记实名信息") + offset;
                ssRetString.setSpan(clickSpan, startIndex, startIndex + 6,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            // Continuing the example: "剩余 " is 3 characters, so "44" is appended and coloured over
            // 3..5, and offset becomes 5 before the next chunk.
            if(listNum.length > ++index){
                int numLength = listNum[index].length();
                ssRetString.append(listNum[index]);
                int numStart = offset + appendedLength;
                ssRetString.setSpan(CharacterStyle.wrap(span), numStart, numStart + numLength, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                appendedLength += numLength;
            }
            offset += appendedLength;
        }

        return ssRetString;
    }

    /**
     * Like showProgressBar, this only posts; the dialog closes when the main looper handles the
     * message.
     */
    public static final void dismissProgressBar() {
        Message msg = new Message();
        msg.what = DISMISS_PROGRESSBAR;

        alert_mHandler.sendMessage(msg);
    }

    /**
     * Arms the 3 s dismissal only while isIn3rdActivity is set, as loginWithWX does.
     */
    public static void thirdAuthTimeout()
    {
        Message msg = new Message();
        msg.what = DISMISS_PROGRESSBAR_AUTH_TIMEOUT;


        if(isIn3rdActivity) {
            alert_mHandler.sendMessageDelayed(msg, THIRD_ACTIVITY_TIMEOUT);
        }
    }

    /**
     * payWithWX does not set isIn3rdActivity, so this posts nothing unless another path set the
     * flag.
     */
    public static void thirdPayTimeout()
    {
        Message msg = new Message();
        msg.what = DISMISS_PROGRESSBAR_PAY_TIMEOUT;


        if(isIn3rdActivity) {
            alert_mHandler.sendMessageDelayed(msg, THIRD_ACTIVITY_TIMEOUT);
        }
    }

    public static Boolean getLandscape() {
        return isLandscape;
    }

    /**
     * Returns an empty string and logs an error when no context has been stored yet.
     */
    public static String getPackageName(){
        String ret="";
        if(_context!=null){
            ret=_context.getPackageName();
        }else{
            Log.e("error", "getPackageName : _context is null");
        }
        return ret;
    }

    @Override
    public void loginWithWX(final Activity activity) {
        if(wxLoginUtil==null||wxLoginUtil.getActivity_()!=activity){
            Log.d("SDKLib",activity.toString());
            wxLoginUtil=null;
            wxLoginUtil = new XDWxLoginUitl(activity);
        }
        isIn3rdActivity = true;
        wxLoginUtil.openWXLoginApk("login","",activity);
    }

    public void payWithWX(final Activity activity,String data) {
        if(wxLoginUtil==null||wxLoginUtil.getActivity_()!=activity){
            Log.d("SDKLib",activity.toString());
            wxLoginUtil=null;
            wxLoginUtil = new XDWxLoginUitl(activity);
        }
        wxLoginUtil.openWXLoginApk("pay",data,activity);
    }
    /*
     * onActivityResult()
     */
    public static void onActivityResultData(int requestCode, int resultCode, Intent data) {
        Tencent.onActivityResultData(requestCode, resultCode, data, QQAPIHelper.getLoginListener());
        XDWxLoginUitl.onActivityResultData(requestCode, resultCode, data);
        try {
            TapTapAPIHelper.INSTANCE.getCallbackManager().onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void loginWithQQ()
    {
        // Passes false, where openLoginViewAndQQ passes true.
        rootDialog.showQQLoginDirect(false);
    }

    @Override
    public void loginWithGuester()
    {
        checkGuester();
    }

    /**
     * 游客登录
     */
    public static void checkGuester(){
        String guestId= (new GuestId(_context,getAppid())).getGuestId();
        if(guestId.equals("")){
            //当游客id为空时用户游客登录
            (new XDLoginService()).getGuestUser(getLis(),getAppid());
        }else{
            // 用guestId老号
            getInstance().checkGuester(guestId);
        }
    }

    /**
     * Sends the package, version and configured third-party ids as GET parameters to the
     * diagnostics endpoint. Each outcome shows a toast on _context.
     */
    public void sendUsageAndDiagnosticsInformation(){
        final RequestParams requestParams = new RequestParams();
        requestParams.put("pkg", getPackageName());
        requestParams.put("ver", getVersionCode(_context));
        requestParams.put("t", "android");
        requestParams.put("xd_appid",getAppid());
        requestParams.put("ename",getAlipayEname());
        requestParams.put("wx_appid",getWXAppId());
        requestParams.put("wx_qrcode_appid",getWxQrcodeAppid());
        requestParams.put("qq_appid", getQqAppId());
        requestParams.put("kf_app", getKfApp());
        requestParams.put("pingpp_appid",getPingppAppId());
        requestParams.put("relation_confirmed", getRelationConfirmed());
        requestParams.put("taptap_appid",getTaptapId());
        XDHTTPService.get("https://diag.sdkvendor.example/check.php", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String responseBody) {
                super.onSuccess(responseBody);
                Toast.makeText(_context,"成功发送诊断信息",Toast.LENGTH_SHORT).show();
                Log.e(TAG, responseBody);
            }

            @Override
            public void onFailure(int statusCode, String responseBody, String errMsg) {
                super.onFailure(statusCode, responseBody, errMsg);
                Toast.makeText(_context,"诊断信息发送失败",Toast.LENGTH_SHORT).show();
            }

            // This overload does not call super, and it also posts a progress-bar dismissal before
            // the toast.
            @Override
            public void onFailure(Throwable error) {
                XDPlatform.dismissProgressBar();

                Toast.makeText(_context,"网络连接失败，请稍后再试",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Throwable error,String content){
                super.onFailure(error,content);
                Toast.makeText(_context,"诊断信息发送失败",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns the versionCode as a string, or an empty string when the package lookup fails.
     */
    public static String getVersionCode(Context ctx) {
        String versionCode = "";
        PackageManager packageManager = ctx.getPackageManager();

        try
        {
            PackageInfo packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
            versionCode = "" + packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * Walks the stack from index 1 past frames whose class is XDPlatform. It returns the simple
     * name of the first other class, for example "Caller" for "a.b.Caller", or TAG if none is
     * found.
     */
    public static String getTag()
    {
        StackTraceElement[] allSTE = (new Throwable()).fillInStackTrace().getStackTrace();
        String tag = TAG;

        for (int i = 1; i < allSTE.length; i++)
        {
            if (allSTE[i].getClassName().equals(XDPlatform.class.getName()) == false)
            {
                String className = allSTE[i].getClassName();
                int lastIndex = className.lastIndexOf('.');

                tag = className.substring(lastIndex + 1);

                break;
            }
        }

        return tag;
    }

    /**
     * Uses the same stack walk, but takes the method name. For example, thread 1, method onCreate
     * and message "hi" give "[1] onCreate: hi"; Locale.US keeps the digits ASCII.
     */
    public static String buildMessage(String message)
    {
        StackTraceElement[] allSTE = (new Throwable()).fillInStackTrace().getStackTrace();
        String methodName = TAG;

        for (int i = 1; i < allSTE.length; i++)
        {
            if (allSTE[i].getClassName().equals(XDPlatform.class.getName()) == false)
            {
                methodName = allSTE[i].getMethodName();

                break;
            }
        }

        return String.format(Locale.US, "[%d] %s: %s", Thread.currentThread().getId(), methodName, message);
    }
}
