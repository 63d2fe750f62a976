package com.xd.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * SDK activity基类，无标题栏
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }
}
