/*
 * Routes ad-attribution events to one of two backends, TeaSdk or GDTSdk, chosen by ADS_KIND. The
 * public init fetches parameters through HttpUtil.getSync, decodes them with DecodeUtil and calls
 * the private init. The private init starts the chosen backend, sets INIT_FINISHED and flushes
 * queued events. Until then, logAction, logCustomAction and logSessionAction store events in
 * static maps keyed by event, so a later event with the same key replaces an earlier one. Callback
 * registration and the permission result also dispatch on ADS_KIND.
 */
package com.xd.ads;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.ss.android.common.applog.TeaAgent;
import com.xd.ads.common.net.HttpUtil;
import com.xd.ads.common.net.NetUtil;
import com.xd.ads.common.utils.AdsLog;
import com.xd.ads.common.utils.DecodeUtil;
import com.xd.ads.gdtAction.GDTSdk;
import com.xd.ads.teaAgent.TeaSdk;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XDAdSdk {
    /**
     * Set only by the private init; it decides whether log calls queue or dispatch, and once true
     * it stops the public init from making another request.
     */
    private static boolean INIT_FINISHED = false;
    /**
     * One pending payload per integer event type; a repeated type overwrites the earlier payload.
     */
    private static HashMap<Integer, JSONObject> prepareEvents;
    private static HashMap<String, JSONObject> customEvents;
    /**
     * Pending session events, holding the Context to pass on once dispatching starts.
     */
    private static HashMap<Integer, Context> timeEvents;

    public static final String ADS_KIND_TEA = "TT";
    public static final String ADS_KIND_GDT = "GDT";

    /**
     * Starts as TEA and is overwritten with whatever channelName the server returns, including
     * values that match neither kind.
     */
    private static String ADS_KIND = ADS_KIND_TEA;

    /**
     * Passed to requestPermissions and matched in onPermissionGrandResult to recognise this SDK's
     * own request.
     */
    public static final int PERMISSION_REQUEST_CODE = 4128;

    public static void init(Context context, String clientKey, String flag) {
        init(context, clientKey, flag, null);
    }

    /**
     * A non-null channel overrides the server's channel for the TEA backend only. Each call made
     * before INIT_FINISHED becomes true issues its own request.
     */
    public static void init(final Context context, String clientKey, String flag, final String channel) {
        if (!INIT_FINISHED) {
            // init 操作;
            String url = "https://api.adsdk.example/v3/sdk/get_ad_parameter?client_id=" + clientKey + "&name=" + flag;
            HttpUtil.getSync(url, new NetUtil.NetCallback() {
                @Override
                public void onFail(int code, String message) {
                    AdsLog.e(" init fail code = " + code + " message = " + message);
                }

                @Override
                public void onSuccess(String result) {
                    String decoded;
                    JSONObject jsonObject;
                    try {
                        AdsLog.d(" response = " + result);
                        jsonObject = new JSONObject(result);
                        String parameter_str = jsonObject.getString("parameter_str");
                        // A missing field or a decode failure is logged and returns before the
                        // private init runs, so INIT_FINISHED stays false and events remain
                        // queued.
                        decoded = DecodeUtil.decryptString(parameter_str);
                    } catch (Exception e) {
                        AdsLog.e(" init error decode error = " + e.getMessage());
                        return;
                    }

                    try {
                        // The decoded text must be a JSON array whose first object holds a
                        // "parameter" string, which is itself JSON carrying channelName and the
                        // backend keys.
                        JSONArray jsonArray = new JSONArray(decoded);
                        JSONObject argsData = jsonArray.getJSONObject(0);
                        JSONObject param = new JSONObject(argsData.getString("parameter"));
                        String adChannel = param.getString("channelName");
                        JSONObject params = new JSONObject();
                        // TT supplies appName, aid and channel, and GDT supplies appId and
                        // appSecretKey. Any other channel passes empty params, and the private
                        // init just marks itself finished.
                        if (adChannel.equals(XDAdSdk.ADS_KIND_TEA)) {
                            params.put("appName", param.getString("appName"));
                            params.put("aid", param.getString("appID"));
                            if (channel != null) {
                                params.put("channel", channel);
                            } else {
                                params.put("channel", param.getString("channel"));
                            }
                        } else if (adChannel.equals(XDAdSdk.ADS_KIND_GDT)) {
                            params.put("appId", param.getString("userActionSetId"));
                            params.put("appSecretKey", param.getString("secretKey"));
                        }
                        XDAdSdk.init(context, adChannel, params);
                    } catch (JSONException e) {
                        AdsLog.e(" get init params error e = " + e.getMessage());
                    }
                }
            });
        }
    }

    private static void init(Context context, String adsKind, JSONObject params) {
        XDAdSdk.ADS_KIND = adsKind;
        if (XDAdSdk.ADS_KIND.equals(XDAdSdk.ADS_KIND_TEA)) {
            //Tea
            try {
                String appName = params.getString("appName");
                String channel = params.getString("channel");
                // getInt also accepts a numeric string such as "123". A non-numeric value throws,
                // and the catch below then reports PARAMS_ERROR with INIT_FINISHED left false.
                int aid = params.getInt("aid");
                TeaAgent.setDebug(AdsLog.isDebug);
                TeaSdk.init(context, appName, channel, aid);
                XDAdSdk.INIT_FINISHED = true;
                AdsLog.d("init success");
                // Runs after the flag is set, so the log calls made during the flush dispatch
                // instead of queuing again.
                XDAdSdk.addressEventAfterInit();
            } catch (JSONException e) {
                AdsLog.e("头条 native init fail message = " + e.getMessage());
                if (TeaSdk.getAdsSdkCallback() != null) {
                    TeaSdk.getAdsSdkCallback().onError("init", XDAdSdkCallback.ErrorCode.PARAMS_ERROR.getCode(), " json error = " + e.getMessage());
                }
            }
        } else if (XDAdSdk.ADS_KIND.equals(XDAdSdk.ADS_KIND_GDT)) {
            //GDT
            try {
                GDTSdk.init(context, params.getString("appId"), params.getString("appSecretKey"));
                XDAdSdk.INIT_FINISHED = true;
                XDAdSdk.addressEventAfterInit();
            } catch (JSONException e) {
                AdsLog.e("广点通 native init error e = " + e.getMessage());
                if (GDTSdk.getAdsSdkCallback() != null) {
                    GDTSdk.getAdsSdkCallback().onError("init", XDAdSdkCallback.ErrorCode.PARAMS_ERROR.getCode(), " json error = " + e.getMessage());
                }
            }
        } else {
            // For an unrecognised kind it marks itself finished, so later events are neither
            // queued nor matched by any backend branch.
            XDAdSdk.INIT_FINISHED = true;
        }
    }

    public static void setIsDebug(boolean isDebug) {
        AdsLog.isDebug = isDebug;
    }

    /**
     * Goes to the backend named by the current ADS_KIND; before init sets that kind, the callback
     * goes to TeaSdk.
     */
    public static void setAdsSdkCallback(XDAdSdkCallback callback) {
        if (XDAdSdk.ADS_KIND.equals(XDAdSdk.ADS_KIND_TEA)) {
            TeaSdk.setAdsSdkCallback(callback);
        } else if (XDAdSdk.ADS_KIND.equals(XDAdSdk.ADS_KIND_GDT)) {
            GDTSdk.setAdsSdkCallback(callback);
        }
    }

    public static void logAction(int eventType, String params) {
        try {
            JSONObject jParams = new JSONObject(params);
            XDAdSdk.logAction(eventType, jParams);
        } catch (JSONException e) {
            AdsLog.e("logAction json construct error  = " + e.getMessage());
        }
    }

    public static void logAction(int eventType, JSONObject params) {
        // Codes without a mapping, such as 99, become VIEW_CONTENT.
        XDAdsActionTypeConstant type = XDAdsActionTypeConstant.convertIntToType(eventType);
        if (!XDAdSdk.INIT_FINISHED) {
            // 缓存事件，等待初始化完毕后发送;
            if (prepareEvents == null) {
                prepareEvents = new HashMap<>();
            }
            // Stores the raw int and the payload; conversion happens again when the flush calls
            // this method.
            prepareEvents.put(eventType, params);
            return;
        }
        AdsLog.d(" logAction eventType = " + type.getType() + " params = " + params.toString());
        if (XDAdSdk.ADS_KIND.equals(XDAdSdk.ADS_KIND_TEA)) {
            TeaSdk.sendCustomEvent(type, params);
        } else if (XDAdSdk.ADS_KIND.equals(XDAdSdk.ADS_KIND_GDT)) {
            GDTSdk.sendCustomEvent(type, params);
        }
    }

    public static void logSessionAction(int eventType, Context context) {
        XDAdsActionTypeConstant type = XDAdsActionTypeConstant.convertIntToType(eventType);
        if (!XDAdSdk.INIT_FINISHED) {
            // 缓存事件，等待初始化完毕后发送;
            if (timeEvents == null) {
                timeEvents = new HashMap<>();
            }
            timeEvents.put(eventType, context);
            return;
        }
        AdsLog.d("logSessionAction eventType = " + type.getType());
        if (XDAdSdk.ADS_KIND.equals(XDAdSdk.ADS_KIND_TEA)) {
            // The session action is forwarded only for ON_PAUSE and ON_RESUME under TEA; with GDT
            // the event is logged and nothing else happens.
            switch (type) {
                case ON_PAUSE:
                    TeaSdk.onPause(context);
                    break;
                case ON_RESUME:
                    TeaSdk.onResume(context);
                    break;
                default:
                    break;
            }
        }
    }

    public static void logCustomAction(String eventType, String params) {
        try {
            JSONObject jParams = new JSONObject(params);
            XDAdSdk.logCustomAction(eventType, jParams);
        } catch (JSONException e) {
            AdsLog.e("logCustomAction json construct error  = " + e.getMessage());
        }
    }

    public static void logCustomAction(String eventType, JSONObject params) {
        if (!XDAdSdk.INIT_FINISHED) {
            // 缓存事件，等待初始化完毕后发送;
            if (customEvents == null) {
                customEvents = new HashMap<>();
            }
            customEvents.put(eventType, params);
            return;
        }
        AdsLog.d(" logCustomAction method = " + eventType + " params = " + params.toString());
        if (XDAdSdk.ADS_KIND.equals(XDAdSdk.ADS_KIND_TEA)) {
            TeaSdk.sendCustomEvent(eventType, params);
        } else if (XDAdSdk.ADS_KIND.equals(XDAdSdk.ADS_KIND_GDT)) {
            GDTSdk.sendCustomEvent(eventType, params);
        }
    }

    /**
     * Replays queued events through the public log methods, which now dispatch. The order follows
     * HashMap iteration, not call order, and each map is cleared only after its loop finishes.
     */
    private static void addressEventAfterInit() {
        if (XDAdSdk.INIT_FINISHED) {
            // 判断是否有prepareEvent;
            if (prepareEvents != null && !prepareEvents.isEmpty()) {
                for (Integer code : prepareEvents.keySet()) {
                    XDAdSdk.logAction(code, prepareEvents.get(code));
                }

                // 清空prepareEvent;
                prepareEvents.clear();
            }

            if (customEvents != null && !customEvents.isEmpty()) {
                for (String event : customEvents.keySet()) {
                    XDAdSdk.logCustomAction(event, customEvents.get(event));
                }
                customEvents.clear();
            }
            if (timeEvents != null && !timeEvents.isEmpty()) {
                for (Integer code : timeEvents.keySet()) {
                    XDAdSdk.logSessionAction(code, timeEvents.get(code));
                }
                timeEvents.clear();
            }
        }
    }

    /**
     * Checks READ_PHONE_STATE alone, and below API 23 always returns true. When the permission is
     * missing, context must be an Activity for the cast. The method then returns false, and the
     * outcome arrives in onPermissionGrandResult.
     */
    public static boolean checkPermission(Context context) {
        boolean has_permission = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> permissionList = new ArrayList<>();
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                // has permission;
            } else {
                permissionList.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (permissionList.size() == 0) {
                has_permission = true;
            } else {
                Activity act = (Activity) context;
                String[] perms = new String[permissionList.size()];
                permissionList.toArray(perms);
                ActivityCompat.requestPermissions(act, perms, PERMISSION_REQUEST_CODE);
                has_permission = false;
            }
        } else {
            // 6.0 以下安卓适配;
        }

        return has_permission;
    }

    public static void onPermissionGrandResult(Context context, int request_code, int[] grant_results) {
        /**
         * 权限返回结果;
         */
        int denyCount = 0;
        if (request_code == PERMISSION_REQUEST_CODE) {
            // Stops at the first denial, so denyCount ends as 0 or 1.
            for (int grant_result : grant_results) {
                if (grant_result == PackageManager.PERMISSION_DENIED) {
                    denyCount += 1;
                    break;
                }
            }
            // When all permissions are granted under TEA, TeaSdk.init runs with an empty name, an
            // empty channel and aid 0. On a denial, the backend callback gets PERMISSION_DENIED
            // and a Toast is shown.
            if (denyCount == 0) {
                if (XDAdSdk.ADS_KIND.equals(XDAdSdk.ADS_KIND_TEA)) {
                    TeaSdk.init(context, "", "",0);
                }
            } else {
                if (XDAdSdk.ADS_KIND.equals(XDAdSdk.ADS_KIND_TEA) && TeaSdk.getAdsSdkCallback() != null) {
                    TeaSdk.getAdsSdkCallback().onError("init", XDAdSdkCallback.ErrorCode.PERMISSION_DENIED.getCode(), "权限被拒绝");
                } else if (XDAdSdk.ADS_KIND.equals(XDAdSdk.ADS_KIND_GDT) && GDTSdk.getAdsSdkCallback() != null) {
                    GDTSdk.getAdsSdkCallback().onError("permissionDeny", XDAdSdkCallback.ErrorCode.PERMISSION_DENIED.getCode(), "权限被拒绝");
                }
                Toast.makeText(context, "AdsSDK 权限被拒绝", Toast.LENGTH_LONG).show();

            }
        }
    }
}
