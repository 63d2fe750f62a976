package com.taptap.sdk.widget.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * Holds a list: pulling it down from its top asks for a refresh, scrolling to its end asks for more
 * (while there is more and no load is running; {@link #finishLoading()} ends a load).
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
    private float downY;

    public PullRefreshLayout(Context context) {
        super(context);
    }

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

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                boolean atTop = listView == null || !listView.canScrollVertically(-1);
                if (atTop && ev.getY() - downY > ViewConfiguration.get(getContext()).getScaledTouchSlop() * 4
                        && !loading && onRefreshListener != null) {
                    onRefreshListener.onRefresh();
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
