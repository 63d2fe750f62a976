/*
 * Hosts a WebView activity used for the customer-service menu, payment pages and web-based QQ,
 * WeChat and Apple logins. onCreate reads the url extra, wires the close button and the WebView,
 * then either shows the service menu (when userFeedback is set) or clears cookies and loads the
 * url directly. The WebViewClient watches every navigation: an alipay URL sets isPaidflag, a later
 * xd.com URL reports the payment, an oauth_callback URL copies cookies into the HTTP client, and
 * onPageFinished hands login codes to XDPlatform once, guarded by loginFinished. A Timer armed
 * when a page starts swaps in a bundled failure page if progress is still under 50 after TIMEOUT
 * ms. File-chooser callbacks are stored until onActivityResult answers them, and finish() tears
 * the WebView down.
 */
package com.xd.sdklib.helper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.xd.sdk.ActivityManager;
import com.xd.sdk.Callbacks;
import com.xd.sdk.ui.BaseActivity;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.http.PersistentCookieStore;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.io.File;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.EncodingUtils;

public class XDWebView extends BaseActivity {
	public static final String TAG = XDWebView.class.getSimpleName();

    private Context mContext;
    
	private WebView webview;
	private LinearLayout xd_service_content_layout;
	private TextView xd_service_title;
	/**
	 * Base address from the "url" extra; service-menu buttons append suffixes to it, webviewReload
	 * reloads it, and setUpWebView reads it to pick the user agent, so it must be assigned before
	 * setUpWebView runs.
	 */
	private String url;

	private static final int FILE_CHOOSER_RESULT_CODE = 10000;

	/**
	 * uploadMessage serves the legacy openFileChooser overloads and uploadMessageAboveL serves
	 * onShowFileChooser; each is answered once in onActivityResult and then cleared.
	 */
	private ValueCallback<Uri> uploadMessage;
	private ValueCallback<Uri[]> uploadMessageAboveL;
	/**
	 * Relative suffixes appended to url when a service-menu entry is tapped.
	 */
	private String questionUrl = "form/";
	private String issuesUrl = "my_issues/";
	private String appealUrl = "appeal_search/";
	/**
	 * True only when opened with userFeedback; the back button then returns to the menu instead of
	 * finishing.
	 */
	private Boolean isOpenServicePage=false;
	
	/**
	 * Set when navigation reaches an alipay URL and cleared once a result code has been reported
	 * to XDCore.
	 */
	private boolean isPaidflag = false;
	
	private final int TIMEOUTMESSAGE = 10000;
	private final int TIMEOUT = 10000;
	/**
	 * Shared by onPageStarted (arms it only while null), its own task (cancels it but leaves the
	 * field set) and onPageFinished (cancels and nulls it), so a new timeout is armed only after a
	 * page has finished.
	 */
	private Timer timer = null;
	
	/**
	 * Reset only in onCreate, so each activity instance forwards at most one web login result.
	 */
	private boolean loginFinished = false;

