/*
 * Holds one lazily created WeChat API handle; init builds it and registers the appId with WeChat,
 * and getWxApi returns null until init runs.
 */
package com.xd.sdklib.helper.api;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXAPIHelper {
    private static WXAPIHelper instance;
    private IWXAPI wxApi;

    public static IWXAPI getWxApi(){
        return getInstance().wxApi;
    }

    private static WXAPIHelper getInstance() {
        if(instance == null){
            instance = new WXAPIHelper();
        }
        return instance;
    }

    public static void init(Context context,String appId){
        // Each call builds a new handle and replaces the old one before registering it.
        getInstance().wxApi = WXAPIFactory.createWXAPI(context,appId,false);
        //将应用的appId注册到微信
        getInstance().wxApi.registerApp(appId);
    }
}
