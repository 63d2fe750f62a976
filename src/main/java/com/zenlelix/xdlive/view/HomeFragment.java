/*
 * Hosts a web page in a full-screen dialog and connects it to native code through a JavaScript
 * bridge. The views are built in code: a WebView with overlays stacked above it for fullscreen
 * video, a loading spinner, an error box with a retry button, and a close button. The page calls
 * named bridge handlers, registered in initWebView, to toggle those overlays, read a token, device
 * status and device info, clear cache and cookies, and send analytics events. Button clicks,
 * bridge callbacks and load errors post message codes to a HomeHandler, which applies them to the
 * views on its own thread. onCreateView builds views and reads the arguments, onViewCreated wires
 * everything and loads the page, and onDestroy unregisters and destroys what onViewCreated
 * created.
 */
package com.zenlelix.xdlive.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xd.xdsdk.XDSDK;
import com.zenlelix.xdlive.InvokeFuncService;
import com.zenlelix.xdlive.Utils;
import com.zenlelix.xdlive.XDLive;
import com.zenlelix.xdlive.view.widget.JavaScriptBridgeWebView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers should set the callback and orientation before the view is created, because
 * onViewCreated reads xdlOrientation and onActivityCreated fires the open callback.
 */
public class HomeFragment extends DialogFragment {
    /**
     * Message codes that HomeHandler switches on. Each SHOW/HIDE pair toggles one overlay, BLANK
     * empties the page and REFRESH reloads the home URL; only distinctness matters.
     */
    private static final int SHOW_CLOSE = 17;
    private static final int HIDE_CLOSE = 16;
    private static final int SHOW_LOADING = 19;
    private static final int HIDE_LOADING = 18;
    private static final int SHOW_ERROR = 21;
    private static final int HIDE_ERROR = 20;
    private static final int BLANK = 32;
    private static final int REFRESH = 33;
    /**
     * Close button size in dp, passed through Utils.dip2px before use as layout size.
     */
    private static final int CLOSE_BUTTON_WIDTH = 20;
    private static final int CLOSE_BUTTON_HEIGHT = 20;
    /**
     * Base address; getUrlExtra supplies the path that follows it, both on first load and on
     * REFRESH.
     */
    private final static String HOME_PAGE_URL = "https://xcc.zenlelix.com/";
    /**
     * Request code tagging the image picker launch, so onActivityResult ignores results meant for
     * other requests.
     */
    private final static int FILE_CHOOSER_RESULT_CODE = 10000;

    /**
     * Compared with XDLive.XDLiveOrientationLandscape in onViewCreated to decide whether to force
     * landscape; set only through setXDLiveOrientation.
     */
    private int xdlOrientation;
    private XDLive.XDLiveCallback xdLiveCallback;
    /**
     * Created in onViewCreated but added to InvokeFuncService only when the page signals
     * loadComplete; removed and nulled in onDestroy.
     */
    private InvokeFuncService.FuncHandler funcHandler;
    private RelativeLayout content;
    private LinearLayout errorContainer;
    private ImageView errorImage;
    private TextView errorMessage;
    private Button refreshButton;
    private JavaScriptBridgeWebView webview;
    private ProgressBar loading;
    private ImageButton closeButton;
    private FrameLayout videoContainer;
    /**
     * Created in onViewCreated, so bridge callbacks guard against null in case they fire before
     * then.
     */
    private HomeHandler handler;

    private String appID = "";
    private String token;
    private String url;
    /**
     * Set by the loadComplete bridge call; once true, main-frame load errors no longer replace the
     * page with the error box.
     */
    private boolean loadCompleted = false;
    /**
     * When true, onDestroyView puts the activity back to originalOrientation, which holds the
     * value captured before landscape was forced.
     */
    private boolean needAdjustOrientation = false;
    private int originalOrientation;

    /**
     * Legacy single-Uri chooser callback and the array form from onShowFileChooser; whichever is
     * set gets the pick in onActivityResult and is then cleared.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageAboveL;

    private DeviceStatusReceiver receiver;

    /**
     * Forwards battery and connectivity broadcasts to the fragment. The weak reference lets the
     * fragment be collected while the receiver is still registered; broadcasts arriving after that
     * are dropped.
     */
    private static class DeviceStatusReceiver extends BroadcastReceiver {
        private final WeakReference<HomeFragment> mFragmentWeRef;

        public DeviceStatusReceiver(HomeFragment fragment) {
            this.mFragmentWeRef = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            HomeFragment homeFragment = mFragmentWeRef.get();
            if (homeFragment == null) {
                return;
            }
            homeFragment.onDeviceStatusDidChange();
        }
    }

    /**
     * Relays requests from InvokeFuncService to the page's invokeFunc bridge handler and passes
     * the page's reply back to the service's listener.
     */
    private static class HomeFuncHandler implements InvokeFuncService.FuncHandler {
        private final WeakReference<HomeFragment> mFragmentWeRef;

        HomeFuncHandler(HomeFragment fragment) {
            this.mFragmentWeRef = new WeakReference<>(fragment);
        }

