package com.xd.xdsdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import standin.StandInServer;

/**
 * Base of the tests that go through the SDKs' static entry points. The SDKs keep their state in
 * static fields, and Robolectric keeps classes loaded between tests: the first test in this sandbox
 * (its own, through the config below) records every static field of the project's classes as they
 * start, and each test begins by putting them back (arrays as copies). Then it starts the stand-in server and the game's
 * activity; the game's callback writes what it receives into {@link #events}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.xd.xdsdk.fresh")
public abstract class XDTestBase {
    private static Map<Field, Object> initial;

    protected StandInServer server;
    protected Activity activity;
    protected final List<String> events = Collections.synchronizedList(new ArrayList<>());

    protected final XDCallback callback = new XDCallback() {
        public void onInitSucceed() { events.add("onInitSucceed"); }
        public void onInitFailed(String e) { events.add("onInitFailed " + e); }
        public void onLoginCanceled() { events.add("onLoginCanceled"); }
        public void onLoginFailed(String e) { events.add("onLoginFailed " + e); }
        public void onRealNameSucceed() { events.add("onRealNameSucceed"); }
        public void onRealNameFailed(String e) { events.add("onRealNameFailed " + e); }
        public void onLoginSucceed(String token) { events.add("onLoginSucceed " + token); }
        public void onLogoutSucceed() { events.add("onLogoutSucceed"); }
        public void onPayFailed(String e) { events.add("onPayFailed " + e); }
        public void onPayCompleted() { events.add("onPayCompleted"); }
        public void onPayCanceled() { events.add("onPayCanceled"); }
        public void onGuestBindSucceed(String m) { events.add("onGuestBindSucceed " + m); }
        public void onGuestBindFailed(String e) { events.add("onGuestBindFailed " + e); }
    };

    @Before
    public void freshState() throws Exception {
        if (initial == null) {
            initial = new IdentityHashMap<>();
            Path classes = Paths.get("target/classes");
            try (Stream<Path> files = Files.walk(classes)) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    String name = classes.relativize(p).toString();
                    if (!name.endsWith(".class")) continue;
                    Class<?> c = Class.forName(name.substring(0, name.length() - 6).replace(File.separatorChar, '.'),
                            true, getClass().getClassLoader());
                    for (Field f : c.getDeclaredFields()) {
                        if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                            f.setAccessible(true);
                            initial.put(f, copy(f.get(null)));
                        }
                    }
                }
            }
        }
        for (Map.Entry<Field, Object> e : initial.entrySet()) e.getKey().set(null, copy(e.getValue()));
        server = StandInServer.start();
        activity = Robolectric.setupActivity(UnityPlayerActivity.class);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Arrays are kept and put back as copies, so what a test writes into them does not stay. */
    private static Object copy(Object value) {
        if (value == null || !value.getClass().isArray()) return value;
        Object copy = Array.newInstance(value.getClass().getComponentType(), Array.getLength(value));
        System.arraycopy(value, 0, copy, 0, Array.getLength(value));
        return copy;
    }

    /** setCallback and initSDK as the game does, until the SDK says it is ready. */
    protected void init() throws Exception {
        XDSDK.setCallback(callback);
        XDSDK.initSDK(activity, "app1", 0, "key", "channel", false);
        await("onInitSucceed");
    }

    /** A view of a dialog by its id name. */
    protected <T extends View> T view(Dialog d, String id) {
        T v = d.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
        assertNotNull("no view " + id, v);
        return v;
    }

    protected void type(Dialog d, String id, String text) {
        ((TextView) view(d, id)).setText(text);
    }

    /** A player's tap: on a control the window laid out at a size, a moment after the last one
     *  (XDClickProxy drops quick repeats); then the answers it waits for. */
    protected void click(Dialog d, String id) throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        assertTapped(view(d, id));
        settle();
    }

    protected static void assertTapped(View v) {
        ShadowLooper.idleMainLooper();   // the window lays out what it shows
        assertTrue(v + " has no size on screen", v.getWidth() > 0 && v.getHeight() > 0);
        assertTrue(v.toString(), v.performClick());
    }

    /** The player gives a real name, then a phone and the SMS code sent to it, on the real-name page. */
    protected void giveRealNameAndPhone(Dialog d, String phone) throws Exception {
        type(d, "et_auth_name", "张三");
        type(d, "et_auth_number", "11010519491231002X");
        click(d, "bt_nextStep1");
        type(d, "et_auth_phone_number", phone);
        click(d, "bt_auth_verify_action");
        type(d, "et_auth_verify_code", server.lastSmsCode(phone));
        click(d, "bt_auth_verify_submit");
    }

    /** Runs the main looper until an event starting with prefix arrives (5 s at most); returns it. */
    protected String await(String prefix) throws Exception {
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            synchronized (events) {
                for (String e : events) if (e.startsWith(prefix)) return e;
            }
            Thread.sleep(20);
        }
        fail("no " + prefix + " in " + events);
        return null;
    }

    /** Lets background requests finish and their answers run on the main looper. */
    protected void settle() throws Exception {
        for (int i = 0; i < 15; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
