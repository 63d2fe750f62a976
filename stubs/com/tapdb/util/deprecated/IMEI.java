// Stand-in for TapDB's IMEI helper (com.tapdb.util.deprecated.IMEI, the maker's, not served), reached by
// reflection from com.xd.sdklib.helper.AndNativeInfo. It reads the device IMEI where the app may;
// otherwise (no permission, no phone) there is none: "".
package com.tapdb.util.deprecated;

import android.content.Context;
import android.telephony.TelephonyManager;

public class IMEI {
    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm == null ? null : tm.getImei();
            return imei == null ? "" : imei;
        } catch (RuntimeException e) {
            return "";
        }
    }
}
