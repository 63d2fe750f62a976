package com.xd.xdsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.xd.sdk.LoginEntries.Entry;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.WXEntryActivity;
import com.xd.sdklib.helper.XDStartView;
import com.xd.sdklib.helper.XDViewActivity;
import com.xd.sdklib.helper.XDWebView;
import com.xd.sdklib.helper.http.PersistentCookieStore;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

public class XDLoginTest extends XDTestBase {

    /** The next screen the SDK started: asserts its class and brings it up as the system would. */
    <T extends Activity> T screen(Class<T> cls) throws Exception {
        settle();
        Intent next = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertNotNull("no screen started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().visible().get();
    }

    /** login() as the game calls it, up to the start screen. */
    XDStartView start() throws Exception {
        events.clear();
        XDSDK.login();
        return screen(XDStartView.class);
    }

    /** The start screen's entry button carrying that entry. */
    static View entry(Activity start, Entry e) {
        View v = start.getWindow().getDecorView().findViewWithTag(e);
        assertNotNull("no entry " + e, v);
        assertEquals(View.VISIBLE, v.getVisibility());
        assertTrue(e + " has no size on screen", v.getWidth() > 0);
        return v;
    }

    /** The text of the SDK's latest message box. */
    String alertText() throws Exception {
        settle();
        return ((TextView) view(ShadowDialog.getLatestDialog(), "tv_alert_content")).getText().toString();
    }

    XDViewActivity viewActivity;

    /** login() up to the account page (the start screen's XD entry): the page's dialog, terms ticked. */
    Dialog accountPage() throws Exception {
        entry(start(), Entry.ZENLELIX).performClick();
        viewActivity = screen(XDViewActivity.class);
        Dialog page = ShadowDialog.getLatestDialog();
        ((CheckBox) view(page, "legal_check")).setChecked(true);
        return page;
    }

    void submit(Dialog page, String user, String password) throws Exception {
        type(page, "username", user);
        type(page, "password", password);
        view(page, "loginButton").performClick();
        settle();
    }

    void logout() throws Exception {
        XDSDK.logout();
        await("onLogoutSucceed");
        events.clear();
    }

    /** J3: the account page: a wrong password shows the server's message, the right one logs in. */
    @Test
    public void accountPagePassword() throws Exception {
        server.addUser("alice", "secret1");
        init();
        XDSDK.hideTapTap();
        Dialog page = accountPage();
        submit(page, "alice", "wrong");
        assertEquals("用户名或密码错误", alertText());
        submit(page, "alice", "secret1");
        String token = await("onLoginSucceed ").substring(15);
        assertEquals("alice", server.userByToken(token).username);
        assertTrue(viewActivity.isFinishing());
    }

    /** J3: the two-factor SMS step and the captcha dialog lead to success. */
    @Test
    public void accountPageTwoFactorAndCaptcha() throws Exception {
        StandInServer.XdUser bob = server.addUser("bob", "secret2");
        bob.phone = "13800000000";
        bob.twoFactor = true;
        init();
        XDSDK.hideTapTap();
        Dialog page = accountPage();
        submit(page, "bob", "secret2");
        assertTrue(events.toString(), events.isEmpty());
        view(page, "action").performClick();
        settle();
        assertEquals(bob.id, server.last("/v1/sms/send").param("uid"));
        type(page, "code", server.lastSmsCode(bob.id));
        view(page, "submit").performClick();
        assertEquals(bob.id, server.userByToken(await("onLoginSucceed ").substring(15)).id);

        logout();
        server.addUser("carol", "secret3");
        server.captchaAfter = 0;
        page = accountPage();
        submit(page, "carol", "secret3");
        AlertDialog captcha = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(captcha.isShowing());
        type(captcha, "captcha", server.captcha);
        captcha.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("carol", server.userByToken(await("onLoginSucceed ").substring(15)).username);
    }

    long count(String path) {
        synchronized (server.requests) {
            return server.requests.stream().filter(r -> r.path.equals(path)).count();
        }
    }

    /** J4: phone registration with the SMS code; after the SMS retries the legacy page registers. */
    @Test
    public void registerByPhoneAndLegacyPage() throws Exception {
        init();
        XDSDK.hideTapTap();
        Dialog page = accountPage();
        view(page, "switchToRegister").performClick();
        type(page, "username", "dave");
        type(page, "password", "secret4");
        type(page, "phone_number", "13912345678");
        view(page, "action").performClick();
        settle();
        assertEquals("86", server.last("/v1/sms/send").param("area_code"));
        type(page, "code", server.lastSmsCode("13912345678"));
        ((CheckBox) view(page, "legal_check")).setChecked(true);
        view(page, "submit").performClick();
        String token = await("onLoginSucceed ").substring(15);
        assertEquals("13912345678", server.userByToken(token).phone);
        assertEquals("dave", server.userByToken(token).username);

        logout();
        page = accountPage();
        view(page, "switchToRegister").performClick();
        type(page, "username", "erin");
        type(page, "password", "secret5");
        type(page, "phone_number", "13900000000");
        View action = view(page, "action");
        for (int i = 0; i < 999; i++) action.performClick();
        for (int i = 0; i < 250 && count("/v1/sms/send") < 1000; i++) settle();
        action.performClick();
        assertEquals("erin", ((TextView) view(page, "reg_username")).getText().toString());
        type(page, "reg_confirm", "secret6");
        view(page, "registerButton").performClick();
        assertEquals("确认密码不相同", alertText());
        type(page, "reg_confirm", "secret5");
        view(page, "registerButton").performClick();
        assertEquals("erin", server.userByToken(await("onLoginSucceed ").substring(15)).username);
    }

    /** The start screen of a new login(), with that entry tapped (after its 500 ms delay). */
    XDStartView tap(Entry e) throws Exception {
        XDStartView start = start();
        entry(start, e).performClick();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        return start;
    }

    String site() throws Exception {
        String token = await("onLoginSucceed ").substring(15);
        String site = server.userByToken(token).site;
        logout();
        return site;
    }

    /** J5: the QQ, WeChat and TapTap apps' answers log in (QQ's to the start screen, TapTap's through
     *  XDSDK.onActivityResultData as the game hands it on, WeChat's to WXEntryActivity). */
    @Test
    public void thirdPartyAppResults() throws Exception {
        init();
        XDStartView start = tap(Entry.QQ);
        Intent qq = shadowOf(start).getNextStartedActivityForResult().intent;
        shadowOf(start).receiveResult(qq, Activity.RESULT_OK, new Intent()
                .putExtra("key_response", "{\"openid\":\"qq-open-1\",\"access_token\":\"qq-at-1\"}"));
        assertEquals("3", site());
        assertEquals("qq-open-1", server.last("/v1/authorizations/qq").param("openid"));

        start = tap(Entry.TAPTAP);
        ShadowActivity.IntentForResult tap = shadowOf(start).getNextStartedActivityForResult();
        org.json.JSONObject t = server.tapTapSignIn("tapper");
        Intent answer = new Intent();
        for (String k : new String[]{"kid", "access_token", "token_type", "mac_key", "mac_algorithm"}) answer.putExtra(k, t.getString(k));
        XDSDK.onActivityResultData(tap.requestCode, Activity.RESULT_OK, answer);
        assertEquals("9", site());
        assertEquals(t.getString("kid"), server.last("/v1/authorizations/taptap").param("kid"));

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wx-app-code-1";
        resp.state = "xdcompt";
        Bundle b = new Bundle();
        resp.toBundle(b);
        String content = "weixin://sendresp?appid=" + XDCore.getWXAppId();
        Intent wx = new Intent(activity, WXEntryActivity.class).putExtras(b)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", 638058496)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, 638058496, "com.tencent.mm"));
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, wx).setup().get();
        assertEquals("8", site());
        assertTrue(entry.isFinishing());
        assertEquals("wx-app-code-1", server.last("/v1/authorizations/weixin").param("code"));
        assertEquals("app", server.last("/v1/authorizations/weixin").param("mode"));
    }

