package com.xd.sdklib.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XDUrlUtilTest {
    @Test
    public void queryParameters() {
        String url = "https://www.example/oauth/callback?Code=abc&state=a=b#token=t";
        assertEquals("abc", XDUrlUtil.getUrlParams(url, "Code"));
        assertEquals("a=b", XDUrlUtil.getUrlParams(url, "state"));
        assertNull(XDUrlUtil.getUrlParams(url, "token"));
        assertEquals("abc", XDUrlUtil.getUrlParams(true, url).get("code"));
        assertTrue(XDUrlUtil.getUrlParams(true, "https://www.example/no-query").isEmpty());
    }

    @Test
    public void fragmentParameters() {
        String url = "https://www.example/oauth/callback?code=abc#Access_Token=t1&expires_in=7200";
        assertEquals("t1", XDUrlUtil.getUrlFragment(url, "Access_Token"));
        assertEquals("7200", XDUrlUtil.getUrlFragment(url, "expires_in"));
        assertNull(XDUrlUtil.getUrlFragment(url, "code"));
        assertEquals("t1", XDUrlUtil.getUrlFragment(true, url).get("access_token"));
        assertTrue(XDUrlUtil.getUrlFragment(false, "https://www.example/?code=abc").isEmpty());
    }
}
