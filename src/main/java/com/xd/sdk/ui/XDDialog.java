package com.xd.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * SDK带边框的弹窗，setContentView填充container
 */
public class XDDialog extends Dialog {

    private ViewGroup container;

    public XDDialog(Context context) {
        super(context, Res.style("dialog"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpFrame();
    }

    @Override
    public void setContentView(int layoutResID) {
        // show()之前调用时onCreate尚未执行，先填充边框
        setUpFrame();
        container.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResID, container, true);
    }

    // 边框只填充一次
    private void setUpFrame() {
        if (container == null) {
            super.setContentView(Res.layout(getContext(), "xdsdk__dialog"));
            container = (ViewGroup) findViewById("container");
        }
    }

    public View findViewById(String name) {
        return findViewById(Res.id(getContext(), name));
    }
}
