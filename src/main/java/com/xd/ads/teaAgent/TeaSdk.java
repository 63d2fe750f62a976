/*
 * Passes game and ad-tracking events, given as JSON objects, on to the TeaAgent reporting library.
 * Callers run init with app name, channel and aid, then forward each activity's resume and pause.
 * Most send methods read named string fields, treat the string "1" as true for flags and parse
 * numeric strings. They then make a single EventUtils call. Missing or unparsable fields are
 * logged and also sent to the optional static callback as a parameter error. The action-typed
 * sendCustomEvent routes each action constant either to its typed sender or to the generic
 * named-event path.
 */
package com.xd.ads.teaAgent;

import android.content.Context;

import com.ss.android.common.applog.TeaAgent;
import com.ss.android.common.applog.TeaConfigBuilder;
import com.ss.android.common.lib.AppLogNewUtils;
import com.ss.android.common.lib.EventUtils;
import com.xd.ads.XDAdSdkCallback;
import com.xd.ads.XDAdsActionTypeConstant;
import com.xd.ads.common.utils.AdsLog;

import org.json.JSONException;
import org.json.JSONObject;

public class TeaSdk {

    /**
     * Set through setAdsSdkCallback and shared by every static method; while it is null,
     * sendJsonError only logs.
     */
    private static XDAdSdkCallback adsSdkCallback;

    public static void init(Context context, String appName, String channel, int aid) {
        TeaAgent.init(TeaConfigBuilder.create(context).setAppName(appName).setChannel(channel).setAid(aid).createTeaConfig());
    }

    public static void setAdsSdkCallback(XDAdSdkCallback callback) {
        adsSdkCallback = callback;
    }

    public static XDAdSdkCallback getAdsSdkCallback() {
        return adsSdkCallback;
    }

    public static void onResume(Context context) {
        TeaAgent.onResume(context);
    }

    public static void onPause(Context context) {
        TeaAgent.onPause(context);
    }


    public static void sendRegisterEvent(JSONObject jsonObject) {
        try {
            // getString throws JSONException when a key is absent, so method and isSuccess are
            // both required, and the catch turns a missing key into a parameter error.
            String method = jsonObject.getString("method");
            String isSuccess = jsonObject.getString("isSuccess");
            // An empty method is only logged and is not passed to the callback, unlike a missing
            // key.
            if (method == null || method.length() == 0) {
                AdsLog.e("sendRegisterEvent method 参数不能为 null 或 空字符串");
                return;

            }
            // Only the exact string "1" counts as success; "true", "0" or "yes" all give false.
            EventUtils.setRegister(method, isSuccess.equals("1"));

        } catch (JSONException e) {
            TeaSdk.sendJsonError("sendRegisterEvent", e.getMessage());

        }
    }

    public static void sendLoginEvent(JSONObject jsonObject) {
        try {
            String method = jsonObject.getString("method");
            String isSuccess = jsonObject.getString("isSuccess");
            if (method == null || method.length() == 0) {
                AdsLog.e("sendLoginEvent method 参数不能为 null 或 空字符串");
                return;
            }
            EventUtils.setLogin(method, isSuccess.equals("1"));

        } catch (JSONException e) {

            TeaSdk.sendJsonError("sendLoginEvent", e.getMessage());

        }
    }

    public static void sendPurchaseEvent(JSONObject jsonObject) {
        // optString returns an empty string for absent keys, so these descriptive fields never
        // stop the event.
        String contentType = jsonObject.optString("type");
        String contentName = jsonObject.optString("name");
        String contentID = jsonObject.optString("contentID");
        int number = 0;
        try {
            // For example, "3" gives 3, while an absent key gives "", whose NumberFormatException
            // is caught and leaves number at 0.
            number = Integer.parseInt(jsonObject.optString("number"));
        } catch (Exception e) {
            // number is optional; keep 0 when missing or not numeric
        }

        String paymentChannel = jsonObject.optString("channel");
        String currency = jsonObject.optString("currency");
        try {
            // isSuccess and amount are required, and amount must be a whole-number string: "12.5"
            // throws NumberFormatException. Because the catch takes any Exception, that is
            // reported as a parameter error like a missing key.
            String isSuccess = jsonObject.getString("isSuccess");
            String amountStr = jsonObject.getString("amount");
            int amount = Integer.parseInt(amountStr);
            // A zero or negative amount such as "0" is logged and dropped without notifying the
            // callback.
            if (amount <= 0) {
                AdsLog.e("sendPurchaseEvent 金额必须大于0");
                return;
            }
            EventUtils.setPurchase(contentType, contentName, contentID, number, paymentChannel, currency, isSuccess.equals("1"), amount);
        } catch (Exception e) {
            TeaSdk.sendJsonError("sendPurchaseEvent", e.getMessage());

        }
    }

