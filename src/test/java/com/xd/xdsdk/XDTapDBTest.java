package com.xd.xdsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tapdb.sdk.TapDB;

import org.junit.Test;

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

        XDSDK.setLevel(12);
        XDSDK.setServer("S3");
        assertEquals(12, TapDB.level);
        assertEquals("S3", TapDB.server);
    }

    @Test
    public void tapDBStaysQuietUnlessGameAndServerBothEnableIt() throws Exception {
        init();                                       // the game did not enable TapDB
        XDSDK.setLevel(5);
        XDSDK.setServer("S1");
        assertEquals(0, TapDB.level);
        assertNull(TapDB.server);
        assertNull(TapDB.appId);
    }
}
