package com.xd.sdklib.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.xd.sdk.ActivityManager;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SDK内使用微信登录单例类.
 * <p>
 * 通过该类调起独立的微信登录APK，由其执行微信授权或支付请求.
 */

public class XDWxLoginUitl {


    private static final int wxapkVersion = 3;
    private static final int WX_LOGIN_ONRESULT_CODE = 1314;
    private static final int WX_PAY_ONRESULT_CODE = 20001;
    private static XDWxLoginUitl instance = null;
    private static Activity activity_;

    Handler handlerTimer = new Handler();
    Runnable runnable = new Runnable() {
        public void run() {
            try {
                XDPlatform.dismissProgressBar();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public XDWxLoginUitl(Activity context) {
        setActivity_(context);
    }


    /**
     * 获取微信登录工具实例
     *
     * @param activity 传入当前的activity
     * @return 微信登录工具实例
     */
    public static XDWxLoginUitl getInstance(Activity activity) {
        if (instance == null) {
            synchronized (XDWxLoginUitl.class) {
                instance = new XDWxLoginUitl(activity);
            }
        }
        return instance;
    }

    /**
     * 打开微信登录
     *
     * @param type    打开类型.login 登录，pay 支付
     * @param data    支付参数
     * @param context 上下文
     */
    public void openWXLoginApk(String type, String data, Context context) {
        if (isAppInstalled("com.xd.wxlogin")) {
            if (getAppVersion("com.xd.wxlogin") >= wxapkVersion) {
                Intent intent = new Intent();
                if (type.equals("login")) {
                    intent.setClassName("com.xd.wxlogin", "com.xd.wxlogin.MainActivity");
                    getActivity_().startActivityForResult(intent, WX_LOGIN_ONRESULT_CODE);
                } else if (type.equals("pay")) {
                    intent.setClassName("com.xd.wxlogin", "com.xd.wxlogin.PayActivity");
                    //支付需要传递支付参数
                    intent.putExtra("data", data);
                    getActivity_().startActivityForResult(intent, WX_PAY_ONRESULT_CODE);
                } else {
                    Toast.makeText(activity_, "参数错误", Toast.LENGTH_SHORT).show();
                    return;
                }
                //显示等待授权的进度条
                XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待应用授权", false, false);
            } else {
                //没有找到最新APK，提示安装
                XDView.alert(context, "请先安装最新的“心动平台工具包”，是否现在安装？", "",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    String status = Environment.getExternalStorageState();
                                    if (status.equals(Environment.MEDIA_MOUNTED)) {
                                        //1 获取assets中的文件输入流;
                                        InputStream is = getActivity_().getAssets().open("WXLogin.apk");
                                        //2 获取外部路径
                                        File path = Environment.getExternalStorageDirectory();
                                        //3 创建外部存储空间文件
                                        File file = new File(path, "WXLogin.apk");
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                        //4 将assets中的文件输入流拷贝到外部存储空间中
                                        inputStreamToFile(is, file);
                                        //5 获取外部存储空间中文件路径
                                        String apkFilePath = Environment.getExternalStorageDirectory() + "/WXLogin.apk";
                                        //6 根据该路径得到该文件(WXLogin.apk)并建立Intent跳至安装界面
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setDataAndType(Uri.fromFile(new File(apkFilePath)), "application/vnd.android.package-archive");
                                        getActivity_().startActivity(intent);
                                    } else {
                                        //SD 不可用
                                        Toast.makeText(getActivity_(), "SD卡不可用！", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        }, "安装", "取消");
            }
        } else {
            //没有安装，提示安装
            XDView.alert(context, "请先安装最新的“心动平台工具包”，是否现在安装？", "",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                String status = Environment.getExternalStorageState();
                                if (status.equals(Environment.MEDIA_MOUNTED)) {
                                    //1 获取assets中的文件输入流;
                                    InputStream is = getActivity_().getAssets().open("WXLogin.apk");
                                    //2 获取外部路径
                                    File path = Environment.getExternalStorageDirectory();
                                    //3 创建外部存储空间文件
                                    File file = new File(path, "WXLogin.apk");
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    //4 将assets中的文件输入流拷贝到外部存储空间中
                                    inputStreamToFile(is, file);
                                    //5 获取外部存储空间中文件路径
                                    String apkFilePath = Environment.getExternalStorageDirectory() + "/WXLogin.apk";
                                    //6 根据该路径得到该文件(WXLogin.apk)并建立Intent跳至安装界面
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.fromFile(new File(apkFilePath)), "application/vnd.android.package-archive");
                                    getActivity_().startActivity(intent);
                                } else {
                                    //SD 不可用
                                    Toast.makeText(getActivity_(), "SD卡不可用！", Toast.LENGTH_SHORT).show();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    }, "安装", "取消");
        }
    }

    /**
     * 接收结果回调，处理微信登录结果
     */
    public static void onActivityResultData(int requestCode, int resultCode, Intent data) {
        if (resultCode == WX_LOGIN_ONRESULT_CODE) {
            if (requestCode == WX_LOGIN_ONRESULT_CODE) {
                XDPlatform.dismissProgressBar();
                //通过requestCode得到返回的结果，处理登录结果
                String result = data.getStringExtra("result");
                Log.d("startview获得的微信code", "received");
                if (result.equalsIgnoreCase("xd_cancel")) {
                    //取消
                    if (getActivity_() != null)
                        Toast.makeText(getActivity_(), "请先授权微信登录！", Toast.LENGTH_SHORT).show();
                } else if (result.equalsIgnoreCase("xd_denied")) {
                    //授权失败
                    if (getActivity_() != null)
                        Toast.makeText(getActivity_(), "微信登录被拒绝！", Toast.LENGTH_SHORT).show();
                } else {
                    if (result.length() > 0) {
                        XDCore.getInstance().wxLogin(result, "app");
                    }
                }
            }
        }
    }

    //获取版本号
    private int getAppVersion(String PackageName) {
        PackageManager manager = getActivity_().getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(PackageName, 0);
            int version = info.versionCode;
            return version;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    //判断APK是否安装
    private boolean isAppInstalled(String uri) {
        PackageManager pm = getActivity_().getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    //拷贝apk到sd卡
    private static void inputStreamToFile(InputStream ins, File file) throws IOException {
        OutputStream os = new FileOutputStream(file);
        int bytesRead = 0;
        byte[] buffer = new byte[8192];
        while ((bytesRead = ins.read(buffer, 0, 8192)) != -1) {
            os.write(buffer, 0, bytesRead);
        }
        os.close();
        ins.close();
    }


    public static Activity getActivity_() {
        return activity_;
    }

    public static void setActivity_(Activity activity) {
        XDWxLoginUitl.activity_ = activity;
    }

}
