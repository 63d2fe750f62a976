package com.xd.xdsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.pingplusplus.android.Pingpp;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDPayActivity;
import com.xd.sdklib.helper.XDWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import standin.StandInServer;

/** J11 pay: from XDSDK.pay after a login, through the pay screen to the game's callback. */
public class XDPayTest extends XDTestBase {

    private StandInServer.XdUser login() throws Exception {
        init();
        return signIn();
    }

    private StandInServer.XdUser signIn() throws Exception {
        StandInServer.XdUser u = server.addUser("alice", "secret1");
        XDLoginService.loginWithUsername("alice", "secret1");
        await("onLoginSucceed");
        return u;
    }

    /** The Alipay app is present: its scheme resolves. */
    private void alipayApp() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.eg.android.AlipayGphone";
        info.activityInfo.name = "com.eg.android.AlipayGphone.AlipayLogin";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp")), info);
    }

    private static Map<String, String> product(String cents) {
        Map<String, String> m = new HashMap<>();
        m.put("Product_Price", cents);
        m.put("Product_Id", "gem60");
        m.put("Product_Name", "60 gems");
        m.put("OrderId", "game-order-1");
        m.put("Sid", "s1");
        m.put("Role_Id", "role9");
        return m;
    }

    private Intent nextStarted() {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    /** XDSDK.pay up to the pay screen the SDK opened. */
    private XDPayActivity payScreen(String cents) throws Exception {
        assertTrue(XDSDK.pay(product(cents)));
        settle();
        Intent next = nextStarted();
        assertEquals(XDPayActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(XDPayActivity.class, next).setup().visible().get();
    }

    private StandInServer.XdOrder lastOrder() {
        synchronized (server.orders) {
            StandInServer.XdOrder last = null;
            for (StandInServer.XdOrder o : server.orders.values()) last = o;
            return last;
        }
    }

    private void click(Activity a, String id) {
        assertTapped(a.findViewById(Res.id(id)));
    }

    @Test
    public void alipayAppPaidAndUnpaid() throws Exception {
        login();
        alipayApp();
        PayTask.nextResultStatus = "9000";
        XDPayActivity pay = payScreen("600");
        assertEquals("6.0元", ((TextView) pay.findViewById(Res.id("pay_amount"))).getText().toString());
        click(pay, "pay_alipay_commit");
        await("onPayCompleted");
        assertTrue(pay.isFinishing());
        StandInServer.Request order = server.last("/v1/sdk/create_order");
        assertEquals("6.0", order.param("amount"));
        assertEquals("gem60", order.param("product_id"));
        assertEquals("role9", order.param("role_id"));
        assertEquals("game-order-1", order.param("order_id"));
        assertTrue(PayTask.lastOrderInfo.contains("%22out_trade_no%22%3A%22" + lastOrder().id + "%22"));

        events.clear();
        click(payScreen("600"), "pay_alipay_commit");
        await("onPayCanceled");
        assertFalse(events.contains("onPayCompleted"));
    }

    @Test
    public void webPayPaidAndClosedUnpaid() throws Exception {
        init();
        XDPlatform.checkGuester();
        await("onLoginSucceed");
        for (boolean paid : new boolean[] {true, false}) {
            events.clear();
            XDPayActivity pay = payScreen("100");
            click(pay, "pay_alipay_commit");
            settle();
            assertTrue(pay.isFinishing());
            StandInServer.Request order = server.last("/v1/sdk/create_temp_order");
            assertEquals("1.0", order.param("amount"));
            String orderId = lastOrder().id;
            Intent web = nextStarted();
            assertEquals(XDWebView.class.getName(), web.getComponent().getClassName());
            assertTrue(web.getStringExtra("url").endsWith("/orders/pay/" + orderId));
            XDWebView page = Robolectric.buildActivity(XDWebView.class, web).setup().get();
            WebView view = page.findViewById(Res.id("xd_web"));
            android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();
            client.shouldOverrideUrlLoading(view, "https://mclient.alipay.com/cashier/mobilepay.htm?order=" + orderId);
            assertNull(shadowOf(view).getJavascriptInterface("Android"));   // not for other sites' pages
            if (paid) {
                client.shouldOverrideUrlLoading(view, "https://www.xd.com/orders/paid/" + orderId);
                await("onPayCompleted");
            } else {
                click(page, "xd_service_close");
                await("onPayCanceled");
            }
            assertTrue(page.isFinishing());
        }
        assertNull(server.last("/v2/sdk/alipay_unified_order"));
    }

    @Test
    public void alipayQRCodeLoadsInTheSdkWindow() throws Exception {
        login();
        XDLoginService.fetchAutoLoginUrl();
        settle();
        XDPlatform.getInstance().gotoAlipayQRcode("?task_id=t1");
        WebView web = XDPlatform.rootDialog.findViewById(Res.id("web"));
        assertEquals(XDLoginService.getAutoLoginUrlWithRedirect("https://www.gamevendor.example/orders/pay/?task_id=t1"),
                shadowOf(web).getLastLoadedUrl());
        assertNull(nextStarted());
    }

    @Test
    public void weChatThroughPingppPaidAndCancelled() throws Exception {
        login();
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(weChat);
        for (String result : new String[] {"success", "cancel"}) {
            events.clear();
            XDPayActivity pay = payScreen("600");
            assertEquals(View.VISIBLE, pay.findViewById(Res.id("pay_wechat_commit")).getVisibility());
            click(pay, "pay_wechat_commit");
            settle();
            StandInServer.Request charge = server.last("/v1/sdk/pingpp_charge");
            assertEquals(lastOrder().id, charge.param("order_id"));
            assertEquals("wx", lastOrder().subPayment);
            ShadowActivity.IntentForResult started = shadowOf(pay).getNextStartedActivityForResult();
            assertEquals(Pingpp.REQUEST_CODE_PAYMENT, started.requestCode);
            JSONObject sent = new JSONObject(started.intent.getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE"));
            assertEquals(600, sent.getInt("amount"));
            shadowOf(pay).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("pay_result", result));
            await(result.equals("success") ? "onPayCompleted" : "onPayCanceled");
            assertTrue(pay.isFinishing());
        }
    }

    @Test
    public void realNameGateComesFirst() throws Exception {
        server.appInfo.put("need_charge_shiming", 1);
        login();
        assertTrue(XDSDK.pay(product("600")));
        settle();
        Dialog realName = ShadowDialog.getLatestDialog();
        assertNotNull(realName.findViewById(Res.id("id_number")));
        assertNull(nextStarted());
        assertTapped(realName.findViewById(Res.id("close")));
        settle();
        ShadowDialog.getLatestDialog().findViewById(Res.id("bt_alert_negative")).performClick();
        assertEquals("onPayFailed PAY_REALNAME_FAIL", await("onPayFailed"));
        assertNull(nextStarted());
        assertNull(server.last("/v1/sdk/create_order"));
    }

    @Test
    public void purchaseLimitAndRefusedCalls() throws Exception {
        init();
        assertFalse(XDSDK.pay(product("600")));
        assertEquals("onPayFailed login first", await("onPayFailed"));
        events.clear();
        server.purchaseLimits.put(signIn().id, new java.math.BigDecimal("5"));
        assertFalse(XDSDK.pay(product("0")));
        assertEquals("onPayFailed 参数错误", await("onPayFailed"));
        events.clear();

        alipayApp();
        PayTask.nextResultStatus = "9000";
        XDPayActivity pay = payScreen("600");
        click(pay, "pay_alipay_commit");
        settle();
        assertTrue(pay.isFinishing());
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("充值限制", ((TextView) notice.findViewById(Res.id("tv_guest_tip_title"))).getText().toString());
        assertTrue(server.orders.isEmpty());
        assertNull(server.last("/v2/sdk/alipay_unified_order"));
        assertNull(PayTask.lastOrderInfo);
        notice.findViewById(Res.id("bt_guest_tip_enter")).performClick();
        assertTrue(await("onPayFailed").contains("5元"));
        assertFalse(events.contains("onPayCompleted"));
    }
}
