package com.zenmerel.memorychecker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.ActivityManager;
import android.os.Debug;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainTest.ReportingActivityManager.class)
public class MainTest {
    /** The activity manager reports two entries for the pids it is asked about. */
    @Implements(ActivityManager.class)
    public static class ReportingActivityManager extends ShadowActivityManager {
        static int[] asked;

        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            asked = pids;
            Debug.MemoryInfo a = new Debug.MemoryInfo();
            a.dalvikPss = 300;
            a.nativePss = 1200;
            Debug.MemoryInfo b = new Debug.MemoryInfo();
            b.otherPss = 45;
            return new Debug.MemoryInfo[]{a, b};
        }
    }

    @Test
    public void usedMemoryIsTheSumOfTheProcessTotalPss() {
        UnityPlayerActivity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        assertEquals(1545, Main.getUsedMemorySize());
        assertArrayEquals(new int[]{android.os.Process.myPid()}, ReportingActivityManager.asked);
    }
}