    public static void sendUpdateLevelEvent(JSONObject jsonObject) {
        try {
            // A missing key and a non-numeric value such as "ten" both reach the catch and are
            // reported, whereas "0" or "-1" is only logged below.
            int level = Integer.parseInt(jsonObject.getString("level"));
            if (level <= 0) {
                AdsLog.e("sendUpdateLevelEvent  等级必须大于0");
                return;
            }
            EventUtils.setUpdateLevel(level);
        } catch (Exception e) {
            TeaSdk.sendJsonError("sendUpdateLevelEvent", e.getMessage());
        }
    }

    public static void setUserUniqueId(JSONObject jsonObject) {
        try {
            String userUniqueId = jsonObject.getString("userUniqueId");
            // Only emptiness is checked here, because a missing key already throws in getString.
            if (userUniqueId == null || userUniqueId.length() == 0) {
                AdsLog.e("用户唯一标识不能为null或空字符串");
                return;
            }
            // The identifier goes to TeaAgent directly rather than through EventUtils.
            TeaAgent.setUserUniqueID(userUniqueId);
        } catch (JSONException e) {
            TeaSdk.sendJsonError("setUserUniqueId", e.getMessage());

        }
    }


    public static void sendViewContentEvent(JSONObject jsonObject) {

        try {
            // All three fields are required, so any missing one throws before the event is sent.
            EventUtils.setViewContent(jsonObject.getString("type"), jsonObject.getString("name"), jsonObject.getString("contentID"));

        } catch (JSONException e) {
            TeaSdk.sendJsonError("sendViewContentEvent", e.getMessage());

        }
    }

    public static void sendAddCartEvent(JSONObject jsonObject) {

        try {
            // number must parse as an int, which is why this catch takes any Exception rather than
            // only JSONException.
            EventUtils.setAddCart(jsonObject.getString("type"), jsonObject.getString("name"), jsonObject.getString("contentID"), Integer.parseInt(jsonObject.getString("number")), jsonObject.getString("isSuccess").equals("1"));
        } catch (Exception e) {

            TeaSdk.sendJsonError("sendAddCartEvent", e.getMessage());

        }
    }

    public static void sendQuestEvent(JSONObject jsonObject) {
        try {
            String questID = jsonObject.getString("questID");
            String contentType = jsonObject.getString("type");
            String contentName = jsonObject.getString("name");
            // Parsing happens before desc and isSuccess are read, so a non-numeric number is
            // reported even when those later fields are present.
            int number = Integer.parseInt(jsonObject.getString("number"));
            String description = jsonObject.getString("desc");
            String isSuccess = jsonObject.getString("isSuccess");
            EventUtils.setQuest(questID, contentName, contentType, number, isSuccess.equals("1"), description);
        } catch (Exception e) {
            TeaSdk.sendJsonError("sendQuestEvent", e.getMessage());
        }

    }

    public static void sendCheckoutEvent(JSONObject jsonObject) {
        try {
            // All eight fields are required; isVirtualCurrency and isSuccess each follow the
            // "1"-means-true rule.
            EventUtils.setCheckout(jsonObject.getString("type"), jsonObject.getString("name"), jsonObject.getString("contentID"), Integer.parseInt(jsonObject.getString("number")), jsonObject.getString("isVirtualCurrency").equals("1"), jsonObject.getString("virtualCurrency"), jsonObject.getString("currency"), jsonObject.getString("isSuccess").equals("1"));

        } catch (Exception e) {
            TeaSdk.sendJsonError("sendCheckoutEvent", e.getMessage());

        }
    }

    public static void sendAccessPaymentChannelEvent(JSONObject jsonObject) {
        try {
            String channel = jsonObject.getString("channel");
            // No number is parsed here, so only JSONException from a missing key can reach the
            // catch.
            boolean isSuccess = jsonObject.getString("isSuccess").equals("1");
            EventUtils.setAccessPaymentChannel(channel, isSuccess);

        } catch (JSONException e) {
            TeaSdk.sendJsonError("sendAccessPaymentChannelEvent", e.getMessage());
        }
    }

    public static void sendAccessAccount(JSONObject jsonObject) {
        try {
            EventUtils.setAccessAcount(jsonObject.getString("type"), jsonObject.getString("isSuccess").equals("1"));

        } catch (JSONException e) {

            TeaSdk.sendJsonError("sendAccessAccount", e.getMessage());
        }
    }

