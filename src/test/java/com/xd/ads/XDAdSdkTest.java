package com.xd.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.qq.gdt.action.GDTAction;
import com.ss.android.common.applog.TeaAgent;
import com.ss.android.common.lib.AppLogNewUtils;
import com.ss.android.common.lib.EventUtils;
import com.xd.ads.common.utils.AdsLog;
import com.xd.sdklib.helper.AdSdkUtill;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class XDAdSdkTest {
    private StandInServer server;
    private Activity activity;
    private final List<String> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // the SDK keeps its state in statics, which live on between tests
        set("INIT_FINISHED", false);
        set("ADS_KIND", XDAdSdk.ADS_KIND_TEA);
        set("prepareEvents", null);
        set("customEvents", null);
        set("timeEvents", null);
        AdsLog.isDebug = false;
        TeaAgent.calls.clear();
        EventUtils.calls.clear();
        AppLogNewUtils.calls.clear();
        GDTAction.calls.clear();
        server = StandInServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initFromAdConfigAndServerThenQueuedEventsReachTea() throws Exception {
        XDAdSdk.logAction(19, "{\"userUniqueId\":\"u1\"}");
        XDAdSdk.logCustomAction("level_up", "{\"level\":\"3\"}");
        AdSdkUtill.sendSessionEvent(AdSdkUtill.EVENT_ON_RESUME, activity);
        assertTrue(TeaAgent.calls.isEmpty());

        assertEquals("toutiao_ads", AdSdkUtill.initAdSdk(activity, "game1"));
        await(() -> TeaAgent.calls.contains("onResume Activity"));
        StandInServer.Request req = server.last("/v3/sdk/get_ad_parameter");
        assertEquals("game1", req.param("client_id"));
        assertEquals("TT", req.param("name"));
        assertTrue(AdsLog.isDebug);
        assertEquals(Arrays.asList("setDebug true", "init game1 toutiao_ads " + StandInServer.adAppId("game1"),
                "setUserUniqueID u1", "onResume Activity"), TeaAgent.calls);
        assertEquals(Arrays.asList("level_up {\"level\":\"3\"}"), AppLogNewUtils.calls);
    }

    @Test
    public void teaEventCodesAndSessions() throws Exception {
        initTea();
        AdSdkUtill.sendRegisterEventWithUniqueId(activity, "imei1", "phone");
        AdSdkUtill.sendRegisterEventWithUniqueId(activity, "imei1", "phone");
        XDAdSdk.logAction(24, "{\"type\":\"gem\",\"name\":\"60 gems\",\"contentID\":\"g60\",\"number\":\"2\","
                + "\"channel\":\"alipay\",\"currency\":\"CNY\",\"isSuccess\":\"1\",\"amount\":\"6\"}");
        XDAdSdk.logAction(3, "{\"page\":\"shop\"}");
        assertEquals(Arrays.asList("setRegister [phone, true]", "setLogin [phone, true]", "setLogin [phone, true]",
                "setPurchase [gem, 60 gems, g60, 2, alipay, CNY, true, 6]"), EventUtils.calls);
        assertEquals(Arrays.asList("PAGE_VIEW {\"page\":\"shop\"}"), AppLogNewUtils.calls);

        TeaAgent.calls.clear();
        AdSdkUtill.sendSessionEvent(AdSdkUtill.EVENT_ON_PAUSE, activity);
        AdSdkUtill.sendSessionEvent(AdSdkUtill.EVENT_ON_RESUME, activity);
        assertEquals(Arrays.asList("onPause Activity", "onResume Activity"), TeaAgent.calls);
    }

    @Test
    public void gdtInitFromServerAndActions() throws Exception {
        XDAdSdk.init(activity, "game2", "gdt_ads");
        await(() -> !GDTAction.calls.isEmpty());
        assertEquals("init " + StandInServer.adAppId("game2") + " " + StandInServer.adSecretKey("game2", "gdt_ads"),
                GDTAction.calls.get(0));
        XDAdSdk.logAction(24, "{\"amount\":\"6\"}");
        XDAdSdk.logCustomAction("open_box", "{\"box\":\"gold\"}");
        XDAdSdk.logSessionAction(26, activity);
        assertEquals(Arrays.asList("logAction PURCHASE {\"amount\":\"6\"}", "logAction open_box {\"box\":\"gold\"}"),
                GDTAction.calls.subList(1, GDTAction.calls.size()));
        assertTrue(TeaAgent.calls.isEmpty());
    }

    @Test
    public void paramsErrorAndPermission() throws Exception {
        initTea();
        XDAdSdk.setAdsSdkCallback((event, code, msg) -> errors.add(event + " " + code));
        XDAdSdk.logAction(14, "{\"method\":\"phone\"}");
        XDAdSdk.logAction(24, "{\"isSuccess\":\"1\",\"amount\":\"six\"}");
        XDAdSdk.logAction(23, "{\"type\":\"gem\",\"name\":\"60 gems\",\"contentID\":\"g60\",\"number\":\"two\"}");
        assertEquals(Arrays.asList("sendLoginEvent 1001", "sendPurchaseEvent 1001", "sendCheckoutEvent 1001"), errors);
        assertTrue(EventUtils.calls.isEmpty());

        assertFalse(XDAdSdk.checkPermission(activity));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(XDAdSdk.PERMISSION_REQUEST_CODE, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE), Arrays.asList(request.requestedPermissions));

        XDAdSdk.onPermissionGrandResult(activity, XDAdSdk.PERMISSION_REQUEST_CODE, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList("sendLoginEvent 1001", "sendPurchaseEvent 1001", "sendCheckoutEvent 1001", "init 3001"), errors);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertTrue(XDAdSdk.checkPermission(activity));
    }

    private void initTea() throws Exception {
        AdSdkUtill.initAdSdk(activity, "game1");
        await(() -> TeaAgent.calls.size() == 2);
        TeaAgent.calls.clear();
    }

    private static void set(String field, Object value) throws Exception {
        Field f = XDAdSdk.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
