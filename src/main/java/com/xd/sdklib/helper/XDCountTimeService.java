package com.xd.sdklib.helper;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.http.RequestParams;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONObject;

/**
 * 防沉迷计时：登录且在前台时每 interval 秒上报游戏时长
 * 剩余15分钟内弹一次倒计时弹窗，最后一分钟每次上报都弹
 */
public class XDCountTimeService {
    private static final String PLAY_TIME = "/user/play_time";
    private static final String PLAY_TIME_END = "/user/play_time_end";
    private static final int WARN_SECONDS = 15 * 60;

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static boolean isLogin = false;
    private static boolean isRunning = false;
    private static long lastReportTime;
    private static int interval = 60;
    // 15分钟弹窗已显示
    private static boolean warned = false;
    // 计时用户的token，登出上报后清除
    private static String token = null;
    // 每次开始计时加一，之前计时的上报结果不再安排下一次上报
    private static int clockRun = 0;

    private static final Runnable tick = new Runnable() {
        @Override
        public void run() {
            report();
        }
    };

    public static void changeLoginState(boolean login) {
        warned = false;
        if (login) {
            stopClock();
            token = XDUser.getUser() != null ? XDUser.getUser().getToken() : null;
            isLogin = token != null && token.length() > 0;
            startClock();
        } else {
            stopClock();
            isLogin = false;
        }
    }

    public static void onResume() {
        startClock();
    }

    public static void onStop() {
        stopClock();
    }

    // 倒计时弹窗关闭时上报剩余秒数
    public static void sendGameEndTimeToServer(int remainSeconds, boolean isLogin, boolean isLogOut) {
        if (token == null) {
            return;
        }
        if (isLogOut) {
            stopClock();
            XDCountTimeService.isLogin = false;
        }
        RequestParams params = new RequestParams();
        params.put("access_token", token);
        params.put("client_id", XDPlatform.getAppid());
        params.put("remain_time", String.valueOf(Math.max(remainSeconds, 0)));
        params.put("is_login", isLogin ? "1" : "0");
        params.put("is_logout", isLogOut ? "1" : "0");
        XDHTTPService.post_(PLAY_TIME_END, params, new JsonHttpResponseHandler());
        if (isLogOut) {
            token = null;
        }
    }

    private static void startClock() {
        if (!isLogin || isRunning) {
            return;
        }
        isRunning = true;
        clockRun++;
        lastReportTime = SystemClock.elapsedRealtime();
        report();
    }

    // 停止计时并上报时长
    private static void stopClock() {
        if (!isRunning) {
            return;
        }
        isRunning = false;
        handler.removeCallbacks(tick);
        send(playedSinceLastReport(), false);
    }

    private static void report() {
        if (!isRunning) {
            return;
        }
        send(playedSinceLastReport(), true);
    }

    private static int playedSinceLastReport() {
        long now = SystemClock.elapsedRealtime();
        int seconds = (int) ((now - lastReportTime) / 1000);
        lastReportTime = now;
        return seconds;
    }

    private static void send(int playSeconds, final boolean answer) {
        final int run = clockRun;
        RequestParams params = new RequestParams();
        params.put("access_token", token);
        params.put("client_id", XDPlatform.getAppid());
        params.put("play_seconds", String.valueOf(playSeconds));
        XDHTTPService.post_(PLAY_TIME, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                if (!answer || !isRunning || run != clockRun) {
                    return;
                }
                interval = json.optInt("interval", interval);
                int remain = json.optInt("remain_time", -1);
                int showType = json.optInt("show_type", 0);
                if (remain >= 0 && remain <= WARN_SECONDS && (remain <= 60 || !warned)) {
                    XDPlatform.showCountTimePop(json.optString("final_desc"), json.optString("title"), remain, showType);
                }
                warned = remain > 60 && remain <= WARN_SECONDS && (warned || showType != 0);
                if (remain != 0) {
                    handler.postDelayed(tick, interval * 1000L);
                }
            }

            @Override
            public void onFailure(Throwable e, JSONObject json) {
                if (isRunning && run == clockRun) handler.postDelayed(tick, interval * 1000L);
            }

            @Override
            public void onFailure(Throwable e) {
                if (isRunning && run == clockRun) handler.postDelayed(tick, interval * 1000L);
            }
        });
    }
}
