package com.xd.xdsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

/**
 * Static facade that holds no state. Every call is passed straight to XDCore, so any checks or
 * ordering rules live there.
 */
public class XDSDK
{

    /**
     * <p>Title: setCallback</p>
     * <p>Description: 接收平台的回调，必接</p>
     * @param callback 回调{@link XDCallback}
     */
    public static void setCallback(XDCallback callback)
    {
        XDCore.setCallback(callback);
    }

    /**
     * <p>Title:initSDK </p>
     * <p>Description: 初始化</p>
     * @param context Activity上下文
     * @param appId    从开放平台获取
     * @param orientation         0 横屏，其他竖屏
     * @param channel         渠道号
     * @param version           版本号
     *
     */

    public static void initSDK(Activity context, String appId, int orientation, String channel, String version,
                               boolean enableTapDB)
    {
        // The argument order differs from this method's signature: orientation moves to the end
        // and enableTapDB comes before it. Keep this mapping if either signature changes. Per the
        // doc, orientation 0 means landscape and any other value means portrait.
        XDCore.initSDK(context, appId, channel, version, enableTapDB, orientation);
    }
    /**
     * <p>Title: login</p>
     * <p>Description: 登录</p>
     */
    public static void login()
    {
        XDCore.login();
    }

    /**
     * <p>Title: getAccessToken</p>
     * <p>Description: 获取AccessToken</p>
     * @return java.lang.String
     */
    public static String getAccessToken()
    {
        return XDCore.getAccessToken();
    }
    /**
     * <p>Title: isLoggedIn</p>
     * <p>Description: 是否已经登录成功</p>
     * @return boolean
     */
    public static boolean isLoggedIn()
    {
        return XDCore.isLoggedIn();
    }

    /**
     * <p>Title: openUserCenter</p>
     * <p>Description: 打开用户中心</p>
     */
    public static boolean openUserCenter()
    {


        // The boolean comes from XDCore unchanged. Nothing here adds to its meaning.
        return XDCore.openUserCenter();
    }

    /**
     * <p>Title: pay</p>
     * <p>Description: 支付</p>
     * @param  productMap productMap
     */
    public static boolean pay(Map<String, String> productMap)
    {

        // productMap is forwarded as-is, with no key checks or copying at this level.
        return XDCore.pay(productMap);
    }

    /**
     * <p>Title: logout</p>
     * <p>Description: 登出</p>
     */
    public static void logout()
    {
        XDCore.logout();
    }

    /**
     * <p>Title: exit</p>
     * <p>Description: 退出游戏</p>
     * @param  callback 回调@see ExitCallback
     */
    public static void exit(ExitCallback callback)
    {
        XDCore.exit(callback);
    }

    /**
     * <p>Title: getSDKVersion</p>
     * <p>Description: 获取SDK版本号</p>
     * @return java.lang.String
     */

    public static String getSDKVersion()
    {
        return XDCore.getSDKVersion();
    }

    /**
     * <p>Title: hideGuest</p>
     * <p>Description: 设置屏蔽游客登陆</p>
     */
    public static void hideGuest() { XDCore.hideGuest(); }

    /**
     * <p>Title: hideWX</p>
     * <p>Description: 设置屏蔽微信快捷登陆</p>
     */
    public static void hideWX() { XDCore.hideWX(); }

    /**
     * <p>Title: hideQQ</p>
     * <p>Description: 设置屏蔽QQ快捷登陆</p>
     */
    public static void hideQQ() { XDCore.hideQQ(); }

    /**
     * <p>Title: showVC</p>
     * <p>Description: 设置显示手机号登陆大按钮</p>
     */
    public static void showVC() { XDCore.showVC(); }

    /**
     * <p>Title: setQQWeb</p>
     * <p>Description: 设置QQ跳转Web登陆</p>
     */
    public static void setQQWeb() { XDCore.setQQWeb(); }

    /**
     * <p>Title: setWXWeb</p>
     * <p>Description: 设置WXQ跳转Web登陆</p>
     */
    public static void setWXWeb() { XDCore.setWXWeb(); }

    /**
     * <p>Title: hideTapTap</p>
     * <p>Description: 设置屏蔽TapTap登陆</p>
     */
    public static void hideTapTap() { XDCore.hideTapTap(); }

    /**
     * <p>Title: hideApple</p>
     * <p>Description: 设置屏蔽Apple登陆</p>
     */
    public static void hideApple() { XDCore.hideApple(); }

    /**
     * <p>Title: setLoginEntries</p>
     * <p>Description: 传递参数完成设置</p>
     */
    public static void setLoginEntries(String[] loginEntries) { XDCore.setLoginEntries(loginEntries); }

    /**
     * <p>Title: userFeedback</p>
     * <p>Description: 调用意见反馈界面</p>
     */
    public static void userFeedback() { XDCore.openReport(); }

    /**
     * <p>Title: setLevel</p>
     * <p>Description: 设置角色等级</p>
     */
    public static void setLevel(int level) { XDCore.setLevel(level); }

    /**
     * <p>Title: setServer</p>
     * <p>Description: 设置角色区服</p>
     */
    public static void setServer(String server) { XDCore.setServer(server); }

    /**
     * <p>Title: onResume</p>
     * <p>Description: 游戏切回前台后调用</p>
     */
    public static void onResume(Activity activity) { XDCore.onResume(activity); }

    /**
     * <p>Title: onStop</p>
     * <p>Description: 游戏切回后台或者结束生命周期后调用</p>
     */
    public static void onStop(Activity activity)
    {
        // Lifecycle counterpart of onResume. Call it from the host Activity's onStop.
        XDCore.onStop(activity);
    }

    /**
     * <p>Title: openRealName</p>
     * <p>Description: 手动接入使用，打开实名认证界面。</p>
     */
    public static void openRealName()
    {
        XDCore.openRealName();
    }

    /**
     * <p>Title: openUserBindView</p>
     * <p>Description: 手动接入使用，openUserBindView</p>
     */
    public static void openUserBindView()
    {
        XDCore.openUserBindView();
    }

    /**
     * <p>Title: openRealNameAndPhoneView</p>
     * <p>Description: 手动接入使用，openRealNameAndPhoneView</p>
     */
    public static void openRealNameAndPhoneView()
    {
        XDCore.openRealNameAndPhoneView();
    }

    /**
     * Call this from the host Activity's onActivityResult with the same three arguments. Nothing
     * is filtered here, so every request code reaches XDCore.
     */
    public static void onActivityResultData(int requestCode, int resultCode, Intent intent){
        XDCore.onActivityResultData(requestCode, resultCode, intent);
    }


    public static String getAdChannelName(Context context){
        return XDCore.getAdChannelName(context);
    }

    public static void openPrivacyDialog(){
        XDCore.openPrivacyDialog();
    }


}
