/*
 * Receives WeChat responses to share and login requests. onCreate and onNewIntent pass each
 * incoming intent to the API, which calls back onResp. A share result goes to the registered share
 * callback or, if there is none, to the host app's own entry activity. A login result is ignored
 * for a signed-in non-guest user; otherwise its auth code is passed on to XDCore. The activity
 * finishes after every response.
 */
package com.xd.sdklib.helper;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.xd.sdk.ui.BaseActivity;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;
import com.xd.xdsdk.share.XDWXShare;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler{

	public static final String TAG = "WXEntryActivity";

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, XDCore.getWXAppId(), false);
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Storing the new intent lets onResp forward its extras through getIntent.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq baseReq) {
	}

	@Override
	public void onResp(BaseResp resp) {

		if (resp instanceof SendMessageToWX.Resp) {
			if (XDWXShare.getWXShareCallback() != null) {
				switch (resp.errCode) {
				case BaseResp.ErrCode.ERR_OK:
					XDWXShare.getWXShareCallback().onWXShareSucceed();
					break;
				case BaseResp.ErrCode.ERR_AUTH_DENIED:
					XDWXShare.getWXShareCallback().onWXShareFailed("ERR_AUTH_DENIED");
					break;
				case BaseResp.ErrCode.ERR_USER_CANCEL:
					XDWXShare.getWXShareCallback().onWXShareFailed("ERR_USER_CANCEL");
					break;
				default:
					XDWXShare.getWXShareCallback().onWXShareFailed("ERROE CODE : " + resp.errCode);
					break;
				}
			} else {
				// Without a share callback, the extras go to <package>.wxapi.WXEntryForXDActivity
				// when the app declares it, and are dropped otherwise.
				Intent intent = new Intent();
				ComponentName componentName = new ComponentName(getPackageName(),
						getPackageName() + ".wxapi.WXEntryForXDActivity");
				intent.setComponent(componentName);
				if (intent.resolveActivity(getPackageManager()) != null) {
					intent.putExtras(getIntent());
					startActivity(intent);
				}
				finish();
			}
		}

		if (resp instanceof SendAuth.Resp) {
			// A signed-in user who is not a guest needs no WeChat login, so the auth code is
			// discarded.
			if (XDPlatform.isLoggedIn() ) {
				if(!XDUser.getUser().isGuester()) {
					XDPlatform.isIn3rdActivity = false;
					finish();
					return;
				}
			}

			XDPlatform.isIn3rdActivity = false;
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				// XDCore.wxLogin exchanges this one-time code, while every other result code only
				// dismisses the progress bar.
				String wxcode = ((SendAuth.Resp) resp).code;
				XDCore.getInstance().wxLogin(wxcode, "app");
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				XDPlatform.dismissProgressBar();
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				XDPlatform.dismissProgressBar();
				break;
			default:
				XDPlatform.dismissProgressBar();
				break;
			}
		}
		finish();
	}
}
