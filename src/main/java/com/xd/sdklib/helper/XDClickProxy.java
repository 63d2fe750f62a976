package com.xd.sdklib.helper;

import android.os.SystemClock;
import android.view.View;

/**
 * 防止快速重复点击
 */
public class XDClickProxy implements View.OnClickListener {

    private static final long MIN_CLICK_INTERVAL = 500;

    private final View.OnClickListener origin;
    private long lastClickTime = -MIN_CLICK_INTERVAL;

    public XDClickProxy(View.OnClickListener origin) {
        this.origin = origin;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        if (now - lastClickTime >= MIN_CLICK_INTERVAL) {
            lastClickTime = now;
            origin.onClick(v);
        }
    }
}
