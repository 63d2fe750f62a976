package com.xd.xdsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.xd.sdk.LoginEntries.Entry;
import com.xd.sdklib.helper.XDStartView;
import com.xd.sdklib.helper.XDViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

public class XDLoginTest extends XDTestBase {

    /** The next screen the SDK started: asserts its class and brings it up as the system would. */
    <T extends Activity> T screen(Class<T> cls) throws Exception {
        settle();
        Intent next = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertNotNull("no screen started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** The start screen's entry button carrying that entry. */
    static View entry(Activity start, Entry e) {
        View v = start.getWindow().getDecorView().findViewWithTag(e);
        assertNotNull("no entry " + e, v);
        assertEquals(View.VISIBLE, v.getVisibility());
        return v;
    }

    /** A view of a dialog by its id name. */
    <T extends View> T view(Dialog d, String id) {
        T v = d.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
        assertNotNull("no view " + id, v);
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
        events.clear();
        XDSDK.login();
        entry(screen(XDStartView.class), Entry.ZENLELIX).performClick();
        viewActivity = screen(XDViewActivity.class);
        Dialog page = ShadowDialog.getLatestDialog();
        ((CheckBox) view(page, "legal_check")).setChecked(true);
        return page;
    }

    void submit(Dialog page, String user, String password) throws Exception {
        ((TextView) view(page, "username")).setText(user);
        ((TextView) view(page, "password")).setText(password);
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
        ((TextView) view(page, "code")).setText(server.lastSmsCode(bob.id));
        view(page, "submit").performClick();
        assertEquals(bob.id, server.userByToken(await("onLoginSucceed ").substring(15)).id);

        logout();
        server.addUser("carol", "secret3");
        server.captchaAfter = 0;
        page = accountPage();
        submit(page, "carol", "secret3");
        AlertDialog captcha = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(captcha.isShowing());
        ((TextView) view(captcha, "captcha")).setText(server.captcha);
        captcha.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("carol", server.userByToken(await("onLoginSucceed ").substring(15)).username);
    }

    long count(String path) {
        synchronized (server.requests) {
            return server.requests.stream().filter(r -> r.path.equals(path)).count();
        }
    }

    void type(Dialog d, String id, String text) {
        ((TextView) view(d, id)).setText(text);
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

    /** J2: guest from the start screen; the next guest login reuses the stored guest id. */
    @Test
    public void guestLoginFromStartScreen() throws Exception {
        init();
        XDSDK.login();
        XDStartView start = screen(XDStartView.class);
        entry(start, Entry.GUEST).performClick();
        String token = await("onLoginSucceed ").substring(15);
        assertEquals(token, XDSDK.getAccessToken());
        assertTrue(start.isFinishing());
        String guestId = server.last("/v1/user").param("access_token");
        assertEquals("", server.userByToken(guestId).site);

        XDSDK.logout();
        await("onLogoutSucceed");
        events.clear();
        XDSDK.login();
        start = screen(XDStartView.class);
        entry(start, Entry.GUEST).performClick();
        await("onLoginSucceed ");
        assertEquals(guestId, server.last("/v1/user").param("access_token"));
        assertEquals(1, count("/v1/guests"));
    }
}
