/*
 * Records the latest agreement time for each named privacy item as a long in SharedPreferences.
 * Each item gets its own preferences file and key, both derived from the MD5 hex of its name, and
 * an item never written reads as 0.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;

/**
 * 隐私协议工具
 */
public class PrivacyItemUtil {
    private static final String PERFER = "privacyUtil";
    private static final String KEY = "_time";

    /**
     * 更新某项协议最新更新时间
     * @param context 上下文
     * @param itemName 项目名称
     * @param newPrivacyTime 最新隐私协议时间
     */
    public static void updatePrivacyTime(Context context, String itemName, long newPrivacyTime) {
        SharedPreferences preferences = context.getSharedPreferences(getPfName(itemName), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong(getKey(itemName), newPrivacyTime);
        edit.apply();
    }

    /**
     * 获取最新隐私协议时间
     * @param context 上下文
     * @param itemName 项目名称
     * @return 协议最新时间
     */
    public static long getPrivacyTime(Context context, String itemName) {
        SharedPreferences preferences = context.getSharedPreferences(getPfName(itemName), Context.MODE_PRIVATE);
        return preferences.getLong(getKey(itemName), 0);
    }

    private static String getPfName(String itemName) {
        // The file name is the 32-character digest plus _privacyUtil, so each item lives in a
        // separate file.
        return getMd5(itemName) + "_" + PERFER;
    }

    private static String getKey(String itemName) {
        return getMd5(itemName) + KEY;
    }

    private static String getMd5(String text) {
        // Null or empty text, or a digest failure, returns an empty string, so all such names
        // share one file and key.
        if (text == null || text.length() == 0) {
            return "";
        }
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        try {
            byte[] byteData = messageDigest.digest(text.getBytes("UTF-8"));
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < byteData.length; i++) {
                int val = ((int) byteData[i]) & 0xff;
                // Pads single-digit bytes to two characters, so 0x05 becomes 05 and a successful
                // result is 32 hex characters.
                if (val < 0x10) {
                    stringBuilder.append("0");
                }
                stringBuilder.append(Integer.toHexString(val));
            }
            return stringBuilder.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
