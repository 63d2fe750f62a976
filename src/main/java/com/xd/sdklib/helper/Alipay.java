/*
 * Payment channel that tags the JSON order with its payment type and hands it to XDPayActivity's
 * static payForAlipay.
 */
package com.xd.sdklib.helper;

import org.json.JSONException;
import org.json.JSONObject;

class Alipay implements IPayChannel{
	@Override
	public void pay(Object params) {
		// params must be a JSONObject, or this cast throws ClassCastException.
		JSONObject payInfo = (JSONObject) params;
		try {
			payInfo.put("paymentType", "alipay");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		XDPayActivity.payForAlipay(payInfo);
	}

	@Override
	public String getChannelName() {
		return "支付宝";
	}
}
