package com.xd.xdsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.view.View;
import android.widget.TextView;

import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.ConfigParamsCheck;
import com.xd.sdklib.helper.XDStartView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.StandInServer;

/** J21 (hidden diagnostics on the start screen) and J22 (ConfigParamsCheck.sendConfig). */
public class XDDiagnosticsTest extends XDTestBase {

    private XDStartView startScreen() throws Exception {
        init();
        XDSDK.login();                                // no session, no token: the start screen opens
        settle();
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(XDStartView.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(XDStartView.class, started).setup().get();
    }

    private void tap(View v, int times) {
        for (int i = 0; i < times; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(300));
            v.performClick();
        }
    }

    @Test
    public void fiveTapsShowTheVersionFiveMoreSendTheDiagnostics() throws Exception {
        XDStartView start = startScreen();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));   // a device that has been up a while
        View hint = start.findViewById(Res.id("hint_button"));
        TextView version = start.findViewById(Res.id("version"));
        tap(hint, 4);
        assertEquals(View.INVISIBLE, version.getVisibility());
        tap(hint, 1);
        assertEquals(View.VISIBLE, version.getVisibility());
        assertEquals(XDSDK.getSDKVersion(), version.getText().toString());
        assertNull(server.last("/check.php"));

        tap(hint, 5);
        settle();
        StandInServer.Request r = server.last("/check.php");
        assertNotNull(r);
        assertEquals("GET", r.method);
        assertEquals("app1", r.param("xd_appid"));
        assertEquals(activity.getPackageName(), r.param("pkg"));
        assertEquals("taptap-standin", r.param("taptap_appid"));
        assertEquals("成功发送诊断信息", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapsFurtherApartThanFiveSecondsShowNothing() throws Exception {
        XDStartView start = startScreen();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        View hint = start.findViewById(Res.id("hint_button"));
        for (int i = 0; i < 6; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(1300));
            hint.performClick();
        }
        assertEquals(View.INVISIBLE, start.findViewById(Res.id("version")).getVisibility());
    }

    @Test
    public void sendConfigPostsPackageActivitiesAndSignaturesToTheServerSetting() throws Exception {
        init();
        Signature sig = new Signature(new byte[]{1, 2, 3, 4});
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[]{sig};
        ConfigParamsCheck.sendConfig(activity, "app1", "官方渠道", "1.0.2", true);
        settle();
        StandInServer.Request r = server.last("/check/config");
        assertNotNull(r);
        JSONObject sent = new JSONObject(r.body);
        assertEquals(activity.getPackageName(), sent.getString("packageName"));
        assertTrue(sent.getString("activities"), sent.getString("activities").contains("com.xd.sdklib.helper.XDStartView"));
        assertEquals("[08d6c05a21512a79a1dfeb9d2a8f262f]", sent.getString("signatures"));   // MD5 of 01 02 03 04
        assertEquals("app1", sent.getString("appId"));
        assertEquals("官方渠道", sent.getString("channel"));
        assertTrue(sent.getBoolean("enableTapdb") && sent.getBoolean("hasTapDb"));
        assertTrue(r.headers.get("Content-type").startsWith("application/json"));
    }
}
