// Stand-in for the Ping++ SDK's Pingpp (com.pingplusplus.android, not served). Billing: createPayment
// starts the payment (Ping++'s PaymentActivity, which hands the charge to the paying app) for a result;
// nothing is paid here: what the paying app answers comes back as an activity result (a test delivers
// it) with the extras "pay_result" ("success", "cancel", "fail", "invalid"), "error_msg", "extra_msg".
package com.pingplusplus.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

public class Pingpp {
    public static final int REQUEST_CODE_PAYMENT = 1;
    public static boolean DEBUG = false;

    public static void createPayment(Activity activity, String charge) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(activity.getPackageName(),
                "com.pingplusplus.android.PaymentActivity"));
        intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", charge);
        activity.startActivityForResult(intent, REQUEST_CODE_PAYMENT);
    }
}
