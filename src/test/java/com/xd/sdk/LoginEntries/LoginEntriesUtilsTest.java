package com.xd.sdk.LoginEntries;

import static com.xd.sdk.LoginEntries.Entry.APPLE;
import static com.xd.sdk.LoginEntries.Entry.GUEST;
import static com.xd.sdk.LoginEntries.Entry.QQ;
import static com.xd.sdk.LoginEntries.Entry.TAPTAP;
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginEntriesUtilsTest {
    @Test
    public void configuredSequenceKeepsOnlyTheFirstOfTapTapAndZenlelix() {
        LoginEntriesUtils.Config config = new LoginEntriesUtils.Config();
        config.loginEntriesSequence = new String[]{"TAPTAP_LOGIN", "XD_LOGIN", "unknown", "APPLE_LOGIN"};
        assertArrayEquals(new Entry[]{TAPTAP, APPLE}, LoginEntriesUtils.resolveLoginEntriesSequence(config));
    }

    @Test
    public void hideFlagsAndWithoutEntriesRemoveEntries() {
        LoginEntriesUtils.Config config = new LoginEntriesUtils.Config();
        config.loginEntriesSequence = new String[]{"WX_LOGIN", "TAPTAP_LOGIN", "GUEST_LOGIN", "APPLE_LOGIN", "QQ_LOGIN"};
        config.hideWX = true;
        config.hideApple = true;
        assertArrayEquals(new Entry[]{TAPTAP, GUEST, QQ}, LoginEntriesUtils.resolveLoginEntriesSequence(config));
        config.hideQQ = true;
        config.hideGuester = true;
        config.hideTapTap = true;
        assertArrayEquals(new Entry[0], LoginEntriesUtils.resolveLoginEntriesSequence(config));

        config = new LoginEntriesUtils.Config();
        config.withoutEntries = new String[]{"GUEST_LOGIN", "WX_LOGIN"};
        assertArrayEquals(new Entry[]{TAPTAP, APPLE, QQ}, LoginEntriesUtils.resolveLoginEntriesSequence(config));
    }
}
