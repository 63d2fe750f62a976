package com.taptap.sdk.board;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taptap.sdk.AppExecutors;
import com.taptap.sdk.Logger;
import com.taptap.sdk.TapTapSdk;
import com.taptap.sdk.entity.AppBoardArticle;
import com.taptap.sdk.forum.JavaScriptBridgeWebView;
import com.taptap.sdk.net.ApiClient;
import com.taptap.sdk.widget.refresh.PullRefreshLayout;
import com.taptap.sdk.widget.refresh.RefreshFooter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppBoardFragment extends Fragment {

    private FrameLayout rootLayout;

    private View indicatorView;
    private ImageView backButton;
    private ImageView closeButton;
    private TextView titleView;

    private ListView listView;
    private PullRefreshLayout refreshLayout;
    private RefreshFooter refreshFooter;
    private JavaScriptBridgeWebView webView;

    private String appId = "";
    private String nextPageUrl = "";
    private List<AppBoardArticle> articles = new ArrayList<>();
    private AppBoardListAdapter listAdapter;

    private volatile boolean pageLoaded = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        appId = getArguments().getString("app_id");

        return inflater.inflate(AppExecutors.getLayoutId(getActivity(), "fragment_board"), container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootLayout = view.findViewById(AppExecutors.getId(getContext(), "root"));

        indicatorView = view.findViewById(AppExecutors.getId(getContext(), "indicator"));
        backButton = view.findViewById(AppExecutors.getId(getContext(), "back"));
        closeButton = view.findViewById(AppExecutors.getId(getContext(), "close"));
        titleView = view.findViewById(AppExecutors.getId(getContext(), "title"));

        // Init list view
        listView = view.findViewById(AppExecutors.getId(getContext(), "list"));
        refreshLayout = view.findViewById(AppExecutors.getId(getContext(), "pullRefresh"));
        refreshFooter = new RefreshFooter(getContext(), refreshLayout);
        refreshLayout.setFooterView(refreshFooter);

        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onLoadMore() {
                if (nextPageUrl != null && !nextPageUrl.equals(""))
                    loadNextPage();
                else
                    refreshLayout.finishLoading();
            }

            @Override
            public void onRefresh() {

            }
        });
        listAdapter = new AppBoardListAdapter(getContext(), articles);
        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int position, long id) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("uri", articles.get(position).getUri());
                } catch (JSONException | NullPointerException ex) {
                    ex.printStackTrace();
                }
                if (pageLoaded) {
                    webView.callHandler("redirectPageEvent", jsonObject.toString());
                    Logger.log(jsonObject.toString());
                } else {
                    Logger.log("https://web.example/bbs/sdk/entry-redirect?to=" + AppExecutors.urlEncode(jsonObject.toString().replace("\\", "")));
                    webView.loadUrl("https://web.example/bbs/sdk/entry-redirect?to=" + AppExecutors.urlEncode(jsonObject.toString().replace("\\", "")));
                }
                showDetail();
            }
        });

        // Init detail web view
        webView = view.findViewById(AppExecutors.getId(getContext(), "detail"));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                final WebView newWebView = new WebView(view.getContext());
                newWebView.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            ex.printStackTrace();
                        }
                        return true;
                    }
                });
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            // Video full screen
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                callback.onCustomViewHidden();
            }

            @Override
            public void onHideCustomView() {
            }
        });

        // Start the detail view off screen
        webView.setTranslationX(AppExecutors.getScreenWidth(getContext()));

        // Init url
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uri", "tapitk://forum/blank?app_id=" + appId);
        } catch (JSONException | NullPointerException ex) {
            ex.printStackTrace();
        }
        final String uriJson = jsonObject.toString();

        // Init button
        backButton.setAlpha(0.0f);
        backButton.setVisibility(View.INVISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pageLoaded) {
                    Logger.log(uriJson);
                    webView.callHandler("redirectPageEvent", uriJson);
                } else {
                    Logger.log("https://web.example/bbs/sdk/entry-redirect?to=" + AppExecutors.urlEncode(uriJson.replace("\\", "")));
                    webView.loadUrl("https://web.example/bbs/sdk/entry-redirect?to=" + AppExecutors.urlEncode(uriJson.replace("\\", "")));
                }
                hideDetail();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        // Load url
        final String userAgent = webView.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString("TapitkAndroid/0.1.5 " + userAgent);
        webView.loadUrl("https://web.example/bbs/sdk/entry-redirect?to=" + AppExecutors.urlEncode(uriJson.replace("\\", "")));
        webView.registerHandler("redirectPage", new JavaScriptBridgeWebView.MessageHandler() {
            @Override
            public void handle(Object data, JavaScriptBridgeWebView.MessageResponder responder) {
                if (data == null || !(data instanceof JSONObject))
                    return;

                try {
                    String uri = ((JSONObject) data).getString("uri");
                    TapTapSdk.openTapTapForum(getActivity(), appId, uri);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        webView.registerHandler("loadComplete", new JavaScriptBridgeWebView.MessageHandler() {
            @Override
            public void handle(Object data, JavaScriptBridgeWebView.MessageResponder responder) {
                pageLoaded = true;
                Logger.log("loadComplete");
            }
        });
        webView.registerHandler("getDeviceInfo", new JavaScriptBridgeWebView.MessageHandler() {
            @Override
            public void handle(Object data, JavaScriptBridgeWebView.MessageResponder responder) {
                try {
                    JSONObject deviceInfo = new JSONObject();
                    deviceInfo.put("PN", "Tapitk");
                    deviceInfo.put("VN", "0.1.5");
                    deviceInfo.put("LANG", Locale.getDefault().getLanguage());
                    deviceInfo.put("LOC", Locale.getDefault().getCountry());
                    deviceInfo.put("PLT", "Android");
                    deviceInfo.put("MANUFACTURER", Build.MANUFACTURER);
                    deviceInfo.put("MODEL", Build.MODEL);
                    deviceInfo.put("VERSION_RELEASE", Build.VERSION.RELEASE);
                    deviceInfo.put("VERSION_SDK_INT", Build.VERSION.SDK_INT);
                    deviceInfo.put("WIDTH", AppExecutors.pxToDp(getContext(), AppExecutors.getScreenWidth(getContext())));
                    responder.respond(deviceInfo.toString());
                } catch (JSONException | NullPointerException ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Init data
        loadFirstPage();
    }

    public void loadFirstPage() {
        final ApiClient.ResponseCallback<JSONObject> callback = new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                refreshLayout.finishLoading();
                try {
                    parseArticles(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable ex) {
                refreshLayout.finishLoading();
                refreshFooter.setHasMore(false);
            }
        };

        AppBoard.fetchArticles(callback);
    }

    public void loadNextPage() {
        final ApiClient.ResponseCallback<JSONObject> callback = new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                refreshLayout.finishLoading();
                try {
                    parseArticles(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable ex) {
                refreshLayout.finishLoading();
            }
        };

        ApiClient.get(nextPageUrl, null, callback);
    }

    public void parseArticles(JSONObject response) throws JSONException, NullPointerException {
        if (response == null || !response.has("success") || !response.getBoolean("success"))
            return;
        JSONObject data = response.getJSONObject("data");

        // Get article list
        JSONArray list = data.getJSONArray("list");
        for (int i = 0; i < list.length(); i ++) {
            JSONObject article = (JSONObject) list.get(i);
            AppBoardArticle articleData = new AppBoardArticle();

            if (article.has("id"))
                articleData.setId(article.getString("id"));
            if (article.has("title"))
                articleData.setTitle(article.getString("title"));
            if (article.has("summary"))
                articleData.setSummary(article.getString("summary"));
            if (article.has("banner"))
                articleData.setBanner(article.getString("banner"));
            if (article.has("uri"))
                articleData.setUri(article.getString("uri"));
            if (article.has("created_time"))
                articleData.setCreatedTime(article.getLong("created_time"));

            articles.add(articleData);
        }
        // Notify refresh
        listAdapter.notifyDataSetChanged();

        // Pass the newly loaded articles to the board
        if (list.length() > 0 && articles.size() > 0) {
            AppBoard.updateArticles(articles.subList(articles.size() - list.length(), articles.size()));
        }

        // Get next page url
        JSONObject paging = data.getJSONObject("paging");
        nextPageUrl = paging.optString("prev");
        if (nextPageUrl.equals(""))
            refreshFooter.setHasMore(false);
    }

    public void showDetail() {
        ObjectAnimator detailAnimator = ObjectAnimator.ofFloat(webView, "translationX", new float[]{0.f});
        ObjectAnimator indicatorAnimator = ObjectAnimator.ofFloat(indicatorView, "alpha", new float[]{0.0f});
        ObjectAnimator listAnimator = ObjectAnimator.ofFloat(listView, "translationX", new float[]{-AppExecutors.getScreenWidth(getContext()) / 3});
        ObjectAnimator backAnimator = ObjectAnimator.ofFloat(backButton, "alpha", new float[]{1.f});
        ObjectAnimator titleAnimator = ObjectAnimator.ofFloat(titleView, "translationX", new float[]{(AppExecutors.getScreenWidth(getContext()) / 2 - AppExecutors.dpToPx(getContext(), 65.0F))});

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(300);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.playTogether(detailAnimator, indicatorAnimator, listAnimator, titleAnimator, backAnimator);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                indicatorView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                backButton.setVisibility(View.VISIBLE);
            }
        });
        animatorSet.start();
    }

    public void hideDetail() {
        ObjectAnimator detailAnimator = ObjectAnimator.ofFloat(webView, "translationX", new float[]{AppExecutors.getScreenWidth(getContext())});
        ObjectAnimator indicatorAnimator = ObjectAnimator.ofFloat(indicatorView, "alpha", new float[]{1.f});
        ObjectAnimator listAnimator = ObjectAnimator.ofFloat(listView, "translationX", new float[]{0.f});
        ObjectAnimator backAnimator = ObjectAnimator.ofFloat(backButton, "alpha", new float[]{0.f});
        ObjectAnimator titleAnimator = ObjectAnimator.ofFloat(titleView, "translationX", new float[]{0.f});

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(300);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.playTogether(detailAnimator, indicatorAnimator, listAnimator, titleAnimator, backAnimator);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                backButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                indicatorView.setVisibility(View.VISIBLE);
            }
        });
        animatorSet.start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (webView != null && webView.getTranslationX() != 0) {
            webView.setTranslationX(AppExecutors.getScreenWidth(getContext()));
        }
    }

    // support-v4 r7 has no Fragment.getContext()
    public Context getContext() {
        return getActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.removeAllViews();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.setTag(null);
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }
    }

}