    public static void sendCustomEvent(String customEventKey, JSONObject jsonObject) {

        // The key becomes the event name; jsonObject is forwarded unchanged, with no field checks.
        if (customEventKey == null || customEventKey.length() == 0) {
            AdsLog.e("sendCustomEvent 自定义事件名称不能为null或空字符串");
            return;
        }
        AppLogNewUtils.onEventV3(customEventKey, jsonObject);

    }

    public static void sendCustomEvent(XDAdsActionTypeConstant action, JSONObject jsObj) {


        // Switching on a null enum throws NullPointerException, and a constant with no case below
        // does nothing.
        switch (action) {
            case REGISTER:
                TeaSdk.sendRegisterEvent(jsObj);
                break;
            case LOGIN:
                TeaSdk.sendLoginEvent(jsObj);
                break;
            case VIEW_CONTENT:
                TeaSdk.sendViewContentEvent(jsObj);
                break;
            case PURCHASE:
                TeaSdk.sendPurchaseEvent(jsObj);
                break;
            case INITIATE_CHECKOUT:
                TeaSdk.sendCheckoutEvent(jsObj);
                break;
            case QUEST:
                TeaSdk.sendQuestEvent(jsObj);
                break;
            case ADD_TO_CART:
                TeaSdk.sendAddCartEvent(jsObj);
                break;
            case ACCESS_PAYMENT_CHANNEL:
                sendAccessPaymentChannelEvent(jsObj);
                break;
            case ACCESS_ACCOUNT:
                sendAccessAccount(jsObj);
                break;
            case USER_UNIQUE_ID:
                TeaSdk.setUserUniqueId(jsObj);
                break;
            case UPDATE_LEVEL:
                TeaSdk.sendUpdateLevelEvent(jsObj);
                break;
            case PRODUCT_RECOMMEND:
                // Actions with no typed EventUtils call are sent as generic events named by the
                // constant's getType() string.
                TeaSdk.sendCustomEvent(XDAdsActionTypeConstant.PRODUCT_RECOMMEND.getType(), jsObj);
                break;
            case COMPLETE_ORDER:
                TeaSdk.sendCustomEvent(XDAdsActionTypeConstant.COMPLETE_ORDER.getType(), jsObj);
                break;
            case ADD_TO_WISHLIST:
                TeaSdk.sendCustomEvent(XDAdsActionTypeConstant.ADD_TO_WISHLIST.getType(), jsObj);
                break;
            case DOWNLOAD_APP:
                TeaSdk.sendCustomEvent(XDAdsActionTypeConstant.DOWNLOAD_APP.getType(), jsObj);
                break;
            case SEARCH:
                TeaSdk.sendCustomEvent(XDAdsActionTypeConstant.SEARCH.getType(), jsObj);
                break;
            case NAVIGATE:
                TeaSdk.sendCustomEvent(XDAdsActionTypeConstant.NAVIGATE.getType(), jsObj);
                break;
            case CLAIM_OFFER:
                TeaSdk.sendCustomEvent(XDAdsActionTypeConstant.CLAIM_OFFER.getType(), jsObj);
                break;
            case CONSULT:
                TeaSdk.sendCustomEvent(XDAdsActionTypeConstant.CONSULT.getType(), jsObj);
                break;
            case RATE:
                TeaSdk.sendCustomEvent(XDAdsActionTypeConstant.RATE.getType(), jsObj);
                break;
            case SHARE:
                TeaSdk.sendCustomEvent(XDAdsActionTypeConstant.SHARE.getType(), jsObj);
                break;
            case RESERVATION:
                TeaSdk.sendCustomEvent(XDAdsActionTypeConstant.RESERVATION.getType(), jsObj);
                break;
            case APPLY:
                TeaSdk.sendCustomEvent(XDAdsActionTypeConstant.APPLY.getType(), jsObj);
                break;
            case PAGE_VIEW:
                TeaSdk.sendCustomEvent(XDAdsActionTypeConstant.PAGE_VIEW.getType(), jsObj);
                break;
            case START_APP:
                TeaSdk.sendCustomEvent(XDAdsActionTypeConstant.START_APP.getType(), jsObj);
                break;
        }

    }

    /**
     * Logs the failure and notifies the callback, if one is set, for any sender whose field read
     * or parse failed.
     */
    private static void sendJsonError(String method, String errorMessageFromJson) {

        AdsLog.e("method = " + method + " error message = " + errorMessageFromJson);

        XDAdSdkCallback sdkCallback = getAdsSdkCallback();
        if (sdkCallback != null) {
            // Every failure is reported with the same PARAMS_ERROR code, whether it came from a
            // missing key or a failed number parse.
            sdkCallback.onError(method, XDAdSdkCallback.ErrorCode.PARAMS_ERROR.getCode(), errorMessageFromJson);
        }
    }
}
