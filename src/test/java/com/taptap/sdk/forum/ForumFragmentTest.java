package com.taptap.sdk.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import com.tapdb.sdk.TapDB;
import com.taptap.sdk.AppExecutors;
import com.taptap.sdk.LoginManager;
import com.taptap.sdk.TapTapActivity;
import com.taptap.sdk.TapTapUnity;
import com.unity3d.player.UnityPlayerActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ForumFragmentTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The page calls a native handler; returns what the bridge evaluates in the page afterwards. */
    static String pageCalls(JavaScriptBridgeWebView webView, String handler, String data, String callbackId) throws Exception {
        webView.send(new JSONObject().put("handlerName", handler).put("data", data == null ? JSONObject.NULL : new JSONObject(data))
                .put("callbackId", callbackId == null ? JSONObject.NULL : callbackId).toString());
        ShadowLooper.idleMainLooper();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** The answer the page gets for its call callbackId (waits for it, bounded). */
    static JSONObject answer(JavaScriptBridgeWebView webView, String callbackId) throws Exception {
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"responseId\":\"" + callbackId + "\"")) {
                JSONObject message = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
                return new JSONObject(message.getString("responseData"));
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no answer to " + callbackId);
    }

    @Test
    public void forumSignsInForThePageAndClosesOnClose() throws Exception {
        Activity game = Robolectric.setupActivity(UnityPlayerActivity.class);
        TapTapUnity.initSDK("client-1");
        TapTapUnity.openTapTapForum("app-9");
        Intent open = shadowOf(game).getNextStartedActivity();
        TapTapActivity forum = Robolectric.buildActivity(TapTapActivity.class, open).setup().get();
        JavaScriptBridgeWebView webView = forum.findViewById(AppExecutors.getId(forum, "webview"));
        assertEquals("https://forum.example/bbs/sdk/app-9/", shadowOf(webView).getLastLoadedUrl());

        pageCalls(webView, "getOauthInfoSilent", null, "cb1");
        assertEquals("no access token", answer(webView, "cb1").getString("err"));

        // no token: the page's getOauthInfo signs in through the TapTap app, and gets the token when it answers
        JSONObject token = server.tapTapSignIn("Alice");
        pageCalls(webView, "getOauthInfo", null, "cb2");
        ShadowActivity.IntentForResult request = shadowOf(forum).getNextStartedActivityForResult();
        assertEquals(LoginManager.ACTION_LOGIN, request.intent.getAction());
        pageCalls(webView, "getOauthInfoSilent", null, "cb3");
        assertEquals("still login now", answer(webView, "cb3").getString("err"));
        Intent result = new Intent();
        for (String key : new String[]{"kid", "access_token", "token_type", "mac_key", "mac_algorithm"}) {
            result.putExtra(key, token.getString(key));
        }
        shadowOf(forum).receiveResult(request.intent, Activity.RESULT_OK, result);
        JSONObject signedIn = answer(webView, "cb2");
        assertEquals(token.getString("kid"), signedIn.getString("kid"));
        assertEquals("client-1", signedIn.getString("client_id"));
        pageCalls(webView, "getOauthInfoSilent", null, "cb4");
        assertEquals(token.getString("mac_key"), answer(webView, "cb4").getString("mac_key"));

        // the page hides the close button for a while, then shows it
        View close = forum.findViewById(AppExecutors.getId(forum, "close"));
        pageCalls(webView, "hideCloseButton", "{\"duration\":1000}", null);
        assertEquals(View.INVISIBLE, close.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, close.getVisibility());
        pageCalls(webView, "hideCloseButton", "{\"duration\":60000}", null);
        pageCalls(webView, "showCloseButton", null, null);
        assertEquals(View.VISIBLE, close.getVisibility());

        // the page's analytics go to TapDB
        pageCalls(webView, "sendAnalyticsEvent", "{\"eventName\":\"forum_view\",\"properties\":{\"tab\":1}}", null);
        assertEquals("forum_view {\"tab\":1}", TapDB.event + " " + TapDB.eventProperties);

        // BACK goes back in the page while it can
        shadowOf(webView).setCanGoBack(true);
        forum.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(forum.isFinishing());

        close.performClick();
        assertTrue(forum.isFinishing());
    }

    /** The window's visible frame is this many pixels shorter than the screen (bars, keyboard). */
    private static void coveredBy(View view, int pixels) {
        Rect frame = new Rect();
        view.getWindowVisibleDisplayFrame(frame);
        view.getRootView().layout(0, 0, frame.width(), frame.height() + pixels);
        view.getViewTreeObserver().dispatchOnGlobalLayout();
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void keyboardReachesThePageUntilTheForumCloses() throws Exception {
        Activity game = Robolectric.setupActivity(UnityPlayerActivity.class);
        TapTapUnity.initSDK("client-1");
        TapTapUnity.openTapTapForum("app-9");
        ActivityController<TapTapActivity> controller = Robolectric.buildActivity(TapTapActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        JavaScriptBridgeWebView webView = controller.get().findViewById(AppExecutors.getId(controller.get(), "webview"));
        coveredBy(webView, 200); // system bars: no keyboard
        ShadowLooper.idleMainLooper();
        assertEquals(null, shadowOf(webView).getLastEvaluatedJavascript());
        coveredBy(webView, 1000);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("\"type\":\"open\""));

        // a keyboard change still queued when the forum closes is dropped
        coveredBy(webView, 0);
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
    }
}
