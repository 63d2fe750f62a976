package com.taptap.sdk.board;

import android.content.SharedPreferences;

import com.taptap.sdk.AccessToken;
import com.taptap.sdk.TapTapSdk;
import com.taptap.sdk.entity.AppBoardArticle;
import com.taptap.sdk.error.TapTapException;
import com.taptap.sdk.net.ApiClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The game's app board: its articles, and how many of the newest ones the player has not read yet.
 * Articles count as read once the board has shown them ({@link #updateArticles}).
 */
public class AppBoard {

    public interface AppBoardStatusHandler {
        void onSuccess(int unread);

        void onFailed(Throwable ex);
    }

    private static final String READ_KEY = "app_board_read";

    private static AppBoardStatusHandler statusHandler;

    public static void setAppBoardStatusHandler(AppBoardStatusHandler handler) {
        statusHandler = handler;
    }

    public static void queryAppBoardStatus() {
        final AppBoardStatusHandler handler = statusHandler;
        if (handler == null) {
            return;
        }
        fetchArticles(new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject data = response.optJSONObject("data");
                JSONArray list = data == null ? null : data.optJSONArray("list");
                if (!response.optBoolean("success") || list == null) {
                    handler.onFailed(new TapTapException(response.toString(), -1));
                    return;
                }
                Set<String> read = readIds();
                int unread = 0;
                for (int i = 0; i < list.length(); i++) {
                    JSONObject article = list.optJSONObject(i);
                    if (article != null && !read.contains(article.optString("id"))) {
                        unread++;
                    }
                }
                handler.onSuccess(unread);
            }

            @Override
            public void onFailure(Throwable ex) {
                handler.onFailed(ex);
            }
        });
    }

    public static void fetchArticles(ApiClient.ResponseCallback<JSONObject> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("client_id", TapTapSdk.getClientId());
        ApiClient.get("https://api.example/app-board/v1/list", params, callback);
    }

    /** Marks these articles read. */
    public static void updateArticles(List<AppBoardArticle> articles) {
        SharedPreferences preferences = AccessToken.preferences();
        if (preferences == null) {
            return;
        }
        Set<String> read = readIds();
        for (AppBoardArticle article : articles) {
            if (article.getId() != null) {
                read.add(article.getId());
            }
        }
        preferences.edit().putStringSet(READ_KEY, read).apply();
    }

    private static Set<String> readIds() {
        SharedPreferences preferences = AccessToken.preferences();
        return new HashSet<>(preferences == null ? new HashSet<String>()
                : preferences.getStringSet(READ_KEY, new HashSet<String>()));
    }
}