    /** Plays a login web page: the page ends on that address. */
    XDWebView page(String finalUrl) throws Exception {
        XDWebView web = screen(XDWebView.class);
        WebView wv = web.findViewById(web.getResources().getIdentifier("xd_web", "id", web.getPackageName()));
        shadowOf(wv).getWebViewClient().onPageFinished(wv, finalUrl);
        return web;
    }

    /** J5: the QQ, WeChat and Apple web logins end on their callback pages, which log in. */
    @Test
    public void thirdPartyWebCallbacks() throws Exception {
        init();
        XDSDK.setQQWeb();
        tap(Entry.QQ);
        assertTrue(page("https://www.sdk-vendor.example/oauth/sdk_qq_token?openid=qq-open-2&access_token=qq-at-2").isFinishing());
        assertEquals("3", site());
        assertEquals("qq-at-2", server.last("/v1/authorizations/qq").param("access_token"));
        assertEquals("web", server.last("/v1/authorizations/qq").param("mode"));

        tap(Entry.WECHAT);
        page("https://www.sdk-vendor.example/oauth/sdk_weixin_callback?code=wx-web-code-2");
        assertEquals("8", site());
        assertEquals("wx-web-code-2", server.last("/v1/authorizations/weixin").param("code"));

        tap(Entry.APPLE);
        page("https://api.sdk-vendor.example/oauth/sdk_apple_code?code=ap-code-3&id_token=ap-idt-3");
        assertEquals("10", site());
        assertEquals("ap-idt-3", server.last("/v1/authorizations/apple").param("id_token"));

        // the XD page's and the WeChat QR dialog's login callbacks keep the site's cookies whole
        // and log in with the site's session
        server.xdTokens.put("web-session-1", server.addUser("webby", "pw").id);
        tap(Entry.QQ);
        WebView wv = page("https://www.sdk-vendor.example/oauth/sdk_qq_login").findViewById(Res.id("xd_web"));
        CookieManager.getInstance().setCookie("http://www.xd.com/", "sid=a=b");
        CookieManager.getInstance().setCookie("http://www.xd.com/", "xd_session=web-session-1");
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://www.xd.com/m/oauth_callback");
        assertEquals("webby", server.userByToken(await("onLoginSucceed ").substring(15)).username);
        logout();
        XDPlatform.rootDialog.showWechatQRCode(false);
        WebView qr = view(XDPlatform.rootDialog, "web");
        CookieManager.getInstance().setCookie("http://www.xd.com/", "qr=c=d");
        shadowOf(qr).getWebViewClient().onPageFinished(qr, "https://www.xd.com/oauth/weixin_callback");
        assertEquals("webby", server.userByToken(await("onLoginSucceed ").substring(15)).username);
        String kept = "";
        for (Cookie c : new PersistentCookieStore(activity).getCookies()) kept += c.getName() + "=" + c.getValue() + ";";
        assertTrue(kept, kept.contains("sid=a=b;") && kept.contains("qr=c=d;"));
    }

