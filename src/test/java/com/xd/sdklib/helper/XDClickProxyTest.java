package com.xd.sdklib.helper;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class XDClickProxyTest {

    @Test
    public void rapidRepeatsAreDroppedOnAnyButtonSharingTheProxy() {
        final int[] clicks = {0};
        XDClickProxy proxy = new XDClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks[0]++;
            }
        });
        View first = new View(RuntimeEnvironment.getApplication());
        View second = new View(RuntimeEnvironment.getApplication());

        proxy.onClick(first);
        proxy.onClick(first);
        ShadowSystemClock.advanceBy(Duration.ofMillis(499));
        proxy.onClick(second);
        assertEquals(1, clicks[0]);

        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        proxy.onClick(second);
        assertEquals(2, clicks[0]);
    }
}
