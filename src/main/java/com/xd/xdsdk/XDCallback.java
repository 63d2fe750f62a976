package com.xd.xdsdk;

/**
 * <p>Title: XDCallback</p>
 * <p>Description: 平台的回调，必接</p>
 */

public interface XDCallback
{
    /**
     * <p>Title: onInitSucceed</p>
     * <p>Description:初始化成功</p>
     */
    void onInitSucceed();

    /**
     *  <p>Title: onInitFailed</p>
     * @param errorStr 错误数据
     */
    void onInitFailed(String errorStr);

    /**
     *  <p>Title: onLoginCanceled</p>
     * <p>Description: 登录取消</p>
     */
    void onLoginCanceled();

    /**
     *  <p>Title: onLoginFailed</p>
     * <p>Description: 登录失败</p>
     * @param error 错误数据
     */
    void onLoginFailed(String error);

    /**
     *  <p>Title: onRealNameSucceed</p>
     * <p>Description: 用户实名认证成功</p>
     */
    void onRealNameSucceed();

    /**
     *  <p>Title: onRealNameFailed</p>
     * <p>Description: 用户实名认证失败</p>
     * @param error 错误数据
     */
    void onRealNameFailed(String error);

    /**
     *  <p>Title: onLoginSucceed</p>
     * <p>Description: 登录成功</p>
     * @param userid  userid
     */
    void onLoginSucceed(String userid);

    /**
     *  <p>Title: onLogoutSucceed</p>
     * <p>Description:登出成功 退出游戏登录界面等操作</p>
     */
    void onLogoutSucceed();
    /**
     *  <p>Title: onPayFailed</p>
     * <p>Description: 支付失败</p>
     * @param error 错误数据
     */
    void onPayFailed(String error);

    /**
     *  <p>Title: onPayCompleted</p>
     * <p>Description: 支付完成</p>
     */
    void onPayCompleted();

    /**
     *  <p>Title: onPayCanceled</p>
     * <p>Description: 支付取消</p>
     */
    void onPayCanceled();

    /**
     *  <p>Title: onGuestBindSucceed</p>
     * <p>Description: 游客绑定成功</p>
     */
    void onGuestBindSucceed(String mobile);

    /**
     *  <p>Title: onGuestBindFailed</p>
     * <p>Description: 游客绑定失败</p>
     * @param error 错误数据
     */
    void onGuestBindFailed(String error);

}
