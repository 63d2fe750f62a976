package com.xd.xdsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.xd.sdk.LoginEntries.Entry;
import com.xd.sdk.privacy.PrivacyDialog;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.PrivacyItemUtil;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDViewActivity;
import com.xd.sdklib.helper.XDWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** J9, J10, J14–J17: the account screens the game opens for a logged-in user. */
public class XDAccountScreensTest extends XDTestBase {

    /** An XD account with that phone and real-name state logs in (account page). */
    private StandInServer.XdUser loginXd(String name, String phone, int authoriz) throws Exception {
        StandInServer.XdUser u = server.addUser(name, "secret1");
        u.phone = phone;
        u.authorizState = authoriz;
        XDLoginService.loginWithUsername(name, "secret1");
        await("onLoginSucceed");
        events.clear();
        return u;
    }

    /** A guest logs in (start screen's guest button); returns the guest id. */
    private String loginGuest() throws Exception {
        XDPlatform.checkGuester();
        await("onLoginSucceed");
        events.clear();
        return XDUser.getUser().getID();
    }

    private void logout() throws Exception {
        XDSDK.logout();
        await("onLogoutSucceed");
        events.clear();
    }

    private Intent next(Class<? extends Activity> cls) {
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The SDK window the last call asked for, created as Android would. */
    private Activity started() throws Exception {
        Activity a = Robolectric.buildActivity(XDViewActivity.class, next(XDViewActivity.class)).setup().get();
        settle();
        return a;
    }

    private static Dialog top() {
        return ShadowDialog.getLatestDialog();
    }

    private String text(Dialog d, String id) {
        return ((TextView) view(d, id)).getText().toString();
    }

    @Test
    public void userCenter() throws Exception {
        init();
        assertFalse(XDSDK.openUserCenter());
        XDViewActivity.openUserCenter(activity);
        assertTrue(started().isFinishing());   // nothing to show: the window does not stay empty
        StandInServer.XdUser alice = loginXd("alice", "", 0);
        assertTrue(XDSDK.openUserCenter());
        Activity host = started();
        Dialog uc = top();
        assertEquals(alice.id, server.last("/ucenter/avatar.php").param("uid"));
        assertEquals("alice", text(uc, "username"));
        assertEquals(View.GONE, view(uc, "upgradeAcount").getVisibility());
        String autoLogin = server.base() + "/sdk/auto_login?access_token=" + XDSDK.getAccessToken() + "&redirect=";
        click(uc, "security");
        assertEquals(autoLogin + "https://www.xd.com/security/", next(XDWebView.class).getStringExtra("url"));
        click(uc, "service");
        Intent service = next(XDWebView.class);
        assertEquals(autoLogin + "https://www.xd.com/service/", service.getStringExtra("url"));
        assertTrue(service.getBooleanExtra("userFeedback", false));
        click(uc, "close");
        assertFalse(uc.isShowing());
        assertTrue(host.isFinishing());
        assertTrue(events.isEmpty());

        XDSDK.openUserCenter();
        started();
        click(top(), "logoutButton");
        assertEquals("确定要退出？", text(top(), "tv_alert_content"));
        click(top(), "bt_alert_positive");
        await("onLogoutSucceed");
        assertFalse(XDSDK.isLoggedIn());

        // a guest: the upgrade entry, and a warning before logging out
        loginGuest();
        XDSDK.openUserCenter();
        started();
        uc = top();
        click(uc, "upgradeAcount");
        assertEquals(Entry.WECHAT, view(uc, "bind_entry_first").getTag());
        click(uc, "back");
        click(uc, "logoutButton");
        assertTrue(text(top(), "tv_alert_content").startsWith("您现在使用的是游客账号"));
        click(top(), "bt_alert_positive");
        await("onLogoutSucceed");
    }

    @Test
    public void guestUpgrade() throws Exception {
        init();
        String guest = loginGuest();
        String guestToken = XDSDK.getAccessToken();
        // a refused bind leaves the guest logged in as the guest
        server.boundGuests.put(guest, "elsewhere");
        upgradeWithQQ();
        assertEquals("onGuestBindFailed 该游客账号已升级", await("onGuestBindFailed"));
        assertEquals(guestToken, XDSDK.getAccessToken());
        assertTrue(XDUser.getUser().isGuester());
        server.boundGuests.clear();
        events.clear();
        upgradeWithQQ();
        String token = await("onGuestBindSucceed ").substring("onGuestBindSucceed ".length());
        StandInServer.XdUser account = server.userByToken(token);
        assertEquals("3", account.site);
        assertEquals(account.id, server.boundGuests.get(guest));
        assertEquals(token, XDSDK.getAccessToken());
        XDSDK.openUserBindView();
        assertEquals("onGuestBindFailed Wrong user status.", await("onGuestBindFailed"));

        // the bound guest is gone from the device; without TapTap the upgrade page is the account page
        logout();
        assertNotEquals(guest, loginGuest());
        XDSDK.hideTapTap();
        XDSDK.openUserBindView();
        started();
        assertEquals("账号升级", text(top(), "loginButton"));
        click(top(), "close");
        assertEquals("onGuestBindFailed ", await("onGuestBindFailed"));
    }

    private void upgradeWithQQ() throws Exception {
        XDSDK.openUserBindView();
        Activity host = started();
        Dialog bind = top();
        assertEquals(Entry.QQ, view(bind, "bind_entry_forth").getTag());
        click(bind, "bind_entry_forth");
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        ShadowActivity.IntentForResult qq = shadowOf(host).getNextStartedActivityForResult();
        shadowOf(host).receiveResult(qq.intent, Activity.RESULT_OK,
                new Intent().putExtra("key_response", "{\"openid\":\"qq-1\",\"access_token\":\"qq-at\"}"));
    }

    @Test
    public void userFeedback() throws Exception {
        server.appInfo.put("kf_app", "game7");
        init();
        loginGuest();
        XDSDK.userFeedback();
        assertTrue(text(top(), "tv_alert_content").startsWith("当前为游客账号"));
        click(top(), "bt_alert_negative");
        assertEquals(XDViewActivity.SHOW_BIND, next(XDViewActivity.class).getIntExtra("action", -1));
        logout();
        loginXd("bob", "", 0);
        XDSDK.userFeedback();
        Intent feedback = next(XDWebView.class);
        assertEquals("https://www.northwind.example/service/form/game7", feedback.getStringExtra("url"));

        // an upload the player cancels in the older WebView's chooser is answered (with nothing)
        XDWebView page = Robolectric.buildActivity(XDWebView.class, feedback).setup().get();
        WebChromeClient chrome = shadowOf((WebView) page.findViewById(Res.id("xd_web"))).getWebChromeClient();
        List<Uri> answers = new ArrayList<>();
        Method legacy = chrome.getClass().getMethod("openFileChooser", ValueCallback.class);
        legacy.setAccessible(true);
        legacy.invoke(chrome, (ValueCallback<Uri>) answers::add);
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.singletonList(null), answers);
    }

