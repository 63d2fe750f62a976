package com.taptap.sdk.widget.refresh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.taptap.sdk.AppExecutors;

/**
 * The list's footer: a loading indicator while there is more to load.
 */
public class RefreshFooter extends FrameLayout {
    private final PullRefreshLayout refreshLayout;
    private final View loadingView;

    public RefreshFooter(Context context, PullRefreshLayout refreshLayout) {
        super(context);
        this.refreshLayout = refreshLayout;
        LayoutInflater.from(context).inflate(AppExecutors.getLayoutId(context, "taptap_refresh_view"), this, true);
        loadingView = findViewById(AppExecutors.getId(context, "loading"));
    }

    public void setHasMore(boolean hasMore) {
        loadingView.setVisibility(hasMore ? View.VISIBLE : View.GONE);
        refreshLayout.setHasMore(hasMore);
    }
}
