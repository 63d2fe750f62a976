/*
 * Forwards ad-tracking calls to the GDTAction SDK. init passes the credentials on only when both
 * are non-empty; otherwise it reports a PARAMS_ERROR through the static callback, if one is set.
 * sendCustomEvent logs an action either by a raw name or by mapping an XDAdsActionTypeConstant to
 * a name. Because the callback is a static field, setAdsSdkCallback must be called before init for
 * a failed init to be reported.
 */
package com.xd.ads.gdtAction;

import android.content.Context;

import com.qq.gdt.action.GDTAction;
import com.xd.ads.XDAdSdkCallback;
import com.xd.ads.XDAdsActionTypeConstant;

import org.json.JSONObject;

public class GDTSdk {
    /**
     * One callback shared by the whole process; each set replaces the previous one, and it is null
     * until set.
     */
    private static  XDAdSdkCallback adsSdkCallback;
    public static void setAdsSdkCallback(XDAdSdkCallback callback){
        adsSdkCallback = callback;
    }
    public static XDAdSdkCallback getAdsSdkCallback(){
        return adsSdkCallback;
    }

    /**
     * Example: appId "123" with appSecretKey "" fails the length check, so GDTAction.init is
     * skipped and onError("init", PARAMS_ERROR code, message) goes to the callback.
     */
    public  static void init(Context context, String appId, String appSecretKey){
        if(appId != null &&
                appId.length() != 0 &&
                appSecretKey != null &&
                appSecretKey.length() != 0){
            GDTAction.init(context,appId,appSecretKey);
        } else {
            // With no callback registered, bad parameters are dropped silently.
            if (adsSdkCallback != null){
                adsSdkCallback.onError("init", XDAdSdkCallback.ErrorCode.PARAMS_ERROR.getCode(),  "初始化参数出错 appId 或 appSecretKey无效");
            }
        }
    }

    public static void sendCustomEvent(String event, JSONObject customJsonObject)
    {
        // The event name and payload go through unchanged, with no null or empty check.
        GDTAction.logAction(event, customJsonObject);

    }

    /**
     * Overload for the library's own action types; the event name is chosen per constant below,
     * and the payload is passed unchanged.
     */
    public static void sendCustomEvent(XDAdsActionTypeConstant xdAdsActionTypeConstant, JSONObject customJsonObject)
    {

        // A null constant makes this switch throw NullPointerException, and a constant with no
        // case here logs nothing.
        switch (xdAdsActionTypeConstant){
            // The cases up to COMPLETE_ORDER, and DOWNLOAD_APP, log a literal string spelled the
            // same as the constant's name.
            case ADD_TO_WISHLIST:{
                GDTAction.logAction("ADD_TO_WISHLIST", customJsonObject);
                break;
            }
            case CLAIM_OFFER:{
                GDTAction.logAction("CLAIM_OFFER", customJsonObject);
                break;
            }
            case ADD_TO_CART:{
                GDTAction.logAction("ADD_TO_CART", customJsonObject);
                break;
            }
            case RATE:{
                GDTAction.logAction("RATE", customJsonObject);
                break;
            }
            case REGISTER:{
                GDTAction.logAction("REGISTER", customJsonObject);
                break;
            }
            case START_APP:{
                GDTAction.logAction("START_APP", customJsonObject);
                break;
            }
            case PAGE_VIEW:{
                GDTAction.logAction("PAGE_VIEW", customJsonObject);
                break;
            }
            case APPLY:{
                GDTAction.logAction("APPLY", customJsonObject);
                break;
            }
            case SHARE:{
                GDTAction.logAction("SHARE", customJsonObject);
                break;
            }
            case SEARCH:{
                GDTAction.logAction("SEARCH", customJsonObject);
                break;
            }
            case CONSULT:{
                GDTAction.logAction("CONSULT", customJsonObject);
                break;
            }
            case NAVIGATE:{
                GDTAction.logAction("NAVIGATE", customJsonObject);
                break;
            }
            case PURCHASE:{
                GDTAction.logAction("PURCHASE", customJsonObject);
                break;
            }
            case RESERVATION:{
                GDTAction.logAction("RESERVATION", customJsonObject);
                break;
            }
            case VIEW_CONTENT:{
                GDTAction.logAction("VIEW_CONTENT", customJsonObject);
                break;
            }
            case PRODUCT_RECOMMEND:{
                GDTAction.logAction("PRODUCT_RECOMMEND", customJsonObject);
                break;
            }
            case INITIATE_CHECKOUT:{
                GDTAction.logAction("INITIATE_CHECKOUT", customJsonObject);
                break;
            }
            case COMPLETE_ORDER:{
                GDTAction.logAction("COMPLETE_ORDER", customJsonObject);
                break;
            }

            // These cases log getType() instead; its value is defined on the enum and may differ
            // from the constant's name.
            case UPDATE_LEVEL:{
                GDTAction.logAction(XDAdsActionTypeConstant.UPDATE_LEVEL.getType(), customJsonObject);
                break;
            }
            case USER_UNIQUE_ID:{
                GDTAction.logAction(XDAdsActionTypeConstant.USER_UNIQUE_ID.getType(), customJsonObject);
                break;
            }
            case ACCESS_PAYMENT_CHANNEL:{
                GDTAction.logAction(XDAdsActionTypeConstant.ACCESS_PAYMENT_CHANNEL.getType(), customJsonObject);
                break;
            }
            case ACCESS_ACCOUNT:{
                GDTAction.logAction(XDAdsActionTypeConstant.ACCESS_ACCOUNT.getType(), customJsonObject);
                break;
            }
            case LOGIN:{
                GDTAction.logAction(XDAdsActionTypeConstant.LOGIN.getType(), customJsonObject);
                break;
            }
            case QUEST:{
                GDTAction.logAction(XDAdsActionTypeConstant.QUEST.getType(), customJsonObject);
                break;
            }

            // Placed after the getType() cases but logged by a literal, like the first group.
            case DOWNLOAD_APP:{
                GDTAction.logAction("DOWNLOAD_APP", customJsonObject);
                break;
            }
        }

    }


}
