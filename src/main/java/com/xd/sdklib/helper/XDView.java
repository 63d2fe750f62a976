/*
 * Builds the SDK's account popups on top of XDViewCore: password login, second-factor
 * verification, upgrading a guest account, phone and legacy registration, and the user center,
 * plus launchers for QQ, WeChat, TapTap, Apple and web sign-in. Each page follows the same order:
 * setView inflates a layout with an animation, the new widgets are found and wired,
 * setUpCloseButton (and sometimes setUpBackButton) attaches the shared controls, and show()
 * displays it. Listeners must therefore be attached after setView and before show. Pages move
 * between each other by calling another show method on the same view, and static flags on
 * XDPlatform (isBinding, isIn3rdActivity, isNeedCallback) carry state shared with the rest of the
 * SDK.
 */
package com.xd.sdklib.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.LoginEntries.Entry;
import com.xd.sdk.LoginEntries.LoginEntriesUtils;
import com.xd.sdk.security.VerificationHelper;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.api.QQAPIHelper;
import com.xd.sdklib.helper.api.TapTapAPIHelper;
import com.xd.sdklib.helper.api.WXAPIHelper;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Concrete page builder; setView, show, dismiss, openWebView, submitLogin, submitRegister and the
 * close/back wiring are not defined here and come from XDViewCore.
 */
public class XDView extends XDViewCore {
    public static final String TAG = XDView.class.getSimpleName();

    /**
     * Passes the orientation flag through to XDViewCore; the one-argument constructor leaves
     * orientation to XDViewCore.
     */
    public XDView(Context context, Boolean landscape) {
        super(context, landscape);
    }

    public XDView(Context context) {
        super(context);
    }

