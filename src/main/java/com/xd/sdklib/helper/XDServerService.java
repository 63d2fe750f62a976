/*
 * Sends payment requests to the SDK server through XDHTTPService and hands each parsed reply to an
 * XDNotification callback. It covers checking a signature, signing an order, forwarding charge
 * parameters and creating orders. Order signing sorts the parameter keys, joins them as key=value
 * pairs with '&', and hashes that string with getDigest to add a "sign" field. Failure callbacks
 * report result code 18, dismiss the progress bar and finish XDPayActivity, while a JSON-object
 * error on order creation goes through a main-looper handler that asks the user to log in again.
 */
package com.xd.sdklib.helper;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.xd.sdk.ActivityManager;
import com.xd.sdk.ui.AccountLimitTip;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.http.RequestParams;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XDServerService {
	/**
	 * Endpoint paths handed to XDHTTPService; order creation picks between the normal and the
	 * temporary path according to the user's guest status.
	 */
	private static String CHECK_SIGN = "/sdk/alipay_check_sign";
	private static String SIGN_ORDER = "/sdk/alipay_sign";
	private static String CREATE_NEW_ORDER = "/sdk/create_order";
	private static String CREATE_NEW_GUEST_ORDER = "/sdk/create_temp_order";
	private static String SIGN_UNIFIED_ORDER = "/sdk/alipay_unified_order";

	public static void checkSign(final XDNotification.CheckSign isSign, String dataAndSign) {
		// dataAndSign is appended to the query string exactly as given, and only a JSONObject
		// success is passed on to the callback.
		XDHTTPService.get(CHECK_SIGN + "?sign_string=" + dataAndSign, null, new JsonHttpResponseHandler() {
			public void onSuccess(JSONObject response) {
				isSign.loaded(response);
			}
		});
	}

	public static void signOrderInfo(final XDNotification.SignOrder signOrder, JSONObject orderInfo) {
		String url;
		url = XDHTTPService.getOauth2(SIGN_UNIFIED_ORDER, 2);
		RequestParams params = new RequestParams();
		Map<String, String> paramsMap = new HashMap<String, String>();
		String title = null;
		// Set when the product name is missing or cannot be URL-encoded, so that the fixed
		// fallback subject is used instead.
		boolean flageStr = false;
		try {
			// If id, appid or appAmount is missing, the JSONException is caught at the outer
			// handler, which skips the sorting and signing steps; the request is still posted,
			// without a "sign" entry.
			paramsMap.put("id", orderInfo.getString("id"));
			paramsMap.put("client_id", orderInfo.getString("appid"));
			paramsMap.put("amount", orderInfo.getString("appAmount"));
			paramsMap.put("body", "detail");
			paramsMap.put("notify_url", "");
			try {
				// The subject is URL-encoded before signing, so the signature covers the encoded
				// text, while title keeps the raw product name.
				paramsMap.put("subject", URLEncoder.encode(orderInfo.getString("Product_Name"), "utf-8"));
				title = orderInfo.getString("Product_Name");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				flageStr = true;
			} catch (JSONException e) {
				e.printStackTrace();
				flageStr = true;
			}
			if(flageStr) {
				try {
					paramsMap.put("subject", URLEncoder.encode("心动游戏道具支付", "UTF-8"));
					title = "心动游戏道具支付";
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			// 对paramsMap进行排序
			Set<String> paramsKeySet = paramsMap.keySet();
			// Sorting makes the signed string independent of HashMap order, e.g.
			// "amount=6&body=detail&client_id=..&id=..&notify_url=&subject=..".
			List<String> paramsKeyList = new ArrayList<String>();
			paramsKeyList.addAll(paramsKeySet);
			Collections.sort(paramsKeyList);
			Iterator<String> itmap = paramsKeyList.iterator();
			String orderSign = "";
			String key, value;
			while (itmap.hasNext()) {
				key = itmap.next();
				value = paramsMap.get(key);
				orderSign += key + "=" + value + "&";
			}
			// Removes the trailing '&'; the string is never empty here because the fixed body and
			// notify_url entries are always present.
			orderSign = orderSign.substring(0, orderSign.length() - 1);
			// Yields a 32-character lowercase hex MD5, which is stored under "sign" alongside the
			// fields it covers.
			orderSign = XDServerService.getDigest("" + orderSign);
			paramsMap.put("sign", orderSign);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Copies every map entry, including the sign, into the request parameters.
		Set<Entry<String, String>> entries = paramsMap.entrySet();
		Iterator<Entry<String, String>> iter = entries.iterator();
		while (iter.hasNext()) {
			Entry<String, String> entry = iter.next();
			if (entry.getKey().equals("title")) {
				params.put(entry.getKey(), title);
			} else {
				params.put(entry.getKey(), entry.getValue());
			}

		}
		XDHTTPService.post_(url, params, new JsonHttpResponseHandler() {
			public void onSuccess(JSONObject object) {
				signOrder.loaded(object);
			}

			public void onFailure(Throwable error) {
				XDPlatform.getLis().onResult(18, "网络请求失败");
				XDPlatform.dismissProgressBar();
				ActivityManager.getInstance().finishActivity(XDPayActivity.class);
			}

			// An error reply with a JSON body also shows a short "failed to get order" toast
			// before reporting failure.
			public void onFailure(Throwable error, JSONObject object) {
				XDPlatform.dismissProgressBar();
				OnResultListener lis = XDCore.getInstance().getRetInfo();
				Toast.makeText(XDPlatform._context, "获取订单失败", Toast.LENGTH_SHORT).show();
				lis.onResult(18, "sign order failed");
				ActivityManager.getInstance().finishActivity(XDPayActivity.class);
			}
		});
	}

	/**
	 * Each top-level key of Params is sent as a string form field; if a JSONException occurs, the
	 * fields copied so far are still posted.
	 */
	public static void getPingxxCharge(String url, JSONObject Params, JsonHttpResponseHandler handler) {
		String key;
		RequestParams requetParams = new RequestParams();
		Iterator<String> it = Params.keys();
		try {
			while (it.hasNext()) {
				key = it.next();
				requetParams.put(key, Params.getString(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		XDHTTPService.post(url, requetParams, handler);
	}

	public static void createNewOrder(final XDNotification.CreateOrder createOrder, String amount, String appId) {
		String url = CREATE_NEW_ORDER;
		JSONObject startParams = XDUser.getUser().getStartParams();
		String userId;
		try {
			userId = startParams.getString("userid");
		} catch (JSONException e) {
			e.printStackTrace();
			userId = "";
		}
		// The server checks this digest of the underscore-joined fields and the fixed suffix, e.g.
		// appId "10", amount "6", userid "u1" hashes
		// "jsandroid_10_alipay_6_u1_YOUR_ORDER_SIGN_SALT"; a missing userid hashes and sends an
		// empty id.
		String sign = getDigest("jsandroid_" + appId + "_alipay_" + amount + "_" + userId + "_YOUR_ORDER_SIGN_SALT");
		RequestParams params = new RequestParams();
		params.put("app", "jsandroid");
		params.put("appId", appId);
		params.put("paymentType", "alipay");
		params.put("amount", amount);
		params.put("user_id", userId);
		params.put("js_client", "android");
		params.put("sign", sign);
		// This overload uses GET and always targets the normal order path.
		XDHTTPService.get(url, params, new JsonHttpResponseHandler() {
			public void onSuccess(JSONObject res) {
				createOrder.loaded(res);
			}

			public void onFailure(Throwable error) {
				XDPlatform.getLis().onResult(18, "网络请求失败");
				XDPlatform.dismissProgressBar();
				ActivityManager.getInstance().finishActivity(XDPayActivity.class);
			}
		});
	}

	/*
	 * 创建支付订单,（游客，已登录）
	 */
	public static void createNewOrder(final XDNotification.CreateOrder createOrder, int cent, Map<String, String> paramsMap) {
		String temp_uid;
		String url;
		// Guests use the temporary-order endpoint and send their token as temp_uid; logged-in
		// users send it as access_token.
		boolean isGuester = XDUser.getUser().isGuester();
		if (isGuester) {
			url = CREATE_NEW_GUEST_ORDER;
		} else {
			url = CREATE_NEW_ORDER;
		}
		XDUser user = XDUser.getUser();
		if (user == null) {
			XDCore.getInstance().getRetInfo().onResult(18, "");
		}
		temp_uid = user.getToken();
		RequestParams params = new RequestParams();
		params.put("client_id", paramsMap.get("appid"));
		// Falls back to alipay when the caller names no payment type.
		if (paramsMap.get("paymentType") != null) {
			params.put("paymentType", paramsMap.get("paymentType"));
		}else {
			params.put("paymentType", "alipay");
		}
		
		// Converts cents to a float amount string: 1999 gives "19.99", 600 gives "6.0".
		params.put("amount", (float) (cent) / 100 + "");
		if (isGuester) {
			params.put("temp_uid", temp_uid);
		} else {
			params.put("access_token", temp_uid);
		}

		params.put("order_id", paramsMap.get("orderid"));
		// Optional fields are sent only when present in paramsMap.
		if (paramsMap.get("sid") != null) {
			params.put("sid", paramsMap.get("sid"));
		}
		if (paramsMap.get("ext") != null) {
			params.put("ext", paramsMap.get("ext"));
		}
		if (paramsMap.get("product_id") != null) {
			params.put("product_id", paramsMap.get("product_id"));
		}
		if (paramsMap.get("role_id") != null) {
			params.put("role_id", paramsMap.get("role_id"));
		}
		if (paramsMap.get("subPayment")!= null) {
			params.put("subPayment", paramsMap.get("subPayment"));
		}
		
		String adChannel = AdSdkUtill.getAdChannel(XDPlatform.getActivity());
		if(adChannel !=null){
			params.put("adChannel", adChannel);
		}
		XDHTTPService.post_(url, params, new JsonHttpResponseHandler() {
			public void onSuccess(JSONObject res) {
				createOrder.loaded(res);
			}

			// An array reply signals a limit: the first element's title and msg are shown as an
			// account-limit tip, and if they are missing a "payment failed" toast and code 18 are
			// reported instead.
			public void onSuccess(JSONArray res) {
				super.onSuccess(res);
				OnResultListener lis = XDCore.getInstance().getRetInfo();
				XDPlatform.dismissProgressBar();
				ActivityManager.getInstance().finishActivity(XDPayActivity.class);
				try {
					JSONObject jsb = res.getJSONObject(0);
					AccountLimitTip.showAccountLimitTip(6, jsb.getString("title"),
							jsb.getString("msg"), lis, 1);

				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(XDPlatform._context, "支付失败", Toast.LENGTH_SHORT).show();
					lis.onResult(18, "");
				}
			};
			
			// Handles an array error body the same way as an array success.
			public void onFailure(Throwable e, JSONArray errorResponse) {
				OnResultListener lis = XDCore.getInstance().getRetInfo();
				XDPlatform.dismissProgressBar();
				ActivityManager.getInstance().finishActivity(XDPayActivity.class);
				try {
					JSONObject jsb = errorResponse.getJSONObject(0);
					AccountLimitTip.showAccountLimitTip(6, jsb.getString("title"),
							jsb.getString("msg"), lis, 1);

				} catch (Exception e1) {
					e1.printStackTrace();
					Toast.makeText(XDPlatform._context, "支付失败", Toast.LENGTH_SHORT).show();
					lis.onResult(18, "");
				}
			
			};

			// A JSON-object error is treated as an expired session; the empty message is handled
			// on the main looper, so the alert is built on the UI thread.
			public void onFailure(Throwable error, JSONObject errorResponse) {
				Message message = new Message();
				oauth_mHandler.sendMessage(message);
				ActivityManager.getInstance().finishActivity(XDPayActivity.class);
			}

			public void onFailure(Throwable error) {
				XDPlatform.getLis().onResult(18, "网络请求失败");
				XDPlatform.dismissProgressBar();
				ActivityManager.getInstance().finishActivity(XDPayActivity.class);
			}
		});
	}

	/**
	 * The alert says the session has expired; its click clears the local user, logs out of the
	 * platform, and only after logout finishes reports logout success and reopens login.
	 */
	private static final Handler oauth_mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message m) {
			XDView.alert("当前会话已失效，请重新登录！", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					XDUser.logout();
					XDPlatform.getInstance().logout(
							new XDNotification.Logout() {
								@Override
								public void done() {
									XDCore.getInstance()
											.getRetInfo().onResult(Constants.XD_ACTION_RET_LOGOUT_SUCCESS, "");
									XDPlatform.getInstance().openLogin();
								}
							});
				}
			});
		}
	};

	/**
	 * Hashes the UTF-8 bytes of content with MD5 and renders each of the 16 bytes as two hex
	 * digits.
	 */
	public static String getDigest(String content) {
		MessageDigest instance = null;
		try {
			instance = MessageDigest.getInstance("MD5");
			instance.reset();
			instance.update(content.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		byte[] md = instance.digest();

		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < md.length; i++) {
			// Masking with 0xFF turns a signed byte such as -3 into 253 ("fd"), and a single digit
			// like 0x0a is padded to "0a" so every byte takes two characters.
			if (Integer.toHexString(0xFF & md[i]).length() == 1) {
				buf.append("0").append(Integer.toHexString(0xFF & md[i]));
			} else {
				buf.append(Integer.toHexString(0xFF & md[i]));

			}
		}
		return buf.toString().toLowerCase();
	}

}
