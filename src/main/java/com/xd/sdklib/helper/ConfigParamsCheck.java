/*
 * Gathers the app's manifest and signing details into a JSON object, adds caller-supplied ids and
 * whether an optional class can be loaded, and posts the result as JSON to a fixed check/config
 * endpoint through XDHTTPService. sendConfig is the entry point: getManifestInfo builds the
 * payload and sendConfigRequestToServer sends it. Nothing from the response reaches the caller, so
 * sendConfig gives no result back.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Log;

import com.xd.sdklib.helper.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigParamsCheck {

    /**
     * Returns null only for a null context; if a package lookup fails midway, the partly filled
     * object is still returned because both exception types are caught after the puts.
     */
    private static JSONObject getManifestInfo(Context context) {
        if (context == null) return null;

        JSONObject params = new JSONObject();
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            // These flags fetch the activities array; signatures need the second lookup below with
            // GET_SIGNATURES.
            int flags = PackageManager.GET_ACTIVITIES | PackageManager.GET_CONFIGURATIONS;

            PackageInfo info = pm.getPackageInfo(packageName, flags);

            int versionCode = info.versionCode;
            String versionName = info.versionName;
            params.put("packageName", packageName);
            params.put("versionCode", versionCode);
            params.put("versionName", versionName);

            List<String> activitiesNameList = new ArrayList<>();
            ActivityInfo[] activitiesArray = info.activities;
            for (ActivityInfo activityInfo: activitiesArray) {
                activitiesNameList.add(activityInfo.name);
            }
            // Activity names go in as a Java List of fully qualified class names.
            params.put("activities",activitiesNameList);


            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            int targetVersion = appInfo.targetSdkVersion;
            params.put("targetSdkVersion", targetVersion);

            // metaData is null when the manifest declares no meta-data, and then
            // usesCleartextTraffic is left out; the flag is read from meta-data, not from the
            // application attribute.
            Bundle metaData = appInfo.metaData;
            if (metaData != null) {
                boolean usesCleartextTraffic = metaData.getBoolean("usesCleartextTraffic", false);
                params.put("usesCleartextTraffic", usesCleartextTraffic);
            }

            // One lowercase hex MD5 string per signing certificate.
            List<String> signatures = new ArrayList<>();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signArr = packageInfo.signatures;
            for (Signature sig : signArr) {
                byte[] signByteArray = sig.toByteArray();
                try {
                    //计算签名的MD5
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    if (null != md) {
                        byte[] bText = md.digest(signByteArray);
                        StringBuilder signMD5Str = new StringBuilder();
                        for (byte aBText : bText) {
                            // OR-ing 0x100 forces three hex digits so substring(1,3) keeps a
                            // zero-padded byte: 0x0A becomes 0x10A, hex 10a, kept as 0a.
                            signMD5Str.append(Integer.toHexString((aBText & 0xFF) | 0x100).substring(1, 3));
                        }

                        signatures.add(signMD5Str.toString());
                    }
                } catch (NoSuchAlgorithmException ignore) {
                    ignore.printStackTrace();
                }
            }
            if (signatures.size() > 0) {
                // Stored as the list's toString, so two signatures become one string shaped like
                // [x, y]; the key is left out when there are none.
                params.put("signatures", signatures.toString());
            }
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return params;
    }

    /**
     * Adds appId, channel, version and enableTapdb to the manifest data, then records as hasTapDb
     * whether the class named below can be loaded, independent of enableTapdb.
     */
    public static void sendConfig(Context context, String appId, String channel, String version, boolean enableTapdb) {
        JSONObject manifestInfo = getManifestInfo(context);
        // Nothing is sent for a null context.
        if (manifestInfo == null) return;
        try {
            manifestInfo.put("appId", appId);
            manifestInfo.put("channel", channel);
            manifestInfo.put("version", version);
            manifestInfo.put("enableTapdb", enableTapdb);

            boolean isHasTapdb = false;
            try {
                Class<?> aClass = Class.forName("com.tapdb.sdk.TapDB");
                // Class.forName either returns a class or throws, so reaching this line means the
                // class is present.
                isHasTapdb = aClass != null;
            } catch (ClassNotFoundException ignore) {

            }
            manifestInfo.put("hasTapDb", isHasTapdb);

            Log.d("configParams", manifestInfo.toString());

            // Sent only when every put succeeded; a JSONException skips the request.
            sendConfigRequestToServer(manifestInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void sendConfigRequestToServer(JSONObject configParams) {
        if (configParams == null) return;

        try {
            Log.d("config", "send config request");
            // The body is the JSON text encoded as UTF-8; an unsupported encoding falls into the
            // catch below and nothing is sent.
            StringEntity entity = new StringEntity(configParams.toString(), "application/json", "UTF-8");
            XDHTTPService.post("http://203.0.113.10:8080/check/config", entity, "application/json;charset=utf-8",
                    new JsonHttpResponseHandler(){
                        @Override
                        public void onSuccess(JSONObject response) {
                            super.onSuccess(response);
                            try {
                                int code = response.getInt("code");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Throwable throwable, JSONObject response) {
                            super.onFailure(throwable, response);

                        }
                    });
        } catch (UnsupportedEncodingException ignore) {
            ignore.printStackTrace();
        }
    }
}
