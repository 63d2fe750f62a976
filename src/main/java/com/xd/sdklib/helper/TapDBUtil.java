/*
 * Forwards analytics calls to com.tapdb.sdk.TapDB through reflection, so this code runs whether or
 * not that class is on the classpath. Each public method looks the class up again with
 * getTapDBClass. It then resolves the static method of the same name by its exact parameter types
 * and invokes it with a null receiver. If the class cannot be loaded, the call is skipped
 * silently. Any other reflective failure is printed and rethrown as an unchecked RuntimeException.
 * The methods share no state except the debug flag read by logInfo.
 */
package com.xd.sdklib.helper;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

public class TapDBUtil {
	private static final String TAG = "TapDBUtil";
	/**
	 * While false, logInfo writes nothing, so success and failure messages never reach the log.
	 */
	private static boolean IS_DEBUG = false;

	/**
	 * Returns null instead of throwing when loading fails, and callers treat null as "nothing to
	 * call".
	 */
	private static Class getTapDBClass(){
		try{
			Class tapDB = Class.forName("com.tapdb.sdk.TapDB");
			if(tapDB != null){
				logInfo("get TapDB class success");
				return tapDB;
			}
			else{
				logInfo("get TapDB class fail");
			}
		}catch(Exception e){
			e.printStackTrace();
			logInfo("get TapDB class fail");
		}
		return null;
	}

	public static void init(final Context context,final String appId,final String qdName, final String channel) {
		try{
			Class tapDB = getTapDBClass();
			if(tapDB != null){
				// The parameter types must match the target exactly, or getMethod throws
				// NoSuchMethodException and the catch converts it.
				Method declaredMethod = tapDB.getMethod("init", new Class[]{Context.class, String.class, String.class, String.class});
	            declaredMethod.invoke(null, context,appId,qdName,channel);
				logInfo("init success");
			}
		}catch(Exception e){
			e.printStackTrace();
			logInfo("init fail");
			// Unlike a missing class, a failure against a class that is present reaches the
			// caller.
			throw new RuntimeException(e);
		}
	}

	public static void setLevel(final int level) {
		try{
			Class tapDB = getTapDBClass();
			if(tapDB != null){
				Method declaredMethod = tapDB.getMethod("setLevel", new Class[]{int.class});
				// The int is boxed for invoke and unboxed again to fit the int.class parameter.
				declaredMethod.invoke(null, level);
				logInfo("setLevel success");
			}
		}catch(Exception e){
			e.printStackTrace();
			logInfo("setLevel fail");
			throw new RuntimeException(e);
		}
	}

	public static void setUser(final String userId) {
		try{
			Class tapDB = getTapDBClass();
			if(tapDB != null){
				Method declaredMethod = tapDB.getMethod("setUser", new Class[]{String.class});
				declaredMethod.invoke(null, userId);
				logInfo("setUser success");
			}
		}catch(Exception e){
			e.printStackTrace();
			logInfo("setUser fail");
			throw new RuntimeException(e);
		}
	}

	public static void onResume(Activity activity) {
		try{
			Class tapDB = getTapDBClass();
			if(tapDB != null){
				Method declaredMethod = tapDB.getMethod("onResume", new Class[]{Activity.class});
				declaredMethod.invoke(null, activity);
				logInfo("onResume success");
			}
		}catch(Exception e){
			e.printStackTrace();
			logInfo("onResume fail");
			throw new RuntimeException(e);
		}
	}

	public static void onStop(Activity activity) {
		try{
			Class tapDB = getTapDBClass();
			if(tapDB != null){
				Method declaredMethod = tapDB.getMethod("onStop", new Class[]{Activity.class});
				declaredMethod.invoke(null, activity);
				logInfo("onStop success");
			}
		}catch(Exception e){
			e.printStackTrace();
			logInfo("onStop fail");
			throw new RuntimeException(e);
		}
	}

	public static void setServer(final String url) {
		try{
			Class tapDB = getTapDBClass();
			if(tapDB != null){
				Method declaredMethod = tapDB.getMethod("setServer", new Class[]{String.class});
				declaredMethod.invoke(null, url);
				logInfo("setServer success");
			}
		}catch(Exception e){
			e.printStackTrace();
			logInfo("setServer fail");
			throw new RuntimeException(e);
		}
	}

	public static void setName(final String name) {
		try{
			Class tapDB = getTapDBClass();
			if(tapDB != null){
				Method declaredMethod = tapDB.getMethod("setName", new Class[]{String.class});
				declaredMethod.invoke(null, name);
				logInfo("setName success");
			}
		}catch(Exception e){
			e.printStackTrace();
			logInfo("setName fail");
			throw new RuntimeException(e);
		}
	}

	private static void logInfo(String info) {
		if (IS_DEBUG) {
			Log.d(TAG, info);
		}
	}
}
