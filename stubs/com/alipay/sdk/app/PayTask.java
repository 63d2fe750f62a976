// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app, not served). Billing: payV2 answers
// unpaid (resultStatus "6001", the user left the payment) unless a test has set nextResultStatus
// (e.g. "9000" = paid) for the next payment. A paid answer carries the order's own out_trade_no and
// total_amount (from the order string's biz_content).
package com.alipay.sdk.app;

import android.app.Activity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayTask {
    /** Set by a test for the next payment; reset to unpaid after each payment. */
    public static volatile String nextResultStatus = "6001";
    /** The order string of the last payment. */
    public static volatile String lastOrderInfo;

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        lastOrderInfo = orderInfo;
        String status = nextResultStatus;
        nextResultStatus = "6001";

        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        if ("9000".equals(status)) {
            result.put("memo", "");
            result.put("result", paidResult(orderInfo));
        } else {
            result.put("memo", "用户中途取消");
            result.put("result", "");
        }
        return result;
    }

    private static String paidResult(String orderInfo) {
        try {
            Map<String, String> params = parse(orderInfo);
            JSONObject biz = params.containsKey("biz_content")
                    ? new JSONObject(params.get("biz_content")) : new JSONObject();
            JSONObject response = new JSONObject();
            response.put("code", "10000");
            response.put("msg", "Success");
            response.put("app_id", params.get("app_id"));
            response.put("out_trade_no", biz.optString("out_trade_no"));
            response.put("total_amount", biz.optString("total_amount"));
            JSONObject result = new JSONObject();
            result.put("alipay_trade_app_pay_response", response);
            result.put("sign", Integer.toHexString(response.toString().hashCode()));
            result.put("sign_type", params.get("sign_type"));
            return result.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    private static Map<String, String> parse(String orderInfo) {
        Map<String, String> params = new HashMap<>();
        if (orderInfo == null) {
            return params;
        }
        for (String pair : orderInfo.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            try {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return params;
    }
}
