/*
 * Hosts a web page in a JavaScript-bridge WebView and lets that page drive native behaviour.
 * onCreateView reads the app id and optional uri from the arguments. onViewCreated binds the
 * views, registers the bridge handlers and loads an entry URL built from those two values. Bridge
 * handlers that change views post numbered messages to ForumHandler, so the change runs on the
 * main looper. Login, token, device-info and analytics handlers answer through the bridge callback
 * with JSON strings. File picks and login results both return through onActivityResult, told apart
 * by request code 10000, and onDestroy drops pending messages and tears down the WebView.
 */
package com.taptap.sdk.forum;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.taptap.sdk.AccessToken;
import com.taptap.sdk.CallBackManager;
import com.taptap.sdk.LoginManager;
import com.taptap.sdk.LoginResponse;
import com.taptap.sdk.TapTapLoginCallback;
import com.taptap.sdk.TapTapSdk;
import com.taptap.sdk.AppExecutors;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumFragment extends Fragment {

    /**
     * Set once in onViewCreated, before any bridge handler or keyboard listener that posts to it
     * is registered.
     */
    private ForumHandler handler;

    /**
     * Holds the fragment only weakly, so messages still queued after the fragment is released do
     * not keep it alive. Each case checks the referent for null and drops the message once the
     * fragment has been collected.
     */
    private static class ForumHandler extends Handler {
        private final WeakReference<ForumFragment> fragmentRef;

        ForumHandler(ForumFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        // 16/17: hide/show close button, 18/19: hide/show action sheet button,
        // 20/21: hide/show loading, 48/49: keyboard opened/closed
        @Override
        public void handleMessage(Message msg) {
            ForumFragment fragment = fragmentRef.get();
            switch (msg.what) {
                case 17:
                    if (fragment != null) {
                        fragment.closeButton.setVisibility(View.VISIBLE);
                    }
                    break;
                case 16:
                    if (fragment != null) {
                        fragment.closeButton.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 19:
                    if (fragment != null) {
                        fragment.otherButton.setVisibility(View.VISIBLE);
                    }
                    break;
                case 18:
                    if (fragment != null) {
                        fragment.otherButton.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 20:
                    if (fragment != null) {
                        fragment.loadingBar.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 21:
                    if (fragment != null) {
                        fragment.loadingBar.setVisibility(View.VISIBLE);
                    }
                    break;
                // Keyboard messages pass the new state to the page as {"type": "open"} or {"type":
                // "close"} through the page-side addKeyboardListener handler.
                case 48: {
                    if (fragment != null) {
                        JSONObject data = new JSONObject();
                        try {
                            data.put("type", "open");
                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }
                        fragment.webView.callHandlerWithData("addKeyboardListener", data);
                    }
                }
                break;
                case 49: {
                    if (fragment != null) {
                        JSONObject data = new JSONObject();
                        try {
                            data.put("type", "close");
                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }
                        fragment.webView.callHandlerWithData("addKeyboardListener", data);
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Created at the end of registerJsHandlers; it turns layout changes into messages 48 and 49.
     */
    private KeyboardVisibilityHelper keyboardHelper;

    /**
     * Filled from the arguments in onCreateView; a null or empty uri makes onViewCreated load the
     * default entry page for appId.
     */
    private String appId = "";
    private String uri = "";
    private JavaScriptBridgeWebView webView;
    private ImageButton closeButton;
    private ImageButton otherButton;
    private ProgressBar loadingBar;
    private RelativeLayout forumContainer;
    private FrameLayout rootLayout;

    private ValueCallback<Uri> filePathCallback;//5.0之前用的是ValueCallback<Uri>，之后用的是ValueCallback<Uri[]>
    /**
     * Set by onShowFileChooser and cleared once a result is delivered, so each chooser request
     * gets exactly one answer.
     */
    private ValueCallback<Uri[]> filePathCallbacks;

    // callback manager for login results
    CallBackManager callbackManager = null;

    /**
     * Expects arguments holding app_id and uri. The layout is looked up by name through
     * AppExecutors rather than by a generated resource id.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        appId = args.getString("app_id");
        uri = args.getString("uri");
        return inflater.inflate(AppExecutors.getLayoutId(getActivity(), "fragment_forum"), container, false);
    }

    /**
     * Order matters here. The handler must exist before the bridge handlers and the keyboard
     * listener that post to it are registered. The views must be found before registerJsHandlers,
     * whose chrome client uses rootLayout and forumContainer.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        handler = new ForumHandler(this);

        //下面这个方法解决的问题：当webview或editText点击一个输入框时，输入法是被覆盖在apk上面，而不是推出在apk下面
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        webView = view.findViewById(AppExecutors.getViewId(getActivity(), "webview"));
        rootLayout = view.findViewById(AppExecutors.getViewId(getActivity(), "root"));
        forumContainer = view.findViewById(AppExecutors.getViewId(getActivity(), "sdk_fg_forum_container"));
        closeButton = view.findViewById(AppExecutors.getViewId(getActivity(), "close"));
        otherButton = view.findViewById(AppExecutors.getViewId(getActivity(), "other"));
        loadingBar = view.findViewById(AppExecutors.getViewId(getActivity(), "loading"));


        // Closing finishes the whole host activity, not just this fragment.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        // The action-sheet button has no native action of its own; it only notifies the page
        // through the onActionSheetButtonClick bridge handler.
        otherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.callHandler("onActionSheetButtonClick");
            }
        });

        registerJsHandlers();

        // mark user agent
        webView.getSettings().setUserAgentString("TapitkAndroid/0.1.5 " + webView.getSettings().getUserAgentString());

        // entry
        String entry = null;
        // With no uri, the entry is the per-app forum root, and the app id becomes the last path
        // segment.
        if (null == uri || uri.equals("")) {
            entry = String.format("https://forum.example/bbs/sdk/%s/", appId);
        } else {

            // Otherwise the uri is wrapped as JSON {"uri": ...}, backslashes are stripped and the
            // result is passed through AppExecutors.encode into the to parameter of
            // entry-redirect. For example, uri a/b serialises as {"uri":"a\/b"}, because
            // JSONObject escapes slashes, and becomes {"uri":"a/b"} before encoding. Backslashes
            // that were already in the uri are removed as well.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("uri", uri);
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }

            entry = String.format("https://forum.example/bbs/sdk/%s%s",
                    "entry-redirect?to=",
                    AppExecutors.encode(jsonObject.toString().replace("\\", "")));
        }

        webView.loadUrl(entry);
    }

    /**
     * Lets the host activity send the back key into the page history first. It returns false when
     * there is no history, or when the WebView is absent, so the caller can fall back to its own
     * back behaviour.
     */
    public boolean handleBackPress() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }


    /**
     * Page script looks up handlers by name; each one answers through callBack when the page
     * expects a value. callbackManager is created here because getOauthInfo registers its login
     * callback against it and onActivityResult forwards non-file results to it.
     */
    private void registerJsHandlers() {
        callbackManager = CallBackManager.Factory.create();


        // The page reports that it finished loading; this reuses message 20, the same message
        // hideLoading sends.
        webView.registerHandler("loadComplete", new JavaScriptBridgeWebView.BridgeHandler() {
            @Override
            public void handle(Object data, JavaScriptBridgeWebView.ResponseCallback callBack) {
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(20));
                }
            }
        });


        // Never starts a login. A login in progress, a current token, or neither maps to an error
        // JSON or a token JSON.
        webView.registerHandler("getOauthInfoSilent", new JavaScriptBridgeWebView.BridgeHandler() {
            @Override
            public void handle(Object data, JavaScriptBridgeWebView.ResponseCallback callBack) {
                // if is logining
                if (LoginManager.getInstance().isLogining()) {
                    callBack.respond(buildErrorJson("still login now"));
                    return;
                }

                // if has token or error
                if (AccessToken.getCurrentAccessToken() != null) {
                    callBack.respond(buildTokenJson(AccessToken.getCurrentAccessToken()));
                } else {
                    callBack.respond(buildErrorJson("no access token"));
                }
            }
        });

        // Works like getOauthInfoSilent, but with no token it starts an interactive login. The
        // bridge callback is answered later from the login callback, which is why callBack is
        // final. The login result arrives in onActivityResult and reaches that callback through
        // callbackManager.
        webView.registerHandler("getOauthInfo", new JavaScriptBridgeWebView.BridgeHandler() {
            @Override
            public void handle(Object data, final JavaScriptBridgeWebView.ResponseCallback callBack) {
                // if is logining
                if (LoginManager.getInstance().isLogining()) {
                    callBack.respond(buildErrorJson("still login now"));
                    return;
                }

                // if has token
                if (AccessToken.getCurrentAccessToken() != null) {
                    callBack.respond(buildTokenJson(AccessToken.getCurrentAccessToken()));
                    return;
                }

                // login
                LoginManager.getInstance().registerCallback(callbackManager, new TapTapLoginCallback<LoginResponse>() {
                    @Override
                    public void onSuccess(LoginResponse loginResult) {
                        // On success the token is read again from AccessToken rather than taken
                        // from loginResult.
                        callBack.respond(buildTokenJson(AccessToken.getCurrentAccessToken()));
                    }

                    @Override
                    public void onCancel() {
                        callBack.respond(buildErrorJson("cancel"));
                    }

                    @Override
                    public void onError(Throwable error) {
                        callBack.respond(buildErrorJson(error.toString()));
                    }
                });

                LoginManager.getInstance().logInWithReadPermissions(ForumFragment.this, "public_profile");
            }
        });


        // Always answers with a fixed ok status once logout returns.
        webView.registerHandler("logout", new JavaScriptBridgeWebView.BridgeHandler() {
            @Override
            public void handle(Object data, JavaScriptBridgeWebView.ResponseCallback callBack) {
                // logout
                LoginManager.getInstance().logout();

                // javascript response
                callBack.respond("{\"status\":\"ok\"}");
            }
        });

        webView.registerHandler("showCloseButton", new JavaScriptBridgeWebView.BridgeHandler() {
            @Override
            public void handle(Object data, JavaScriptBridgeWebView.ResponseCallback callBack) {
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(17));
                }
            }
        });

        // Expects {"duration": milliseconds}. It cancels any pending re-show, hides the button now
        // and schedules it to show again after duration, so a second call restarts the timer. For
        // example, duration 3000 keeps the button hidden for about three seconds. Data that is not
        // a JSONObject, or has no duration key, leaves the button as it is.
        webView.registerHandler("hideCloseButton", new JavaScriptBridgeWebView.BridgeHandler() {
            @Override
            public void handle(Object data, JavaScriptBridgeWebView.ResponseCallback callBack) {
                if (!(data instanceof JSONObject)) {
                    return;
                }
                if (null == handler) {
                    return;
                }
                try {
                    int duration = ((JSONObject) data).getInt("duration");

                    handler.removeMessages(17);
                    handler.sendMessage(handler.obtainMessage(16));
                    handler.sendMessageDelayed(handler.obtainMessage(17), duration);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        webView.registerHandler("showActionSheetButton", new JavaScriptBridgeWebView.BridgeHandler() {
            @Override
            public void handle(Object data, JavaScriptBridgeWebView.ResponseCallback callBack) {
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(19));
                }
            }
        });

        webView.registerHandler("hideActionSheetButton", new JavaScriptBridgeWebView.BridgeHandler() {
            @Override
            public void handle(Object data, JavaScriptBridgeWebView.ResponseCallback callBack) {
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(18));
                }
            }
        });

        webView.registerHandler("hideLoading", new JavaScriptBridgeWebView.BridgeHandler() {
            @Override
            public void handle(Object data, JavaScriptBridgeWebView.ResponseCallback callBack) {
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(20));
                }
            }
        });

        webView.registerHandler("showLoading", new JavaScriptBridgeWebView.BridgeHandler() {
            @Override
            public void handle(Object data, JavaScriptBridgeWebView.ResponseCallback callBack) {
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(21));
                }
            }
        });

        webView.registerHandler("getDeviceInfo", new JavaScriptBridgeWebView.BridgeHandler() {
            @Override
            public void handle(Object data, JavaScriptBridgeWebView.ResponseCallback callBack) {
                callBack.respond(buildDeviceInfoJson());
            }
        });

        // Expects {"eventName": ..., "properties": {...}}. Data that is not an object, or lacks
        // either key, throws, and the error text is returned to the page. A successful call sends
        // no response.
        webView.registerHandler("sendAnalyticsEvent", new JavaScriptBridgeWebView.BridgeHandler() {
            @Override
            public void handle(Object data, JavaScriptBridgeWebView.ResponseCallback callBack) {
                try {
                    JSONObject jsonObject = (JSONObject) data;
                    String eventName = jsonObject.getString("eventName");
                    JSONObject properties = jsonObject.getJSONObject("properties");
                    trackEvent(eventName, properties);
                } catch (Exception e) {
                    if (callBack != null) {
                        callBack.respond(buildErrorJson(e.getLocalizedMessage()));
                    }
                }
            }
        });

        // Lists every registered handler name under the key name, so the page can check which
        // calls this host supports.
        webView.registerHandler("supportHandlers", new JavaScriptBridgeWebView.BridgeHandler() {
            @Override
            public void handle(Object data, JavaScriptBridgeWebView.ResponseCallback callBack) {
                JSONObject result = new JSONObject();
                try {
                    JSONArray names = new JSONArray();
                    for (String name : webView.getRegisteredHandlerNameList()) {
                        names.put(name);
                    }
                    result.put("name", names);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                callBack.respond(result);
            }

        });

        /**
         * handle new windows, file chooser and full-screen custom views
         */
        webView.setWebChromeClient(new WebChromeClient() {

            // Only one custom full-screen view is shown at a time; these fields hold that view and
            // its callback until onHideCustomView.
            private View customView;
            private CustomViewCallback customViewCallback;

            // Each new window the page opens gets a throwaway WebView that catches the URL it
            // would load and hands it to an external app through ACTION_VIEW. Returning true from
            // shouldOverrideUrlLoading stops that WebView from loading the page itself. The
            // transport hand-off with sendToTarget is what connects the new WebView to the
            // request.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView newWebView = new WebView(view.getContext());
                newWebView.setWebViewClient(new WebViewClient() {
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

            // Stores the callback for onActivityResult and returns true, so this fragment takes
            // responsibility for calling it exactly once.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                filePathCallbacks = filePathCallback;
                ForumFragment.this.openFileChooser();
                return true;
            }


            // A second request while one view is showing is refused at once through its callback.
            // Otherwise the view is added to rootLayout, the WebView and the button container are
            // hidden, and the view is brought to the front.
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);

                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }

                customView = view;
                rootLayout.addView(customView);
                webView.setVisibility(View.GONE);
                forumContainer.setVisibility(View.GONE);
                customView.setVisibility(View.VISIBLE);
                customView.bringToFront();
                customViewCallback = callback;
            }

            // Undoes onShowCustomView and clears customView, so a later request can be shown.
            @Override
            public void onHideCustomView() {
                if (customView == null) {
                    return;
                }

                rootLayout.removeView(customView);
                webView.setVisibility(View.VISIBLE);
                forumContainer.setVisibility(View.VISIBLE);
                customViewCallback.onCustomViewHidden();
                customView = null;
                super.onHideCustomView();
            }
        });

        // Returning false leaves every key event to the default handling.
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                return false;
            }
        });

        // The listener posts 48 when the keyboard appears and 49 when it goes away, so the page is
        // notified on the handler's thread.
        keyboardHelper = new KeyboardVisibilityHelper().attachToFragment(this).setListener(new KeyboardVisibilityHelper.KeyboardVisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                if (null == handler) {
                    return;
                }
                if (visible) {//show
                    handler.sendMessage(handler.obtainMessage(48));

                } else {//hide
                    handler.sendMessage(handler.obtainMessage(49));
                }
            }

        });


    }


    /**
     * Opens a system chooser for one openable image. Request code 10000 is how onActivityResult
     * tells file picks apart from login results.
     */
    private void openFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Image Chooser"), 10000);
    }


    /**
     * A cancelled or empty pick yields null, so the page's callback is still answered and its file
     * input is released. Any other request code goes to callbackManager for the login started by
     * getOauthInfo.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //handle file chooser result
        if (requestCode == 10000) {
            if (null == filePathCallback && filePathCallbacks == null) return;
            Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
            if (filePathCallbacks != null) {
                deliverFileChooserResult(requestCode, resultCode, data);
            } else if (filePathCallback != null) {
                filePathCallback.onReceiveValue(result);
                filePathCallback = null;
            }
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds the Uri[] for the array callback. A cancel yields null. Otherwise each ClipData item
     * becomes an entry, but a non-null data string replaces that array with a single Uri. For
     * example, two images picked with no data string give two entries.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void deliverFileChooserResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10000 && filePathCallbacks != null) {
            Uri[] result = null;
            if (resultCode == Activity.RESULT_OK && data != null) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();

                if (clipData != null) {
                    result = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        result[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    result = new Uri[]{Uri.parse(dataString)};
            }
            filePathCallbacks.onReceiveValue(result);
            filePathCallbacks = null;
        }
    }


    /**
     * Re-applies the button margins for the new orientation, converting dp by density and
     * truncating. For example, at density 2.75 a 9 dp top margin becomes 24 px. Any other
     * orientation leaves the margins unchanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        float density = getContext().getResources().getDisplayMetrics().density;

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ViewGroup.MarginLayoutParams closeParams = (ViewGroup.MarginLayoutParams) closeButton.getLayoutParams();
            closeParams.setMargins(0, (int) (density * 9), (int) (density * 10), 0);
            closeParams.setMarginEnd((int) (density * 10));
            closeButton.setLayoutParams(closeParams);
            ViewGroup.MarginLayoutParams otherParams = (ViewGroup.MarginLayoutParams) otherButton.getLayoutParams();
            otherParams.setMargins(0, (int) (density * 10), (int) (density * 14), 0);
            otherParams.setMarginEnd((int) (density * 14));
            otherButton.setLayoutParams(otherParams);

        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ViewGroup.MarginLayoutParams closeParams = (ViewGroup.MarginLayoutParams) closeButton.getLayoutParams();
            closeParams.setMargins(0, (int) (density * 3), (int) (density * 20), 0);
            closeParams.setMarginEnd((int) (density * 20));
            closeButton.setLayoutParams(closeParams);
            ViewGroup.MarginLayoutParams otherParams = (ViewGroup.MarginLayoutParams) otherButton.getLayoutParams();
            otherParams.setMargins(0, (int) (density * 4), (int) (density * 14), 0);
            otherParams.setMarginEnd((int) (density * 14));
            otherButton.setLayoutParams(otherParams);
        }
    }


    // support-v4 r7 has no Fragment.getContext()
    public Context getContext() {
        // Returns null once the fragment is detached from its activity.
        return getActivity();
    }

    /**
     * Pending delayed messages, such as the re-show queued by hideCloseButton, are dropped first,
     * so none fires after teardown. The WebView is detached from its parent before destroy(). The
     * field is then nulled, so handleBackPress returns false afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        if (webView != null) {
            webView.removeAllViews();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.setTag(null);
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }
    }


    /**
     * Passes the event by reflection to two optional analytics classes, each through a static
     * onEvent(String, JSONObject). If a class or method is absent, the exception is printed and
     * the other class is still tried, so neither one is a compile-time dependency.
     */
    private void trackEvent(String eventName, JSONObject properties) {
        try {
            // TyrantDB
            Class tyrantDb = Class.forName("com.zenlelix.tyrantdb.TyrantdbGameTracker");
            Method onEventMethod = tyrantDb.getMethod("onEvent", String.class, JSONObject.class);
            onEventMethod.invoke(null, eventName, properties);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class tapDb = Class.forName("com.tapdb.sdk.TapDB");
            Method onEventMethod = tapDb.getMethod("onEvent", String.class, JSONObject.class);
            onEventMethod.invoke(null, eventName, properties);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Produces {"err": content} for the page; if building it fails, the page gets an empty object.
     */
    private String buildErrorJson(String content) {
        try {
            JSONObject object = new JSONObject();
            object.put("err", content);
            return object.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "{}";
    }

    /**
     * Fields are copied straight from the token, and relogin is always true.
     */
    private String buildTokenJson(AccessToken accessToken) {
        try {
            JSONObject object = new JSONObject();
            object.put("client_id", TapTapSdk.getClientId());
            object.put("kid", accessToken.kid);
            object.put("access_token", accessToken.access_token);
            object.put("mac_key", accessToken.mac_key);
            object.put("relogin", true);
            return object.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "{}";
    }

    /**
     * VERSION_RELEASE carries the SDK level number, for example 28, not the release name.
     * ORIENTATION is the raw Configuration constant, 1 for portrait and 2 for landscape.
     */
    private String buildDeviceInfoJson() {
        try {
            JSONObject object = new JSONObject();
            object.put("PN", "TapTap");
            object.put("VN", "0.1.5");
            object.put("LANG", Locale.getDefault().toString());
            object.put("LOC", Locale.getDefault().getCountry());
            object.put("PLT", "Android");
            object.put("MANUFACTURER", Build.MANUFACTURER);
            object.put("MODEL", Build.MODEL);
            object.put("VERSION_RELEASE", String.format(Locale.getDefault(), "%d", android.os.Build.VERSION.SDK_INT));
            object.put("ORIENTATION", String.valueOf(getOrientation()));
            return object.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "{}";
    }

    private int getOrientation() {
        return getResources().getConfiguration().orientation;
    }
}