    @Test
    public void realNameAndPhone() throws Exception {
        init();
        StandInServer.XdUser carol = loginXd("carol", "", 0);
        XDSDK.openRealNameAndPhoneView();
        settle();
        Dialog d = top();
        giveRealNameAndPhone(d, "13800000001");
        StandInServer.Request post = server.last("/v1/user/bind_mobile_and_shiming");
        assertEquals("11010519491231002X", post.param("realid"));
        assertEquals("86", post.param("area_code"));
        assertEquals(1, carol.authorizState);
        assertEquals("13800000001", carol.phone);
        click(d, "bt_auth_finish");
        await("onRealNameSucceed");
        assertFalse(d.isShowing());

        logout();
        loginXd("dan", "", 0);
        XDSDK.openRealName();
        settle();
        click(top(), "iv_auth_close");
        assertEquals("onRealNameFailed REALNAME_CANCEL", await("onRealNameFailed"));
    }

    /** With a phone only the real name is posted alone (user_fcm_set); a bad ID number never leaves. */
    @Test
    public void realNameHalves() throws Exception {
        init();
        StandInServer.XdUser erin = loginXd("erin", "13800000003", 0);
        XDSDK.openRealName();
        settle();
        Dialog d = top();
        assertEquals("提交", text(d, "bt_nextStep1"));
        type(d, "et_auth_name", "李四");
        type(d, "et_auth_number", "1101051949");
        click(d, "bt_nextStep1");
        assertEquals("请输入有效身份信息", ShadowToast.getTextOfLatestToast());
        assertNull(server.last("/v1/user/user_fcm_set"));
        type(d, "et_auth_number", "110105194912310021");
        click(d, "bt_nextStep1");
        assertEquals("身份证号码错误", text(top(), "tv_alert_content"));
        type(d, "et_auth_number", "11010519491231002X");
        click(d, "bt_nextStep1");
        assertEquals("0", server.last("/v1/user/user_fcm_set").param("is_tmp"));
        assertEquals("李四", server.realNames.get(erin.id));
        click(d, "bt_auth_finish");
        await("onRealNameSucceed");
        events.clear();
        XDSDK.openRealName();
        assertFalse(top().isShowing());
        logout();

        // with a real name only the phone is bound alone (bind_mobile); an empty code never leaves
        StandInServer.XdUser finn = loginXd("finn", "", 1);
        XDSDK.openRealNameAndPhoneView();
        settle();
        d = top();
        type(d, "et_auth_phone_number", "13800000004");
        click(d, "bt_auth_verify_submit");
        assertEquals("请输入有效手机验证码", ShadowToast.getTextOfLatestToast());
        click(d, "bt_auth_verify_action");
        type(d, "et_auth_verify_code", server.lastSmsCode("13800000004"));
        click(d, "bt_auth_verify_submit");
        assertEquals("13800000004", finn.phone);
        assertNull(server.last("/v1/user/bind_mobile_and_shiming"));
        click(d, "bt_auth_finish");
        await("onRealNameSucceed");
    }

