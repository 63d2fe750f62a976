package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.xd.xdsdk.XDCallback;
import com.xd.xdsdk.XDSDK;

import gallelix.cps.cnsharesdk.CpsCNMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/**
 * The README's example: does the game scripts' part. Starts the stand-in server (which points "xd.server"
 * at itself), launches the game's activity, calls setCallback, initSDK and login, and prints what the
 * game receives and which screen is showing. Run: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private boolean inited;

    private void receive(String what) {
        System.out.println("game receives: " + what);
        inited |= what.startsWith("onInit");
    }

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start();
        System.out.println("xd.server = " + System.getProperty("xd.server"));
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity game = Robolectric.buildActivity(CpsCNMainActivity.class, launch).setup().get();
        System.out.println("launched: " + game.getClass().getName());

        XDSDK.setCallback(new XDCallback() {
            public void onInitSucceed() { receive("onInitSucceed"); }
            public void onInitFailed(String e) { receive("onInitFailed " + e); }
            public void onLoginSucceed(String token) { receive("onLoginSucceed " + token); }
            public void onLoginFailed(String e) { receive("onLoginFailed " + e); }
            public void onLoginCanceled() { receive("onLoginCanceled"); }
            public void onLogoutSucceed() { receive("onLogoutSucceed"); }
            public void onRealNameSucceed() { receive("onRealNameSucceed"); }
            public void onRealNameFailed(String e) { receive("onRealNameFailed " + e); }
            public void onPayCompleted() { receive("onPayCompleted"); }
            public void onPayFailed(String e) { receive("onPayFailed " + e); }
            public void onPayCanceled() { receive("onPayCanceled"); }
            public void onGuestBindSucceed(String m) { receive("onGuestBindSucceed " + m); }
            public void onGuestBindFailed(String e) { receive("onGuestBindFailed " + e); }
        });
        XDSDK.initSDK(game, "app1", 0, "key", "channel", false);
        for (int i = 0; i < 250 && !inited; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        XDSDK.login();
        Intent next = null;
        for (int i = 0; i < 250 && next == null; i++) {
            ShadowLooper.idleMainLooper();
            next = shadowOf(app).getNextStartedActivity();
            Thread.sleep(20);
        }
        Activity screen = next == null ? game : Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println("screen showing: " + screen.getClass().getName());
        server.stop();
    }
}
