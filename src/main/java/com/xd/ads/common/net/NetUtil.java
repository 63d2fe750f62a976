package com.xd.ads.common.net;

public class NetUtil {

    public interface NetCallback {
        void onFail(int code, String message);

        void onSuccess(String result);
    }
}
