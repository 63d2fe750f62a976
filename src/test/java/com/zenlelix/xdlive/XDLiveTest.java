package com.zenlelix.xdlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;

import com.tapdb.sdk.TapDB;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.xdsdk.XDSDK;
import com.xd.xdsdk.XDTestBase;
import com.zenlelix.xdlive.view.widget.JavaScriptBridgeWebView;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class XDLiveTest extends XDTestBase {
    private final XDLive.XDLiveCallback liveCallback = new XDLive.XDLiveCallback() {
        public void onXDLiveOpen() { events.add("onXDLiveOpen"); }
        public void onXDLiveClosed() { events.add("onXDLiveClosed"); }
    };

    private void logIn() throws Exception {
        init();
        server.addUser("alice", "secret1");
        XDLoginService.loginWithUsername("alice", "secret1");
        await("onLoginSucceed");
        XDLive.setCallback(liveCallback);
    }

    /** The panel's view (null when none is shown). */
    private ViewGroup panel() {
        ShadowLooper.idleMainLooper();
        Fragment home = activity.getFragmentManager().findFragmentByTag("home");
        return home == null || !home.isAdded() ? null : (ViewGroup) home.getView();
    }

    private static JavaScriptBridgeWebView web(ViewGroup panel) {
        return (JavaScriptBridgeWebView) panel.getChildAt(0);
    }

    /** The page sends a message through the bridge; returns what the bridge then evaluates in the page. */
    private static JSONObject page(JavaScriptBridgeWebView web, JSONObject message) throws Exception {
        web.send(message.toString());
        ShadowLooper.idleMainLooper();
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertEquals("WebViewJavascriptBridge._handleMessageFromNative(", js.substring(0, js.indexOf('(') + 1));
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** The page calls a native handler and waits for its answer. */
    private static JSONObject call(JavaScriptBridgeWebView web, String handler, String data) throws Exception {
        JSONObject answer = page(web, new JSONObject().put("handlerName", handler).put("callbackId", "cb_" + handler)
                .put("data", data == null ? JSONObject.NULL : new JSONObject(data)));
        assertEquals("cb_" + handler, answer.getString("responseId"));
        return new JSONObject(answer.get("responseData").toString());
    }

    @Test
    public void j27_openXDLive_pageBridge_close() throws Exception {
        init();
        XDLive.setCallback(liveCallback);
        XDLive.openXDLive(activity, "live1");
        assertNull("not logged in: nothing opens", panel());
        assertEquals(Arrays.asList("onInitSucceed"), events);

        logIn();
        XDLive.openXDLive(activity, "live1");
        XDLive.openXDLive(activity, "live1");  // twice at once: the second replaces the first
        ViewGroup panel = panel();
        JavaScriptBridgeWebView web = web(panel);
        assertEquals("https://xcc.zenlelix.com/live1", shadowOf(web).getLastLoadedUrl());
        await("onXDLiveOpen");

        assertEquals(XDSDK.getAccessToken(), call(web, "getOauthInfoSilent", null).getString("token"));
        assertEquals(XDSDK.getSDKVersion(), call(web, "getSdkVersion", null).getString("sdkVersion"));
        assertEquals("Android", call(web, "getDeviceInfo", null).getString("PLT"));
        web.send("{\"handlerName\":\"sendAnalyticsEvent\",\"data\":{\"eventName\":\"live_view\",\"properties\":{\"room\":7}}}");
        ShadowLooper.idleMainLooper();
        assertEquals("live_view {\"room\":7}", TapDB.event + " " + TapDB.eventProperties);
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        ShadowLooper.idleMainLooper();
        JSONObject changed = new JSONObject(shadowOf(web).getLastEvaluatedJavascript().replaceAll("^[^(]*\\(|\\);$", ""));
        assertEquals("deviceStatusDidChange", changed.getString("handlerName"));
        JSONObject status = call(web, "getDeviceStatus", null);
        assertEquals(80, status.getInt("batteryLevel"));
        assertEquals(1, status.getInt("batteryStatus"));

        View close = panel.getChildAt(panel.getChildCount() - 1);
        web.send("{\"handlerName\":\"hideCloseButton\",\"data\":{}}");
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, close.getVisibility());
        web.send("{\"handlerName\":\"showCloseButton\"}");
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, close.getVisibility());

        // reopened with a url: the entry-redirect form replaces it; closeXDLive closes that one
        events.clear();
        XDLive.openXDLive(activity, "live1", "https://xcc.zenlelix.com/room/7");
        String loaded = shadowOf(web(panel())).getLastLoadedUrl();
        assertEquals("https://xcc.zenlelix.com/live1/entry-redirect?to=", loaded.substring(0, loaded.indexOf('=') + 1));
        String to = new String(Base64.decode(loaded.substring(loaded.indexOf('=') + 1), Base64.URL_SAFE));
        assertEquals("https://xcc.zenlelix.com/room/7", new JSONObject(to).getString("uri"));
        assertEquals(Arrays.asList("onXDLiveOpen", "onXDLiveClosed"), events);
        XDLive.closeXDLive();
        // at once opened again, in landscape while open (the game held portrait)
        activity.setRequestedOrientation(1);
        XDLive.openXDLive(activity, "live1", "", XDLive.XDLiveOrientationLandscape);
        assertEquals("https://xcc.zenlelix.com/live1", shadowOf(web(panel())).getLastLoadedUrl());
        assertEquals(6, activity.getRequestedOrientation());
        XDLive.closeXDLive();
        assertNull(panel());
        assertEquals(1, activity.getRequestedOrientation());
        assertEquals(Arrays.asList("onXDLiveOpen", "onXDLiveClosed", "onXDLiveOpen", "onXDLiveClosed", "onXDLiveClosed"), events);
        XDLive.openXDLive(activity, "live1");  // a later plain open keeps the game's orientation
        assertEquals("https://xcc.zenlelix.com/live1", shadowOf(web(panel())).getLastLoadedUrl());
        assertEquals(1, activity.getRequestedOrientation());
        XDLive.closeXDLive();
    }

    @Test
    public void j27_pageBackKey_failedPicture_imageUpload() throws Exception {
        logIn();
        XDLive.openXDLive(activity, "live1");
        ViewGroup panel = panel();
        JavaScriptBridgeWebView web = web(panel);
        // one back press goes back one page
        shadowOf(web).setCanGoBack(true);
        Dialog dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("home")).getDialog();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // a picture of the page that fails to load leaves the page up
        WebResourceRequest picture = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> false);
        shadowOf(web).getWebViewClient().onReceivedError(web, picture, null);
        ShadowLooper.idleMainLooper();
        assertEquals("https://xcc.zenlelix.com/live1", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, panel.getChildAt(3).getVisibility());
        // the page asks for an image: the pick reaches it, and so does a cancel
        final AtomicReference<Uri[]> picked = new AtomicReference<>();
        ValueCallback<Uri[]> upload = new ValueCallback<Uri[]>() {
            public void onReceiveValue(Uri[] value) { picked.set(value); }
        };
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, upload, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
        assertEquals("content://media/7", picked.get()[0].toString());
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, upload, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(picked.get());
        XDLive.closeXDLive();
    }

    @Test
    public void j28_invokeFunc_reachesThePageAfterLoadComplete() throws Exception {
        logIn();
        XDLive.openXDLive(activity, "live1");
        JavaScriptBridgeWebView web = web(panel());
        final AtomicReference<JSONObject> result = new AtomicReference<>();
        final XDLive.FuncResultListener listener = new XDLive.FuncResultListener() {
            public void onResult(JSONObject r) { result.set(r); }
        };
        XDLive.invokeFunc(new JSONObject("{\"id\":5,\"func\":\"gift\"}"), listener);
        assertEquals("{\"id\":5,\"status\":-1,\"msg\":\"not ready\"}", result.get().toString());

        web.send("{\"handlerName\":\"loadComplete\"}");
        result.set(null);
        Thread game = new Thread(new Runnable() {  // the game calls from its own thread
            public void run() {
                try {
                    XDLive.invokeFunc(new JSONObject("{\"id\":6,\"func\":\"gift\"}"), listener);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        game.start();
        game.join();
        ShadowLooper.idleMainLooper();
        String js = shadowOf(web).getLastEvaluatedJavascript();
        JSONObject request = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        assertEquals("invokeFunc", request.getString("handlerName"));
        assertEquals(6, request.getJSONObject("data").getInt("id"));
        assertNull(result.get());
        web.send(new JSONObject().put("responseId", request.getString("callbackId"))
                .put("responseData", new JSONObject("{\"id\":6,\"status\":0,\"msg\":\"ok\"}")).toString());
        ShadowLooper.idleMainLooper();
        assertEquals("ok", result.get().getString("msg"));

        XDLive.closeXDLive();
        ShadowLooper.idleMainLooper();
        result.set(null);
        XDLive.invokeFunc(new JSONObject("{\"id\":7}"), listener);
        assertEquals("not ready", result.get().getString("msg"));
    }
}
