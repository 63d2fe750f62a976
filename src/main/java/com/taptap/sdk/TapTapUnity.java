package com.taptap.sdk;

import android.content.Intent;
import android.util.Log;

import com.taptap.sdk.board.AppBoard;
import com.unity3d.player.UnityPlayer;
import com.xd.sdklib.helper.api.TapTapAPIHelper;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TapTapUnity {
    private static final TapTapLoginCallback<LoginResponse> callback = new TapTapLoginCallback<LoginResponse>() {
        @Override
        public void onSuccess(LoginResponse loginResponse) {
            if (loginResponse.cancel) {
                onCancel();
                return;
            }

            if (loginResponse.errorMessage != null)
            {
                UnityPlayer.UnitySendMessage("TapTapUnity", "OnError", loginResponse.errorMessage);
                return;
            }

            JSONObject object = new JSONObject();
            try {
                JSONArray array = new JSONArray();

                if (loginResponse.permissions != null && loginResponse.permissions.length != 0) {
                    for (String permission : loginResponse.permissions) {
                        array.put(permission);
                    }
                }

                object.put("permissions", array);
                object.put("state", loginResponse.state);

                JSONObject tokenJson = new JSONObject();
                tokenJson.put("kid", loginResponse.token.kid);
                tokenJson.put("access_token", loginResponse.token.access_token);
                tokenJson.put("token_type", loginResponse.token.token_type);
                tokenJson.put("mac_key", loginResponse.token.mac_key);
                tokenJson.put("mac_algorithm", loginResponse.token.mac_algorithm);

                object.put("token", tokenJson);
                object.put("cancel", loginResponse.cancel);

            } catch (JSONException | NullPointerException ex) {
                Log.e(TapTapUnity.class.getSimpleName(), "Resolve loginResponse error.\n" + ex.getMessage());
                ex.printStackTrace();
                onError(ex);
                return;
            }

            UnityPlayer.UnitySendMessage("TapTapUnity", "OnSuccess", object.toString());
        }

        @Override
        public void onCancel() {
            UnityPlayer.UnitySendMessage("TapTapUnity", "OnCancel", "");
        }

        @Override
        public void onError(Throwable ex) {
            UnityPlayer.UnitySendMessage("TapTapUnity", "OnError", ex.getMessage());
        }
    };

    public static void initSDK(String clientId) {
        TapTapAPIHelper.INSTANCE.init(UnityPlayer.currentActivity, clientId);
        TapTapAPIHelper.INSTANCE.getLoginManager().registerCallback(TapTapAPIHelper.INSTANCE.getCallbackManager(), callback);
    }

    public static void login() {
        TapTapAPIHelper.INSTANCE.getLoginManager().registerCallback(TapTapAPIHelper.INSTANCE.getCallbackManager(), callback);
        TapTapAPIHelper.INSTANCE.getLoginManager().logInWithReadPermissions(UnityPlayer.currentActivity, "public_profile");
    }

    public static void logout() {
        TapTapAPIHelper.INSTANCE.getLoginManager().logout();
    }

    public static String currentAccessToken() {
        final AccessToken token = TapTapAPIHelper.INSTANCE.getAccessToken();

        JSONObject tokenJson = new JSONObject();

        try {
            tokenJson.put("kid", token.kid);
            tokenJson.put("access_token", token.access_token);
            tokenJson.put("token_type", token.token_type);
            tokenJson.put("mac_key", token.mac_key);
            tokenJson.put("mac_algorithm", token.mac_algorithm);
        } catch (JSONException | NullPointerException ex) {
            Log.e(TapTapUnity.class.getSimpleName(), "Fetch current access token error.\n" + ex.getMessage());
        }

        return tokenJson.toString();
    }

    public static String currentProfile() {
        final Profile profile = TapTapAPIHelper.INSTANCE.getProfile();

        JSONObject object = new JSONObject();

        try {
            object.put("name", profile.getName());
            object.put("avatar", profile.getAvatar());

            Field openidField = profile.getClass().getDeclaredField("openid");
            openidField.setAccessible(true);
            object.put("openid", openidField.get(profile));

            Field unionidField = profile.getClass().getDeclaredField("unionid");
            unionidField.setAccessible(true);
            object.put("unionid", unionidField.get(profile));

        } catch (JSONException | NullPointerException | NoSuchFieldException | IllegalAccessException ex) {
            Log.e(TapTapUnity.class.getSimpleName(), "Fetch current profile error.\n" + ex.getMessage());
        }

        return object.toString();
    }

    public static void openTapTapForum(String appId) {
        TapTapSdk.openTapTapForum(UnityPlayer.currentActivity, appId);
    }

    private static final AppBoard.AppBoardStatusHandler handler = new AppBoard.AppBoardStatusHandler() {
        @Override
        public void onSuccess(int unread) {
            UnityPlayer.UnitySendMessage("TapTapUnity", "OnQueryAppBoardStatusSuccess", String.valueOf(unread));
        }

        @Override
        public void onFailed(Throwable throwable) {
            UnityPlayer.UnitySendMessage("TapTapUnity", "OnQueryAppBoardStatusFailed", throwable.getLocalizedMessage());
        }
    };

    public static void initAppBoard() {
        AppBoard.setAppBoardStatusHandler(handler);
    }

    public static void queryAppBoardStatus() {
        AppBoard.queryAppBoardStatus();
    }

    public static void openAppBoard(String appId) {
        TapTapSdk.openAppBoard(UnityPlayer.currentActivity, appId);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        TapTapAPIHelper.INSTANCE.getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }
}