	// 为指定url的主机部分设置cookie
	private static void setCookie(Context context, String url, String value) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.createInstance(context);
		}

		int firstSlash = url.indexOf("://");
		if (firstSlash > 0) {
			firstSlash = firstSlash + 3;
		} else {
			firstSlash = 0;
		}
		int secondSlash = url.indexOf('/', firstSlash);
		String urlKey;
		if (secondSlash > firstSlash) {
			urlKey = url.substring(firstSlash, secondSlash);
		} else {
			urlKey = url.substring(firstSlash);
		}
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setCookie(urlKey, value);
	}

	// 是否心动自己的页面
	private static boolean isXDPage(String url) {
		// A null host (for example "about:blank") is rejected; "m.xd.com" passes, while
		// "notxd.com" fails because the suffix check includes the dot.
		String host = Uri.parse(url).getHost();
		return host != null && (host.equals("xd.com") || host.endsWith(".xd.com"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Assumes the launching intent carries extras; a missing url becomes an empty string
		// rather than null.
		url = getIntent().getExtras().getString("url", "");

        loginFinished = false;

		// The layout must be set before the helpers below look up their views by Res ids.
		setContentView(Res.layout("xd_service"));

		// 填充关闭按钮的处理
		setUpCloseButton();
		setUpWebView();
		xd_service_content_layout = (LinearLayout) findViewById(Res.id("xd_service_content_layout"));
		xd_service_title = (TextView) findViewById(Res.id("xd_service_title"));

		CookieManager cookieManager = CookieManager.getInstance();

		// A missing userFeedback extra reads as false, giving the direct-load path.
		Boolean userFeedback = getIntent().getExtras().getBoolean("userFeedback");
		if (userFeedback) {
			xd_service_title.setText("心动客服");
			isOpenServicePage = true;
			// Set the listener for button
			setButtonListener();
		} else {
			// 填充返回按钮的处理
			setUpBackButton();
			changeLayout(xd_service_content_layout, webview);

			// On Lollipop and later the load waits in the removal callback, so the first request
			// goes out only after the old cookies are gone; older versions remove synchronously
			// and load at once.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
					@Override
					public void onReceiveValue(Boolean aBoolean) {
						if (url != null) {
							webview.loadUrl(url);
						}
					}
				});
			} else {
				cookieManager.removeAllCookie();
				cookieManager.removeSessionCookie();
				if (url != null) {
					webview.loadUrl(url);
				}
			}

		}
	}

	@Override
	protected void onDestroy() {
		if(webview != null)
			webview.stopLoading();
		// The optional "callback" extra is reported through Callbacks.onSuccess whenever the
		// activity is destroyed, however it was closed.
		String callback = this.getIntent().getStringExtra("callback");
		if (callback != null) {
			Callbacks.onSuccess(callback);
		}
		ActivityManager.getInstance().finishActivity(XDWebView.class);
		super.onDestroy();
	}

	// 加载异常提示页面
	private void loadFailedPage() {
		if (webview != null) {
			try {
				// Reads the whole asset into a buffer sized by available() and decodes it as
				// UTF-8.
				InputStream in = getResources().getAssets().open("xd_network_fail.html");
				int length = in.available();
				byte[] buffer = new byte[length];
				in.read(buffer);
				in.close();
				String result = EncodingUtils.getString(buffer, "UTF-8");
				// 自己的提示页面可以调用 Android 接口刷新
				webview.addJavascriptInterface(new XDWebAppInterface(this), "Android");
				webview.loadDataWithBaseURL("file:///android_asset/", result, "text/html", "utf-8", null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// 刷新页面
	public void webviewReload() {
		if(webview != null) {
			// Posting runs the load on the view's thread; the inner null check covers finish()
			// having cleared webview before the runnable runs.
			webview.post(new Runnable() {
				@Override
				public void run() {
					if (webview != null) {
						webview.loadUrl(url);
					}
				}
			});
		}
	}
	
	// 设置页面按钮的监听
	private void setButtonListener() {
		LinearLayout workOrder = (LinearLayout) findViewById(Res.id("xd_service_question"));
		LinearLayout issues = (LinearLayout) findViewById(Res.id("xd_service_workorder"));
		LinearLayout appeal = (LinearLayout) findViewById(Res.id("xd_service_appeal"));
		
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Defaults to the base url, so a view whose id matches none of the branches loads
				// the base page.
				String tempUrl = url;
				if (view.getId() == Res.id("xd_service_question")) {
					if(XDCore.getKfLink() != null && !XDCore.getKfLink().equals("")) {
						tempUrl = XDCore.getKfLink();	
					} else {
						tempUrl = url + questionUrl + XDLoginService.getGAMENAME();
						System.out.println("tempURL:" + tempUrl + " questionUrl:" + questionUrl + " gameName:" + XDLoginService.getGAMENAME());
					}
					xd_service_title.setText("问题反馈");
				} else if (view.getId() == Res.id("xd_service_workorder")) {
					tempUrl = url + issuesUrl;
					xd_service_title.setText("工单查询");
				} else if (view.getId() == Res.id("xd_service_appeal")) {
					tempUrl = url + appealUrl;
					xd_service_title.setText("申诉查询");
				}
				webview.loadUrl(tempUrl);
				// Shows the back button and swaps the menu for the WebView after the load starts.
				setUpBackButton();
				changeLayout(xd_service_content_layout, webview);
			}
		};
		workOrder.setOnClickListener(listener);
		issues.setOnClickListener(listener);
		appeal.setOnClickListener(listener);
	}
	
	// 隐藏第一个视图，显示第二个视图
	private void changeLayout(View hidden, View shown) {
		hidden.setVisibility(View.GONE);
		shown.setVisibility(View.VISIBLE);
	}
	
	// WebView返回按钮
	protected void setUpBackButton() {
		final ImageButton back = (ImageButton) findViewById(Res.id("xd_service_back"));
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View view) {
				// Looks at the previous history entry; if it is the about:blank placed when
				// leaving a page for the menu, it is treated as no history, e.g. entries
				// [about:blank, form] at index 1 skip goBack.
				WebBackForwardList webbackforwardlist = webview.copyBackForwardList();
				String lastUrl = "about:blank";
				if (webbackforwardlist.getCurrentIndex() > 0) {
					lastUrl = webbackforwardlist.getItemAtIndex(
							webbackforwardlist.getCurrentIndex() - 1).getUrl();
				}
				if (webview.canGoBack() && !lastUrl.equals("about:blank")) {
					webview.goBack(); // goBack()表示返回WebView的上一页面
				} else {
					// 非客服页面直接退出（已进入支付则回调），否则回到客服菜单
					if(!isOpenServicePage) {
						if(isPaidflag){
							XDCore.getInstance().getRetInfo().onResult(19, "");
							isPaidflag = false;
						}
						finish();//退出当前activity
						return;
					}

					// Blanks the page and clears history after 200 ms rather than immediately, so
					// the blank page is already the current entry when earlier entries are
					// dropped.
					webview.loadUrl("about:blank");
					webview.postDelayed(new Runnable(){
						public void run() {
							webview.clearHistory();
						}
					}, 200);
					back.setVisibility(View.GONE);
					changeLayout(webview, xd_service_content_layout);
					xd_service_title.setText("心动客服");
				}
			}
		});
	}

	// WebView关闭按钮
	protected void setUpCloseButton() {
		final ImageButton close = (ImageButton) findViewById(Res.id("xd_service_close"));
		close.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View view) {
				// Same payment report as the back button, so closing after reaching alipay still
				// notifies XDCore.
				if(isPaidflag){
					XDCore.getInstance().getRetInfo().onResult(19, "");
					isPaidflag = false;
				}
				finish();
			}
		});
	}

	
	// WebView的设置
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	protected void setUpWebView() {
		final ProgressBar progressbar = (ProgressBar) findViewById(Res.id("webview_progressbar"));
		webview = (WebView) findViewById(Res.id("xd_web"));
		WebSettings webSettings = webview.getSettings();

		//disable webview's save password behavior
		webSettings.setSavePassword(false);

		webview.setWebViewClient(new WebViewClient() {
			@Override
			// 所有链接跳转会走此方法
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url.matches("^(http|https)://.*\\.alipay\\.com/.*")) // Filter for alipay url
					isPaidflag = true;
				if(url.contains("/m/oauth_callback")) {
					PersistentCookieStore cookieStore = new PersistentCookieStore(XDPlatform._context);

					CookieManager manager = CookieManager.getInstance();
					String cookiesString = manager.getCookie("http://www.xd.com/");
					String [] cookies = cookiesString == null ? new String[0] : cookiesString.split(";");
					for (int i=0; i<cookies.length; i++) {
						// 值里可以有等号，也可以为空
						String [] nameAndValue = cookies[i].trim().split("=", 2);
						BasicClientCookie cookie = new BasicClientCookie(nameAndValue[0], nameAndValue.length > 1 ? nameAndValue[1] : "");
						cookie.setVersion(0);
						// Every copied cookie gets the same fixed domain, root path and version 0,
						// whatever its original attributes.
						cookie.setDomain(".vendor.example");
						cookie.setPath("/");
						cookieStore.addCookie(cookie);
					}

					XDHTTPService.initialize_client().setCookieStore(cookieStore);

					XDPlatform.getInstance().checkUser();
					finish();
				} else if(isPaidflag && url.matches("^(http|https)://.*\\.xd\\.com/.*")){
					isPaidflag = false;
					Toast.makeText(XDWebView.this, "支付成功", Toast.LENGTH_SHORT).show();
					XDCore.getInstance().getRetInfo().onResult(17, "");
					finish();
				} else {
					// 只有心动自己的页面能调用 Android 接口
					if (isXDPage(url)) {
						view.addJavascriptInterface(new XDWebAppInterface(XDWebView.this), "Android");
					} else {
						view.removeJavascriptInterface("Android");
					}
					// Each branch returns true, so the WebView never loads on its own; this
					// explicit load happens only after the interface has been added or removed.
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			// 页面开始
			public void onPageStarted(WebView view, final String url,
					Bitmap favicon) {
				Log.d("onPageStarted", url);
				if (timer == null) {
					timer = new Timer();

					TimerTask timerTask = new TimerTask() {
						@Override
						public void run() {
							// Runs on the Timer thread; below 50 percent the stop and failure page
							// are posted to the UI thread.
							if (progressbar.getProgress() < 50) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (webview != null) {
											webview.stopLoading();
											// 加载异常提示页面
											loadFailedPage();
										}
									}
								});
							}
							// Copied locally because onPageFinished may null the field on the UI
							// thread meanwhile.
							Timer t = timer;
							if (t != null) {
								t.cancel();
								t.purge();
							}
						}
					};

					timer.schedule(timerTask, TIMEOUT);
				}
			}

			@Override
			// 页面结束
			public void onPageFinished(WebView view, final String url) {
				Log.e("onPageFinished", url);
				// 取消定时器
				if (timer != null) {
					timer.cancel();
					timer.purge();
					timer = null;
				}

				// 设置网页缩放比例57%
				if (getResources().getConfiguration().orientation ==
						Configuration.ORIENTATION_LANDSCAPE && // 横屏
						url.startsWith("https://open.weixin.qq.com/connect/qrconnect")) {
					// 横屏的微信二维码页面不做缩放
				} else {
					view.getSettings().setUseWideViewPort(true); // 设置此属性，可任意比例缩放
					view.setInitialScale(57);
				}
				if(url.matches("^(http|https)://.*\\.alipay\\.com/.*")){
					// Scrolls alipay pages to the top of their "content" element.
					view.loadUrl("javascript:window.scrollTo(0,document.getElementById(\"content\").offsetTop)");
				}
                if (url.contains("oauth/sdk_qq_token") ) {
                	// onPageFinished can fire again for the same URL, so loginFinished stops a
                	// second login call.
                	if (loginFinished == true) {
                		return;
                	}
                    loginFinished = true;
                    // Reads openid and access_token from the query via XDUrlUtil.getUrlParams and
                    // passes them to qqLogin with source "web"; failed=true shows a toast and
                    // finishes.
                    if(XDUrlUtil.getUrlParams(url,"failed") != null && XDUrlUtil.getUrlParams(url,"failed").equals("true")){
                    	Toast.makeText(XDPlatform.getActivity(), "授权失败", Toast.LENGTH_SHORT).show();
			            finish();
                    }
                    String openID = XDUrlUtil.getUrlParams(url,"openid");
                    String accessToken = XDUrlUtil.getUrlParams(url,"access_token");
                    XDPlatform.getInstance().qqLogin(openID,accessToken,"web");
                    finish();
                }
                if(url.contains("oauth/sdk_weixin_callback")){
                	if (loginFinished == true) {
                		return;
                	}
                    loginFinished = true;
                    // The WeChat callback carries only a code, forwarded to wxLogin.
                    String code = XDUrlUtil.getUrlParams(url,"code");
                    Log.d(TAG, "Web WeChat Login code received");
                    XDPlatform.getInstance().wxLogin(code,"web");
		            finish();
                }
               if(url.contains("oauth/sdk_apple_code")){
               		if (loginFinished) {
               			return;
               		}
                    loginFinished = true;
                    // The Apple callback carries code and id_token, forwarded with an empty third
                    // argument.
                    String code = XDUrlUtil.getUrlParams(url,"code");
                    String appleIdentityToken = XDUrlUtil.getUrlParams(url, "id_token");
                    Log.d(TAG, "Web Apple Login code received");
                    Log.d(TAG, "Web Apple Login token received");
                    
                    XDPlatform.getInstance().appleLogin(code, appleIdentityToken, "", "web");
		   			finish();
               }
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.d("Web", "Error: " + description);
			}
		});

		webview.setWebChromeClient(new WebChromeClient() {
			// 根据网页标题设置页面标题
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				if (title == null) {
					return;
				}

				//处理title过长的问题
				Paint textpaint = new Paint();
				// Measures at 22sp; if wider than 300dp, the last two characters are replaced by
				// "..." once, not repeatedly.
				textpaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, getBaseContext().getResources()
						.getDisplayMetrics()));
				float titlewidth = textpaint.measureText(title);
				if (titlewidth > TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getBaseContext().getResources().getDisplayMetrics())) {
					title = title.substring(0, title.length() - 2) + "...";
				}
				if (!title.contains("about:blank")) {
					//标题含" - "时，前半部分最多保留5个字符
					if(title.contains(" - ")) {
						String gamename = title.substring(0, title.indexOf(" - "));
						if(gamename.length() > 5) {
							gamename = gamename.substring(0, 5) + "...";
						}
						title = gamename + title.substring(title.indexOf(" - "));
					}

					xd_service_title.setText(title);
				}
			}

			//进度控制
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The timeout task reads this bar's progress, so it must stay updated even while
				// hidden.
				if (newProgress == 100) {
					progressbar.setVisibility(View.GONE);
				} else {
					if (progressbar.getVisibility() == View.GONE) {
						progressbar.setVisibility(View.VISIBLE);

					}
					progressbar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}

			// Not overrides; older WebViews find these overloads by name, while onShowFileChooser
			// serves Lollipop and later.
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				uploadMessage = uploadMsg;
				openImageChooserActivity();
			}

			public void openFileChooser(ValueCallback uploadMsg, String AcceptType) {
				uploadMessage = uploadMsg;
				openImageChooserActivity();
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String AcceptType, String capture) {
				uploadMessage = uploadMsg;
				openImageChooserActivity();
			}

			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				uploadMessageAboveL = filePathCallback;
				openImageChooserActivity();
				// Returning true commits to answering filePathCallback, which
				// onActivityResultAboveL always does, with null on cancel.
				return true;
			}

		});

		String ua = webview.getSettings().getUserAgentString();
		
		//设置请求的UA
		if (url.contains("pay")) {
			//设置支付页面的UA
			webSettings.setUserAgentString("(Macintosh; Intel Mac OS X 10_9_5) Chrome/45.0.2454.93");
		}else{
			webSettings.setUserAgentString(ua + "  " + "XDCustomUA/1");
		}

		webSettings.setJavaScriptEnabled(true); // 设置支持javascript
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 不使用缓存

		webSettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);

		// Attached here for the first page; shouldOverrideUrlLoading then adds or removes it per
		// navigation.
		webview.addJavascriptInterface(new XDWebAppInterface(this), "Android");
		webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
	}

	// 根据宽度计算缩放的比例（如默认设置的400px的页面则width为400）
	private static int getScale(WindowManager window, int width) {
		// The screen width times 100 over the page width, truncated, e.g. 1080 px for a 400 px
		// page gives 270.
		double val = (window.getDefaultDisplay().getWidth() * 100) / (double) width;
		return (int) val;
	}

	private void openImageChooserActivity() {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");
		// Opens a system chooser for openable images; the result returns under
		// FILE_CHOOSER_RESULT_CODE.
		startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == FILE_CHOOSER_RESULT_CODE) {
			if (null == uploadMessage && null == uploadMessageAboveL)
				return;

			// Null when the user cancelled or no intent came back.
			Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();

			if (uploadMessageAboveL != null) {//5.0以上
				onActivityResultAboveL(requestCode, resultCode, intent);
			} else if (uploadMessage != null) {//5.0以下，取消或没有文件路径时回传null
				// The legacy path resolves the content URI to a file path and sends a file URI, or
				// null when the path is null or empty.
				String path = result == null ? null : getRealPathFromURI(this, result);
				uploadMessage.onReceiveValue(path == null || path.length() == 0 ? null : Uri.fromFile(new File(path)));
				uploadMessage = null;
			}
		}
	}

	public String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri, proj, null,
					null, null);
			// Returns an empty string when the provider gives no cursor; the finally block closes
			// any cursor opened.
			if (null == cursor) {
				return "";
			}
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}


	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
		if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null)
			return;
		Uri[] results = null;
		if (resultCode == RESULT_OK) {
			if (intent != null) {
				String dataString = intent.getDataString();
				ClipData clipData = intent.getClipData();
				// Multi-select items are collected first, but a non-null data string replaces them
				// with a single entry.
				if (clipData != null) {
					results = new Uri[clipData.getItemCount()];
					for (int i = 0; i < clipData.getItemCount(); i++) {
						ClipData.Item item = clipData.getItemAt(i);
						results[i] = item.getUri();
					}
				}
				if (dataString != null)
					results = new Uri[]{Uri.parse(dataString)};
			}
		}
		// Always invoked, then cleared so a later result is not delivered twice.
		uploadMessageAboveL.onReceiveValue(results);
		uploadMessageAboveL = null;
	}

	@Override
	public void finish() {

		if (webview != null) {
			// Detaches the WebView before destroying it, and nulls the field so posted runnables
			// and loadFailedPage skip it.
			ViewParent parent = webview.getParent();
			if (parent != null) {
				((ViewGroup) parent).removeView(webview);
			}

			webview.stopLoading();
			webview.getSettings().setJavaScriptEnabled(false);
			webview.clearHistory();
			webview.clearView();
			webview.removeAllViews();

			try {
				// Any failure from destroy is swallowed so the activity still finishes.
				webview.destroy();
			} catch (Throwable ex) {

			}
			webview = null;
		}
		try {
			super.finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