    /** The game starts again: the SDK's static state is gone, what it stored in preferences stays. */
    void restart() throws Exception {
        StandInServer keep = server;
        freshState();
        server.stop();
        server = keep;
        System.setProperty("xd.server", keep.base());
        init();
        events.clear();
        while (shadowOf(activity.getApplication()).getNextStartedActivity() != null) { }
    }

    /** J6: after a restart, login() logs in without a screen from the stored XD, WeChat or Apple token;
     *  stored tokens the server refuses fail and are dropped, until login() shows the start screen. */
    @Test
    public void autoLoginFromStoredToken() throws Exception {
        server.addUser("alice", "secret1");
        init();
        XDSDK.hideTapTap();
        submit(accountPage(), "alice", "secret1");
        String token = await("onLoginSucceed ").substring(15);
        restart();
        XDSDK.login();
        assertEquals("onLoginSucceed " + token, await("onLoginSucceed "));
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

        logout();
        tap(Entry.WECHAT);
        page("https://www.sdk-vendor.example/oauth/sdk_weixin_callback?code=wx-web-code-6");
        String wxUser = server.userByToken(await("onLoginSucceed ").substring(15)).id;
        restart();
        XDSDK.login();
        assertEquals(wxUser, server.userByToken(await("onLoginSucceed ").substring(15)).id);
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        assertNotNull(server.last("/v1/authorizations/weixin").param("refresh_token"));

        logout();
        tap(Entry.APPLE);
        page("https://api.sdk-vendor.example/oauth/sdk_apple_code?code=ap-code-6&id_token=ap-idt-6");
        String appleUser = server.userByToken(await("onLoginSucceed ").substring(15)).id;
        server.xdTokens.clear();
        restart();
        XDSDK.login();
        assertEquals(appleUser, server.userByToken(await("onLoginSucceed ").substring(15)).id);
        assertNotNull(server.last("/v1/authorizations/apple").param("refresh_token"));

        server.xdRefreshTokens.clear();
        server.xdTokens.clear();
        restart();
        XDSDK.login();
        assertEquals("onLoginFailed 授权已过期，请重新登录", await("onLoginFailed"));
        events.clear();
        XDSDK.login();
        assertEquals("onLoginFailed 登录已失效，请重新登录", await("onLoginFailed"));
        XDSDK.login();
        screen(XDStartView.class);
    }

