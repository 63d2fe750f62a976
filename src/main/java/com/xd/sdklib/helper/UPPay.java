/*
 * Payment channel that tags the order JSON with payment type pingpp and sub-payment upacp, then
 * hands it to XDPayActivity.payForAlipay.
 */
package com.xd.sdklib.helper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 银联支付
 */
class UPPay implements IPayChannel{
    @Override
    public void pay(Object params) {

        try {
            ((JSONObject) params).put("paymentType", "pingpp");
            ((JSONObject) params).put("subPayment", "upacp");
        } catch (JSONException e) {
            // The order is still submitted even if a put fails.
            e.printStackTrace();
        }

        XDPayActivity.payForAlipay((JSONObject) params);
    }

    @Override
    public String getChannelName() {
        return "银联支付";
    }
}