    @Test
    public void bindMobile() throws Exception {
        init();
        StandInServer.XdUser gus = loginXd("gus", "", 1);
        XDCore.openBindMobile();
        Dialog d = top();
        type(d, "phone_verify_phone_number", "13800000002");
        click(d, "phone_verify_submit");
        assertEquals("请输入短信验证码", text(top(), "tv_alert_content"));
        assertNull(server.last("/v1/user/bind_mobile"));
        click(d, "phone_verify_action");
        assertEquals("bind", server.last("/v1/sms/send").param("type"));
        type(d, "phone_verify_code", "000000");
        click(d, "phone_verify_submit");
        assertEquals("短信验证码错误", text(top(), "tv_alert_content"));
        assertTrue(d.isShowing());
        type(d, "phone_verify_code", server.lastSmsCode("13800000002"));
        click(d, "phone_verify_submit");
        assertFalse(d.isShowing());
        assertEquals("13800000002", gus.phone);
        assertEquals("86", gus.areaCode);
    }

    @Test
    public void privacyDialog() throws Exception {
        server.appInfo.put("contract_url", Map.of("url", server.base() + "/terms", "lastUpdated", 1700000000L));
        init();
        XDSDK.openPrivacyDialog();
        assertFalse(top() instanceof PrivacyDialog);
        loginXd("hana", "", 0);
        XDSDK.openPrivacyDialog();
        Dialog d = top();
        assertTrue(d instanceof PrivacyDialog);
        assertEquals(server.base() + "/terms", shadowOf((WebView) view(d, "wv_privacy")).getLastLoadedUrl());
        assertEquals(1700000000L, PrivacyItemUtil.getPrivacyTime(activity, XDSDK.getAccessToken()));
        click(d, "bt_privacy_ok");
        assertFalse(d.isShowing());

        // the bordered dialog also takes its content before it shows
        com.xd.sdk.ui.XDDialog bordered = new com.xd.sdk.ui.XDDialog(activity);
        bordered.setContentView(Res.layout(activity, "dialog_privacy"));
        bordered.show();
        view(bordered, "container");
        view(bordered, "bt_privacy_ok");
    }
}
