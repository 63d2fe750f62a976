package com.xd.xdsdk;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class XDSDKTest extends XDTestBase {

    /** J1: init applies the server's flags (an empty wx_appid hides WeChat). */
    @Test
    public void initAppliesServerFlags() throws Exception {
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

    /** J1: no callback yet, an empty app id or the server down fails init. */
    @Test
    public void initFails() throws Exception {
        XDSDK.initSDK(activity, "app1", 0, "key", "channel", false);
        assertFalse(XDCore.isInited());
        XDSDK.setCallback(callback);
        XDSDK.initSDK(activity, "", 0, "key", "channel", false);
        assertEquals("onInitFailed appID不能为空", await("onInitFailed"));
        events.clear();
        String base = server.base();
        server.stop();
        System.setProperty("xd.server", base);
        XDSDK.initSDK(activity, "app1", 0, "key", "channel", false);
        await("onInitFailed");
        assertFalse(XDCore.isInited());
    }

    /** J7: token and login state before and after a guest login, SDK version, ad channel (assets/adConfig). */
    @Test
    public void accessors() throws Exception {
        init();
        assertEquals("", XDSDK.getAccessToken());
        assertFalse(XDSDK.isLoggedIn());
        XDPlatform.checkGuester();
        String token = await("onLoginSucceed ").substring(15);
        assertTrue(XDSDK.isLoggedIn());
        assertEquals(token, XDSDK.getAccessToken());
        assertEquals("4.1.3", XDSDK.getSDKVersion());
        assertEquals("toutiao_ads", XDSDK.getAdChannelName(activity));
    }

    /** J12: exit asks; its buttons confirm or cancel through the ExitCallback. */
    @Test
    public void exitConfirmsOrCancels() throws Exception {
        init();
        ExitCallback exit = new ExitCallback() {
            public void onCancle() { events.add("cancel"); }
            public void onConfirm() { events.add("confirm"); }
        };
        XDSDK.exit(exit);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        click(ShadowDialog.getLatestDialog(), "bt_alert_positive");
        assertTrue(events.contains("cancel"));
        XDSDK.exit(exit);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("是否确定退出？", ((TextView) view(ask, "tv_alert_content")).getText().toString());
        assertTrue(ask.isShowing());
        click(ask, "bt_alert_negative");
        assertTrue(events.contains("confirm"));
        assertFalse(ask.isShowing());
    }
}
