package com.xd.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.xd.sdk.ActivityManager;
import com.xd.xdsdk.OnResultListener;

/**
 * The anti-addiction / purchase-limit notice (layout dialog_guest_tip).
 * Type 2: an unverified user's play time is used up; 5: a real-named user's play time is used up;
 * 6: a purchase limit. The play-time notices stay until a login closes them (XDPlatform sends the
 * local broadcast "xd.dismiss.account.limit"); the purchase-limit notice has a button that closes it
 * and reports the failed payment (code 18) to the listener.
 */
public class AccountLimitTip {

    private static final String ACTION_DISMISS = "xd.dismiss.account.limit";
    private static final int TYPE_PURCHASE_LIMIT = 6;
    /** the play-time notice on screen; a second one is not opened over it */
    private static Dialog playTimeTip;

    public static void showAccountLimitTip(int type, String title, String desc, int x) {
        showAccountLimitTip(type, title, desc, null, x);
    }

    public static void showAccountLimitTip(int type, String title, final String desc,
                                           final OnResultListener listener, int x) {
        if (type != TYPE_PURCHASE_LIMIT && playTimeTip != null && playTimeTip.isShowing()) {
            return;
        }
        Activity activity = ActivityManager.getInstance().currentActivity();
        final Dialog dialog = new Dialog(activity, Res.style("dialog"));
        dialog.setContentView(Res.layout(activity, "dialog_guest_tip"));
        dialog.setCancelable(false);
        ((TextView) dialog.findViewById(Res.id(activity, "tv_guest_tip_title"))).setText(title);
        ((TextView) dialog.findViewById(Res.id(activity, "tv_guest_tip_content"))).setText(desc);

        View enter = dialog.findViewById(Res.id(activity, "bt_guest_tip_enter"));
        if (type == TYPE_PURCHASE_LIMIT) {
            enter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onResult(18, desc);
                    }
                }
            });
        } else {
            enter.setVisibility(View.GONE);
            playTimeTip = dialog;
        }

        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(activity);
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dialog.dismiss();
            }
        };
        broadcastManager.registerReceiver(receiver, new IntentFilter(ACTION_DISMISS));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                broadcastManager.unregisterReceiver(receiver);
            }
        });
        dialog.show();
    }
}