        @Override
        public void onInvoke(JSONObject request, final InvokeFuncService.OnFuncCallbackListener listener) {
            HomeFragment homeFragment = mFragmentWeRef.get();
            if (homeFragment == null) {
                return;
            }
            // If the fragment is gone the request is dropped and the listener is never called.
            homeFragment.webview.callHandler("invokeFunc", request, new JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback() {
                @Override
                public void onResult(Object result) {
                    // The page's reply is expected to be a JSON object, since it is cast straight
                    // to JSONObject.
                    listener.onFuncCallback((JSONObject) result);
                }
            });
        }
    }

    /**
     * Applies overlay changes posted as message codes. Holding the fragment weakly keeps queued or
     * delayed messages from pinning it; such messages are ignored once it is collected.
     */
    private static class HomeHandler extends Handler {
        private final WeakReference<HomeFragment> mFragmentWeRef;

        HomeHandler(HomeFragment fragment) {
            this.mFragmentWeRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            HomeFragment homeFragment = mFragmentWeRef.get();
            if (homeFragment == null) {
                return;
            }

            // INVISIBLE keeps each overlay's layout space, so showing it again causes no relayout.
            // Unknown codes fall to default and are ignored.
            switch (msg.what) {
                case SHOW_CLOSE:
                    homeFragment.closeButton.setVisibility(View.VISIBLE);
                    break;
                case HIDE_CLOSE:
                    homeFragment.closeButton.setVisibility(View.INVISIBLE);
                    break;
                case SHOW_LOADING:
                    homeFragment.loading.setVisibility(View.VISIBLE);
                    break;
                case HIDE_LOADING:
                    homeFragment.loading.setVisibility(View.INVISIBLE);
                    break;
                case SHOW_ERROR:
                    homeFragment.errorContainer.setVisibility(View.VISIBLE);
                    break;
                case HIDE_ERROR:
                    homeFragment.errorContainer.setVisibility(View.INVISIBLE);
                    break;
                case BLANK:
                    // Loads an empty page so the failed content is not left behind the error box.
                    homeFragment.webview.loadUrl("about:blank");
                    break;
                case REFRESH:
                    // Rebuilds the same address as the first load in onViewCreated, from the
                    // fragment's current appID and url.
                    homeFragment.webview.loadUrl(String.format("%s%s", HOME_PAGE_URL, getUrlExtra(homeFragment.appID, homeFragment.url)));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Children are added in z-order from bottom to top: WebView, video container, spinner, error
     * box, then close button. The close button therefore stays clickable above every other layer.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        content = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        content.setLayoutParams(contentParams);
        // Same dark gray as the WebView background, so the frame and the page area match before
        // content draws.
        content.setBackgroundColor(Color.rgb(51, 51, 51));

        webview = new JavaScriptBridgeWebView(getActivity());
        RelativeLayout.LayoutParams webviewParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        webview.setLayoutParams(webviewParams);
        webview.setBackgroundColor(Color.rgb(51, 51, 51));
        content.addView(webview);

        // Fills the parent above the WebView. It starts GONE and is shown only while
        // onShowCustomView has a fullscreen view in it.
        videoContainer = new FrameLayout(getActivity());
        RelativeLayout.LayoutParams videoContainerParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        videoContainer.setLayoutParams(videoContainerParams);
        content.addView(videoContainer);

        // Visible by default; it stays up until a HIDE_LOADING message arrives from loadComplete,
        // hideLoading or a load error.
        loading = new ProgressBar(getActivity());
        RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loading.setLayoutParams(loadingParams);
        loading.setBackgroundColor(Color.TRANSPARENT);
        content.addView(loading);

        {
            // Centered column of image, message and retry button. It starts INVISIBLE, and
            // SHOW_ERROR reveals it after a main-frame load error.
            errorContainer = new LinearLayout(getActivity());
            RelativeLayout.LayoutParams errContainerParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            errContainerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            errorContainer.setLayoutParams(errContainerParams);
            errorContainer.setGravity(Gravity.CENTER_HORIZONTAL);
            errorContainer.setOrientation(LinearLayout.VERTICAL);

            errorImage = new ImageView(getActivity());
            LinearLayout.LayoutParams errorIconParams = new LinearLayout.LayoutParams(
                    Utils.dip2px(getActivity(), 108),
                    Utils.dip2px(getActivity(), 108)
            );
            errorIconParams.setMargins(0, 0, Utils.dip2px(getActivity(), 10), 0);
            errorImage.setLayoutParams(errorIconParams);
            errorImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            errorImage.setPadding(0, 0, 0, 0);
            errorImage.setImageResource(Utils.getDrawable(getActivity(), "xdlive_error"));
            errorContainer.addView(errorImage);

            errorMessage = new TextView(getActivity());
            LinearLayout.LayoutParams errorMessageParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            errorMessageParams.setMargins(0, 0, 0, Utils.dip2px(getActivity(), 9));
            errorMessage.setLayoutParams(errorMessageParams);
            errorMessage.setText("数据加载失败，请重试");
            errorMessage.setTextColor(Color.WHITE);
            errorMessage.setTextSize(14);
            errorContainer.addView(errorMessage);

            // Rounded filled rectangle used as the retry button background; fill and 1px stroke
            // share one color.
            GradientDrawable style = new GradientDrawable();
            style.setShape(GradientDrawable.RECTANGLE);
            style.setColor(Color.rgb(225, 201, 0));
            style.setStroke(1, Color.rgb(225, 201, 0));
            style.setCornerRadius(15);

            // Its click listener is attached in onViewCreated, after the handler exists.
            refreshButton = new Button(getActivity());
            LinearLayout.LayoutParams refreshButtonParams = new LinearLayout.LayoutParams(
                    Utils.dip2px(getActivity(), 90),
                    Utils.dip2px(getActivity(), 32)

            );
            refreshButton.setLayoutParams(refreshButtonParams);
            refreshButton.setText("重试");
            refreshButton.setPadding(0, 0, 0, 0);
            refreshButton.setBackground(style);
            refreshButton.setTextColor(Color.BLACK);
            refreshButton.setGravity(Gravity.CENTER);
            refreshButton.setTextSize(14);
            errorContainer.addView(refreshButton);

            errorContainer.setVisibility(View.INVISIBLE);
            content.addView(errorContainer);
        }

        {
            // The icon comes from the embedded Base64 text. BitmapFactory.decodeByteArray returns
            // null for undecodable bytes, in which case the button shows no image.
            Bitmap closeImage = null;
            {
                String closeImageBase64 = "iVBORw0KGgoAAAANSUhEUgAAAMgAAADICAYAAACtWK6eAAAL20lEQVR4Xu3dz+8kRRnH8TeJG374A8Nd4w8UAwYxmmgQgci66OJyNOLBiwcTTEz8Hzx7wYgaL3oQbppsxIVFsiouXESiElcTIVkOnkhAVsBwMbXbvTs7O9/p6u56qp6q+swRq2uqP/W8fHq2e+Z7FbtfNwIPAPcAtwDXAC8Ap4BHgecPOE7/WQl4TuDTwFeBO4GPA28MdX0SeAR4aXvxV239hxuAh4dJ9p3o48CDwIue09DalMCQwMeAnwCfn0jk58B3gNfGcZtA3g88BXw4MtZXgGPAM5HjNUwJlEjgduDXwHsj3/wMcAR4OYwfgVwL/Bm4KXKScdibwGHg9MzjNFwJ5Egg4HgSCPU95/VX4LPhEmwE8lPgm3Nm2BgbruO+DPx+4fE6TAlYJBA+Z/wGuG7h5D8Evh2AfCLBh+6A5F7g6YWL0WFKIGUCdwDhc/JSHONabg5Avg98N8HqdLmVIERNsTqBpZdVu974ewFIuN4K/+SV4vXW0El0uZUiTc0xN4FwWRU6R7gtkeL1bADyH+DdKWYb5lAnSRimpopOIGXnGN/0lQDkdeBd0cuIGygkcTlpVJoELHCElZ0LQP4OhBspqV/64J46Uc23K4FUH8h3zX0mAPlB+Ocso+zVSYyC1bTnE7DqHGO8DwUgnwSeMwxc90kMw+146ruAxxL8U+6+CG8bbxSGT/7h9rrVS53EKtk+57XuHCHV48D9I5Dw/NWfgOsN8xYSw3A7mjoHjvCw4q3A2c2HFcMzVeGxX8uX7pNYptv+3OGy6kTC+xwHJRa+5hEe3L34sOI48IvDk4+HDLNWJzEMt+Gpc3SOt4H7NhvF9vdBQr5C0nCVVXpqRXDs6iDqJJVWUMPLLoZjHxB1koYrrqJTK4pjCoiQVFRJDS61OI4YIELSYOVVcEoucMQCEZIKKqqhJbrBMQeIkDRUgY5PxRWOuUCExHFlNbA0dziWABGSBirR4Sm4xLEUiJA4rLCKl+QWxxogQlJxRTpaumsca4EIiaNKq3Ap7nGkACIkFVamgyVXgSMVECFxUHEVLeHu4ZuAc38OdM4pXvFU7pyDN8fuepp36Vx6Cnhpcv0cF3CE73NcbXjKyXCk7CDj+QqJ4c5XPnV1OCyA6HKr8io2Wn6VOKyACIlRlVU6bbU4LIEISaXVnHjZVeOwBiIkiautsumqx5EDiJBUVtWJltsEjlxAhCRR1VUyTTM4cgIRkkqqe+Uym8KRG4iQrKw+54c3h6MEECFxXuULl9ckjlJAhGRhFTo9rFkcJYEIidNqn7mspnGUBiIkM6vR2fDmcXgAIiTOqj5yOV3g8AJESCKr0smwbnB4AiIkTqp/Yhld4fAGREh8I+kOh0cgOZEcBU75rkk3q+sSh1cguZD8D/iSkEwi7BaHZyBCMlm3WQZ0jcM7ECHJYuDAN+keRw1AhKQMEuEYck/5sz+WW5nj11L0meTCDgrHRiXXAkSdxPL/fi7NLRxbOdcEREhskQjHjnxrAyIkNkiE44BcawQiJGmRCMeePGsFIiRpkAjHRI41AxGSdUiEIyK/2oEIScQm7xiSA0f4Z/NjwMllS/RxVAtAhGReLeXC0cRzbq0AEZI4JMIRl9PFUS0BEZL9my8cM3GE4a0BEZLdRSAcC3C0CkRILi8G4ViIo2UgQnKhKIRjBY7WgfSORDhW4ugBSK9IhCMBjl6A9IZEOBLh6AlIL0iEIyGO3oC0jkQ4EuPoEUirSITDAEevQFpDIhxGOHoG0goS4TDE0TuQ2pEIhzEOAbkQcI0/KSQcGXAIyKWQa0IiHJlwCMjlQdeARDgy4hCQK8P2jEQ4MuMQkN2Be0QiHAVwCMjBoXtCIhyFcAjI/uA9IBGOgjgEZDr8kkiEY3p/zEe0+J301KEFJMeBq1NPvDHf9p9eEA7DsOdMLSBxaeUs2LCiE5lBxqXQ4SgBid/0HEjeHpZzKH5Zs0fqDwXNiExAZoSV6UcQ5q1o3mjhmJdXk7+LNTOC2cNzdJLZi4o4QDgiQtoeog6yILQKO4lwLNtndZCFuYXDaukkwrFik9VBVoRXARLhWLe/6iAr8/PcSYQjweaqgyQI0WEnEY40+6oOkihHT51EOBJuqjpIwjAddBLhSLuf6iCJ8yzZSYTDYDPVQQxCLdBJhMNmH9VBjHIdO8kTgOVzVeF9wvNbR4BThufS7dTqIHZbH24kCohdvllmFhCbmHPfZdclls0+6hLLINfcOMZTEBKDzVQHSRtqjm8f7luxkKTdT3WQhHnm+P56zHKFJCalyDHqIJFBTQzzgkOXW2n28+IsArI+UG84hGT9ngpIogy94hCSRBusDrI8SO84hGT53qqDrMyuFhxCsnKj1UHmB1gbDiGZv8fqIAszqxWHkCzccHWQ+OBy4NAPx8XvR5aRAhIXcw4c4w2+sCL99GjcvpiPEpDpiHPiGB9Zz/E8l+64T++9HjWZyKgEjnFJQhJRwNZD1EEOTrgkDiGxrvzI+QVkd1AecAhJZBFbDhOQK9P1hENILKs/Ym4BuTwkjziEJKKQrYYIyKVkPeMQEisBE/MKyIWAasAhJAWQCEhdOIQkM5LegdTUObZLQ/dJMmDpGUjNONRJMuAIb9ErkBZwCEkGJD0CaQmHkBgj6Q1IiziExBBJT0BaxiEkRkh6AdIDDiExQNIDkJ5wCEliJK0D6RGHkCRE0jKQnnEISSIkrQIRjksFojvuK7C0CCQHjjeBoxX92TMhWYikNSC5cBwGTi/MvNRhQrIg+ZaACMd0AQjJdEaXjWgFiHDEb7yQxGfVxMOKwjFjw4ehQhKZWe0dRDgiN3rHMCGJyK5mIMIRscETQ4RkIqBagQjHehy6mRiRYY1AhCNiY2cOydVJjgEnZ66t6PDagAiHXbnkQBL+vMN9NSGpCYhw2OHIeblVFZJagAiHPQ4h2ZFxDUCEIx8OIdnK2jsQ4ciPQ0g2MvcMRDjK4RCSIQGvQISjPA4hcfrDccLhB0f3SLx1EOHwh6NrJJ6ACIdfHN0i8QJEOPzj6BKJByDCUQ+O7pCUBiIc9eHoCklJIMJRL45ukJQCIhz14+gCSQkgwtEOjuaR5AYiHO3haBpJTiDC0S6OZpHkAiIc7eNoEkkOIMLRD47mkFgDEY7+cDSFxBKIcPSLoxkkVkCEQziaQGIBRDiEYzuBan9SKDUQ4RCOgxKoEklKIMIhHFMJVIckFRDhmCoN/e9VfiZJAUQ4VPxzE6imk6wFIhxzS0Pjq+oka4AIh4p9bQLuO8lSIMKxtjR0fBWdZAkQ4VBxp07AbSeZC0Q4UpeG5nPdSeYACX/45JfAIcM9fRM4DJw2fA9N7TcBd50kFkjA8SvgHYbZCodhuBVN7QpJDBDhqKi6GllqQPIYcK3h+UT9paspIMJhuEOaem8CtwNPlkayD4hwqIJLJ1AcyUFAhKN0aej9xwSKItkFRDhUnN4SKIZkG4hweCsNradoJ9kEEm4CPmG8H28BR4A/GL+Ppm8zgbuAE8A1xqd3D/BUeI8RyIeA54DrDd9Y9zkMw+1o6hyXW68BtwJnRyDPAp8xDFk4DMPtcOocSH4H3B2AfAU4bhiyLqsMw+146hyXW4cDkJ8B3zAKWp3DKFhNez4B607ycADyLyB8Bkn9Cp0jfPB/OvXEmk8JbCRwJ/C40Qf3vwQg54B3Jo5cnSNxoJpubwJWneRVCyDCoWoukYAFknMByD+BjyQ6o/8C9wJ/TDSfplECcxK4Y7jcum7OQXvGnglAfgR8K8GE6hwJQtQUqxNI2UkeCkDC/Y9wH2TNSx/I16SnY1MnkOqD+23jjcLfAl9YuEp1joXB6TDTBNZ2knBv8P4RyAeBcOfwfTOXLBwzA9PwrAksRfLycGX1782HFT8wfMD5aOQpvAocBZ6JHK9hSqBEAp8bvr77nsg3/8fwQO3ZMH77cfcbgIeAr09MFm7MPAi8GPmmGqYESiZwE/BjIDyesu/1i6Guw8OK518HfaPwRuCB4Sd4bh7uUv5tuAx7FHi+5NnqvZXAwgQ+BXwNCB/ibwHeAF4ATgKPAC9tz/t/sMtNE6KD/gkAAAAASUVORK5CYII=";

                byte[] decode = Base64.decode(closeImageBase64, Base64.DEFAULT);
                closeImage = BitmapFactory.decodeByteArray(decode, 0, decode.length);
            }
            closeButton = new ImageButton(getActivity());
            // Pinned to the top-left with 26dp left and 5dp top margins, with 4dp padding inside;
            // the white color filter tints whatever bitmap is set.
            RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(
                    Utils.dip2px(getActivity(), CLOSE_BUTTON_WIDTH),
                    Utils.dip2px(getActivity(), CLOSE_BUTTON_HEIGHT)
            );
            closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            closeButtonParams.setMargins(
                    Utils.dip2px(getActivity(), 26),
                    Utils.dip2px(getActivity(), 5),
                    0,
                    0
            );
            closeButton.setLayoutParams(closeButtonParams);
            closeButton.setPadding(
                    Utils.dip2px(getActivity(), 4),
                    Utils.dip2px(getActivity(), 4),
                    Utils.dip2px(getActivity(), 4),
                    Utils.dip2px(getActivity(), 4)
            );
            closeButton.setBackground(null);
            closeButton.setImageBitmap(closeImage);
            closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            closeButton.setColorFilter(Color.WHITE);
            content.addView(closeButton);
        }

        // getArguments must not be null here. Missing keys come back as null: a null token makes
        // getOauthInfoSilent answer with an error, and a null or empty url makes the page path
        // just the appID.
        Bundle args = getArguments();
        appID = args.getString("app_id");
        token = args.getString("token");
        url = args.getString("url");

        // Back is acted on at ACTION_UP only. If back() moves the WebView back in history the key
        // is consumed; otherwise false lets the dialog handle it as usual.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    return back();
                } else {
                    return false;
                }
            }
        });

        // GONE rather than INVISIBLE, so the container takes no layout space until a custom view
        // is shown.
        videoContainer.setVisibility(View.GONE);

        return content;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The handler and receiver are created before anything that posts to or registers them:
        // the button listeners, initWebView's callbacks and registerReceiver.
        super.onViewCreated(view, savedInstanceState);

        handler = new HomeHandler(this);
        receiver = new DeviceStatusReceiver(this);

        // Lets the activity window shrink when the soft keyboard opens, so page inputs are not
        // hidden behind it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Dismissing leads to onDestroyView, which restores orientation and fires
                // onXDLiveClosed.
                getDialog().dismiss();
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Retry posts three messages in order. The spinner appears and the error box hides
                // at once, and the reload runs 2000 ms later through REFRESH.
                handler.sendMessage(handler.obtainMessage(SHOW_LOADING));
                handler.sendMessage(handler.obtainMessage(HIDE_ERROR));
                handler.sendMessageDelayed(handler.obtainMessage(REFRESH), 2000);
            }
        });

        // Handlers are registered before loadUrl, so they exist by the time the page starts
        // calling them.
        initWebView();

        // Prepends an SDK marker to the WebView's default user agent, so each request from the
        // page carries it.
        String userAgent = "XDLiveAndroid/1.0.2 " + webview.getSettings().getUserAgentString();
        webview.getSettings().setUserAgentString(userAgent);

        // With a null or empty url this loads the base address followed by the appID. With a url
        // it appends appID + "/entry-redirect?to=" + the encoded JSON built by getUrlExtra.
        webview.loadUrl(String.format("%s%s", HOME_PAGE_URL, getUrlExtra(appID, url)));

        {
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers its current
            // value right away and the page gets a status push soon after load starts.
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            getActivity().registerReceiver(receiver, filter);
        }
        // Forces sensor landscape only when landscape was requested and the activity is not
        // already in that mode. The previous request is saved so onDestroyView can restore it.
        if (getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE && xdlOrientation == XDLive.XDLiveOrientationLandscape) {
            needAdjustOrientation = true;
            originalOrientation = getActivity().getRequestedOrientation();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // Created last; the page's loadComplete call hands it to InvokeFuncService.
        this.funcHandler = new HomeFuncHandler(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Window flags and FEATURE_NO_TITLE are set before super.onActivityCreated, because
        // DialogFragment sets the dialog's content view there and requestFeature must come before
        // setContentView.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        super.onActivityCreated(savedInstanceState);

        // Fires once the dialog window is configured; a null callback is allowed and skipped.
        if (xdLiveCallback != null) {
            xdLiveCallback.onXDLiveOpen();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d != null) {
            Window window = d.getWindow();
            if (window != null) {
                // Stretches the dialog window to the whole screen and clears its default
                // background, so the layout's own gray is all that shows.
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Runs each time the view is torn down, so the orientation and the close callback follow
        // dismissal, not fragment destruction.
        if (needAdjustOrientation) {
            getActivity().setRequestedOrientation(originalOrientation);
        }

        if (xdLiveCallback != null) {
            xdLiveCallback.onXDLiveClosed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registrations from onViewCreated and loadComplete so neither the system nor
        // the service calls into this fragment again.
        getActivity().unregisterReceiver(receiver);

        InvokeFuncService.INSTANCE.removeHandler(this.funcHandler);

        // A null token removes every pending message, including a delayed REFRESH or SHOW_CLOSE,
        // so none runs against a destroyed WebView.
        handler.removeCallbacksAndMessages(null);
        if (webview != null) {
            webview.removeAllViews();
            // The WebView is detached from the layout before destroy(), then the field is nulled
            // so back() sees no WebView.
            content.removeView(webview);
            webview.setTag(null);
            webview.clearHistory();
            webview.destroy();
            webview = null;
        }

        this.funcHandler = null;
    }

    /**
     * Stored and invoked on open (onActivityCreated) and close (onDestroyView); may be left null.
     */
    public void setXDLiveCallBack(XDLive.XDLiveCallback xdLiveCallback) {
        this.xdLiveCallback = xdLiveCallback;
    }

    /**
     * Must be called before the view is created to have an effect, since only onViewCreated reads
     * it.
     */
    public void setXDLiveOrientation(int orientation) {
        xdlOrientation = orientation;
    }

    /**
     * Registers every name the page may call through the bridge, plus the WebView and chrome
     * clients for errors, new windows, file picking and fullscreen video.
     */
    private void initWebView() {
        // Answers with {"name": [...]} listing every registered handler name, so the page can
        // check which calls exist before making them.
        webview.registerHandler("supportHandlers", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback response) {
                JSONObject json = new JSONObject();
                try {
                    JSONArray handlers = new JSONArray();
                    for (String handlerName : webview.getRegisteredHandlerNameList()) {
                        handlers.put(handlerName);
                    }

                    json.put("name", handlers);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                response.onResult(json);
            }
        });

        // The page signals it is ready: errors stop triggering the error box, the spinner hides,
        // and native function calls start being routed to the page.
        webview.registerHandler("loadComplete", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback response) {
                loadCompleted = true;
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(HIDE_LOADING));
                }

                InvokeFuncService.INSTANCE.addFuncHandler(funcHandler);
            }
        });

        // Clears the WebView cache, including disk files because of true, then all cookies. Below
        // API 21 the CookieSyncManager path is used; either way no response is sent back.
        webview.registerHandler("removeCache", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback response) {
                webview.clearCache(true);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    CookieSyncManager.getInstance().startSync();
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.removeAllCookie();
                    cookieManager.removeSessionCookie();
                    CookieSyncManager.getInstance().stopSync();
                    CookieSyncManager.getInstance().sync();
                } else {
                    // The completion callback is empty, so whether removal succeeded is not
                    // reported.
                    CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                        @Override
                        public void onReceiveValue(Boolean value) {

                        }
                    });
                }
            }
        });

        // Answers with a JSON string, not a JSONObject: {"token": ...} when a token argument was
        // given, otherwise {"err": "no access token"}.
        webview.registerHandler("getOauthInfoSilent", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback response) {
                if (token != null) {
                    response.onResult(loginResponse2Json(token));
                } else {
                    response.onResult(errResponse2Json("no access token"));
                }
            }
        });

        webview.registerHandler("showCloseButton", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback response) {
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(SHOW_CLOSE));
                }
            }
        });

        // Only a JSONObject payload is acted on. With "duration" the button hides now and
        // reappears after that many ms; for example, {"duration":3000} shows it again after 3
        // seconds. A duration of 0 or less, or no duration, leaves it hidden until
        // showCloseButton.
        webview.registerHandler("hideCloseButton", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback response) {
                if (data instanceof JSONObject) {
                    if (handler != null) {
                        try {
                            if (((JSONObject) data).has("duration")) {
                                int duration = ((JSONObject) data).getInt("duration");
                                // Clears every pending message, not just an earlier delayed
                                // SHOW_CLOSE, so a queued REFRESH or spinner change is dropped
                                // too.
                                handler.removeCallbacksAndMessages(null);
                                handler.sendMessage(handler.obtainMessage(HIDE_CLOSE));
                                if (duration > 0) {
                                    handler.sendMessageDelayed(handler.obtainMessage(SHOW_CLOSE), duration);
                                }
                            } else {
                                handler.removeCallbacksAndMessages(null);
                                handler.sendMessage(handler.obtainMessage(HIDE_CLOSE));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        webview.registerHandler("hideLoading", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback response) {
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(HIDE_LOADING));
                }
            }
        });

        webview.registerHandler("showLoading", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback response) {
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(SHOW_LOADING));
                }
            }
        });

        // Returns the battery and network snapshot built by deviceStatus2Json as a JSON string.
        webview.registerHandler("getDeviceStatus", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback response) {
                response.onResult(deviceStatus2Json());
            }
        });

        webview.registerHandler("getDeviceInfo", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback response) {
                response.onResult(deviceInfo2Json());
            }
        });

        // The payload must be an object with an "eventName" string and a "properties" object. A
        // wrong type or missing key answers {"err": message}; success sends no response.
        webview.registerHandler("sendAnalyticsEvent", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback response) {
                try {
                    JSONObject json = (JSONObject) data;
                    String eventName = json.getString("eventName");
                    JSONObject properties = json.getJSONObject("properties");
                    sendAnalyticsEvent(eventName, properties);
                } catch (Exception e) {
                    if (response != null) {
                        response.onResult(errResponse2Json(e.getLocalizedMessage()));
                    }
                }
            }
        });

        // The SDK version is reported only on success; a JSONException leaves the call unanswered.
        webview.registerHandler("getSdkVersion", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback response) {
                JSONObject json = new JSONObject();
                try {
                    json.put("sdkVersion", XDSDK.getSDKVersion());
                    response.onResult(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Only the WebResourceRequest form of onReceivedError is overridden, and the system calls
        // that form on API 23 and above.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource failures and any error after loadComplete are ignored, so a loaded
                // page is never replaced by the error box.
                if (loadCompleted || !request.isForMainFrame()) {
                    return;
                }
                // Empties the page, shows the error box, makes sure the close button is visible so
                // the user can leave, and stops the spinner, in that order.
                handler.sendMessage(handler.obtainMessage(BLANK));
                handler.sendMessage(handler.obtainMessage(SHOW_ERROR));
                handler.sendMessage(handler.obtainMessage(SHOW_CLOSE));
                handler.sendMessage(handler.obtainMessage(HIDE_LOADING));
            }
        });

        webview.setWebChromeClient(new WebChromeClient() {

            // Pages that open a new window get a throwaway WebView. Its first navigation is handed
            // to an external ACTION_VIEW activity, and it never loads the page itself.
            @Override
            public boolean onCreateWindow(WebView parentView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView newWebView = new WebView(parentView.getContext());
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                });
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            // These three openFileChooser variants have no @Override because they are not part of
            // the public WebChromeClient API; older WebView versions call them by signature.
            public void openFileChooser(ValueCallback<Uri> valueCallback) {
                uploadMessage = valueCallback;
                openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback valueCallback, String acceptType) {
                uploadMessage = valueCallback;
                openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                uploadMessage = valueCallback;
                openImageChooserActivity();
            }

            // Returning true means the callback must be answered later; onActivityResult does
            // that, passing null on cancel.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                uploadMessageAboveL = filePathCallback;
                openImageChooserActivity();
                return true;
            }

            // Kept from onShowCustomView so onHideCustomView can tell the WebView the custom view
            // was dismissed.
            WebChromeClient.CustomViewCallback customViewCallback;

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // The WebView is hidden while the fullscreen view, such as a playing video, fills
                // the container above it.
                webview.setVisibility(View.GONE);
                videoContainer.setVisibility(View.VISIBLE);
                videoContainer.addView(view);
                customViewCallback = callback;
                super.onShowCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                }
                // Restores the page and empties the container so the next custom view starts from
                // a clean container.
                webview.setVisibility(View.VISIBLE);
                videoContainer.removeAllViews();
                videoContainer.setVisibility(View.GONE);
                super.onHideCustomView();
            }
        });

        webview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });
    }

    /**
     * Called from the dialog's key listener; true means history moved back and the key was
     * consumed.
     */
    public boolean back() {
        if (webview != null && webview.canGoBack()) {
            webview.goBack();
            return true;
        }
        return false;
    }

    /**
     * Pushes the current status to the page's deviceStatusDidChange handler on every battery or
     * connectivity broadcast, including the sticky battery one delivered at registration.
     */
    private void onDeviceStatusDidChange() {
        webview.callHandler("deviceStatusDidChange", deviceStatus2Json());
    }

    private void openImageChooserActivity() {
        // Opens a system chooser for any image from an openable source; the pick returns through
        // onActivityResult under FILE_CHOOSER_RESULT_CODE.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != FILE_CHOOSER_RESULT_CODE) {
            return;
        }
        // A cancelled or empty pick hands the page null, so it can choose again
        Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
        // Each callback is answered at most once and then cleared. The array form wraps the single
        // pick, and null stays null.
        if (uploadMessageAboveL != null) {
            uploadMessageAboveL.onReceiveValue(result == null ? null : new Uri[]{result});
            uploadMessageAboveL = null;
        }
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(result);
            uploadMessage = null;
        }
    }

    /**
     * Builds {"err": message} as a string; if building it throws, "{}" is returned so the page
     * always gets valid JSON text.
     */
    private String errResponse2Json(String err) {
        try {
            JSONObject responseJson = new JSONObject();
            responseJson.put("err", err);
            return responseJson.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "{}";
    }

    /**
     * Builds {"token": value} as a string, falling back to "{}" like errResponse2Json.
     */
    private String loginResponse2Json(String token) {
        try {
            JSONObject responseJson = new JSONObject();
            responseJson.put("token", token);
            return responseJson.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "{}";
    }

    private String deviceStatus2Json() {
        try {
            // Registering with a null receiver only reads the sticky battery intent; nothing stays
            // registered.
            Intent battery = getActivity().getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // Float division turns raw level and scale into a percent; for example, level 87 and
            // scale 100 give 87.0.
            float batteryPct = level / (float) scale * 100;

            int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // 0 covers every status other than charging (1) and full (2), such as discharging or
            // unknown.
            int batteryStatus = 0;
            if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                batteryStatus = 1;
            } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
                batteryStatus = 2;
            }

            JSONObject json = new JSONObject();
            json.put("batteryStatus", batteryStatus);
            // The cast truncates the percent; for example, level 5 and scale 6 give 83.33,
            // reported as 83.
            json.put("batteryLevel", (int) batteryPct);
            json.put("networkType", getNetworkState(getActivity()));

            return json.toString();
        } catch (Exception e) {
            // Any exception while reading battery or network state yields "{}" instead of a
            // partial object.
            e.printStackTrace();
        }
        return "{}";
    }

    /**
     * The fixed version matches the user-agent prefix set in onViewCreated. Language and country
     * are display names in the default locale.
     */
    private String deviceInfo2Json() {
        try {
            JSONObject json = new JSONObject();
            json.put("PN", "XD");
            json.put("VN", "1.0.2");
            json.put("LANG", Locale.getDefault().getDisplayLanguage());
            json.put("LOC", Locale.getDefault().getDisplayCountry());
            json.put("PLT", "Android");
            json.put("MANUFACTURER", Build.MANUFACTURER);
            json.put("MODEL", Build.MODEL);
            // Despite the key name, this is the numeric API level, for example "29", not the
            // release string.
            json.put("VERSION_RELEASE", String.format(Locale.getDefault(), "%d", Build.VERSION.SDK_INT));
            json.put("CPU_ARCHITECTURE", getCpuArchitecture());

            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "{}";
    }

    // Returns the network type code reported to the web page.
    public static int getNetworkState(Context context) {
        // Returns 0 without a ConnectivityManager or without an available active network, and 2
        // whenever Wi-Fi is connected or connecting. Otherwise it maps the telephony network type
        // to a code, with 1 for any type not listed.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return 0;
        }
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
            NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetworkInfo != null) {
                NetworkInfo.State state = wifiNetworkInfo.getState();
                if (state != null && (state == NetworkInfo.State.CONNECTED ||
                        state == NetworkInfo.State.CONNECTING)) {
                    return 2;
                }
            }

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            switch (telephonyManager.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return 3;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return 5;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return 7;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return 4;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return 9;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return 6;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return 10;
                default:
                    return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Takes the first non-null ABI, which is the device's preferred one. Names containing "arm"
     * become "arm" (armeabi-v7a, arm64-v8a) and names containing "x86" become "x86" (x86_64);
     * others pass through, and "unKnow" is kept if none is found.
     */
    public static String getCpuArchitecture() {
        String cpuABI = "unKnow";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String[] arrAbi = Build.SUPPORTED_ABIS;
            for (String abi : arrAbi) {
                if (abi != null) {
                    cpuABI = abi.contains("arm") ? "arm" : (abi.contains("x86") ? "x86" : abi);
                    break;
                }
            }
        } else {
            if (Build.CPU_ABI != null) {
                cpuABI = Build.CPU_ABI.contains("arm") ? "arm" : (Build.CPU_ABI.contains("x86") ? "x86" : Build.CPU_ABI);
            }
        }

        return cpuABI;
    }

    /**
     * Each tracker is looked up by name and its static onEvent(String, JSONObject) is invoked with
     * a null target. Either one may be absent; any failure is swallowed and does not stop the
     * other attempt.
     */
    private void sendAnalyticsEvent(String eventName, JSONObject properties) {
        try {
            Class<?> tapdb = Class.forName("com.tapdb.sdk.TapDB");
            Method onEvent = tapdb.getMethod("onEvent", new Class[]{String.class, JSONObject.class});
            onEvent.invoke(null, eventName, properties);
        } catch (Exception e) {

        }

        try {
            Class<?> tyrantdb = Class.forName("com.zenlelix.tyrantdb.TyrantdbGameTracker");
            Method onEvent = tyrantdb.getMethod("onEvent", new Class[]{String.class, JSONObject.class});
            onEvent.invoke(null, eventName, properties);
        } catch (Exception e) {

        }
    }

    /**
     * Returns appID when url is null or empty. Otherwise url is wrapped as {"uri": url}, encoded,
     * and returned as appID + "/entry-redirect?to=" + encoded; a JSONException yields "".
     */
    private static String getUrlExtra(String appID, String url) {
        if (url == null || url.length() == 0) {
            return appID;
        }

        try {

            JSONObject json = new JSONObject();
            json.put("uri", url);

            String extra = encodeToBase64(json.toString());

            return appID + "/entry-redirect?to=" + extra;
        } catch (JSONException e) {

        }

        return "";
    }

    /**
     * Makes Base64 URL-safe by hand. '+' becomes '-' and '/' becomes '_', while '=' padding and
     * the line breaks Base64.DEFAULT inserts every 76 characters are removed. For example,
     * "ab+/==\n" becomes "ab-_".
     */
    private static String encodeToBase64(String value) {

        String result = Base64.encodeToString(value.getBytes(), Base64.DEFAULT);
        return result.replace("+", "-")
                .replace("/", "_")
                .replace("=", "")
                .replace("\n", "");
    }

}