    /**
     * Second-factor page: shows the phone number, lets VerificationHelper drive the send-code
     * button for this uid, and submits the typed code through submitTwoAuth from either the
     * keyboard action or the submit button. username and password are used only by the back
     * button, to return to a login page with the fields already filled.
     */
    public void showTwoAuth(final String uid, final String phoneNumber, final String username, final String password) {
        setView(Res.layout("xdsdk__twoauth"), AnimationEnum.PUSH);

        TextView phone_number = (TextView) findViewById(Res.id("phone_number"));
        final TextView code = (TextView) findViewById(Res.id("code"));
        Button action = (Button) findViewById(Res.id("action"));
        Button submit = (Button) findViewById(Res.id("submit"));

        // Created only for its effect on the action button; no reference to the helper is kept
        // here.
        new VerificationHelper(action, uid);
        phone_number.setText(phoneNumber);

        code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action submits, not only Done; returning true consumes the event so
                // the keyboard's default action does not also run.
                submitTwoAuth(code);
                return true;
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitTwoAuth(code);
            }
        });
        findViewById(Res.id("back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLogin(AnimationEnum.POP, username, password);
            }
        });
        // The close button is tagged with this page's name before setUpCloseButton runs, so the
        // tag is already in place when the shared close wiring is set up.
        findViewById(Res.id("close")).setTag("Login");
        setUpCloseButton();
        // A failure in show() is only logged; the caller gets no signal that the popup did not
        // appear.
        try {
            show();
        } catch (Exception e) {
            Log.e(TAG, "Popup two auth error");
        }
    }

    /**
     * Defaults to a push animation and blank fields.
     */
    @Override
    public void showLogin() {
        showLogin(AnimationEnum.PUSH);
    }

    @Override
    public void showLogin(final AnimationEnum ae) {
        showLogin(ae, null, null);
    }

    /**
     * Account/password login page. The username and password arguments pre-fill the fields; the
     * shorter overloads pass null, which leaves them empty because setText(null) shows empty text.
     * Which third-party buttons appear, and whether the guest row or the third-party row is kept,
     * is worked out from XDPlatform's hide switches and the configured WeChat and Apple ids before
     * any listener is attached.
     */
    public void showLogin(final AnimationEnum ae, String username, String password) {
        setView(Res.layout("login"), ae);

        Button forgetPassword = (Button) findViewById(Res.id("forget_password"));
        Button switchToRegister = (Button) findViewById(Res.id("switchToRegister"));
        ImageButton back = (ImageButton) findViewById(Res.id("back"));
        back.setVisibility(View.VISIBLE);
        Button loginButton = (Button) findViewById(Res.id("loginButton"));
        ImageView xdLogo = (ImageView) findViewById(Res.id("xd_logo"));
        ImageButton qqLogin = (ImageButton) findViewById(Res.id("qqLogin"));
        ImageButton verycdLoginIcon = (ImageButton) findViewById(Res.id("verycdLogin"));
        ImageButton vcRounded = (ImageButton) findViewById(Res.id("verycd"));
        ImageButton appleLogin = (ImageButton) findViewById(Res.id("appleLogin"));
        ImageButton weixinLogin = (ImageButton) findViewById(Res.id("weixinLogin"));
        ImageButton youke = (ImageButton) findViewById(Res.id("youke"));

        final EditText mUsername = (EditText) findViewById(Res.id("username"));
        final EditText mPassword = (EditText) findViewById(Res.id("password"));
        final CheckBox legalCheck = (CheckBox) findViewById(Res.id("legal_check"));

        mUsername.setText(username);
        mPassword.setText(password);

        LinearLayout legalLl = (LinearLayout) findViewById(Res.id("legal_ll"));
        LinearLayout guestLoginLl = (LinearLayout) findViewById(Res.id("guest_loging_ll"));
        LinearLayout otherLoginTypeLl = (LinearLayout) findViewById(Res.id("other_login_type_ll"));

        View hintButton = findViewById(Res.id("hint_button"));
        // The VC entry exists as two buttons, an icon and a rounded one, and both follow the same
        // isHideVC switch.
        if (!XDPlatform.getInstance().isHideVC()) {
            verycdLoginIcon.setVisibility(View.VISIBLE);
            vcRounded.setVisibility(View.VISIBLE);
        } else {
            verycdLoginIcon.setVisibility(View.GONE);
            vcRounded.setVisibility(View.GONE);
        }
        // WeChat needs both the platform switch off and a configured app id; an empty id hides the
        // button even when the platform allows it.
        if (XDPlatform.getInstance().isHideWX() || XDCore.getWXAppId().equals("")) {
            weixinLogin.setVisibility(View.GONE);
        }
        if (XDPlatform.getInstance().isHideQQ()) {
            qqLogin.setVisibility(View.GONE);
        }
        // Apple is hidden when the platform hides it or when the client id is null or empty; the
        // null check comes first so length() is never called on null.
        if (XDPlatform.getInstance().isHideApple() || XDCore.getAppleClientId() == null || XDCore.getAppleClientId().length() == 0) {
            appleLogin.setVisibility(View.GONE);
        }
        // If any third-party route may still be offered (WeChat usable, or QQ or Apple not hidden
        // by the platform), the third-party row stays and the legal row (INVISIBLE, so it keeps
        // its space) and the guest row are removed. This test reads only isHideApple, so a missing
        // Apple client id alone does not select the account-only layout.
        if (!(XDPlatform.getInstance().isHideWX() || XDCore.getWXAppId().equals("")) ||
                !XDPlatform.getInstance().isHideQQ() || !XDPlatform.getInstance().isHideApple()) {
            legalLl.setVisibility(View.INVISIBLE);
            guestLoginLl.setVisibility(View.GONE);
        } else {
            // Account-only layout: the back button is hidden, though still taking space, when
            // guest login is switched off, and both the third-party row and the guest button are
            // removed.
            if (XDPlatform.getInstance().isHideGuester())
                back.setVisibility(View.INVISIBLE);
            otherLoginTypeLl.setVisibility(View.GONE);
            youke.setVisibility(View.GONE);
            // Landscape widens the form with side margins of 28; setMargins takes pixels, so this
            // value does not scale with density. Portrait shows the logo instead.
            if (XDPlatform.getLandscape()) {
                LinearLayout loginTableLl = (LinearLayout) findViewById(Res.id("login_table_ll"));
                LinearLayout.LayoutParams loginTableParams = (LinearLayout.LayoutParams) loginTableLl.getLayoutParams();
                loginTableParams.setMargins(28, 0, 28, 0);
            } else
                xdLogo.setVisibility(View.VISIBLE);
        }

        // One listener routes every button on the page by view id. The consent checkbox is checked
        // first for all of them, so even back, forget-password and the hint button show the
        // consent alert until it is ticked.
        View.OnClickListener loginPageListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!legalCheck.isChecked()) {
                    XDView.alert(v.getContext(), "进入游戏前，请先阅读并同意《心动用户隐私权声明》。", "操作提示", null, null, "返回", null);
                    return;
                }

                if (v.getId() == Res.id("switchToRegister")) {
                    showRegister(false);
                } else if (v.getId() == Res.id("forget_password")) {
                    openWebView("https://www.xd.com/security/forget_pass/");
                } else if (v.getId() == Res.id("loginButton")) {
                    submitLogin(mUsername, mPassword);
                } else if (v.getId() == Res.id("qqLogin")) {
                    // In emulator-pay mode QQ and WeChat go through XDPlatform's alternatives (a
                    // login view with QQ, a WeChat QR code) instead of the native SDKs.
                    if (XDCore.isEmulatorPay()) {
                        XDPlatform.getInstance().openLoginViewAndQQ();
                    } else
                        showQQLogin(false);
                } else if (v.getId() == Res.id("appleLogin")) {
                    showAppleLogin();
                } else if (v.getId() == Res.id("verycdLogin") || v.getId() == Res.id("verycd")) {
                    showVCLogin(false);
                } else if (v.getId() == Res.id("weixinLogin")) {
                    if (XDCore.isEmulatorPay()) {
                        XDPlatform.getInstance().openWechatQRCode();
                    } else
                        showWXLogin(context_);
                } else if (v.getId() == Res.id("back")) {
                    // Back dismisses this popup, then reopens the platform's start login with its
                    // saved listener, and only then finishes the hosting activity.
                    dismiss();
                    XDPlatform.getInstance().openLogin(XDPlatform.getLis());
                    finishContainerActivity();
                } else if (v.getId() == Res.id("youke")) {
                    checkGuester();
                } else if (v.getId() == Res.id("hint_button")) {
                    onClickHintView();
                }
            }
        };

        // Every editor action on either field submits the login. For a hardware Enter key event it
        // returns false, leaving the event unconsumed; for IME actions, where event is null, it
        // returns true.
        TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    submitLogin(mUsername, mPassword);
                    return false;
                } else {
                    submitLogin(mUsername, mPassword);
                    return true;
                }
            }
        };

        // The privacy link has its own listener outside the consent check, so it can be opened
        // before the box is ticked.
        findViewById(Res.id("legal_info")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebView("https://www.xd.com/privacy");
            }
        });
        mUsername.setOnEditorActionListener(onEditorActionListener);
        mPassword.setOnEditorActionListener(onEditorActionListener);
        switchToRegister.setOnClickListener(loginPageListener);
        loginButton.setOnClickListener(loginPageListener);
        qqLogin.setOnClickListener(loginPageListener);
        appleLogin.setOnClickListener(loginPageListener);
        verycdLoginIcon.setOnClickListener(loginPageListener);
        vcRounded.setOnClickListener(loginPageListener);
        weixinLogin.setOnClickListener(loginPageListener);
        back.setOnClickListener(loginPageListener);
        forgetPassword.setOnClickListener(loginPageListener);
        youke.setOnClickListener(loginPageListener);
        hintButton.setOnClickListener(loginPageListener);
        setUpCloseButton();
        show();
    }

    @Override
    public void showBind(final boolean isFromLogin) {
        if (XDPlatform.getInstance().isUseTapTap()) {
            showBindWithTapTap(AnimationEnum.PUSH, isFromLogin);
        } else
            showBind(AnimationEnum.PUSH, isFromLogin);
    }

    @Override
    public void showBind(final AnimationEnum ae, final boolean isFromLogin) {
        XDPlatform.isBinding = true;
        setView(Res.layout("login"), ae);

        Button forgetPassword = (Button) findViewById(Res.id("forget_password"));
        Button switchToRegister = (Button) findViewById(Res.id("switchToRegister"));
        ImageButton back = (ImageButton) findViewById(Res.id("back"));
        if (isFromLogin) {
            back.setVisibility(View.VISIBLE);
        } else {
            back.setVisibility(View.INVISIBLE);
        }
        Button loginButton = (Button) findViewById(Res.id("loginButton"));
        // The main button is relabelled for account upgrade but still calls submitLogin with the
        // two fields.
        loginButton.setText("账号升级");
        ImageButton qqLogin = (ImageButton) findViewById(Res.id("qqLogin"));
        ImageButton verycdLogin = (ImageButton) findViewById(Res.id("verycdLogin"));
        ImageButton weixinLogin = (ImageButton) findViewById(Res.id("weixinLogin"));
        ImageButton appleLogin = (ImageButton) findViewById(Res.id("appleLogin"));

        final EditText mUsername = (EditText) findViewById(Res.id("username"));
        final EditText mPassword = (EditText) findViewById(Res.id("password"));

        LinearLayout legalLl = (LinearLayout) findViewById(Res.id("legal_ll"));
        LinearLayout guestLoginLl = (LinearLayout) findViewById(Res.id("guest_loging_ll"));
        LinearLayout otherLoginTypeLl = (LinearLayout) findViewById(Res.id("other_login_type_ll"));

        // Only the icon VC button is looked up here; the rounded VC button keeps whatever
        // visibility the layout declares.
        if (XDPlatform.getInstance().isHideVC()) {
            verycdLogin.setVisibility(View.GONE);
        }

        if (XDPlatform.getInstance().isHideWX() || XDCore.getWXAppId().equals("")) {
            weixinLogin.setVisibility(View.GONE);
        }
        if (XDPlatform.getInstance().isHideQQ()) {
            qqLogin.setVisibility(View.GONE);
        }
        if (XDPlatform.getInstance().isHideApple() || XDCore.getAppleClientId() == null || XDCore.getAppleClientId().length() == 0) {
            appleLogin.setVisibility(View.GONE);
        }
        // Unlike the login page, the third-party row is always kept and the legal and guest rows
        // are removed, so the listener below has no consent check.
        otherLoginTypeLl.setVisibility(View.VISIBLE);
        legalLl.setVisibility(View.INVISIBLE);
        guestLoginLl.setVisibility(View.GONE);

        View.OnClickListener loginPageListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (v.getId() == Res.id("switchToRegister")) {
                    showRegister(true);
                } else if (v.getId() == Res.id("forget_password")) {
                    openWebView("https://www.xd.com/security/forget_pass/");
                } else if (v.getId() == Res.id("loginButton")) {
                    submitLogin(mUsername, mPassword);
                } else if (v.getId() == Res.id("qqLogin")) {
                    showQQLogin(true);
                } else if (v.getId() == Res.id("appleLogin")) {
                    showAppleLogin();
                } else if (v.getId() == Res.id("verycdLogin")) {
                    showVCLogin(true);
                } else if (v.getId() == Res.id("weixinLogin")) {
                    showWXLogin(v.getContext());
                } else if (v.getId() == Res.id("back")) {
                    XDPlatform.isBinding = false;
                    showUserCenter();
                }
            }
        };

        // Same editor-action rule as on the login page: hardware Enter returns false, other
        // actions return true, and both submit.
        TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    submitLogin(mUsername, mPassword);
                    return false;
                } else {
                    submitLogin(mUsername, mPassword);
                    return true;
                }
            }
        };
        mUsername.setOnEditorActionListener(onEditorActionListener);
        mPassword.setOnEditorActionListener(onEditorActionListener);

        //防止快速多次点击
        XDClickProxy xdClickProxy = new XDClickProxy(loginPageListener);
        // A single proxy instance wraps the listener for every button on this page.
        switchToRegister.setOnClickListener(xdClickProxy);
        loginButton.setOnClickListener(xdClickProxy);

        qqLogin.setOnClickListener(xdClickProxy);
        appleLogin.setOnClickListener(xdClickProxy);

        verycdLogin.setOnClickListener(xdClickProxy);
        weixinLogin.setOnClickListener(xdClickProxy);
        back.setOnClickListener(xdClickProxy);
        forgetPassword.setOnClickListener(xdClickProxy);
        setUpCloseButton();
        show();
    }

    /**
     * Bind page built from an ordered entry list instead of fixed buttons. A
     * LoginEntriesUtils.Config is filled from the platform's hide switches and entry sequence,
     * resolveLoginEntriesSequence returns the Entry array, and each entry is drawn into one of
     * four image slots and tagged with its Entry. A single listener then dispatches on that tag.
     */
    public void showBindWithTapTap(final AnimationEnum ae, final boolean isFromLogin) {
        XDPlatform.isBinding = true;
        setView(Res.layout("xdsdk_bind_without_xd"), ae);

        final int[] loginEntriesIds = {Res.id("bind_entry_first"), Res.id("bind_entry_second"),
                Res.id("bind_entry_third"), Res.id("bind_entry_forth")};

        final int loginEntries = Res.id("bind_entry_center");
        LoginEntriesUtils.Config entryConfig = new LoginEntriesUtils.Config();
        // hideTapTap is the inverse of isUseTapTap; showBind only chooses this page when TapTap is
        // in use, so on that path it is false.
        entryConfig.hideTapTap = !XDPlatform.getInstance().isUseTapTap();
        entryConfig.hideWX = XDPlatform.getInstance().isHideWX();
        entryConfig.hideQQ = XDPlatform.getInstance().isHideQQ();
        entryConfig.hideApple = XDPlatform.getInstance().isHideApple();
        entryConfig.hideGuester = XDPlatform.getInstance().isHideGuester();
        entryConfig.loginEntriesSequence = XDPlatform.getInstance().getLoginEntries();
        // GUEST_LOGIN is excluded from the entries offered on this page.
        entryConfig.withoutEntries = new String[]{"GUEST_LOGIN"};
        // A null or empty Apple client id forces hideApple even when the platform switch allows
        // Apple.
        if (XDCore.getAppleClientId() == null || XDCore.getAppleClientId().length() == 0) {
            entryConfig.hideApple = true;
        }
        Entry[] resolvedLoginEntries = LoginEntriesUtils.resolveLoginEntriesSequence(entryConfig);
        ImageButton back = (ImageButton) findViewById(Res.id("back"));
        if (isFromLogin) {
            back.setVisibility(View.VISIBLE);
        } else {
            back.setVisibility(View.INVISIBLE);
        }
        View.OnClickListener loginPageListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back is recognised by id; a tag coming from XML cannot be an Entry, so the tag
                // switch below only reacts to slots tagged in this method.
                if (v.getId() == Res.id("back")) {
                    XDPlatform.isBinding = false;
                    showUserCenter();
                }
                if (v.getTag() != null && v.getTag() instanceof Entry) {
                    Entry entry = (Entry) v.getTag();
                    switch (entry) {
                        case WECHAT:
                            showWXLogin(v.getContext());
                            break;
                        case QQ:
                            showQQLogin(true);
                            break;
                        case TAPTAP:
                            // TapTap login needs an Activity, so this requires the popup's context
                            // to be one.
                            showTapTapLogin((Activity) v.getContext());
                            break;
                        case ZENLELIX:
                            // ZENLELIX opens the classic username/password bind page, with its
                            // back button shown.
                            showBind(AnimationEnum.PUSH, true);
                            break;
                        case APPLE:
                            showAppleLogin();
                            break;
                        // GUEST, which is still drawn if resolved, and any other entry do nothing
                        // when clicked.
                        default:
                            break;
                    }
                }
            }
        };
        //防止快速多次点击
        XDClickProxy xdClickProxy = new XDClickProxy(loginPageListener);
        // Only min(entries, 4) slots are filled. Five resolved entries give four buttons, with the
        // fifth dropped; two give the first and second slots, and the other slots keep their
        // layout visibility.
        if (resolvedLoginEntries != null) {
            int loginEntriesCount = resolvedLoginEntries.length;
            int slotCount = loginEntriesIds.length;

            for (int i = 0, size = Math.min(loginEntriesCount, slotCount); i < size; i++) {
                ImageButton entry = (ImageButton) findViewById(loginEntriesIds[i]);
                // A single entry goes into the dedicated center slot instead of the first one. For
                // example, a resolved list of [WECHAT] runs the loop once with i = 0 and fills
                // bind_entry_center with the center WeChat image.
                if (loginEntriesCount == 1) {
                    entry = (ImageButton) findViewById(loginEntries);
                }

                // Slots at index 0 and 1 get the large center artwork and slots 2 and 3 the
                // smaller bottom artwork. Apple's bottom image reuses the login page's login_apple
                // drawable.
                switch (resolvedLoginEntries[i]) {
                    case WECHAT:
                        entry.setImageResource(Res.drawable(i < 2 ? "xdsdk_login_center_wechat" : "xdsdk_login_bottom_wechat"));
                        entry.setTag(Entry.WECHAT);
                        break;
                    case QQ:
                        entry.setImageResource(Res.drawable(i < 2 ? "xdsdk_login_center_qq" : "xdsdk_login_bottom_qq"));
                        entry.setTag(Entry.QQ);
                        break;
                    case TAPTAP:
                        entry.setImageResource(Res.drawable(i < 2 ? "xdsdk_login_center_taptap" : "xdsdk_login_bottom_taptap"));
                        entry.setTag(Entry.TAPTAP);
                        break;
                    case ZENLELIX:
                        entry.setImageResource(Res.drawable(i < 2 ? "xdsdk_login_center_zenlelix" : "xdsdk_login_bottom_zenlelix"));
                        entry.setTag(Entry.ZENLELIX);
                        break;
                    case APPLE:
                        entry.setImageResource(Res.drawable(i < 2 ? "xdsdk_login_center_apple" : "login_apple"));
                        entry.setTag(Entry.APPLE);
                        break;
                    case GUEST:
                        entry.setImageResource(Res.drawable(i < 2 ? "xdsdk_login_center_guest" : "xdsdk_login_bottom_guest"));
                        entry.setTag(Entry.GUEST);
                        break;
                    default:
                        break;
                }
                // Every filled slot is made visible and routed through the click proxy; its Entry
                // tag drives the listener above.
                entry.setVisibility(View.VISIBLE);
                entry.setOnClickListener(xdClickProxy);
            }
        }
        back.setOnClickListener(xdClickProxy);
        setUpCloseButton();
        show();
    }

    @Override
    public void showRegister(final Boolean isFromBindView) {
        setView(Res.layout("xdsdk__page_register"), AnimationEnum.PUSH);

        final EditText mUsername = (EditText) findViewById(Res.id("username"));
        final EditText mPassword = (EditText) findViewById(Res.id("password"));
        final EditText countryCode = (EditText) findViewById(Res.id("country_code"));
        final EditText phoneNumber = (EditText) findViewById(Res.id("phone_number"));
        final EditText authCode = (EditText) findViewById(Res.id("code"));
        final TextView plus = (TextView) findViewById(Res.id("plus"));
        final TextView action = (TextView) findViewById(Res.id("action"));

        countryCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // The leading plus sign is shown only while a country code is typed; clearing the
                // field clears it.
                plus.setText(s.length() > 0 ? "+" : null);
            }
        });

        // A retry limit of 999 is set together with a runnable that, when run, replaces this page
        // with the legacy form and carries over the username and password already typed.
        new VerificationHelper(action, countryCode, phoneNumber).setMaxRetryCount(999, new Runnable() {
            @Override
            public void run() {
                showLegacyRegister(isFromBindView, mUsername.getText().toString(), mPassword.getText().toString());
            }
        });

        findViewById(Res.id("submit")).setOnClickListener(new View.OnClickListener() {
            // The checkbox is looked up once, when the listener is built right after setView, so
            // it always refers to this page's checkbox.
            private CheckBox legalCheck = (CheckBox) findViewById(Res.id("legal_check"));

            @Override
            public void onClick(final View v) {
                if (!legalCheck.isChecked()) {
                    alert(v.getContext(), "请详细阅读并同意《用户协议及隐私政策》", "操作提示", null, null, "返回", null);
                } else {
                    submitRegister(mUsername, mPassword, countryCode, phoneNumber, authCode);
                }
            }
        });
        findViewById(Res.id("legal_info1")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebView("https://www.xd.com/agreement/");
            }
        });
        findViewById(Res.id("legal_info2")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebView("https://www.xd.com/privacy#privacy");
            }
        });
        // Tags the close button for this page before the shared close wiring runs.
        findViewById(Res.id("close")).setTag("Register");
        setUpBackButton(isFromBindView);
        setUpCloseButton();
        show();
    }

    /**
     * Username/password/confirm registration without a phone. It opens with no animation (null)
     * and pre-fills from the phone form. It submits through the three-field submitRegister from
     * the button or from any editor action on the three fields.
     */
    private void showLegacyRegister(final Boolean isFromBindView, CharSequence defaultUsername, CharSequence defaultPassword) {
        setView(Res.layout("register"), null);
        final EditText mUsername = (EditText) findViewById(Res.id("reg_username"));
        final EditText mPassword = (EditText) findViewById(Res.id("reg_password"));
        final EditText mConfirm = (EditText) findViewById(Res.id("reg_confirm"));

        mUsername.setText(defaultUsername);
        mPassword.setText(defaultPassword);

        Button securityState = (Button) findViewById(Res.id("securityState"));
        final CheckBox registCheckbox = (CheckBox) findViewById(Res.id("register_checkbox"));

        securityState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (v.getId() == Res.id("securityState")) {
                    openWebView("https://www.xd.com/privacy");
                }
            }
        });

        TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Same editor-action rule as the other forms: hardware Enter returns false, other
                // actions return true, and both submit.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    submitRegister(mUsername, mPassword, mConfirm);
                    return false;
                } else {
                    submitRegister(mUsername, mPassword, mConfirm);
                    return true;
                }
            }
        };
        mUsername.setOnEditorActionListener(onEditorActionListener);
        mPassword.setOnEditorActionListener(onEditorActionListener);
        mConfirm.setOnEditorActionListener(onEditorActionListener);

        final Button register = (Button) findViewById(Res.id("registerButton"));
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                submitRegister(mUsername, mPassword, mConfirm);
            }
        });

        // The register button follows the agreement box: unticking disables it and ticking enables
        // it. Its state before the first change is whatever the layout declares.
        registCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    register.setEnabled(true);
                } else {
                    register.setEnabled(false);
                }
            }
        });
        findViewById(Res.id("close")).setTag("Register");
        setUpBackButton(isFromBindView);
        setUpCloseButton();
        show();
    }

    @Override
    public void showUserCenter() {
        try {
            showUserCenter(AnimationEnum.POP);
        } catch (NullPointerException e) {
            Log.e("XDSDK", "Load user data failed.");
        }
    }

    /**
     * QQ SDK listener that treats a null response or an empty JSON object as failure and forwards
     * anything else to doComplete. doComplete does nothing unless a subclass overrides it, and
     * errors and cancels are only logged.
     */
    private class BaseUiListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
            JSONObject jsonResponse = null;
            if (null != response) {
                jsonResponse = (JSONObject) response;
            } else {
                Log.d("返回为空", "登录失败");
                return;
            }
            // An empty JSON object ({}, length 0) is rejected the same way as a null response.
            if (null != jsonResponse && jsonResponse.length() == 0) {
                Log.d("返回为空", "登录失败");
                return;
            }
            Log.d("登录成功", response.toString());
            doComplete(jsonResponse);
        }

        @Override
        public void onError(UiError uiError) {
            Log.d("error", "onError: " + uiError.errorDetail);
        }

        @Override
        public void onCancel() {
            Log.d("取消", "onCancel: ");
        }

        protected void doComplete(JSONObject values) {
        }
    }

    @Override
    public void showUserCenter(final AnimationEnum ae) {
        setView(Res.layout("usercenter"), ae);

        LinearLayout upgradeAcount = (LinearLayout) findViewById(Res.id("upgradeAcount"));

        Button logoutButton = (Button) findViewById(Res.id("logoutButton"));

        final ImageView portrait = (ImageView) findViewById(Res.id("userPortrait"));
        // Wraps the bundled default portrait in an 8 dp white border; the downloaded avatar below
        // uses a 2 dp border.
        portrait.setImageBitmap(XDImageHelper.getCircularBitmapWithWhiteBorder(
                BitmapFactory.decodeResource(context_.getResources(), Res.drawable("xd_default_portrait")),
                DensityUtil.dp2px(context_, 8f)
        ));

        if (!XDUser.getUser().isGuester()) {
            upgradeAcount.setVisibility(View.GONE);
            LinearLayout securityLayout = (LinearLayout) findViewById(Res.id("security"));
            LinearLayout servicesLayout = (LinearLayout) findViewById(Res.id("service"));
            LinearLayout leftLayout = (LinearLayout) findViewById(Res.id("leftLayout"));

            // servicesLayoutParams is read from securityLayout. The same object is set on
            // securityLayout and, in landscape only, on servicesLayout, so in landscape both rows
            // share one params instance and one top margin.
            LinearLayout.LayoutParams servicesLayoutParams = (LinearLayout.LayoutParams) securityLayout.getLayoutParams();

            LinearLayout.LayoutParams leftLayoutParams = (LinearLayout.LayoutParams) leftLayout.getLayoutParams();

            // Margins go through dp2px so they scale with density. Landscape puts 31.5 dp above
            // the rows and 42 dp left / 45 dp top on the left column. Portrait uses 8 dp top
            // margins and moves the logout button 50 dp down, with white text on the pay_submit
            // background.
            if (isLandscape) {
                servicesLayoutParams.setMargins(0, DensityUtil.dp2px(context_, 31.5f), 0, 0);
                leftLayoutParams.setMargins(DensityUtil.dp2px(context_, 42f), DensityUtil.dp2px(context_, 45f), 0, 0);
                servicesLayout.setLayoutParams(servicesLayoutParams);
            } else {
                servicesLayoutParams.setMargins(0, DensityUtil.dp2px(context_, 8f), 0, 0);
                leftLayoutParams.setMargins(0, DensityUtil.dp2px(context_, 8f), 0, 0);
                LinearLayout.LayoutParams logoutButtonParams = (LinearLayout.LayoutParams) logoutButton.getLayoutParams();
                logoutButtonParams.setMargins(0, DensityUtil.dp2px(context_, 50f), 0, 0);
                logoutButton.setLayoutParams(logoutButtonParams);
                logoutButton.setTextColor(Color.parseColor("#FFFFFF"));
                logoutButton.setBackgroundResource(Res.drawable("pay_submit"));
            }
            securityLayout.setLayoutParams(servicesLayoutParams);
            leftLayout.setLayoutParams(leftLayoutParams);
            XDLoginService.fetchAutoLoginUrl();
            XDLoginService.fetchGameName();
            ((TextView) findViewById(Res.id("username"))).setText(XDUser.getUserName());
            String xd_id = XDUser.getUser().getXdId();
            // The avatar request uses the user's xd id when it is present and falls back to
            // getID() when it is null or empty. On success the circular avatar replaces the
            // default portrait.
            XDHTTPService.getImage("https://bbs.xd.com/ucenter/avatar.php?uid=" + (xd_id == null || xd_id.length() == 0 ?
                    XDUser.getUser().getID() : xd_id),
                    new XDHTTPService.bitmapHandler() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    portrait.setImageBitmap(XDImageHelper.getCircularBitmapWithWhiteBorder(
                            bitmap, DensityUtil.dp2px(context_, 2f)
                    ));
                }
            });
        }
        // Guests are warned that logging out may lose the account and are offered binding;
        // registered users get a plain confirmation. Either confirmed path logs out locally, shows
        // progress, calls the platform logout, and closes the popup in done().
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (XDUser.getUser().isGuester()) {
                    XDView.alert(context_, "您现在使用的是游客账号，注销后容易丢失账号信息，建议您升级为正式账号！", "", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showBind(true);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            XDUser.logout();
                            XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity());
                            XDPlatform.getInstance().logout(new XDNotification.Logout() {
                                @Override
                                public void done() {
                                    XDPlatform.dismissProgressBar();
                                    // When isNeedCallback is false, the flag is reset to true and
                                    // a guest's logout is reported as login failure; otherwise
                                    // logout success is reported.
                                    if (!XDPlatform.isNeedCallback) {
                                        XDPlatform.isNeedCallback = true;
                                        XDCore.getInstance().getRetInfo().onResult(Constants.XD_ACTION_RET_LOGIN_FAIL, "");
                                    } else {
                                        XDCore.getInstance().getRetInfo().onResult(Constants.XD_ACTION_RET_LOGOUT_SUCCESS, "");
                                    }
                                    close();
                                }
                            });
                        }
                    }, "马上绑定", "继续退出");
                } else {
                    XDView.alert(context_, "确定要退出？", "", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            XDUser.logout();
                            XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity());
                            XDPlatform.getInstance().logout(new XDNotification.Logout() {
                                @Override
                                public void done() {
                                    XDPlatform.dismissProgressBar();
                                    // For a registered user a false flag is reset with no result
                                    // reported at all.
                                    if (!XDPlatform.isNeedCallback) {
                                        XDPlatform.isNeedCallback = true;
                                    } else {
                                        XDCore.getInstance().getRetInfo().onResult(Constants.XD_ACTION_RET_LOGOUT_SUCCESS, "");
                                    }

                                    close();
                                }
                            });
                        }
                    }, "取消", "确定");
                }
            }
        });

        upgradeAcount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showBind(true);
            }
        });

        LinearLayout security = (LinearLayout) findViewById(Res.id("security"));
        LinearLayout service = (LinearLayout) findViewById(Res.id("service"));
        // Guests are asked to upgrade first; registered users open the account security web page.
        security.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (XDUser.getUser().isGuester()) {
                    XDView.alert(context_, "游客需要先升级账号，是否现在去升级？", "", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showBind(true);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    }, "现在就去", "稍后再说");
                } else {
                    openWebView("https://www.xd.com/security/");
                }
            }
        });
        service.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (XDUser.getUser().isGuester()) {
                    XDView.alert(context_, "游客需要先升级账号，是否现在去升级？", "", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showBind(true);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    }, "现在就去", "稍后再说");
                } else {
                    // The configured customer-service link is used only when it is non-null,
                    // non-empty and starts with "http"; anything else falls back to openService
                    // with the default service page.
                    String kfLink;
                    if ((kfLink = XDCore.getKfLink()) != null &&
                            kfLink.length() > 0 && kfLink.startsWith("http"))
                        openWebView(kfLink);
                    else
                        XDViewCore.openService("https://www.xd.com/service/");
                }
            }
        });
        setUpCloseButton();
        show();
    }

    /**
     * True only when the user's site equals the string "1".
     */
    private boolean canModifyPassord() {
        if (XDUser.getUser().getSite().equals("1"))
            return true;
        else
            return false;
    }

    /**
     * Shows QQ login in the small embedded web layout instead of the QQ app. Back dismisses it
     * and, only when the page was opened from the start view, reopens the platform login with its
     * saved listener.
     */
    public void showQQLoginDirect(final Boolean isFromStartView) {
        setView(Res.layout("little_web"));
        ImageButton back = (ImageButton) findViewById(Res.id("back"));
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (isFromStartView) {
                    XDPlatform.getInstance().openLogin(XDPlatform.getLis());
                }
            }
        });
        setUpWebView("https://www.xd.com/oauth/qqwrap/true?scheme=jsios");
        show();
    }

    @Override
    public void showQQLogin(final Boolean isFromLogin) {
        if (QQAPIHelper.isQQClientAvailable(context_) && !XDPlatform.getInstance().isUseQQWeb() && !XDCore.getQqAppId().equals("")) {
            XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待完成授权", false, false);

            // isIn3rdActivity is raised before control leaves for the QQ app, after the wait bar
            // is shown.
            XDPlatform.isIn3rdActivity = true;
            // The SDK login is posted 500 ms later on a Handler bound to the calling thread's
            // Looper, giving the wait bar time to appear. The current activity is looked up again
            // when the runnable runs.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    QQAPIHelper.getQqApi().login(ActivityManager.getInstance().currentActivity(), "get_user_info", QQAPIHelper.getLoginListener(), true);
                }
            }, 500);
        } else {
            openWebView("https://www.xd.com/oauth/sdk_qq_login", context_);
        }
    }

    /**
     * Opens Apple's authorization endpoint in the SDK web view. It sends the configured client id
     * and the SDK's callback as redirect, and asks for code and id_token posted back as a form
     * with scope name and email. Values are URL-encoded as UTF-8, where spaces become '+', so
     * "name email" is sent as name+email; UTF-8 is a charset every JVM must support. A missing
     * client id shows an alert instead.
     */
    public void showAppleLogin() {
        if (XDCore.getAppleClientId() != null && XDCore.getAppleClientId().length() > 0) {
            try {
                openWebView(
                        "https://appleid.apple.com/auth/authorize" +
                        "?client_id=" + URLEncoder.encode(XDCore.getAppleClientId(), "utf-8") +
                        "&redirect_uri=" + URLEncoder.encode("https://api.xd.com/oauth/sdk_apple_callback", "utf-8") +
                        "&response_type=" + URLEncoder.encode("code id_token", "utf-8") +
                        "&response_mode=form_post" +
                        "&scope=" + URLEncoder.encode("name email", "utf-8"),
                        context_
                );
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            alert("invalid appleId");
        }
    }

    /**
     * Registers the helper's callback on its login manager before starting, so the result has
     * somewhere to go. Then, as in the QQ and WeChat flows, it shows the wait bar, raises
     * isIn3rdActivity, and requests public_profile on the given activity 500 ms later.
     */
    public void showTapTapLogin(final Activity activity) {
        TapTapAPIHelper.INSTANCE.getLoginManager().registerCallback(
                TapTapAPIHelper.INSTANCE.getCallbackManager(),
                TapTapAPIHelper.INSTANCE.getCallback());

        XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待应用授权", false, false);
        XDPlatform.isIn3rdActivity = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                TapTapAPIHelper.INSTANCE.getLoginManager().logInWithReadPermissions(
                        activity,
                        "public_profile");
            }
        }, 500);
    }

    /**
     * WeChat QR login in the small embedded web layout. Back dismisses it and reopens the platform
     * login only when it was opened from the start view.
     */
    public void showWechatQRCode(final Boolean isFromStartView) {
        setView(Res.layout("little_web"));
        ImageButton back = (ImageButton) findViewById(Res.id("back"));
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (isFromStartView) {
                    XDPlatform.getInstance().openLogin(XDPlatform.getLis());
                }
            }
        });
        setUpWebView("https://www.xd.com/oauth/weixin_login?twoauth=xdsdk");
        show();
    }

    @Override
    public void showVCLogin(final Boolean isFromLogin) {
        openWebView("https://www.xd.com/oauth/vcwrap?scheme=jsios");
    }

    /**
     * Initialises the WeChat API with the configured app id the first time it is needed. Web login
     * is used when WeChat is not installed or web mode is forced. Otherwise an id equal to
     * XDStartView.generalWxAppId goes through XDPlatform.loginWithWX, and any other id sends a
     * SendAuth request after a 500 ms delay.
     */
    public void showWXLogin(final Context context) {
        if (WXAPIHelper.getWxApi() == null)
            WXAPIHelper.init(context, XDCore.getWXAppId());
        if (!WXAPIHelper.getWxApi().isWXAppInstalled() || XDPlatform.getInstance().isUseWXWeb()) {
            openWebView("https://www.xd.com/oauth/sdk_weixin_login?client_id=" + XDCore.getInstance().getAppId(), context);
        } else {
            if (XDCore.getWXAppId().equals(XDStartView.generalWxAppId))
                XDPlatform.getInstance().loginWithWX(ActivityManager.getInstance().currentActivity());
            else {
                // The request asks for the snsapi_userinfo scope and carries a fixed state string;
                // it is built before the delay and sent from the posted runnable.
                final SendAuth.Req wechatAuthReq = new SendAuth.Req();
                wechatAuthReq.scope = "snsapi_userinfo";
                wechatAuthReq.state = "xdcompt";

                XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待应用授权", false, false);
                XDPlatform.isIn3rdActivity = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WXAPIHelper.getWxApi().sendReq(wechatAuthReq);
                    }
                }, 500);
            }
        }
    }

    /**
     * Looks up the guest id for this app through GuestId. An empty string means there is no guest
     * yet, so a new guest user is requested from XDLoginService; otherwise XDPlatform checks the
     * existing id.
     */
    public void checkGuester() {
        String guester_id = new GuestId(context_, XDPlatform.getAppid()).getGuestId();

        if (guester_id.equals("")) {
            new XDLoginService().getGuestUser(XDPlatform.getLis(), XDPlatform.getAppid());
        } else
            XDPlatform.getInstance().checkGuester(guester_id);
    }

    /**
     * The runnable that opens the phone-verification page, with the caller's callback, is handed
     * to fetchAutoLoginUrl, which decides when it runs.
     */
    public void showBindPhone(final com.xd.sdk.Callback callback) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                openWebView("https://www.xd.com/mobile_verify/", callback);
            }
        };
        XDLoginService.fetchAutoLoginUrl(r);
    }

    // Timestamps of the last five hint clicks; five clicks within five seconds toggle the version info
    private static long[] mHints = new long[5];

    /**
     * mHints is a sliding window shared by every XDView, since it is static. Each click shifts the
     * five timestamps left and appends the current uptime, so mHints[0] is the time of the click
     * four clicks earlier. For example, clicks at 0, 1, 2, 3 and 4.5 s leave 4.5 s between first
     * and last, which is within 5000 ms, so the action fires and the window is reset. While fewer
     * than five clicks are recorded, mHints[0] stays 0 and is compared against time since boot.
     */
    public void onClickHintView() {
        System.arraycopy(mHints, 1, mHints, 0, mHints.length - 1);
        mHints[mHints.length - 1] = SystemClock.uptimeMillis();
        if (SystemClock.uptimeMillis() - mHints[0] <= 5000) {
            Log.e(TAG, "version");
            mHints = new long[5];
            TextView view = (TextView) findViewById(Res.id("version"));
            // The first qualifying burst reveals the SDK version; once the label is visible, later
            // bursts send diagnostics instead.
            if (view.getVisibility() == View.INVISIBLE) {
                view.setText(XDPlatform.getSDKVersion());
                view.setVisibility(View.VISIBLE);
            } else {
                Log.e(TAG, "sendUsageAndDiagnosticsInformation");
                XDPlatform.getInstance().sendUsageAndDiagnosticsInformation();
            }
        }
    }
}
