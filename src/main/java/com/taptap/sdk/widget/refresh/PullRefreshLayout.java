package com.taptap.sdk.widget.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * Holds a list: scrolling to its end asks for more (while there is more and no load is running;
 * {@link #finishLoading()} ends a load).
 */
public class PullRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onLoadMore();

        void onRefresh();
    }

    private OnRefreshListener onRefreshListener;
    private AbsListView listView;
    private boolean loading = false;
    private boolean hasMore = true;

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof AbsListView) {
                listView = (AbsListView) getChildAt(i);
                break;
            }
        }
        if (listView == null) {
            return;
        }
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadMore();
                }
            }
        });
    }

    public void setFooterView(View footerView) {
        if (listView instanceof ListView) {
            ((ListView) listView).addFooterView(footerView, null, false);
        }
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.onRefreshListener = listener;
    }

    public void finishLoading() {
        loading = false;
    }

    void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    private void loadMore() {
        if (loading || !hasMore || onRefreshListener == null) {
            return;
        }
        loading = true;
        onRefreshListener.onLoadMore();
    }
}
