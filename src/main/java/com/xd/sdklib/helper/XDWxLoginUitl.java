/*
 * Launches a separate companion APK to run WeChat authorization or payment, and turns its login
 * result into a call to XDCore. openWXLoginApk first checks three things about the companion
 * package: that it is installed, that its versionCode is at least wxapkVersion, and that it has
 * the same signatures as the WXLogin.apk bundled in assets. If all pass, it starts the login or
 * pay activity for a result and shows a progress bar; otherwise it offers to install the bundled
 * copy. The host activity must forward its onActivityResult to onActivityResultData, which
 * dismisses the bar and passes a received code to XDCore. Package, asset and UI calls go through
 * the static activity_, set by the first getInstance call or by setActivity_.
 */
package com.xd.sdklib.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.xd.sdk.ActivityManager;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * SDK内使用微信登录单例类.
 * <p>
 * 通过该类调起独立的微信登录APK，由其执行微信授权或支付请求.
 */

public class XDWxLoginUitl {


    /**
     * Minimum versionCode accepted for the companion package. An installed versionCode of 2 fails
     * here and leads to the install prompt, while 3 or more goes on to the signature check.
     */
    private static final int wxapkVersion = 3;
    /**
     * Request code for the login activity. onActivityResultData also requires the companion to
     * return this same value as its result code.
     */
    private static final int WX_LOGIN_ONRESULT_CODE = 1314;
    /**
     * Request code for the pay activity; onActivityResultData takes no action for results under
     * this code.
     */
    private static final int WX_PAY_ONRESULT_CODE = 20001;
    /**
     * Static state shared by every caller: the singleton, plus the activity used for package
     * queries, asset reads, toasts and starting activities.
     */
    private static XDWxLoginUitl instance = null;
    private static Activity activity_;

