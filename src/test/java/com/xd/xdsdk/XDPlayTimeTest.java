package com.xd.xdsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.XDStoreToken;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** J19: the play-time clock, the countdown pop-up and the time-up notice (AccountLimitTip). */
public class XDPlayTimeTest extends XDTestBase {

    /** A player with this much play left today logs in (stored token) with the game in front. */
    private StandInServer.XdUser logIn(int authorizState, int secondsLeft) throws Exception {
        StandInServer.XdUser u = server.addUser("player", "secret");
        u.authorizState = authorizState;
        u.playLimit = secondsLeft;
        server.xdTokens.put("token-player", u.id);
        new XDStoreToken(activity).setToken("token-player");
        init();
        XDSDK.login();
        await("onLoginSucceed");
        settle();
        return u;
    }

    private PopupWindow pop() {
        return shadowOf(activity.getApplication()).getLatestPopupWindow();
    }

    private String popText() {
        return ((TextView) pop().getContentView().findViewById(Res.id("tv_pop_count_content"))).getText().toString();
    }

    /** Moves the game's clock on; the play-time tick due in that time reports to the server. */
    private void play(int seconds) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle();
    }

    private List<String> reports() {
        List<String> out = new ArrayList<>();
        synchronized (server.requests) {
            for (StandInServer.Request r : server.requests) {
                if (r.path.equals("/v1/user/play_time")) out.add("play " + r.param("play_seconds"));
                if (r.path.equals("/v1/user/play_time_end")) out.add("end " + r.param("remain_time") + " logout=" + r.param("is_logout"));
            }
        }
        return out;
    }

    @Test
    public void countdownThenTimeUpNoticeThatRealNameCloses() throws Exception {
        StandInServer.XdUser u = logIn(0, 150);
        assertTrue(pop().isShowing());                                  // 150 s left: the warning, once
        assertTrue(popText(), popText().contains("还剩余 15 分钟，登记实名信息"));
        pop().getContentView().findViewById(Res.id("ib_pop_count_close")).performClick();

        play(30);
        XDSDK.onStop(activity);                                         // the game goes to the background
        settle();
        play(120);                                                      // no play time counts meanwhile
        XDSDK.onResume(activity);
        settle();
        assertEquals(30, u.played);
        assertFalse(pop().isShowing());                                 // 2 minutes left: no second warning

        play(60);                                                       // 60 s left: the pop-up counts down
        assertTrue(popText(), popText().matches(".*还剩余 \\d+ 秒.*"));    // its own timer ticks each second
        play(60);                                                       // time up
        assertTrue(reports().toString(), reports().contains("end 0 logout=0"));
        assertFalse(pop().isShowing());
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        assertEquals("您今日游戏时间已用完", ((TextView) tip.findViewById(Res.id("tv_guest_tip_content"))).getText().toString());
        assertEquals(View.GONE, tip.findViewById(Res.id("bt_guest_tip_enter")).getVisibility());
        int requests = server.requests.size();
        play(120);
        assertEquals("the clock stops at zero", requests, server.requests.size());
        XDSDK.onStop(activity);                                         // back to the game at zero: no second notice
        XDSDK.onResume(activity);
        settle();
        assertEquals(tip, ShadowDialog.getLatestDialog());

        // the game opens the real-name page over it; the player gives a real name and a phone: the notice closes
        XDSDK.openRealName();
        settle();
        Dialog d = ShadowDialog.getLatestDialog();
        giveRealNameAndPhone(d, "13800000001");
        assertTrue(tip.isShowing());
        click(d, "bt_auth_finish");
        await("onRealNameSucceed");
        settle();
        assertFalse(tip.isShowing());
    }

    @Test
    public void realNamedPlayerGetsTheNoticeAtZeroAndLogoutReportsThePlayedSeconds() throws Exception {
        StandInServer.XdUser u = logIn(1, 0);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        assertEquals("健康游戏提示", ((TextView) tip.findViewById(Res.id("tv_guest_tip_title"))).getText().toString());

        u.playLimit = 800;                                              // a new day
        XDSDK.onResume(activity);
        settle();
        assertTrue(popText(), popText().contains("请注意适当休息"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)); // a report goes out
        XDSDK.onStop(activity);                                         // away and back before its answer
        XDSDK.onResume(activity);
        settle();
        int reports = reports().size();
        play(60);
        assertEquals("one clock after the restart", reports + 1, reports().size());
        play(45);
        XDSDK.logout();
        await("onLogoutSucceed");
        settle();
        assertEquals(165, u.played);
        assertTrue(reports().toString(), reports().contains("end 800 logout=1"));
        assertFalse(pop().isShowing());
        int requests = server.requests.size();
        XDSDK.onResume(activity);                                       // nobody logged in: no clock
        play(120);
        assertEquals(requests, server.requests.size());
    }

    @Test
    public void timeUpWhileTheRealNamePageIsOpenKeepsThePageWithoutItsCloseButtons() throws Exception {
        logIn(0, 100);
        XDSDK.openRealNameAndPhoneView();
        settle();
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page.isShowing());
        assertFalse(pop().isShowing());                                 // the page hides the pop-up
        play(60);
        play(60);                                                       // time up while the page is open
        assertTrue(page.isShowing());
        assertEquals(page, ShadowDialog.getLatestDialog());             // no time-up notice over it
        assertEquals(View.INVISIBLE, page.findViewById(Res.id("iv_auth_close")).getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(Res.id("iv_auth_back")).getVisibility());
    }
}
