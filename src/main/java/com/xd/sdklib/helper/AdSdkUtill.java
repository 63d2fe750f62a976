/*
 * Bridges the app to an optional ad-tracking class, com.xd.ads.XDAdSdk, that is reached only
 * through reflection, so the app still runs when that class is not packaged. initAdSdk reads a
 * JSON asset named adConfig, caches its channel and channelName in static fields, sets debug mode
 * and calls the class's init; the event senders then forward through the same reflective lookup.
 * Every sender except sendSessionEvent returns early while either cached field is null or empty,
 * so initAdSdk, or the lazy getters, must fill them first. Failures are logged, not thrown.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdSdkUtill {
	/**
	 * enum EVENT:19 唯一用户id
	 * enum EVENT:20 新用户唯一id
	 * enum EVENT:14 登录事件
	 */
	public static final int EVENT_REGISTER = 20, EVENT_UNIQUE_ID = 19, EVENT_LOGIN = 14,
			EVENT_ON_RESUME = 25, EVENT_ON_PAUSE = 26;
	private static final String TAG = "AdSdkUtil";

	/**
	 * Channel id from the asset's channel key; null until initAdSdk or getAdChannel parses the
	 * config, and checked by isChannelInvalid before events are sent.
	 */
	private static String channel;

	/**
	 * Name from the channelName key, with the same lifecycle as channel; it is the value initAdSdk
	 * returns.
	 */
	private static String channelName;

	/**
	 * 初始化AdSdk
	 *
	 * @param context
	 * @param appId
	 * @return 渠道的channelName
	 */
	public static String initAdSdk(Context context, String appId) {
		// A missing or unreadable asset yields null, so init gives up before touching the static
		// fields.
		String sdkConfigStr = getSDKConfig(context);
		if (sdkConfigStr == null) {
			return null;
		}

		try {
			JSONObject adSdkJSON = new JSONObject(sdkConfigStr);
			// getString throws JSONException when a key is missing; channel is assigned first, so
			// a config with channel but no channelName leaves channel set, channelName unchanged
			// and debug unsent.
			channel = adSdkJSON.getString("channel");
			channelName = adSdkJSON.getString("channelName");

			// 设置debug
			boolean isDebug = adSdkJSON.optBoolean("isDebug");
			// Runs after both fields are set because sendIsDebug itself returns early while the
			// channel is invalid.
			sendIsDebug(isDebug);
		} catch (JSONException e) {
			Log.e(TAG, " AdSdk 配置文件格式出错");
		}

		// Also covers an empty asset: getSDKConfig returns an empty string, the JSONObject
		// constructor throws, nothing is cached, and the still-null channelName is returned
		// without calling init.
		if (isChannelInvalid()) {
			return channelName;
		}

		try {
			Log.d(TAG, " get channel = " + channel + " channelName = " + channelName);
			// Reflection keeps this class loadable when the ad class is absent;
			// ClassNotFoundException falls into the catch below and is only logged.
			Class<?> clazz = Class.forName("com.xd.ads.XDAdSdk");
			Method method = clazz.getMethod("init", new Class[]{Context.class, String.class, String.class, String.class});
			method.invoke(null, context, appId, channel, channelName);
		} catch (Exception e) {
			Log.e(TAG, "未导入AdSdk jar包");
			e.printStackTrace();
		}

		// The name is returned even when the reflective init failed, so a non-null result does not
		// mean the ad class was initialised.
		return channelName;
	}

	/**
	 * 发送会话事件，如 EVENT_ON_RESUME、EVENT_ON_PAUSE
	 *
	 * @param eventType 事件类型
	 * @param context
	 */
	public static void sendSessionEvent(int eventType, Context context) {
		try {
			// Unlike the other senders this one skips the channel check, so session events are
			// attempted even before initAdSdk has run.
			Log.d(TAG, " send SessionEvent = " + eventType);
			Class<?> clazz = Class.forName("com.xd.ads.XDAdSdk");
			Method method = clazz.getMethod("logSessionAction", new Class[]{int.class, Context.class});
			method.invoke(null, eventType, context);
		} catch (Exception e) {
			Log.e(TAG, " send session event error = " + e);
			e.printStackTrace();
		}
	}

	/**
	 * 发送事件
	 *
	 * @param eventType 事件类型
	 * @param params
	 */
	public static void sendEvent(int eventType, String params) {
		// Events are dropped silently until a valid channel and name are cached.
		if (isChannelInvalid()) return;
		try {
			Log.d(TAG, " send Event = " + eventType);
			Class<?> clazz = Class.forName("com.xd.ads.XDAdSdk");
			Method method = clazz.getMethod("logAction", new Class[]{int.class, String.class});
			// invoke is given null as the receiver, so logAction must be a static method on the
			// target class.
			method.invoke(null, eventType, params);
		} catch (Exception e) {
			Log.e(TAG, " send session event error = " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Forwards the debug flag to the ad class's static setIsDebug; does nothing while the channel
	 * is invalid.
	 */
	public static void sendIsDebug(boolean isDebug) {
		if (isChannelInvalid()) return;
		try {
			Log.d(TAG, " set debug " + isDebug);
			Class<?> clazz = Class.forName("com.xd.ads.XDAdSdk");
			Method method = clazz.getMethod("setIsDebug", new Class[]{boolean.class});
			method.invoke(null, isDebug);
		} catch (Exception e) {
			Log.e(TAG, " set debug  error = " + e);
			e.printStackTrace();
		}
	}

	/**
	 * 记录唯一用户id并发送登录事件，本机首次出现的id额外发送注册事件
	 *
	 * @param context
	 * @param imei
	 * @param registerMethod 登录方式
	 */
	public static void sendRegisterEventWithUniqueId(Context context, String imei, String registerMethod) {
		if (isChannelInvalid()) return;
		boolean isNewUser = false;
		String registerUniqueId;
		// The uniqueId preferences keep one comma-joined string of every id seen on this device
		// under the key id.
		SharedPreferences sharedPreferences = context.getSharedPreferences("uniqueId", Context.MODE_PRIVATE);
		registerUniqueId = sharedPreferences.getString("id", null);
		// First id ever on this device: it is stored alone and the user counts as new.
		if (registerUniqueId == null) {
			isNewUser = true;
			SharedPreferences.Editor editor = sharedPreferences.edit();
			registerUniqueId = imei;
			editor.putString("id", registerUniqueId);
			editor.apply();
		} else {

			// Ids are matched whole after splitting, so with stored a,b and imei c the value
			// becomes a,b,c and a register event is sent, while imei b sends only the login.
			String[] uniqueIds = registerUniqueId.split(",");
			List<String> idList = Arrays.asList(uniqueIds);
			int imeiIndex = idList.indexOf(imei);
			if (imeiIndex < 0) {
				isNewUser = true;
				SharedPreferences.Editor editor = sharedPreferences.edit();
				registerUniqueId = registerUniqueId + "," + imei;
				editor.putString("id", registerUniqueId);
				editor.apply();
			}
		}

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("method", registerMethod);
			// isSuccess is sent as the string 1, not as a boolean or number.
			jsonObject.put("isSuccess", "1");
			if (isNewUser) {
				// Register goes out before login, and both pass through sendEvent, which repeats
				// the channel check.
				sendEvent(EVENT_REGISTER, jsonObject.toString());
			}
			// 不管是否是新老用户都需要发送一次登录事件
			sendEvent(EVENT_LOGIN, jsonObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 返回渠道的类型
	 *
	 * @param context
	 * @return
	 */
	public static String getAdChannel(Context context) {
		// Reads the asset only while no channel is cached; a cached value, even an empty one, is
		// returned without reading.
		if (channel == null) {
			String sdkConfigStr = getSDKConfig(context);
			if (sdkConfigStr == null) {
				return null;
			}

			try {
				JSONObject adSdkJSON = new JSONObject(sdkConfigStr);
				// Only channel is parsed here; channelName keeps whatever value it had.
				channel = adSdkJSON.getString("channel");
			} catch (JSONException e) {
				Log.e(TAG, " AdSdk 渠道配置文件格式出错");
				e.printStackTrace();
			}
		}
		return channel;
	}

	/**
	 * 返回渠道的名字
	 *
	 * @param context
	 * @return
	 */
	public static String getChannelName(Context context) {
		// Mirrors getAdChannel for the name, reading the asset only while channelName is null.
		if (channelName == null) {
			String sdkConfigStr = getSDKConfig(context);
			if (sdkConfigStr == null) {
				return null;
			}

			try {
				JSONObject adSdkJSON = new JSONObject(sdkConfigStr);
				channelName = adSdkJSON.getString("channelName");
			} catch (JSONException e) {
				Log.e(TAG, " AdSdk 渠道配置文件格式出错");
				e.printStackTrace();
			}
		}

		return channelName;
	}


	/**
	 * Reads the whole adConfig asset into one string; readLine strips line breaks, so the lines
	 * are joined with nothing between them.
	 */
	private static String getSDKConfig(Context context) {
		String fileName = "adConfig";
		AssetManager assetManager = context.getAssets();

		BufferedReader bf = null;
		try {
			InputStreamReader inputReader = new InputStreamReader(assetManager.open(fileName));
			bf = new BufferedReader(inputReader);
			String line = "";
			String config = "";

			while ((line = bf.readLine()) != null) {
				config += line;
			}
			return config;
		} catch (IOException e) {
			Log.e(TAG, "get sdk config file error = " + e.getMessage());
			e.printStackTrace();
		} finally {
			// Closing the BufferedReader also closes the asset stream it wraps.
			if (bf != null) {
				try {
					bf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Reached only after an IOException such as a missing asset, once the finally block has
		// closed the reader.
		return null;
	}

	/**
	 * True when either cached field is null or empty; this gates every event sender except
	 * sendSessionEvent.
	 */
	private static boolean isChannelInvalid() {
		if (channel == null || channel.length() == 0 || channelName == null || channelName.length() == 0) {
			return true;
		}
		return false;
	}
}
