package gallelix.cps.cnsharesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.ss.android.common.applog.TeaAgent;
import com.taptap.sdk.TapTapUnity;
import com.taptap.sdk.TapTapUnityTest;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.tauth.Tencent;
import com.unity3d.player.UnityPlayer;
import com.xd.sdklib.helper.api.QQAPIHelper;
import com.xd.xdsdk.XDTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

public class CpsCNMainActivityTest extends XDTestBase {

    private int playTimeReports() {
        synchronized (server.requests) {
            return (int) server.requests.stream().filter(r -> r.path.endsWith("/user/play_time")).count();
        }
    }

    private void awaitPlayTimeReports(int n) throws Exception {
        for (int i = 0; i < 20 && playTimeReports() < n; i++) settle();
        assertEquals(n, playTimeReports());
    }

    @Test
    public void launcherStartsAndHandsOnLifecycleAndResults() throws Exception {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(CpsCNMainActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<CpsCNMainActivity> game = Robolectric.buildActivity(CpsCNMainActivity.class, launch).setup();
        activity = game.get();
        assertSame(activity, UnityPlayer.currentActivity);
        TeaAgent.calls.clear();
        init();
        for (int i = 0; i < 20 && !TeaAgent.calls.toString().contains("init "); i++) settle();

        // QQ's answer to a share reaches the game's share listener, TapTap not initialised
        install("com.tencent.mobileqq", null);
        assertTrue(game.get().ShareTextToQQ("Game", "Title", "Desc"));
        ShadowLooper.idleMainLooper();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("key_response", "{\"ret\":0}"));
        assertEquals("qqShareListener onComplete: {\"ret\":0}", ShadowLog.getLogsForTag("onComplete").get(0).msg);
        // so does the XD SDK's QQ login started from the game's activity: the user is logged in
        QQAPIHelper.getQqApi().login(activity, "get_user_info", QQAPIHelper.getLoginListener(), true);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("key_response", "{\"openid\":\"qq-open-1\",\"access_token\":\"qq-at\"}"));
        String token = await("onLoginSucceed ").substring("onLoginSucceed ".length());
        assertEquals("qq-open-1", server.last("/v1/authorizations/qq").param("openid"));
        // and the TapTap sign-in the game starts: one OnSuccess, one profile fetch
        TapTapUnity.initSDK("client-1");
        JSONObject tapToken = server.tapTapSignIn("Alice");
        TapTapUnity.login();
        ShadowActivity.IntentForResult tap = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(tap.intent, Activity.RESULT_OK, TapTapUnityTest.appAnswer(tapToken, tap.intent));
        TapTapUnityTest.unityMessage("OnSuccess");
        settle();
        assertEquals(1, server.requests.stream().filter(r -> r.path.equals("/account/profile/v1")).count());
        assertTrue(ShadowLog.getLogsForTag("Unity").stream().noneMatch(l -> l.msg.contains("OnSuccess")));
        awaitPlayTimeReports(1);

        // to the background: the ad session pauses and the play-time clock stops (reporting what was played)
        TeaAgent.calls.clear();
        game.pause().stop();
        awaitPlayTimeReports(2);
        assertEquals(token, server.last("/v1/user/play_time").param("access_token"));
        // back to the front: the session resumes and the clock reports again
        game.restart().resume();
        awaitPlayTimeReports(3);
        assertEquals("[onPause CpsCNMainActivity, onResume CpsCNMainActivity]", TeaAgent.calls.toString());
    }

    @Test
    public void sharesGoToTheInstalledApps() throws Exception {
        CpsCNMainActivity game = Robolectric.setupActivity(CpsCNMainActivity.class);
        assertFalse(game.ShareTextToQQ("Game", "Title", "Desc"));
        assertFalse(game.ShareTextToQQByIntent("com.xd.compasscn.ad", "Title", "Desc"));
        assertFalse(game.ShareTextToWB("Title", "Desc"));
        assertFalse(game.ShareTextToWX("Title", "Desc"));
        assertNull(shadowOf(game).getNextStartedActivity());

        install("com.tencent.mobileqq", null);
        install("com.sina.weibo", null);
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        install("com.tencent.mm", new Signature((String) signature.get(null)));

        assertTrue(game.ShareTextToQQ("Game", "Title", "Desc"));
        ShadowLooper.idleMainLooper();
        Intent qq = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals("Title|Desc|https://l.tapdb.net/AGbAjUiM|Game", qq.getStringExtra("title") + "|"
                + qq.getStringExtra("summary") + "|" + qq.getStringExtra("targetUrl") + "|" + qq.getStringExtra("appName"));

        assertTrue(game.ShareTextToQQByIntent("com.xd.compasscn.ad", "Title", "Desc"));
        Intent jump = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, jump.getAction());
        assertEquals("com.tencent.mobileqq.activity.JumpActivity", jump.getComponent().getClassName());
        assertEquals("Title|Desc", jump.getStringExtra(Intent.EXTRA_SUBJECT) + "|" + jump.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(game.ShareTextToWB("Title", "Desc"));
        Intent wb = shadowOf(game).getNextStartedActivity();
        assertEquals("com.sina.weibo", wb.getPackage());
        assertEquals("Title|Desc", wb.getStringExtra(Intent.EXTRA_SUBJECT) + "|" + wb.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(game.ShareTextToWX("Title", "Desc"));
        Intent wx = shadowOf(game).getNextStartedActivity();
        assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", wx.getComponent().getClassName());
        SendMessageToWX.Req req = new SendMessageToWX.Req(wx.getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("Desc", ((WXTextObject) req.message.mediaObject).text);
        assertEquals("Desc", req.message.description);
    }

    private void install(String pkg, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        if (signature != null) info.signatures = new Signature[]{signature};
        shadowOf(activity.getPackageManager()).installPackage(info);
    }
}
