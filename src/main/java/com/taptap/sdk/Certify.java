package com.taptap.sdk;

import android.support.annotation.Keep;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.taptap.sdk.net.ApiClient;

@Keep
public class Certify {
	
	public static void getCertified(final ICertifyCallback certifyCallback) {
		if (Profile.getCurrentProfile() == null || Profile.getCurrentProfile().isCertified == -1) {
			if (certifyCallback != null) {
				Profile.fetchProfileForCurrentAccessToken(new ApiClient.ResponseCallback<Profile>() {

					@Override
					public void onSuccess(Profile response) {
						certifyCallback.certifyInfo(Profile.getCurrentProfile().isCertified > 0, null);
					}

					@Override
					public void onFailure(Throwable ex) {
						certifyCallback.certifyInfo(false, ex);
					}
				});
			}
		} else {
			if (certifyCallback != null) {
				certifyCallback.certifyInfo(Profile.getCurrentProfile().isCertified > 0, null);
			}
		}
	}
	
	public static void certify(String realName, String idcard, final ICertifyCallback certifyCallback) {
		if (AccessToken.getCurrentAccessToken() == null) {
			Logger.log("Login first");
			if (certifyCallback != null) {
				certifyCallback.certifyInfo(false, new RuntimeException("Need login first"));
			}
			return;
		}
		if (TextUtils.isEmpty(realName) || TextUtils.isEmpty(idcard)) {
			if (certifyCallback != null) {
				certifyCallback.certifyInfo(false, new RuntimeException("姓名或者身份证号码不能为空"));
			}
			return;
		}
		if (Profile.getCurrentProfile() != null && Profile.getCurrentProfile().isCertified > 0) {
			if (certifyCallback != null) {
				certifyCallback.certifyInfo(true, new RuntimeException("Already certified"));
			}
			return;
		}

		Map<String, String> params = new HashMap<>();
		params.put("real_name", realName);
		params.put("idcard", idcard);
		String url = "https://api.example/account/certify-idcard/v1?client_id=" + TapTapSdk.getClientId();
		ApiClient.postAuthorized(url, params, new ApiClient.ResponseCallback<JSONObject>() {
			
			@Override
			public void onSuccess(JSONObject jsonObject) {
				Logger.log(jsonObject.toString());
				if (jsonObject != null && jsonObject.optBoolean("success")) {
					JSONObject data = jsonObject.optJSONObject("data");
					Profile profile = Profile.profile = Profile.fromJson(data);
					Profile.save(data);
					if (certifyCallback != null) {
						certifyCallback.certifyInfo(profile.isCertified > 0, null);
					}
				} else {
					if (certifyCallback != null) {
						certifyCallback.certifyInfo(false, new RuntimeException(jsonObject.toString()));
					}
				}
			}
			
			@Override
			public void onFailure(Throwable ex) {
				if (certifyCallback != null) {
					certifyCallback.certifyInfo(false, ex);
				}
			}
		});
	}
	
	@Keep
	public interface ICertifyCallback {
		void certifyInfo(boolean isCertified, Throwable ex);
	}
}
