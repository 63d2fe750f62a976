package com.xd.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * The base of the SDK's activities: windows without a title bar.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }
}
