package com.taptap.sdk.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.taptap.sdk.AppExecutors;
import com.taptap.sdk.TapTapActivity;
import com.taptap.sdk.TapTapUnity;
import com.taptap.sdk.forum.JavaScriptBridgeWebView;
import com.unity3d.player.UnityPlayerActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppBoardFragmentTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static int articlesShown(ListView list, int expected) throws InterruptedException {
        for (int i = 0; i < 250 && ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() < expected; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private static String entry(String uri) throws Exception {
        return "https://web.example/bbs/sdk/entry-redirect?to="
                + AppExecutors.urlEncode(new JSONObject().put("uri", uri).toString().replace("\\", ""));
    }

    @Test
    public void boardListsPagesAndSlidesTheDetailInAndOut() throws Exception {
        for (int i = 1; i <= 12; i++) {
            server.addTapTapArticle("news " + i);
        }
        Activity game = Robolectric.setupActivity(UnityPlayerActivity.class);
        TapTapUnity.initSDK("client-1");
        TapTapUnity.openAppBoard("app-9");
        TapTapActivity board = Robolectric.buildActivity(TapTapActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        ListView list = board.findViewById(AppExecutors.getId(board, "list"));
        JavaScriptBridgeWebView detail = board.findViewById(AppExecutors.getId(board, "detail"));
        assertEquals(entry("tapitk://forum/blank?app_id=app-9"), shadowOf(detail).getLastLoadedUrl());
        assertTrue(articlesShown(list, 10) >= 10);
        assertEquals("news 12", ((com.taptap.sdk.entity.AppBoardArticle) list.getItemAtPosition(0)).getTitle());

        // scrolled to the end: the next page comes from paging.prev
        shadowOf(list).getOnScrollListener().onScroll(list, 0, list.getCount(), list.getCount());
        assertEquals(12, articlesShown(list, 12));
        assertEquals("10", server.last("/app-board/v1/list").param("from"));
        shadowOf(list).getOnScrollListener().onScroll(list, 0, list.getCount(), list.getCount());
        assertEquals(12, articlesShown(list, 13)); // the last page has no prev: nothing more to load

        // what the board showed counts as read
        TapTapUnity.initAppBoard();
        TapTapUnity.queryAppBoardStatus();
        for (int i = 0; i < 250 && ShadowLog.getLogsForTag("Unity").isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals("UnitySendMessage TapTapUnity OnQueryAppBoardStatusSuccess 0", ShadowLog.getLogsForTag("Unity").get(0).msg);

        // a tapped article slides the detail page in, loading that article; back slides it out
        list.performItemClick(list.getChildAt(0), 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(entry("tapitk://forum/topic?id=11"), shadowOf(detail).getLastLoadedUrl());
        assertEquals(0f, detail.getTranslationX(), 0.01f);
        board.findViewById(AppExecutors.getId(board, "back")).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(AppExecutors.getScreenWidth(board), detail.getTranslationX(), 0.01f);

        // once the page has loaded, a tap is sent to the page instead
        detail.send("{\"handlerName\":\"loadComplete\"}");
        list.performItemClick(list.getChildAt(0), 0, 0);
        String js = shadowOf(detail).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"handlerName\":\"redirectPageEvent\""));
        assertTrue(js, js.contains("topic?id=12"));

        // the page's redirectPage opens the forum at that uri
        detail.send("{\"handlerName\":\"redirectPage\",\"data\":{\"uri\":\"tapitk://forum/topic?id=3\"}}");
        Intent forum = shadowOf(board).getNextStartedActivity();
        assertEquals(TapTapActivity.class.getName(), forum.getComponent().getClassName());
        assertEquals("app-9", forum.getStringExtra("app_id"));
        assertEquals("tapitk://forum/topic?id=3", forum.getStringExtra("uri"));
        TapTapActivity forumScreen = Robolectric.buildActivity(TapTapActivity.class, forum).setup().get();
        JavaScriptBridgeWebView page = forumScreen.findViewById(AppExecutors.getId(forumScreen, "webview"));
        assertEquals("https://forum.example/bbs/sdk/entry-redirect?to="
                + AppExecutors.encode("{\"uri\":\"tapitk://forum/topic?id=3\"}"), shadowOf(page).getLastLoadedUrl());

        // a link in a window the page opens, that no installed app handles, is dropped
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebView.WebViewTransport transport = detail.new WebViewTransport();
        shadowOf(detail).getWebChromeClient().onCreateWindow(detail, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        WebView window = transport.getWebView();
        assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "nosuchapp://open"));
    }
}
