package com.taptap.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;
import com.xd.sdklib.helper.api.TapTapAPIHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TapTapUnityTest {
    private StandInServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        TapTapUnity.initSDK("client-1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits (bounded) for the game to get this Unity message; returns its text. */
    public static String unityMessage(String method) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
                String prefix = "UnitySendMessage TapTapUnity " + method + " ";
                if (item.msg.startsWith(prefix)) {
                    ShadowLog.clear();
                    return item.msg.substring(prefix.length());
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no Unity message " + method);
    }

    /** The game starts the sign-in; returns the request the TapTap app gets. */
    static ShadowActivity.IntentForResult startLogin(Activity activity) {
        TapTapUnity.login();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginManager.ACTION_LOGIN, request.intent.getAction());
        assertEquals("client-1", request.intent.getStringExtra("client_id"));
        return request;
    }

    /** The TapTap app's answer after the user signed in. */
    public static Intent appAnswer(JSONObject token, Intent request) throws Exception {
        Intent data = new Intent();
        for (String key : new String[]{"kid", "access_token", "token_type", "mac_key", "mac_algorithm"}) {
            data.putExtra(key, token.getString(key));
        }
        data.putExtra("state", request.getStringExtra("state"));
        data.putExtra("permissions", request.getStringArrayExtra("permissions"));
        return data;
    }

    @Test
    public void loginThroughTheAppGivesTokenAndProfileUntilLogout() throws Exception {
        // the XD SDK's init, answered after the game's, makes the TapTap helper a new manager
        TapTapAPIHelper.init(activity, "client-1");
        JSONObject token = server.tapTapSignIn("Alice");
        ShadowActivity.IntentForResult request = startLogin(activity);
        assertTrue(LoginManager.getInstance().isLogining());
        TapTapUnity.onActivityResult(request.requestCode, Activity.RESULT_OK, appAnswer(token, request.intent));

        JSONObject success = new JSONObject(unityMessage("OnSuccess"));
        assertEquals(token.getString("access_token"), success.getJSONObject("token").getString("access_token"));
        assertEquals("public_profile", success.getJSONArray("permissions").getString(0));
        assertEquals(request.intent.getStringExtra("state"), success.getString("state"));
        assertTrue(server.last("/account/profile/v1").headers.get("Authorization").startsWith("MAC id=\"" + token.getString("kid")));
        assertEquals(token.getString("mac_key"), new JSONObject(TapTapUnity.currentAccessToken()).getString("mac_key"));
        JSONObject profile = new JSONObject(TapTapUnity.currentProfile());
        assertEquals("Alice", profile.getString("name"));
        assertEquals("openid-1", profile.getString("openid"));
        assertEquals("unionid-1", profile.getString("unionid"));

        // kept across a restart
        TapTapUnity.initSDK("client-1");
        assertEquals(token.getString("kid"), AccessToken.getCurrentAccessToken().kid);
        assertEquals("Alice", Profile.getCurrentProfile().getName());

        TapTapUnity.logout();
        assertEquals("{}", TapTapUnity.currentAccessToken());
        assertEquals("{}", TapTapUnity.currentProfile());
        TapTapUnity.initSDK("client-1");
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void cancelledAndFailedSignInReachTheGame() throws Exception {
        ShadowActivity.IntentForResult request = startLogin(activity);
        TapTapUnity.onActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("", unityMessage("OnCancel"));
        assertFalse(LoginManager.getInstance().isLogining());

        request = startLogin(activity);
        TapTapUnity.onActivityResult(request.requestCode, Activity.RESULT_OK, new Intent().putExtra("error", "account banned"));
        assertEquals("account banned", unityMessage("OnError"));
        assertNull(AccessToken.getCurrentAccessToken());

        // a result for another request is not the sign-in's
        assertFalse(TapTapAPIHelper.INSTANCE.getCallbackManager().onActivityResult(1, Activity.RESULT_OK, new Intent()));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void certifyWhenSignedInOnly() throws Exception {
        final List<Object[]> answers = new ArrayList<>();
        Certify.ICertifyCallback callback = new Certify.ICertifyCallback() {
            @Override
            public void certifyInfo(boolean isCertified, Throwable ex) {
                answers.add(new Object[]{isCertified, ex});
            }
        };
        Certify.certify("张三", "11010519491231002X", callback);
        assertEquals(false, answers.get(0)[0]);
        assertEquals("Need login first", ((Throwable) answers.get(0)[1]).getMessage());

        JSONObject token = server.tapTapSignIn("Bob");
        ShadowActivity.IntentForResult request = startLogin(activity);
        TapTapUnity.onActivityResult(request.requestCode, Activity.RESULT_OK, appAnswer(token, request.intent));
        unityMessage("OnSuccess");
        Certify.certify("", "11010519491231002X", callback);
        assertNotNull(answers.get(1)[1]);
        assertEquals(0, server.requests.stream().filter(r -> r.path.startsWith("/account/certify")).count());

        // unknown certification: the profile is fetched
        Profile.profile = null;
        Certify.getCertified(callback);
        waitFor(answers, 3);
        assertEquals(false, answers.get(2)[0]);
        assertNull(answers.get(2)[1]);
        assertEquals(2, server.requests.size());

        Certify.certify("张三", "110105194912310021", callback); // wrong check digit
        waitFor(answers, 4);
        assertEquals(false, answers.get(3)[0]);
        assertNotNull(answers.get(3)[1]);

        Certify.certify("张三", "11010519491231002X", callback);
        waitFor(answers, 5);
        assertEquals(true, answers.get(4)[0]);
        assertNull(answers.get(4)[1]);
        StandInServer.Request posted = server.last("/account/certify-idcard/v1");
        assertEquals("张三", posted.param("real_name"));
        assertEquals("client-1", posted.param("client_id"));
        assertEquals(1, Profile.getCurrentProfile().isCertified);

        Certify.getCertified(callback);
        assertEquals(true, answers.get(5)[0]);
        assertEquals(4, server.requests.size());
    }

    @Test
    public void appBoardStatusCountsUnreadArticles() throws Exception {
        server.addTapTapArticle("one");
        server.addTapTapArticle("two");
        server.addTapTapArticle("three");
        TapTapUnity.initAppBoard();
        TapTapUnity.queryAppBoardStatus();
        assertEquals("3", unityMessage("OnQueryAppBoardStatusSuccess"));
        assertEquals("client-1", server.last("/app-board/v1/list").param("client_id"));

        // the server is down
        String base = server.base();
        server.stop();
        System.setProperty("xd.server", base);
        TapTapUnity.queryAppBoardStatus();
        unityMessage("OnQueryAppBoardStatusFailed");
    }

    private static void waitFor(List<?> list, int size) throws InterruptedException {
        for (int i = 0; i < 250 && list.size() < size; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(size, list.size());
    }
}
