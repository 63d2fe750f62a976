package com.taptap.sdk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.taptap.sdk.board.AppBoardFragment;
import com.taptap.sdk.forum.ForumFragment;

/**
 * Hosts the forum or the app board screen, with the arguments they read ("app_id", "uri").
 */
public class TapTapActivity extends FragmentActivity {
    static final String EXTRA_PAGE = "page";
    static final String PAGE_FORUM = "forum";
    static final String PAGE_BOARD = "board";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppExecutors.getLayoutId(this, "sdk_activity_container"));
        if (savedInstanceState != null) {
            return;
        }
        Fragment fragment = PAGE_BOARD.equals(getIntent().getStringExtra(EXTRA_PAGE))
                ? new AppBoardFragment() : new ForumFragment();
        Bundle args = new Bundle();
        args.putString("app_id", getIntent().getStringExtra("app_id"));
        args.putString("uri", getIntent().getStringExtra("uri"));
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(AppExecutors.getId(this, "taptap_sdk_container"), fragment)
                .commit();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(AppExecutors.getId(this, "taptap_sdk_container"));
        if (fragment instanceof ForumFragment && ((ForumFragment) fragment).handleBackPress()) {
            return;
        }
        super.onBackPressed();
    }
}
