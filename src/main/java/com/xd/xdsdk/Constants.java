package com.xd.xdsdk;

/**
 * Result codes are plain int constants numbered 0 to 29, with no gaps or duplicates, so each value
 * names exactly one outcome. The groups are: init 0-1, login 2-6, logout 7-8, platform pages 9-12,
 * anti-addiction and real-name 13-14, account switch 15-16, payment 17-21, duplicate order 22,
 * guest login 23, guest bind 24 and 27, real-name result 25-26, and phone binding 28-29. Value 3
 * covers not logged in, invalid login and timed-out login alike, so a receiver cannot tell those
 * cases apart by code. Every field is a static final int set from a literal, so Java copies the
 * value into each class that reads it. Changing a number therefore needs every caller recompiled;
 * code compiled earlier keeps the old value. Add new codes at the end instead of renumbering, and
 * keep them unique, since two names sharing a value could not be told apart.
 */
public class Constants
{
    /**
     * <p>Title: SDK Initialization suceed</p>
     * <p>Description: 初始化响应码</p>
     * <p>@see Constants#XD_ACTION_RET_INIT_SUCCESS</p>
     */
    public static final int XD_ACTION_RET_INIT_SUCCESS = 0;
    /**
     * <p>Title: SDK Initialization failed</p>
     * <p>Description: SDK 初始化失败</p>
     * <p>@see Constants#XD_ACTION_RET_INIT_FAIL</p>
     */
    public static final int XD_ACTION_RET_INIT_FAIL = 1;
    /**
     * <p>Title: Login suceed</p>
     * <p>Description: 登录成功</p>
     * <p>@see Constants#XD_ACTION_RET_LOGIN_SUCCESS</p>
     */
    public static final int XD_ACTION_RET_LOGIN_SUCCESS = 2;
    /**
     * <p>Title:  Tokon invaild or tokon timeout</p>
     * <p>Description: 用户未登录/登录失效/登录超时，需要登陆</p>
     * <p>@see Constants#XD_ACTION_RET_LOGIN_TIMEOUT</p>
     */
    public static final int XD_ACTION_RET_LOGIN_TIMEOUT = 3;
    /**
     * <p>Title: Already logged in, no need to log in</p>
     * <p>Description: 用户已经登录，免登陆</p>
     * <p>@see Constants#XD_ACTION_RET_LOGIN_NO_NEED</p>
     */
    public static final int XD_ACTION_RET_LOGIN_NO_NEED = 4;
    /**
     * <p>Title: Login cancel</p>
     * <p>Description: 用户取消登录</p>
     * <p>@see Constants#XD_ACTION_RET_LOGIN_CANCEL</p>
     */
    public static final int XD_ACTION_RET_LOGIN_CANCEL = 5;
    /**
     * <p>Title: Login failed</p>
     * <p>Description: 登录失败</p>
     * <p>@see Constants#XD_ACTION_RET_LOGIN_FAIL</p>
     */
    public static final int XD_ACTION_RET_LOGIN_FAIL = 6;
    /**
     * <p>Title: Logout sucess</p>
     * <p>Description: 登出成功</p>
     * <p>@see Constants#XD_ACTION_RET_LOGOUT_SUCCESS</p>
     */
    public static final int XD_ACTION_RET_LOGOUT_SUCCESS = 7;
    /**
     * <p>Title: Logout failed</p>
     * <p>Description: 登出失败</p>
     * <p>@see Constants#XD_ACTION_RET_LOGOUT_FAIL</p>
     */
    public static final int XD_ACTION_RET_LOGOUT_FAIL = 8;
    /**
     * <p>Title: Enter platform sucess</p>
     * <p>Description: 打开平台成功</p>
     * <p>@see Constants#XD_ACTION_RET_PLATFORM_ENTER</p>
     */
    public static final int XD_ACTION_RET_PLATFORM_ENTER = 9;
    /**
     * <p>Title: Return platform sucess</p>
     * <p>Description: 回到游戏</p>
     * <p>@see Constants#XD_ACTION_RET_PLATFORM_BACK</p>
     */
    public static final int XD_ACTION_RET_PLATFORM_BACK = 10;
    /**
     * <p>Title: Pause platform page</p>
     * <p>Description: 中断平台页面</p>
     * <p>@see Constants#XD_ACTION_RET_PAUSE_PAGE</p>
     */
    public static final int XD_ACTION_RET_PAUSE_PAGE = 11;
    /**
     * <p>Title: Exit page</p>
     * <p>Description: 退出页面</p>
     * <p>@see Constants#XD_ACTION_RET_EXIT_PAGE</p>
     */
    public static final int XD_ACTION_RET_EXIT_PAGE = 12;
    /**
     * <p>Title: Anti Addiction Query callback</p>
     * <p>Description: 查询实名认证 /防沉迷信息回调</p>
     * <p>@see Constants#XD_ACTION_RET_ANTIADDICTIONQUERY</p>
     */
    public static final int XD_ACTION_RET_ANTIADDICTIONQUERY = 13;
    /**
     * <p>Title: Real name authentication</p>
     * <p>Description: 调用实名信息</p>
     * <p>@see Constants#XD_ACTION_RET_REALNAMEREGISTER</p>
     */
    public static final int XD_ACTION_RET_REALNAMEREGISTER = 14;
    /**
     * <p>Title: Account switching success</p>
     * <p>Description: 切换账号
     * <p>@see Constants#XD_ACTION_RET_ACCOUNTSWITCH_SUCCESS</p>
     */
    public static final int XD_ACTION_RET_ACCOUNTSWITCH_SUCCESS = 15;
    /**
     * <p>Title: Account switching  failed</p>
     * <p>Description: 切换账号失败 @see Constants#XD_ACTION_RET_ACCOUNTSWITCH_FAIL</p>
     */
    public static final int XD_ACTION_RET_ACCOUNTSWITCH_FAIL = 16;
    /**
     * <p>Title: Pay accepted</p>
     * <p>Description: 支付接受 @see Constants#XD_PAYRESULT_SUCCESS</p>
     */
    public static final int XD_PAYRESULT_SUCCESS = 17;
    /**
     * <p>Title: Pay Fail</p>
     * <p>Description: 支付失败 @see Constants#XD_PAYRESULT_FAIL</p>
     */
    public static final int XD_PAYRESULT_FAIL = 18;
    /**
     * <p>Title: Pay Cancelled</p>
     * <p>Description:支付取消 @see Constants#XD_PAYRESULT_CANCEL</p>
     */
    public static final int XD_PAYRESULT_CANCEL = 19;
    /**
     * <p>Title: Network Error</p>
     * <p>Description:网络异常 @see Constants#XD_PAYRESULT_NETWORK_ERROR</p>
     */
    public static final int XD_PAYRESULT_NETWORK_ERROR = 20;
    /**
     * <p>Title: Information Incomplete</p>
     * <p>Description: 信息不完整 @see Constants#XD_PAYRESULT_PRODUCTIONINFOR_INCOMPLETE</p>
     */
    public static final int XD_PAYRESULT_PRODUCTIONINFOR_INCOMPLETE = 21;
    /**
     * <p>Title: Order serial already submitted</p>
     * <p>Description: 订单已存在 @see Constants#XD_PLATFORM_ERROR_ORDER_SERIAL_SUBMITTED</p>
     */
    public static final int XD_PLATFORM_ERROR_ORDER_SERIAL_SUBMITTED = 22;
    /**
     * <p>Title: Guest mode login</p>
     * <p>Description: 游客模式登录 @see Constants#XD_ACTION_RET_LOGIN_GUESTMODE</p>
     */
    public static final int XD_ACTION_RET_LOGIN_GUESTMODE = 23;
    /**
     * <p>Title: Guest bind succeed</p>
     * <p>Description: 游客绑定成功 @see Constants#XD_ACTION_GUEST_BIND_SUCCESS</p>
     */
    public static final int XD_ACTION_GUEST_BIND_SUCCESS = 24;
    /**
     * <p>Title: Real Name authenticated sucessfully</p>
     * <p>Description: 实名认证成功 @see Constants#XD_ACTION_RET_REALNAME_SUCCESS</p>
     */
    public static final int XD_ACTION_RET_REALNAME_SUCCESS = 25;
    /**
     * <p>Title: Real Name Authenticated failed</p>
     * <p>Description: 实名认证失败 @see Constants#XD_ACTION_RET_REALNAME_FAILED</p>
     */
    public static final int XD_ACTION_RET_REALNAME_FAILED = 26;
    /**
     * <p>Title:  Guest bind failed</p>
     * <p>Description: 游客绑定失败 @see Constants#XD_ACTION_GUEST_BIND_FAILED</p>
     */
    public static final int XD_ACTION_GUEST_BIND_FAILED = 27;
    /**
     * <p>Title: Bind phone succeed</p>
     * <p>Description: 绑定手机成功 @see Constants#XD_ACTION_RET_BINDMOBILE_SUCCESS</p>
     */
    public static final int XD_ACTION_RET_BINDMOBILE_SUCCESS = 28;
    /**
     * <p>Title: Bind phone failed</p>
     * <p>Description: 绑定手机失败 @see Constants#XD_ACTION_RET_BINDMOBILE_FAILED</p>
     */
    public static final int XD_ACTION_RET_BINDMOBILE_FAILED = 29;
}
