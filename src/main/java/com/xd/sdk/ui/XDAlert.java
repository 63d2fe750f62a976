package com.xd.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * SDK提示框，点击按钮关闭后执行回调
 */
public class XDAlert {

    public static void alert(Context context, String message) {
        alert(context, message, "确定", null);
    }

    public static void alert(Context context, String message, String button, View.OnClickListener onClick) {
        alert(context, message, button, onClick, false);
    }

    public static void alert(Context context, String message, String button, View.OnClickListener onClick,
                             boolean cancelable) {
        alert(context, message, null, button, null, onClick, cancelable);
    }

    // 按钮文字为空时不显示
    public static void alert(Context context, String message, String left, String right,
                             View.OnClickListener onLeft, View.OnClickListener onRight, boolean cancelable) {
        final Dialog dialog = new Dialog(context, Res.style("dialog"));
        dialog.setContentView(Res.layout(context, "alert_container"));
        dialog.setCancelable(cancelable);
        ((TextView) dialog.findViewById(Res.id(context, "tv_alert_content"))).setText(message);
        setUpButton(dialog, (Button) dialog.findViewById(Res.id(context, "bt_alert_negative")), left, onLeft);
        setUpButton(dialog, (Button) dialog.findViewById(Res.id(context, "bt_alert_positive")), right, onRight);
        dialog.show();
    }

    private static void setUpButton(final Dialog dialog, Button button, String text,
                                     final View.OnClickListener onClick) {
        if (text == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (onClick != null) {
                    onClick.onClick(v);
                }
            }
        });
    }
}
