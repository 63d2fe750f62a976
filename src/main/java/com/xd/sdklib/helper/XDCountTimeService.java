package com.xd.sdklib.helper;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.http.RequestParams;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONObject;

/**
 * The play-time clock (anti-addiction). While a user is logged in and the game is in front, it reports
 * the seconds played to the server every "interval" seconds; the server answers the time left today
 * ("remain_time", -1 = no limit) and which pop-up to show ("show_type": 0 none, 1 guest, 2 account).
 * When the time left first falls to 15 minutes or less the countdown pop-up is shown once; in the last
 * minute it is shown at each report and counts the seconds itself; when it closes, XDPlatform
 * reports the end through sendGameEndTimeToServer.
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
    /** the 15-minute pop-up has been shown since the time left fell to 15 minutes (and is over 60 s) */
    private static boolean warned = false;
    /** the token of the user being timed, kept until the logout is reported */
    private static String token = null;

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

    /**
     * The countdown pop-up has closed (the game went to the background, the login changed, the user
     * logged out, or the time ran out): tells the server the seconds the pop-up had left. On logout the
     * seconds played since the last report go first, with the user's token, which is then dropped.
     */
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
        lastReportTime = SystemClock.elapsedRealtime();
        report();
    }

    /** Stops the clock, reporting the seconds played since the last report. */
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
        RequestParams params = new RequestParams();
        params.put("access_token", token);
        params.put("client_id", XDPlatform.getAppid());
        params.put("play_seconds", String.valueOf(playSeconds));
        XDHTTPService.post_(PLAY_TIME, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                if (!answer || !isRunning) {
                    return;
                }
                interval = json.optInt("interval", interval);
                int remain = json.optInt("remain_time", -1);
                int showType = json.optInt("show_type", 0);
                if (remain >= 0 && remain <= WARN_SECONDS && showType != 0 && (remain <= 60 || !warned)) {
                    XDPlatform.showCountTimePop(json.optString("final_desc"), json.optString("title"), remain, showType);
                }
                warned = remain > 60 && remain <= WARN_SECONDS && (warned || showType != 0);
                if (remain != 0) {
                    handler.postDelayed(tick, interval * 1000L);
                }
            }

            @Override
            public void onFailure(Throwable e, JSONObject json) {
                if (isRunning) handler.postDelayed(tick, interval * 1000L);
            }

            @Override
            public void onFailure(Throwable e) {
                if (isRunning) handler.postDelayed(tick, interval * 1000L);
            }
        });
    }
}
