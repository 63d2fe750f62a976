package com.xd.sdklib.helper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信支付
 */
class WeChat implements IPayChannel{

    @Override
    public void pay(Object params) {

        try {
            ((JSONObject) params).put("paymentType", "pingpp");
            ((JSONObject) params).put("subPayment", "wx");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This uses the same pingpp entry as UPPay, and only the subPayment value differs.
        XDPayActivity.payForAlipay((JSONObject) params);
    }

    @Override
    public String getChannelName() {
        return "微信支付";
    }
}