    Handler handlerTimer = new Handler();
    /**
     * When posted on handlerTimer, dismisses the progress bar; any exception from the dismissal is
     * printed instead of thrown.
     */
    Runnable runnable = new Runnable() {
        public void run() {
            try {
                XDPlatform.dismissProgressBar();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Because the activity is stored in a static field, constructing a second instance also
     * replaces the activity the singleton uses.
     */
    public XDWxLoginUitl(Activity activity) {
        setActivity_(activity);
    }


    /**
     * 获取微信登录工具实例
     *
     * @param activity 传入当前的activity
     * @return 微信登录工具实例
     */
    public static XDWxLoginUitl getInstance(Activity activity) {
        // Once an instance exists, later calls return it and ignore their activity argument, so
        // activity_ stays the first one unless setActivity_ is called.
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
        // There are three outcomes. A package that is not installed gets the install prompt in the
        // outer else. One that is too old or signed differently from the bundled APK gets the same
        // prompt in the inner else. Otherwise the requested activity is started.
        if (isAppInstalled("com.xd.wxlogin")) {
            // The version is tested first, so a version below the minimum skips the signature
            // check and the asset copy it makes.
            if (getAppVersion("com.xd.wxlogin") >= wxapkVersion && isBundledSignature("com.xd.wxlogin")) {
                Intent intent = new Intent();
                // The type picks both the companion activity and the request code, and the request
                // code is what routes the result back to onActivityResultData.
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
                    // Returning here skips the progress bar, since no activity was started.
                    return;
                }
                //显示等待授权的进度条
                XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待应用授权", false, false);
            } else {
                //没有找到最新APK或签名与assets中的APK不一致，提示安装
                XDView.alert(context, "请先安装最新的“心动平台工具包”，是否现在安装？", "",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // The copy and install run only when the external storage
                                    // state is MEDIA_MOUNTED; any other state shows a toast and
                                    // nothing is written.
                                    String status = Environment.getExternalStorageState();
                                    if (status.equals(Environment.MEDIA_MOUNTED)) {
                                        //1 获取assets中的文件输入流;
                                        InputStream is = getActivity_().getAssets().open("WXLogin.apk");
                                        //2 获取应用私有缓存目录（其他应用不可写）
                                        File path = getActivity_().getCacheDir();
                                        //3 创建私有目录中的文件
                                        File file = new File(path, "WXLogin.apk");
                                        // Removes an earlier copy, such as one left by
                                        // isBundledSignature, before writing the fresh one.
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                        //4 将assets中的文件输入流拷贝到私有目录中
                                        inputStreamToFile(is, file);
                                        //5 根据该文件(WXLogin.apk)建立Intent跳至安装界面，只授予安装程序读取
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        // apkUri returns a content Uri or a world-readable file
                                        // Uri depending on the platform level; the read-grant flag
                                        // lets the installer open a content Uri.
                                        intent.setDataAndType(apkUri(file), "application/vnd.android.package-archive");
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        getActivity_().startActivity(intent);
                                    } else {
                                        //SD 不可用
                                        Toast.makeText(getActivity_(), "SD卡不可用！", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (IOException e) {
                                    // Reached when either opening the asset or copying it fails;
                                    // the user sees a toast and no installer is started.
                                    e.printStackTrace();
                                    Toast.makeText(getActivity_(), "安装包拷贝失败！", Toast.LENGTH_SHORT).show();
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
                                // Same copy-and-install steps as the prompt for an outdated or
                                // differently signed package, here for a package that is not
                                // installed at all.
                                String status = Environment.getExternalStorageState();
                                if (status.equals(Environment.MEDIA_MOUNTED)) {
                                    //1 获取assets中的文件输入流;
                                    InputStream is = getActivity_().getAssets().open("WXLogin.apk");
                                    //2 获取应用私有缓存目录（其他应用不可写）
                                    File path = getActivity_().getCacheDir();
                                    //3 创建私有目录中的文件
                                    File file = new File(path, "WXLogin.apk");
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    //4 将assets中的文件输入流拷贝到私有目录中
                                    inputStreamToFile(is, file);
                                    //5 根据该文件(WXLogin.apk)建立Intent跳至安装界面，只授予安装程序读取
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(apkUri(file), "application/vnd.android.package-archive");
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    getActivity_().startActivity(intent);
                                } else {
                                    //SD 不可用
                                    Toast.makeText(getActivity_(), "SD卡不可用！", Toast.LENGTH_SHORT).show();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity_(), "安装包拷贝失败！", Toast.LENGTH_SHORT).show();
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
        // Both codes must equal WX_LOGIN_ONRESULT_CODE. A result arriving under the pay request
        // code, or with any other result code, is ignored and the progress bar is left up.
        if (resultCode == WX_LOGIN_ONRESULT_CODE) {
            if (requestCode == WX_LOGIN_ONRESULT_CODE) {
                XDPlatform.dismissProgressBar();
                //通过requestCode得到返回的结果，处理登录结果
                String result = data.getStringExtra("result");
                // Only the word received is logged, not the code itself.
                Log.d("startview获得的微信code", "received");
                // xd_cancel and xd_denied are compared ignoring case, so XD_CANCEL also counts as
                // a cancel; each shows a toast only when an activity is set.
                if (result.equalsIgnoreCase("xd_cancel")) {
                    //取消
                    if (getActivity_() != null)
                        Toast.makeText(getActivity_(), "请先授权微信登录！", Toast.LENGTH_SHORT).show();
                } else if (result.equalsIgnoreCase("xd_denied")) {
                    //授权失败
                    if (getActivity_() != null)
                        Toast.makeText(getActivity_(), "微信登录被拒绝！", Toast.LENGTH_SHORT).show();
                } else {
                    // Any other non-empty result is treated as the WeChat code and passed to
                    // XDCore with the source "app"; an empty string does nothing beyond dismissing
                    // the bar.
                    if (result.length() > 0) {
                        XDCore.getInstance().wxLogin(result, "app");
                    }
                }
            }
        }
    }

    //获取版本号
    private int getAppVersion(String packageName) {
        // Returns the versionCode, or 0 when the package is missing, and 0 is always below
        // wxapkVersion.
        PackageManager manager = getActivity_().getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    //判断APK是否安装
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = getActivity_().getPackageManager();
        boolean installed = false;
        try {
            // Presence is judged only by whether getPackageInfo throws NameNotFoundException; the
            // GET_ACTIVITIES flag adds detail to a result that is discarded.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    //已安装的APK须与assets中的WXLogin.apk签名一致
    private boolean isBundledSignature(String packageName) {
        try {
            // Copies the bundled asset into the cache directory, overwriting any earlier copy, so
            // that getPackageArchiveInfo can read its signatures.
            File file = new File(getActivity_().getCacheDir(), "WXLogin.apk");
            inputStreamToFile(getActivity_().getAssets().open("WXLogin.apk"), file);
            PackageManager manager = getActivity_().getPackageManager();
            PackageInfo bundled = manager.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the signature arrays element by element and in order, so a
            // different signer or a different count gives false, as does an archive that could not
            // be parsed.
            return bundled != null && bundled.signatures != null && Arrays.equals(bundled.signatures, installed.signatures);
        } catch (IOException | PackageManager.NameNotFoundException e) {
            // A failed copy or an uninstalled package counts as a mismatch, which leads to the
            // install prompt.
            return false;
        }
    }

    //私有目录中APK的Uri：7.0起经FileProvider授予读取，之前将文件设为可读
    private static Uri apkUri(File file) {
        // From API 24 a FileProvider content Uri is used, with the package name plus .fileprovider
        // as the authority. A provider with that authority whose paths include the cache directory
        // must be declared, or getUriForFile throws IllegalArgumentException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(getActivity_(), getActivity_().getPackageName() + ".fileprovider", file);
        }
        // Below API 24 the file is made readable by everyone so the installer can open it from the
        // private cache directory.
        file.setReadable(true, false);
        return Uri.fromFile(file);
    }

    //拷贝apk到私有目录
    private static void inputStreamToFile(InputStream ins, File file) throws IOException {
        // Both streams are closed even when reading or writing fails, and the input is closed even
        // if the output file cannot be opened.
        try {
            OutputStream os = new FileOutputStream(file);
            try {
                int bytesRead = 0;
                byte[] buffer = new byte[8192];
                // read may return fewer than 8192 bytes, so only bytesRead bytes are written each
                // pass until it returns -1; a 20000-byte asset read in full chunks becomes writes
                // of 8192, 8192 and 3616 bytes.
                while ((bytesRead = ins.read(buffer, 0, 8192)) != -1) {
                    os.write(buffer, 0, bytesRead);
                }
            } finally {
                os.close();
            }
        } finally {
            ins.close();
        }
    }


    /**
     * Null until getInstance or setActivity_ has run.
     */
    public static Activity getActivity_() {
        return activity_;
    }

    public static void setActivity_(Activity activity) {
        XDWxLoginUitl.activity_ = activity;
    }

}
