package com.xd.xdsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.tapdb.sdk.TapDB;
import com.xd.sdk.LoginEntries.Entry;
import com.xd.sdklib.helper.XDStartView;
import com.xd.sdklib.helper.XDUser;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J18: setLevel / setServer reach TapDB when the game enabled it at init and the server named a TapDB app. */
public class XDTapDBTest extends XDTestBase {

    @Test
    public void levelAndServerReachTapDBWhenEnabled() throws Exception {
        XDSDK.setCallback(callback);
        // orientation, channel, version, enableTapDB (XDCore.initSDK's order)
        XDSDK.initSDK(activity, "app1", 0, "channel", "1.0.2", true);
        await("onInitSucceed");
        assertEquals("tapdb-standin", TapDB.appId);
        assertEquals(XDSDK.getAdChannelName(activity), TapDB.channel);  // the ad channel wins over the game's
        assertEquals("1.0.2", TapDB.gameVersion);

        XDSDK.login();                                                    // the player enters as a guest
        settle();
        XDStartView start = Robolectric.buildActivity(XDStartView.class,
                shadowOf(activity.getApplication()).getNextStartedActivity()).setup().get();
        start.getWindow().getDecorView().findViewWithTag(Entry.GUEST).performClick();
        await("onLoginSucceed");
        assertEquals(XDUser.getUser().getID(), TapDB.user);
        assertEquals(XDUser.getUserName(), TapDB.name);

        XDSDK.setLevel(12);
        XDSDK.setServer("S3");
        XDSDK.onResume(activity);
        assertEquals(12, TapDB.level);
        assertEquals("S3", TapDB.server);
        assertTrue(TapDB.resumed);
    }

    @Test
    public void tapDBNeedsAVersionAndTheServersTapDBApp() throws Exception {
        XDSDK.setCallback(callback);
        XDSDK.initSDK(activity, "app1", 0, "channel", null, true);
        await("onInitFailed channel 或 version 不能为空");

        server.appInfo.put("tapdb_appid", "");                            // this game has no TapDB app
        XDSDK.initSDK(activity, "app1", 0, "channel", "1.0.2", true);
        await("onInitSucceed");
        XDSDK.setLevel(5);
        XDSDK.setServer("S1");
        assertEquals(0, TapDB.level);
        assertNull(TapDB.server);
        assertNull(TapDB.appId);
    }
}