    /** J8: logout drops the stored tokens; the next login() shows the start screen. */
    @Test
    public void logoutThenLoginShowsStartScreen() throws Exception {
        server.addUser("alice", "secret1");
        init();
        XDSDK.hideTapTap();
        submit(accountPage(), "alice", "secret1");
        await("onLoginSucceed ");
        XDSDK.logout();
        await("onLogoutSucceed");
        assertFalse(XDSDK.isLoggedIn());
        long userCalls = count("/v1/user");
        XDSDK.login();
        screen(XDStartView.class);
        assertEquals(userCalls, count("/v1/user"));
    }

    /** The start screen of a new login(): its shown entries in slot order. */
    List<Entry> entries() throws Exception {
        XDStartView start = start();
        List<Entry> shown = new ArrayList<>();
        for (String slot : new String[]{"first", "second", "third", "fourth", "fifth", "bottom", "center"}) {
            View v = start.findViewById(start.getResources().getIdentifier("login_entry_" + slot, "id", start.getPackageName()));
            if (v.getVisibility() == View.VISIBLE) shown.add((Entry) v.getTag());
        }
        return shown;
    }

    /** J13: hide*, showVC and setLoginEntries decide the start screen's entries; closing the account page cancels. */
    @Test
    public void entrySwitches() throws Exception {
        init();
        assertEquals(Arrays.asList(Entry.WECHAT, Entry.TAPTAP, Entry.GUEST, Entry.APPLE, Entry.QQ), entries());
        XDSDK.hideWX();
        XDSDK.hideQQ();
        XDSDK.hideApple();
        assertEquals(Arrays.asList(Entry.TAPTAP, Entry.GUEST), entries());
        XDSDK.hideTapTap();
        assertEquals(Arrays.asList(Entry.ZENLELIX, Entry.GUEST), entries());
        XDSDK.setLoginEntries(new String[]{"QQ_LOGIN", "XD_LOGIN", "TAPTAP_LOGIN", "GUEST_LOGIN"});
        assertEquals(Arrays.asList(Entry.QQ, Entry.ZENLELIX, Entry.GUEST), entries());

        XDSDK.setLoginEntries(new String[]{"XD_LOGIN"});
        XDSDK.showVC();
        assertTrue(start().isFinishing());
        screen(XDViewActivity.class);
        assertEquals(View.VISIBLE, view(ShadowDialog.getLatestDialog(), "verycd").getVisibility());
        view(ShadowDialog.getLatestDialog(), "close").performClick();
        await("onLoginCanceled");
    }

    /** J2: guest from the start screen; the next guest login reuses the stored guest id. */
    @Test
    public void guestLoginFromStartScreen() throws Exception {
        init();
        XDStartView start = start();
        entry(start, Entry.GUEST).performClick();
        String token = await("onLoginSucceed ").substring(15);
        assertEquals(token, XDSDK.getAccessToken());
        assertTrue(start.isFinishing());
        String guestId = server.last("/v1/user").param("access_token");
        assertEquals("", server.userByToken(guestId).site);

        logout();
        entry(start(), Entry.GUEST).performClick();
        await("onLoginSucceed ");
        assertEquals(guestId, server.last("/v1/user").param("access_token"));
        assertEquals(1, count("/v1/guests"));

        logout();
        server.xdTokens.remove(guestId);
        entry(start(), Entry.GUEST).performClick();
        assertEquals("onLoginFailed 登录已失效，请重新登录", await("onLoginFailed"));
        entry(start(), Entry.GUEST).performClick();
        await("onLoginSucceed ");
        assertEquals(2, count("/v1/guests"));
    }

    /** With the real-name notice on (need_login_shiming 2) an unverified user logs in through the
     *  notice's "进入游戏"; a verified one straight away. */
    @Test
    public void loginRealNameNotice() throws Exception {
        server.appInfo.put("need_login_shiming", 2);
        init();
        entry(start(), Entry.GUEST).performClick();
        assertEquals("你的账号尚未通过实名认证，可能会影响部分游戏功能的体验。", alertText());
        assertFalse(events.toString(), events.toString().contains("onLoginSucceed"));
        Dialog notice = ShadowDialog.getLatestDialog();
        view(notice, "bt_alert_negative").performClick();
        String guestId = await("onLoginSucceed ").substring(15);
        logout();
        server.userByToken(guestId).authorizState = 1;
        entry(start(), Entry.GUEST).performClick();
        await("onLoginSucceed ");
        assertSame(notice, ShadowDialog.getLatestDialog());
    }
}
