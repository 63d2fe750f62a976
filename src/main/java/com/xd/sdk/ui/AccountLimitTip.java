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
 * 防沉迷提示：2 未实名时长用完，5 实名时长用完，6 充值限制
 * 时长提示在登录后关闭，充值限制点击按钮关闭并回调18
 */
public class AccountLimitTip {

    public static final String ACTION_DISMISS = "xd.dismiss.account.limit";
    private static final int TYPE_PURCHASE_LIMIT = 6;
    // 正在显示的时长提示，不重复弹出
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
