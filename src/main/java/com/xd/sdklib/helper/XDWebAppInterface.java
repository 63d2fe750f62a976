package com.xd.sdklib.helper;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * Exposed to page JavaScript. The context must be an XDWebView, or refreshPage throws
 * ClassCastException.
 */
public class XDWebAppInterface {
	Context mContext;

	/** Instantiate the interface and set the context */
	XDWebAppInterface(Context c) {
		mContext = c;
	}

	/**
	 * Reload the hosting web view from the web page
	 */
	@JavascriptInterface
	public void refreshPage() {
		((XDWebView) mContext).webviewReload();
	}
}
