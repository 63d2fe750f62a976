/*
 * Static entry point that shows a HomeFragment dialog for the signed-in XDSDK user and routes
 * function calls to InvokeFuncService. Each open dismisses any fragment still held, then builds a
 * new one only if XDSDK reports a login. Its arguments carry the app id, the current access token
 * and, when given, a url and an orientation. Open and close events go to one static callback. A
 * shared field tracks the fragment now shown, so at most one is held at a time.
 */
package com.zenlelix.xdlive;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.xd.xdsdk.XDSDK;
import com.zenlelix.xdlive.view.HomeFragment;

import org.json.JSONObject;

public class XDLive {
    /**
     * Values for the orientation argument of the four-argument openXDLive, passed unchanged to
     * HomeFragment.
     */
    public final static int XDLiveOrientationDefault = 0;
    public final static int XDLiveOrientationPortrait = 1;
    public final static int XDLiveOrientationLandscape = 2;

    public interface XDLiveCallback {
        void onXDLiveOpen();
        void onXDLiveClosed();
    }
    public interface FuncResultListener {
        public void onResult(JSONObject result);
    }
    /**
     * Single app-wide listener, replaced by each setCallback call. It may be null, so every use
     * checks it first.
     */
    private static XDLiveCallback callback;

    /**
     * Holds the fragment opened most recently, until it closes or closeXDLive runs; otherwise it
     * is null.
     */
    private static HomeFragment homeFragment;

    public static void setCallback(XDLiveCallback callback) {
        XDLive.callback = callback;
    }

    public static void openXDLive(Context context, String appId) {
        // This dismissal happens even when the login check below fails, so a failed open still
        // closes the old fragment.
        if (homeFragment != null) {
            homeFragment.dismissAllowingStateLoss();
        }
        if (XDSDK.isLoggedIn()) {
            // Keeping the new fragment in a final local lets its close handler tell itself apart
            // from a later fragment.
            final HomeFragment fragment = homeFragment = new HomeFragment();
            homeFragment.setXDLiveCallBack(new XDLiveCallback() {
                @Override
                public void onXDLiveOpen() {
                    if (callback != null) {
                        callback.onXDLiveOpen();
                    }
                }

                @Override
                public void onXDLiveClosed() {
                    if (callback != null) {
                        callback.onXDLiveClosed();
                    }
                    // Example: open A, then open B, then A reports closed; homeFragment is B, not
                    // A, so B stays tracked.
                    if (homeFragment == fragment) homeFragment = null;
                }
            });
            Bundle bundle = new Bundle();
            bundle.putString("app_id", appId);
            // The token is read once, at open time, and travels in the arguments.
            bundle.putString("token", XDSDK.getAccessToken());
            homeFragment.setArguments(bundle);
            // The context is cast to Activity, so any other Context throws ClassCastException
            // here.
            homeFragment.show(((Activity) context).getFragmentManager(),"home");
        } else {
            // Without a login, nothing is shown and neither callback method fires.
            Log.e(XDLive.class.getSimpleName(),"Zenlelix Live can not be used without xdsdk logged in");
        }
    }

    public static void openXDLive(Context context, String appId, String url, int orientation) {
        if (homeFragment != null) {
            homeFragment.dismissAllowingStateLoss();
        }
        if (XDSDK.isLoggedIn()) {
            final HomeFragment fragment = homeFragment = new HomeFragment();
            homeFragment.setXDLiveCallBack(new XDLiveCallback() {
                @Override
                public void onXDLiveOpen() {
                    if (callback != null) {
                        callback.onXDLiveOpen();
                    }
                }

                @Override
                public void onXDLiveClosed() {
                    if (callback != null) {
                        callback.onXDLiveClosed();
                    }
                    if (homeFragment == fragment) homeFragment = null;
                }
            });
            Bundle bundle = new Bundle();
            bundle.putString("app_id", appId);
            bundle.putString("token", XDSDK.getAccessToken());
            // A null or empty url leaves the "url" key out of the arguments entirely.
            if (url != null && url.length() > 0) {
                bundle.putString("url", url);
            }
            homeFragment.setArguments(bundle);
            homeFragment.setXDLiveOrientation(orientation);
            homeFragment.show(((Activity) context).getFragmentManager(),"home");
        } else {
            Log.e(XDLive.class.getSimpleName(),"Zenlelix Live can not be used without xdsdk logged in");
        }
    }

    /**
     * Same steps as the four-argument overload, but no orientation is set on the fragment.
     */
    public static void openXDLive(Context context, String appId, String url) {
        if (homeFragment != null) {
            homeFragment.dismissAllowingStateLoss();
        }
        if (XDSDK.isLoggedIn()) {
            final HomeFragment fragment = homeFragment = new HomeFragment();
            homeFragment.setXDLiveCallBack(new XDLiveCallback() {
                @Override
                public void onXDLiveOpen() {
                    if (callback != null) {
                        callback.onXDLiveOpen();
                    }
                }

                @Override
                public void onXDLiveClosed() {
                    if (callback != null) {
                        callback.onXDLiveClosed();
                    }
                    if (homeFragment == fragment) homeFragment = null;
                }
            });
            Bundle bundle = new Bundle();
            bundle.putString("app_id", appId);
            bundle.putString("token", XDSDK.getAccessToken());
            if (url != null && url.length() > 0) {
                bundle.putString("url", url);
            }
            homeFragment.setArguments(bundle);
            homeFragment.show(((Activity) context).getFragmentManager(),"home");
        } else {
            Log.e(XDLive.class.getSimpleName(),"Zenlelix Live can not be used without xdsdk logged in");
        }
    }

    /**
     * Clearing the field here means that when this fragment later reports closed, the identity
     * check leaves the field alone. Does nothing if no fragment is held.
     */
    public static void closeXDLive() {
        if (homeFragment != null) {
            homeFragment.dismissAllowingStateLoss();
            homeFragment = null;
        }
    }

    /**
     * The listener gets one result per registered handler, or one "not ready" reply when none are
     * registered. A null param yields no result.
     */
    public static void invokeFunc(JSONObject param, final FuncResultListener listener) {
        InvokeFuncService.INSTANCE.invoke(param, new InvokeFuncService.OnFuncCallbackListener() {
            @Override
            public void onFuncCallback(JSONObject ret) {
                listener.onResult(ret);
            }
        });
    }
}
