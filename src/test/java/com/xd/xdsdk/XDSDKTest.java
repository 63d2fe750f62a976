package com.xd.xdsdk;

import static org.junit.Assert.*;

import org.junit.Test;

public class XDSDKTest extends XDTestBase {

    /** J1: init applies the server's flags (an empty wx_appid hides WeChat); the server down fails init. */
    @Test
    public void initAppliesServerFlagsOrFails() throws Exception {
        server.appInfo.put("wx_appid", "");
        server.appInfo.put("need_login_shiming", 1);
        init();
        assertEquals("app1", server.last("/v3/sdk/appid_info").param("client_id"));
        assertTrue(XDPlatform.getInstance().isHideWX());
        assertFalse(XDPlatform.getInstance().isHideQQ());
        assertEquals("1100000", XDCore.getQqAppId());
        assertEquals(1, XDCore.getNeedLoginShiming());
        assertEquals("com.example.standin", XDCore.getAppleClientId());
        assertEquals(server.base() + "/privacy", XDCore.getPrivacyUrl());
        assertTrue(XDCore.isInited());
    }

    @Test
    public void initFailsWhenServerDown() throws Exception {
        String base = server.base();
        server.stop();
        System.setProperty("xd.server", base);
        XDSDK.setCallback(callback);
        XDSDK.initSDK(activity, "app1", 0, "key", "channel", false);
        await("onInitFailed");
        assertFalse(XDCore.isInited());
    }
}
