package com.taptap.sdk.board;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taptap.sdk.AppExecutors;
import com.taptap.sdk.entity.AppBoardArticle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The board's article rows: title, summary and how long ago the article was posted.
 */
public class AppBoardListAdapter extends BaseAdapter {
    private final Context context;
    private final List<AppBoardArticle> articles;

    public AppBoardListAdapter(Context context, List<AppBoardArticle> articles) {
        this.context = context;
        this.articles = articles;
    }

    @Override
    public int getCount() {
        return articles.size();
    }

    @Override
    public Object getItem(int position) {
        return articles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(AppExecutors.getLayoutId(context, "taptap_app_board_article"), parent, false);
        }
        AppBoardArticle article = articles.get(position);
        ((TextView) view.findViewById(AppExecutors.getId(context, "title"))).setText(article.getTitle());
        ((TextView) view.findViewById(AppExecutors.getId(context, "content"))).setText(article.getSummary());
        ((TextView) view.findViewById(AppExecutors.getId(context, "created_time"))).setText(timeAgo(article.getCreatedTime()));
        return view;
    }

    private String timeAgo(long createdTime) {
        long seconds = System.currentTimeMillis() / 1000 - createdTime;
        if (seconds < 60) {
            return string("just_now");
        } else if (seconds < 3600) {
            return String.format(string("minutes_ago"), seconds / 60);
        } else if (seconds < 24 * 3600) {
            return String.format(string("hours_ago"), seconds / 3600);
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(createdTime * 1000));
    }

    private String string(String name) {
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }
}
