package com.zenlelix.xdlive;

import android.content.Context;

import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.DensityUtil;

/**
 * Screen sizes and resource look-ups by name for the XDLive panel (the XD SDK's helpers).
 */
public class Utils {

    public static int dip2px(Context context, int dp) {
        return DensityUtil.dp2px(context, dp);
    }

    public static int getDrawable(Context context, String name) {
        return Res.drawable(context, name);
    }
}
