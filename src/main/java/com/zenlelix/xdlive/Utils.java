package com.zenlelix.xdlive;

import android.content.Context;

/**
 * Screen sizes and resource look-ups by name for the XDLive panel.
 */
public class Utils {

    public static int dip2px(Context context, int dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    public static int getDrawable(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
