package com.xd.sdklib.helper.http;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The dispatch rules of the http package, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AsyncHttpDispatchTest {

    private StandInServer server;
    private final AsyncHttpClient client = new AsyncHttpClient();
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Records each callback, and that it ran on the main thread. */
    private class Recorder extends JsonHttpResponseHandler {
        @Override public void onStart() { record("start"); }
        @Override public void onFinish() { record("finish"); }
        @Override public void onSuccess(JSONObject o) { record("json " + o.optString("wx_appid")); }

        void record(String s) {
            calls.add(Thread.currentThread() == Looper.getMainLooper().getThread() ? s : s + " OFF-MAIN");
        }
    }

    private void await() throws InterruptedException {
        for (int i = 0; i < 250 && !calls.contains("finish"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void successGoesToTheJsonFormOnTheMainThreadAtTheConfiguredServer() throws Exception {
        // the web login's cookies for the request's own domain go with it, another site's do not
        PersistentCookieStore cookies = new PersistentCookieStore(RuntimeEnvironment.getApplication());
        BasicClientCookie c = new BasicClientCookie("xd_session", "abc");
        c.setDomain(".northwind.example");
        cookies.addCookie(c);
        BasicClientCookie other = new BasicClientCookie("other", "x");
        other.setDomain(".gamevendor.example");
        cookies.addCookie(other);
        client.setCookieStore(cookies);
        client.get("https://api-sdk.northwind.example/v3/sdk/appid_info?client_id=42", null, new Recorder());
        await();
        assertEquals("[start, json wx-standin, finish]", calls.toString());
        StandInServer.Request r = server.last("/v3/sdk/appid_info");
        assertEquals("42", r.param("client_id"));
        assertEquals("xd_session=abc", r.headers.get("Cookie"));
    }

    @Test
    public void plainHandlerErrorStatus() throws Exception {
        // an error status gives onFailure(int, body, reason), then (Throwable, body)
        final List<String> plain = calls;
        client.get("https://api-sdk.northwind.example/v1/user?access_token=nobody", new AsyncHttpResponseHandler() {
            @Override public void onFailure(int status, String body, String msg) { plain.add("status " + status); super.onFailure(status, body, msg); }
            @Override public void onFailure(Throwable e, String body) { plain.add("body " + body.contains("invalid_token")); super.onFailure(e, body); }
            @Override public void onFailure(Throwable e) { plain.add("noBody"); }
            @Override public void onSuccess(String s) { plain.add("success"); }
            @Override public void onFinish() { plain.add("finish"); }
        });
        await();
        assertEquals("[status 401, body true, noBody, finish]", calls.toString());
    }
}
