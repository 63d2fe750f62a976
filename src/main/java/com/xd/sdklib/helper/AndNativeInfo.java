/*
 * Collects device identifiers and version details into one JSONObject; each field is read on its
 * own, and a failure leaves an empty or placeholder value instead of aborting. Returns null only
 * when the context is null.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class AndNativeInfo {

	/**
	 * 获取手机信息：IMEI，AndroidID，序列号serialno，安卓版本号和包名
	 */
	public static JSONObject getAndNativeInfo(Context context) {
		if (context == null) return null;

		// 获取序列号
		String serialno = "";

		try {
			// Above API level N (24) the public Build.SERIAL field is read; older versions read
			// the ro.serialno system property through SystemProperties by reflection. Any
			// exception leaves serialno empty.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
				serialno = Build.SERIAL;
			} else {
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class);
				serialno = (String) get.invoke(c, "ro.serialno");
			}
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}

		// 获取安卓版本号
		String os_version = Build.VERSION.RELEASE;
		// Empty or longer-than-256 release strings become unknown; otherwise the value is
		// prefixed, so a release of 10 becomes Android 10.
		if (os_version == null || os_version.length() == 0 || os_version.length() > 256) {
			os_version = "unknown";
		} else {
			os_version = "Android " + os_version;
		}

		// 获取AndroidID
		String AndroidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// IDs of length zero or over 64 are discarded and later written as an empty string.
		if (AndroidID != null && (AndroidID.length() == 0 || AndroidID.length() > 64)) {
			AndroidID = null;
		}

		// 获取IMEI
		String IMEI = "";
		try {
			// The IMEI helper is loaded by name so this class works without it; if it is absent,
			// IMEI stays empty.
			Class<?> clazz = Class.forName("com.tapdb.util.deprecated.IMEI");
			Method method = clazz.getMethod("getIMEI", new Class[]{Context.class});
			IMEI = (String) method.invoke(null, context);
		} catch (Exception ignored) {
			Log.e("TapDB", " getIMEI error = " + ignored);
			ignored.printStackTrace();
		}

		String packageName = context.getPackageName();

		JSONObject andNative = new JSONObject();
		try {
			andNative.put("IMEI", IMEI == null ? "" : IMEI);
			andNative.put("ANID", AndroidID != null ? AndroidID : "");
			andNative.put("build_serial", serialno);
			andNative.put("os_version", os_version);
			andNative.put("app_package", packageName);
		} catch (JSONException ignored) {
			ignored.printStackTrace();
		}

		return andNative;
	}
}
