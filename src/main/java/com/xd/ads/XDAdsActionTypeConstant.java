/*
 * Lists the action types XDAdSdk forwards, each pairing its own name with an integer code. The
 * declaration order does not follow the codes. Codes 0 through 26 each belong to exactly one
 * constant, and convertIntToType maps an incoming int back to its constant before dispatch.
 */
package com.xd.ads;

public enum XDAdsActionTypeConstant {
    START_APP("START_APP", 0), // 启动;

    PAGE_VIEW("PAGE_VIEW", 3), // 浏览;

    REGISTER("REGISTER", 20), // 注册;

    VIEW_CONTENT("VIEW_CONTENT", 21), // 浏览页面;

    CONSULT("CONSULT", 4),

    ADD_TO_CART("ADD_TO_CART", 22), // 加入购物车;

    PURCHASE("PURCHASE", 24), // 付款;

    SEARCH("SEARCH", 5), // 搜索;

    ADD_TO_WISHLIST("ADD_TO_WISHLIST", 6), // 加入收藏;

    INITIATE_CHECKOUT("INITIATE_CHECKOUT", 23), // 准备下单;

    COMPLETE_ORDER("COMPLETE_ORDER", 2), // 购买;

    DOWNLOAD_APP("DOWNLOAD_APP", 7), // 下载;

    RATE("RATE", 8), // 评价;

    RESERVATION("RESERVATION", 9), // 预约;

    SHARE("SHARE", 1), // 分享;

    APPLY("APPLY", 10), // 申请;

    CLAIM_OFFER("CLAIM_OFFER", 11), // 领取优惠券;

    NAVIGATE("NAVIGATE", 12), // 查看资讯;

    PRODUCT_RECOMMEND("PRODUCT_RECOMMEND", 13), // 商品推荐;

    LOGIN("LOGIN", 14), // 登录;

    ON_RESUME("ON_RESUME", 25), // 激活;

    ON_PAUSE("ON_PAUSE", 26), // 退出;

    ACCESS_ACCOUNT("ACCESS_ACCOUNT", 18), // 第三方知名账户接入;

    QUEST("QUEST", 16), // 完成任务;

    ACCESS_PAYMENT_CHANNEL("ACCESS_PAYMENT_CHANNEL", 17), // 充值渠道接入;

    UPDATE_LEVEL("UPDATE_LEVEL", 15), // 升级;

    USER_UNIQUE_ID("USER_UNIQUE_ID", 19); // 用户唯一ID;

    /**
     * Always equal to the constant's own name; XDAdSdk uses it in log messages.
     */
    String type;
    /**
     * The numeric code; it matches the case that convertIntToType uses to select this constant.
     */
    int event;

    XDAdsActionTypeConstant(String type, int event) {
        this.type = type;
        this.event = event;
    }

    public String getType() {
        return this.type;
    }

    public int getEvent() {
        return this.event;
    }

    /**
     * Each case returns the constant whose event equals the code, e.g. 24 gives PURCHASE and 26
     * gives ON_PAUSE. Negative codes and codes above 26 fall to default and keep the preset
     * VIEW_CONTENT. After conversion, 21 and an unknown code therefore look the same.
     */
    public static XDAdsActionTypeConstant convertIntToType(int code) {
        // The fallback result for any code that no case matches.
        XDAdsActionTypeConstant action = XDAdsActionTypeConstant.VIEW_CONTENT;
        switch (code) {
            case 0:
                action = XDAdsActionTypeConstant.START_APP;
                break;
            case 1:
                action = XDAdsActionTypeConstant.SHARE;
                break;

            case 2:
                action = XDAdsActionTypeConstant.COMPLETE_ORDER;
                break;

            case 3:
                action = XDAdsActionTypeConstant.PAGE_VIEW;
                break;

            case 4:
                action = XDAdsActionTypeConstant.CONSULT;
                break;

            case 5:
                action = XDAdsActionTypeConstant.SEARCH;
                break;

            case 6:
                action = XDAdsActionTypeConstant.ADD_TO_WISHLIST;
                break;

            case 7:
                action = XDAdsActionTypeConstant.DOWNLOAD_APP;
                break;

            case 8:
                action = XDAdsActionTypeConstant.RATE;
                break;

            case 9:
                action = XDAdsActionTypeConstant.RESERVATION;
                break;

            case 10:
                action = XDAdsActionTypeConstant.APPLY;
                break;

            case 11:
                action = XDAdsActionTypeConstant.CLAIM_OFFER;
                break;

            case 12:
                action = XDAdsActionTypeConstant.NAVIGATE;
                break;

            case 13:
                action = XDAdsActionTypeConstant.PRODUCT_RECOMMEND;
                break;

            case 14:
                action = XDAdsActionTypeConstant.LOGIN;
                break;

            case 15:
                action = XDAdsActionTypeConstant.UPDATE_LEVEL;
                break;

            case 16:
                action = XDAdsActionTypeConstant.QUEST;
                break;

            case 17:
                action = XDAdsActionTypeConstant.ACCESS_PAYMENT_CHANNEL;
                break;

            case 18:
                action = XDAdsActionTypeConstant.ACCESS_ACCOUNT;
                break;

            case 19:
                action = XDAdsActionTypeConstant.USER_UNIQUE_ID;
                break;

            case 20:
                action = XDAdsActionTypeConstant.REGISTER;
                break;

            case 21:
                action = XDAdsActionTypeConstant.VIEW_CONTENT;
                break;

            case 22:
                action = XDAdsActionTypeConstant.ADD_TO_CART;
                break;

            case 23:
                action = XDAdsActionTypeConstant.INITIATE_CHECKOUT;
                break;

            case 24:
                action = XDAdsActionTypeConstant.PURCHASE;
                break;

            case 25:
                action = XDAdsActionTypeConstant.ON_RESUME;
                break;

            case 26:
                action = XDAdsActionTypeConstant.ON_PAUSE;
                break;

            default:
                break;
        }

        return action;
    }
}
