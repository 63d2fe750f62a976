/*
 * Shows a non-cancelable Android dialog that walks a logged-in user through registering a real
 * name with an ID number and binding a mobile number. It does this as three pages in a pager that
 * cannot be swiped: two form pages followed by a success page. The constructor reads the cached
 * XDUser to pick a state, which decides the page order, the first page shown and which server call
 * the submit buttons make: one combined name-and-phone post when both are missing, or a single
 * real-name or single phone call when one is already on file. Page fields and button handlers are
 * wired lazily as the adapter instantiates each page, and a successful server reply moves the
 * pager to the success page, whose finish button reports through the OnResultListener and
 * dismisses. The static openRealNameAndPhoneDialog overloads and checkRealName decide from the
 * cached user or a JSON object whether the dialog is needed, and build it on the current
 * activity's UI thread.
 */
package com.xd.sdk.privacy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.taptap.sdk.AccessToken;
import com.taptap.sdk.Certify;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.security.VerificationHelper;
import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDDialog;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.http.RequestParams;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDPlatform;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends XDDialog and keeps per-instance state that the page handlers share: token, strict mode,
 * starting state, listeners and view references. The flag, constants and opener methods are
 * static.
 */
public class RealNameAndPhoneDialog extends XDDialog {
    /**
     * Set true in the show listener and false in the dismiss listener, so it reflects whether an
     * instance is on screen; if two instances overlap, the first dismiss clears it.
     */
    public static boolean Real_Showing = false;
    private static final String TAG = "RealNameAndPhoneDialog";
    /**
     * Sent to the server with each submission and handed to RealNameHelper on the single real-name
     * path; the phone verification helper is given XDUser's token instead.
     */
    private String accessToken = "";
    /**
     * Holds one of the STRICT_ values below, which the close button compares to choose what it
     * reports; any other value is handled like STRICT_WALLOW_CANCEL.
     */
    private int strict = 0;
    private OnResultListener onResultListener;

    /**
     * Endpoint for the combined submission in onSubmit, which sends name, ID number, phone, area
     * code, token and code as form parameters in one request.
     */
    private static final String URL = "https://api.sdkvendor.example/v1/user/bind_mobile_and_shiming";

    /**
     * The state is derived from the cached user before any overload can override it. A non-blank
     * phone is checked first, so a user with both a phone and a positive authoriz_state ends up as
     * STATE_HAS_PHONE, and a null user leaves STATE_EMPTY_ALL.
     */
    public RealNameAndPhoneDialog(Context context, String accessToken, OnResultListener onResultListener, int strict) {
        super(context);
        this.accessToken = accessToken;
        this.onResultListener = onResultListener;
        this.strict = strict;
        XDUser user = XDUser.getUser();
        if (user != null) {
            if (user.getPhone() != null && user.getPhone().trim().length() > 0) {
                state = STATE_HAS_PHONE;
            } else if (user.getAuthoriz_state() > 0) {
                state = STATE_HAS_REAL_NAME;
            }
        }
        // The receiver is registered on show and unregistered on dismiss, so close_unable
        // broadcasts are heard only while the dialog is visible.
        this.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Real_Showing = true;
                XDPlatform.dismissCountTimePopSimple();
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, new IntentFilter("real_name.close_unable"));
            }
        });
        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Real_Showing = false;
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
            }
        });
        // Not cancelable, so the system back key and touches outside do not close it; the close,
        // back and finish buttons each call dismiss instead.
        setCancelable(false);
    }

    /**
     * Reacts to a local broadcast with action real_name.close_unable by hiding and disabling both
     * the back and close buttons; a later move to page 1 in STATE_EMPTY_ALL can show the back
     * button again through resetBackState.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The buttons are looked up in onCreate, so a broadcast that arrives before they exist
            // does nothing.
            if (bt_back != null && bt_close != null) {
                bt_back.setVisibility(View.INVISIBLE);
                bt_close.setVisibility(View.INVISIBLE);
                bt_close.setClickable(false);
                bt_back.setClickable(false);
            }
        }
    };


    /**
     * Created on the first tap of the tip view and reused afterwards, so its size and background
     * follow the orientation at that first tap.
     */
    private PopupWindow popupWindow;


    /**
     * LIVE_SUCCESS and WALLOW_SUCCESS make the close button report LIVE_CANCEL with
     * REALNAME_CANCEL; WALLOW_CANCEL and unknown values make it report FORCE_CANCEL with an empty
     * message.
     */
    private static final int STRICT_LIVE_SUCCESS = 1;
    private static final int STRICT_WALLOW_CANCEL = 2;
    private static final int STRICT_WALLOW_SUCCESS = 3;

    /**
     * Adds a back listener. When one is set, onCreate shows the back button on the first page as
     * well, and tapping it there calls onBack before dismissing.
     */
    public RealNameAndPhoneDialog(Context context, String accessToken, OnResultListener onResultListener, int strict, BackPressListener backPressListener) {
        this(context, accessToken, onResultListener, strict);
        this.backPressListener = backPressListener;
    }

    /**
     * closeAble is stored in showClose after the chained constructor has run, so passing false
     * hides the close button in onCreate.
     */
    public RealNameAndPhoneDialog(Context context, String accessToken, OnResultListener onResultListener, int strict, BackPressListener backPressListener, boolean closeAble) {
        this(context, accessToken, onResultListener, strict);
        this.backPressListener = backPressListener;
        this.showClose = closeAble;
    }

    /**
     * Overrides the state the chained constructor derived from the cached user, letting the caller
     * force the page order and the submission path.
     */
    public RealNameAndPhoneDialog(Context context, String accessToken, OnResultListener onResultListener, int strict, int state) {
        this(context, accessToken, onResultListener, strict);
        this.state = state;
    }

    /**
     * The state decides the first page. EMPTY_ALL starts on the name page and submits everything
     * at once; HAS_PHONE and HAS_REAL_NAME start on page 1, with the finished step drawn as done.
     */
    public static final int STATE_EMPTY_ALL = 0;
    public static final int STATE_HAS_PHONE = 1;
    public static final int STATE_HAS_REAL_NAME = 2;
    private BackPressListener backPressListener;

    /**
     * Field initializers run right after super(context) and before the constructor body, so values
     * assigned in the constructors take precedence over these defaults.
     */
    private int state = STATE_EMPTY_ALL;
    private boolean showClose = true;

    /**
     * Builds the pager and sets every step view and button that the page handlers and
     * resetBackState later use, so none of them can work before this has run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById("header").setVisibility(View.GONE);
        int orientation = getContext().getResources().getConfiguration().orientation;
        // In portrait the logo is hidden and the container is pulled up with a negative top
        // margin; at density 2.0, dpToPx(-15) gives -30 pixels.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 竖屏
            findViewById("logo").setVisibility(View.GONE);
            View containerView = findViewById("container");
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) (containerView.getLayoutParams());
            marginLayoutParams.topMargin = dpToPx(-15);
            containerView.setLayoutParams(marginLayoutParams);
        }
        getWindow().setWindowAnimations(Res.style("dialogWindowAnim"));
        // Resize mode shrinks the window when the keyboard opens, so the input fields stay
        // reachable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setContentView(Res.layout(getContext(), "viewpage_name_phone_container"));
        LinearLayout linearLayout = (LinearLayout) findViewById("ll_vp_container");

        final RadioButton step1 = (RadioButton) findViewById("rb_auth_step1");
        final RadioButton step2 = (RadioButton) findViewById("rb_auth_step2");
        final RadioButton step3 = (RadioButton) findViewById("rb_auth_step3");

        final RadioButton line1 = (RadioButton) findViewById("rb_auth_line1");
        final RadioButton line2 = (RadioButton) findViewById("rb_auth_line2");

        tv_step1 = (TextView) findViewById("tv_auth_step1");
        tv_step2 = (TextView) findViewById("tv_auth_step2");
        bt_close = (ImageView) findViewById("iv_auth_close");
        // With showClose false the button stays in the layout but is made invisible and gets no
        // click listener.
        if (showClose) {
            bt_close.setClickable(true);
            bt_close.setOnClickListener(new View.OnClickListener() {
                // These are the codes the close button passes to the listener; each branch below
                // reports first and then dismisses.
                final int FORCE_CANCEL = 2;
                final int LIVE_CANCEL = 5;

                @Override
                public void onClick(View v) {
                    if (strict == STRICT_WALLOW_CANCEL) {
                        if (onResultListener != null)
                            onResultListener.onResult(FORCE_CANCEL, "");
                        dismiss();
                    } else if (strict == STRICT_LIVE_SUCCESS || strict == STRICT_WALLOW_SUCCESS) {
                        if (onResultListener != null)
                            onResultListener.onResult(LIVE_CANCEL, "REALNAME_CANCEL");
                        dismiss();
                    } else {
                        if (onResultListener != null)
                            onResultListener.onResult(FORCE_CANCEL, "");
                        dismiss();
                    }

                }
            });
        } else {
            bt_close.setVisibility(View.INVISIBLE);
        }
        bt_back = (ImageView) findViewById("iv_auth_back");
        // The back button starts visible when a back listener was given; otherwise onPageSelected
        // shows it later, on page 1 in STATE_EMPTY_ALL.
        if (backPressListener != null) {
            resetBackState(true);
        } else {
            resetBackState(false);
        }
        final View tip = findViewById("ll_auth_tip");
        tip.setClickable(true);
        tip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the soft keyboard through the decor view's window token before the popup
                // is toggled; both the service and the window are checked for null first.
                InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    View decorView = getWindow() == null ? null : getWindow().getDecorView();
                    if (decorView != null) inputMethodManager.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
                }
                int orientation = getContext().getResources().getConfiguration().orientation;
                if (popupWindow == null) {
                    popupWindow = new PopupWindow();
                    TextView textView = new TextView(getContext());
                    int padding = dpToPx(10);
                    int width = dpToPx(330);
                    int height = dpToPx(86);
                    // Portrait gets a narrower, taller box, 250 by 107 dp instead of 330 by 86 dp,
                    // so the same text wraps onto more lines.
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        height = dpToPx(107);
                        width = dpToPx(250);
                    }
                    textView.setText("根据国家相关要求，所有网络游戏用户须登记本人有效实名信息。如使用其他身份证件，可联系示例客服协助登记。");
                    textView.setTextColor(Color.parseColor("#8c6a66"));
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        textView.setBackgroundResource(Res.drawable("pop_real_bg_port"));
                    } else textView.setBackgroundResource(Res.drawable("pop_real_bg_land"));

                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    textView.setLineSpacing(dpToPx(1), 1f);
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupWindow.dismiss();
                        }
                    });
                    textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                    popupWindow.setWidth(width);
                    popupWindow.setHeight(height);
                    popupWindow.setContentView(textView);
                    popupWindow.setOutsideTouchable(true);
                }
                // A second tap on the tip closes an open popup instead of showing it again;
                // tapping the popup text or touching outside it also closes it.
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    return;
                }
                // The offsets depend on orientation. In portrait the x offset is in dp, but the y
                // offset of -5 is in raw pixels.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    popupWindow.showAsDropDown(tip, dpToPx(20), dpToPx(-32));
                } else popupWindow.showAsDropDown(tip, dpToPx(-75), -5);
            }
        });
        // Each page view is inflated once, and the adapter adds and removes the same instance, so
        // typed text is kept when a page is removed and added again.
        View bindNameView = LayoutInflater.from(getContext()).inflate(Res.layout(getContext(), "viewpage_realname"), null);
        View bindPhoneView = LayoutInflater.from(getContext()).inflate(Res.layout(getContext(), "viewpage_bind_phone"), null);
        View successView = LayoutInflater.from(getContext()).inflate(Res.layout(getContext(), "viewpage_auth_success"), null);
        final List<View> viewList = new ArrayList<>();
        // Completed steps come first. In STATE_HAS_PHONE the phone page is page 0 and the name
        // page is page 1, with the step labels swapped to match; the other two states keep name,
        // then phone.
        switch (state) {
            case STATE_EMPTY_ALL:
            case STATE_HAS_REAL_NAME:
                viewList.add(bindNameView);
                viewList.add(bindPhoneView);
                break;
            case STATE_HAS_PHONE:
                tv_step1.setText("手机号");
                tv_step2.setText("身份证");
                viewList.add(bindPhoneView);
                viewList.add(bindNameView);
                break;
        }

        // The success page is index 2 in every state, and that is the index the submission
        // callbacks jump to.
        viewList.add(successView);

        viewPager = new UnScrollViewPager(getContext());
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        linearLayout.addView(viewPager, p);
        step1.setChecked(true);
        // Step 1 leads back from page 1 to page 0 only in STATE_EMPTY_ALL; in the other states it
        // is drawn as a finished step and cannot be tapped.
        if (state == STATE_EMPTY_ALL) {
            step1.setClickable(true);
            step1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewPager.getCurrentItem() == 1) {
                        viewPager.setCurrentItem(0);
                    }
                }
            });
        } else {
            step1.setBackgroundResource(Res.drawable("step_success"));
            step1.setText("");
            step1.setClickable(false);
        }

        //不可点击
        step2.setClickable(false);
        line1.setClickable(false);
        line2.setClickable(false);
        step3.setClickable(false);
        // The adapter serves the fixed three-view list and identifies pages by reference equality
        // in isViewFromObject.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return viewList.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(viewList.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(viewList.get(position));
                if (viewList.get(position) == bindNameView) {
                    et_name = ((EditText) findViewById("et_auth_name"));
                    et_name.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            String name = et_name.getText().toString();
                            // Removes every character outside U+4E00 to U+9FA5 and trims the
                            // result; typing a Latin letter after one ideograph leaves just the
                            // ideograph, with the cursor at the end.
                            String replace = Pattern.compile("[^\u4e00-\u9fa5]").matcher(name).replaceAll("").trim();
                            // setText fires this watcher again, but on that pass the name equals
                            // its cleaned form and nothing changes, which ends the recursion.
                            if (!TextUtils.equals(name, replace)) {
                                et_name.setText(replace);
                                et_name.setSelection(replace.length());
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                    et_identifyNum = ((EditText) findViewById("et_auth_number"));
                    bt_name = ((Button) findViewById("bt_nextStep1"));
                    // In STATE_HAS_PHONE this page is the last form, so its button submits instead
                    // of advancing.
                    if (state == STATE_HAS_PHONE) {
                        bt_name.setText("提交");
                    }

                    bt_name.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String name = et_name.getText().toString();
                            String numStr = et_identifyNum.getText().toString();
                            // Checks length only: the name needs at least two kept characters and
                            // the ID exactly 15 or 18 characters. A 17-character ID or a
                            // one-character name shows the toast and stops.
                            if (name.length() < 2 || (numStr.length() != 18 && numStr.length() != 15)) {
                                Toast.makeText(getContext(), "请输入有效身份信息", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Only STATE_HAS_PHONE submits from here. The other states move to the
                            // phone page; in STATE_HAS_REAL_NAME the name typed here is not sent
                            // at all.
                            if (state == STATE_HAS_PHONE) {
                                addressSingleRealName();
                            } else {
                                viewPager.setCurrentItem(1);
                            }
                        }
                    });

                } else if (viewList.get(position) == bindPhoneView) {
                    et_phone = ((EditText) findViewById("et_auth_phone_number"));
                    et_phone.setInputType(InputType.TYPE_CLASS_NUMBER);
                    et_phone.setMaxLines(1);

                    et_area = ((EditText) findViewById("et_auth_country_code"));
                    et_area.setInputType(InputType.TYPE_CLASS_NUMBER);
                    et_area.setMaxLines(1);
                    // Area codes are limited to four characters.
                    et_area.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});

                    et_code = ((EditText) findViewById("et_auth_verify_code"));
                    et_code.setInputType(InputType.TYPE_CLASS_NUMBER);
                    et_code.setMaxLines(1);
                    bt_phone = (Button) findViewById("bt_auth_verify_action");
                    bt_submit = (Button) findViewById("bt_auth_verify_submit");
                    // The helper gets the code button and the area and phone fields and is put
                    // into bind-mobile mode with the cached user's token, so a cached user must
                    // exist when this page is built.
                    VerificationHelper helper = new VerificationHelper(bt_phone, et_area, et_phone);
                    helper.setIsBindMobile(true, XDUser.getUser().getToken());

                    bt_submit.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            String phone = et_phone.getText().toString();
                            String code = et_code.getText().toString();
                            String area_code = et_area.getText().toString().trim();
                            // The 11-digit rule applies only when the trimmed area code is exactly
                            // 86; other area codes are submitted without a length check here.
                            if (area_code.equals("86") && phone.length() != 11) {
                                Toast.makeText(getContext(), "请输入有效手机号信息", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Any non-empty code passes; the server decides whether it matches.
                            if (code.length() == 0) {
                                Toast.makeText(getContext(), "请输入有效手机验证码", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // STATE_EMPTY_ALL sends name, ID and phone together through onSubmit;
                            // the other states bind the phone alone.
                            if (state == STATE_EMPTY_ALL) {
                                onSubmit();
                            } else {
                                addressSingleBindMobile();
                            }
                        }
                    });
                } else {
                    bt_finish = ((Button) findViewById("bt_auth_finish"));
                    bt_finish.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reports code 2 with REALNAME_SUBMIT_SUCCESS whatever the strict
                            // mode; the mapping listeners in the openers turn this into
                            // XD_ACTION_RET_REALNAME_SUCCESS.
                            if (onResultListener != null)
                                onResultListener.onResult(2, "REALNAME_SUBMIT_SUCCESS");
                            dismiss();
                        }
                    });
                }
                return viewList.get(position);
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 1) {
                    step2.setChecked(true);
                    line1.setChecked(true);
                    // Focus goes to the phone field only when page 1 is the phone page, so in
                    // STATE_HAS_PHONE the name page gets no automatic focus.
                    if (viewList.get(1) == bindPhoneView && et_phone != null) {
                        et_phone.requestFocus();
                    }
                    // Shows the back button on arrival at page 1 in STATE_EMPTY_ALL, which also
                    // brings it back after a close_unable broadcast hid it.
                    if (state == STATE_EMPTY_ALL && bt_back.getVisibility() == View.INVISIBLE) {
                        resetBackState(true);
                    }
                } else if (position == 0) {
                    step2.setChecked(false);
                    line1.setChecked(false);
                    // With a back listener the button stays visible on page 0, where tapping it
                    // calls onBack and dismisses.
                    if (backPressListener == null)
                        resetBackState(false);
                } else {
                    step3.setChecked(true);
                    line2.setChecked(true);
                    step1.setClickable(false);
                    tip.setVisibility(View.GONE);
                    resetBackState(false);
                    // In the single-step states, steps 2 and 3 get the done drawable, matching how
                    // step 1 was drawn in onCreate.
                    if (state != STATE_EMPTY_ALL) {
                        step2.setBackgroundResource(Res.drawable("step_success"));
                        step2.setText("");
                        step2.setClickable(false);
                        step3.setBackgroundResource(Res.drawable("step_success"));
                        step3.setText("");
                        step3.setClickable(false);
                    }
                    bt_close.setVisibility(View.INVISIBLE);
                }

            }

            @Override
            public void onPageScrollStateChanged(int scrollState) {

            }
        });

        // When one step is already done the dialog opens on page 1, leaving page 0 as the
        // completed step.
        if (state != STATE_EMPTY_ALL) {
            viewPager.setCurrentItem(1);
        }


    }

    private ImageView bt_close;
    private ImageView bt_back;
    private TextView tv_step1;
    private TextView tv_step2;
    /**
     * The form fields stay null until the adapter instantiates their page; onSubmit,
     * addressSingleRealName and addressSingleBindMobile read them and depend on that having
     * happened.
     */
    private EditText et_name, et_identifyNum, et_phone, et_code, et_area;
    private Button bt_phone, bt_name, bt_submit, bt_finish;
    private UnScrollViewPager viewPager;
    /**
     * Built by the first call that shows the back button and reused by later calls.
     */
    private View.OnClickListener addressBackListener;

    /**
     * Shows or hides the back button; hiding also makes it unclickable but leaves its listener in
     * place.
     */
    private void resetBackState(boolean show) {
        if (show) {
            bt_back.setVisibility(View.VISIBLE);
            bt_back.setClickable(true);
            if (addressBackListener == null) {
                addressBackListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On page 1 the button steps back to page 0; on any other page it calls
                        // the back listener, if set, and dismisses the dialog.
                        if (viewPager.getCurrentItem() == 1) {
                            viewPager.setCurrentItem(0);
                        } else {
                            if (backPressListener != null)
                                backPressListener.onBack();
                            dismiss();
                        }
                    }
                };
            }
            bt_back.setOnClickListener(addressBackListener);
        } else {
            bt_back.setVisibility(View.INVISIBLE);
            bt_back.setClickable(false);
        }
    }


    /**
     * Both touch handlers return false, so swipes never change the page; pages change through
     * setCurrentItem calls made after validation or a server reply.
     */
    class UnScrollViewPager extends ViewPager {

        public UnScrollViewPager(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return false;
        }
    }

    /**
     * Needs a cached user that lacks either a positive authoriz_state or a non-empty phone, and
     * otherwise only logs. For example, authoriz_state 1 with phone "" shows the dialog, and the
     * constructor puts it in STATE_HAS_REAL_NAME.
     */
    public static void openRealNameAndPhoneDialog() {
        XDUser user = XDUser.getUser();
        if (user != null && (user.getAuthoriz_state() <= 0 || user.getPhone() == null || user.getPhone().length() <= 0)) {
            ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Uses STRICT_WALLOW_SUCCESS and maps code 2 to
                        // XD_ACTION_RET_REALNAME_SUCCESS and every other code to
                        // XD_ACTION_RET_REALNAME_FAILED with the message.
                        RealNameAndPhoneDialog nameAndPhoneDialog = new RealNameAndPhoneDialog(ActivityManager.getInstance().currentActivity(), XDUser.getUser().getToken(), new OnResultListener() {
                            @Override
                            public void onResult(int platformCode, String msg) {
                                if (platformCode == 2) {
                                    XDPlatform.getLis().onResult(Constants.XD_ACTION_RET_REALNAME_SUCCESS, "");
                                } else {
                                    XDPlatform.getLis().onResult(Constants.XD_ACTION_RET_REALNAME_FAILED, msg);
                                }
                            }
                        }, STRICT_WALLOW_SUCCESS);

                        nameAndPhoneDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        XDPlatform.getLis().onResult(Constants.XD_ACTION_RET_REALNAME_FAILED, "Real name verify failed.");
                    }
                }
            });
        } else {
            Log.d(TAG, " openRealNameAndPhoneDialog() return user = " + user);
        }

    }

    /**
     * Same as the no-argument opener, but with the caller's strict mode.
     */
    public static void openRealNameAndPhoneDialog(final int strict) {
        XDUser user = XDUser.getUser();
        if (user != null && (user.getAuthoriz_state() <= 0 || user.getPhone() == null || user.getPhone().length() <= 0)) {
            ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        RealNameAndPhoneDialog nameAndPhoneDialog = new RealNameAndPhoneDialog(ActivityManager.getInstance().currentActivity(), XDUser.getUser().getToken(), new OnResultListener() {
                            @Override
                            public void onResult(int platformCode, String msg) {
                                if (platformCode == 2) {
                                    XDPlatform.getLis().onResult(Constants.XD_ACTION_RET_REALNAME_SUCCESS, "");
                                } else {
                                    XDPlatform.getLis().onResult(Constants.XD_ACTION_RET_REALNAME_FAILED, msg);
                                }
                            }
                        }, strict);

                        nameAndPhoneDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        XDPlatform.getLis().onResult(Constants.XD_ACTION_RET_REALNAME_FAILED, "Real name verify failed.");
                    }
                }
            });
        } else {
            Log.d(TAG, " openRealNameAndPhoneDialog() return user = " + user);
        }

    }

    /**
     * Takes the caller's listener. When nothing is missing or the user is null, it reports code 2
     * with an empty message right away on the calling thread; a failure while building or showing
     * is reported as code 6.
     */
    public static void openRealNameAndPhoneDialog(final OnResultListener onResultListener, final int strict) {
        XDUser user = XDUser.getUser();
        if (user != null && (user.getAuthoriz_state() <= 0 || user.getPhone() == null || user.getPhone().length() <= 0)) {
            ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        RealNameAndPhoneDialog nameAndPhoneDialog = new RealNameAndPhoneDialog(ActivityManager.getInstance().currentActivity(), XDUser.getUser().getToken(), onResultListener, strict);

                        nameAndPhoneDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (onResultListener != null) {
                            onResultListener.onResult(6, "Real name verify failed.");
                        }
                    }
                }
            });
        } else {
            Log.d(TAG, " openRealNameAndPhoneDialog() return user = " + user);
            if (onResultListener != null) {
                onResultListener.onResult(2, "");
            }
        }

    }

    /**
     * Adds a back listener to the previous overload; result and failure codes are the same.
     */
    public static void openRealNameAndPhoneDialog(final OnResultListener onResultListener, final int strict, final BackPressListener backPressListener) {
        XDUser user = XDUser.getUser();
        if (user != null && (user.getAuthoriz_state() <= 0 || user.getPhone() == null || user.getPhone().length() <= 0)) {
            ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        RealNameAndPhoneDialog nameAndPhoneDialog = new RealNameAndPhoneDialog(ActivityManager.getInstance().currentActivity(), XDUser.getUser().getToken(), onResultListener, strict, backPressListener);

                        nameAndPhoneDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (onResultListener != null) {
                            onResultListener.onResult(6, "Real name verify failed.");
                        }
                    }
                }
            });
        } else {
            if (onResultListener != null) {
                onResultListener.onResult(2, "");
            }
            Log.d(TAG, " openRealNameAndPhoneDialog return user = " + user);
        }

    }

    /**
     * Also passes closeAble, which hides the close button when false.
     */
    public static void openRealNameAndPhoneDialog(final OnResultListener onResultListener, final int strict, final BackPressListener backPressListener, final boolean closeAble) {
        XDUser user = XDUser.getUser();
        if (user != null && (user.getAuthoriz_state() <= 0 || user.getPhone() == null || user.getPhone().length() <= 0)) {
            ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        RealNameAndPhoneDialog nameAndPhoneDialog = new RealNameAndPhoneDialog(ActivityManager.getInstance().currentActivity(), XDUser.getUser().getToken(), onResultListener, strict, backPressListener, closeAble);

                        nameAndPhoneDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (onResultListener != null) {
                            onResultListener.onResult(6, "Real name verify failed.");
                        }
                    }
                }
            });
        } else {
            if (onResultListener != null) {
                onResultListener.onResult(2, "");
            }
            Log.d(TAG, " openRealNameAndPhoneDialog return user = " + user);
        }

    }

    /**
     * Decides from a JSON user object instead of the cached user, but takes the token from XDUser.
     * It builds the dialog with the given context on the current activity's UI thread.
     */
    public static void checkRealName(final Context context, JSONObject jsonObject, final OnResultListener onResultListener, final int strict) {
        try {

            // authoriz_state counts only when the key is present and its value is above zero; a
            // non-numeric value makes getInt throw, and the outer catch reports that as code 6.
            boolean hasRealName = jsonObject.has("authoriz_state") && jsonObject.getInt("authoriz_state") > 0;
            // isNull is true for a missing key as well as a JSON null, so either case counts as no
            // phone, as does an empty string.
            boolean hasPhone = !jsonObject.isNull("phone") && jsonObject.getString("phone").length() > 0;
            if (!(hasRealName && hasPhone)) {
                final String accessToken = XDUser.getUser().getToken();
                ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Every strict value builds the same dialog; strict only changes what
                            // its close button reports.
                            switch (strict) {
                                case STRICT_LIVE_SUCCESS:
                                case STRICT_WALLOW_SUCCESS:
                                    new RealNameAndPhoneDialog(context, accessToken, onResultListener, strict).show();
                                    break;
                                case STRICT_WALLOW_CANCEL:
                                default:
                                    new RealNameAndPhoneDialog(context, accessToken, onResultListener, strict).show();
                                    break;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            onResultListener.onResult(6, "Real name verify failed.");
                        }
                    }
                });
            } else {
                // With both a real name and a phone present it reports code 2 at once and shows
                // nothing.
                onResultListener.onResult(2, "");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            onResultListener.onResult(6, "Real name verify failed.");
        }
    }

    /**
     * Combined submission used in STATE_EMPTY_ALL. It reads both form pages and shows the progress
     * bar until a reply arrives.
     */
    private void onSubmit() {
        XDPlatform.showProgressBar(getContext());
        final String name = et_name.getText().toString();
        final String identifyNum = et_identifyNum.getText().toString();
        final String phone = et_phone.getText().toString();
        // Everything goes out as form parameters, with the area code taken untrimmed from its
        // field.
        RequestParams params = new RequestParams();
        params.put("realname", name);
        params.put("realid", identifyNum);
        params.put("mobile", phone);
        params.put("area_code", et_area.getText().toString());
        params.put("access_token", accessToken);
        params.put("code", et_code.getText().toString());
        XDHTTPService.post(URL, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                // When a TapTap access token is current, the same name and ID are also passed to
                // Certify.
                if (AccessToken.getCurrentAccessToken() != null) {
                    Certify.certify(name, identifyNum, new Certify.ICertifyCallback() {
                        @Override
                        public void certifyInfo(boolean isCertified, Throwable throwable) {

                        }
                    });
                }

                // The cached user is updated before the page change, so a later opener call sees
                // both steps done and skips the dialog.
                XDUser.setAuthoriz_state(1);
                XDUser.setPhone(phone);
                XDPlatform.dismissProgressBar();

                viewPager.setCurrentItem(2);
            }

            // A JSON array reply only updates the cached user fields.
            @Override
            public void onSuccess(JSONArray response) {
                super.onSuccess(response);
                XDUser.setAuthoriz_state(1);
                XDUser.setPhone(phone);
            }

            // A failure with only a status code shows a generic alert.
            @Override
            public void onFailure(int statusCode) {
                super.onFailure(statusCode);
                XDPlatform.dismissProgressBar();
                XDView.alert(getContext(), "认证失败");
            }

            @Override
            public void onFailure(Throwable throwable, JSONObject errorResponse) {
                super.onFailure(throwable, errorResponse);
                XDPlatform.dismissProgressBar();
                String message;
                // Falls back to a generic message on any exception, including a null errorResponse
                // or a body without error_description.
                try {
                    message = errorResponse.getString("error_description");
                } catch (Exception e) {
                    e.printStackTrace();
                    message = "信息有误";
                }
                XDView.alert(getContext(), message);
            }

            @Override
            public void onFailure(Throwable throwable, JSONArray errorResponse) {
                super.onFailure(throwable, errorResponse);
            }


        });
    }

    /**
     * 单独实名认证逻辑
     */
    private void addressSingleRealName() {
        // Single real-name submission, used in STATE_HAS_PHONE. The token and a guest flag go to
        // RealNameHelper, and the user is treated as a guest when none is cached.
        XDPlatform.showProgressBar(getContext());
        final String name = et_name.getText().toString();
        final String identifyNum = et_identifyNum.getText().toString();
        XDUser user = XDUser.getUser();
        boolean isGuest = true;
        if (user != null) {
            isGuest = user.isGuester();
        }
        RealNameHelper.fetch(name, identifyNum, accessToken, isGuest, new com.xd.sdk.Callback() {
            @Override
            public void onSuccess(Object... args) {
                Log.i(TAG, XDPlatform.buildMessage(""));
                if (AccessToken.getCurrentAccessToken() != null) {
                    Certify.certify(name, identifyNum, new Certify.ICertifyCallback() {
                        @Override
                        public void certifyInfo(boolean isCertified, Throwable throwable) {

                        }
                    });
                }
                // Moves to the success page and then marks the cached user as registered; the
                // phone is already on file in this state.
                viewPager.setCurrentItem(2);
                XDUser.setAuthoriz_state(1);
                XDPlatform.dismissProgressBar();
            }

            @Override
            public void onFailure(Object... arg) {
                Log.e(TAG, XDPlatform.buildMessage("认证失败"));
                XDPlatform.dismissProgressBar();
                String message = "认证失败";
                // Uses the first callback argument as the alert text when it is a String, and the
                // generic message otherwise.
                if (arg != null && arg.length > 0) if (arg[0] instanceof String) message = (String) arg[0];
                XDView.alert(getContext(), message);
            }
        });
    }

    /**
     * Binds only the phone, in STATE_HAS_REAL_NAME or when the phone page is reached in
     * STATE_HAS_PHONE. It posts a JSON body to a separate endpoint.
     */
    private void addressSingleBindMobile() {
        XDPlatform.showProgressBar(getContext());
        JSONObject requestJson = new JSONObject();
        final String phone = et_phone.getText().toString();
        try {
            requestJson.put("mobile", phone);
            requestJson.put("area_code", et_area.getText().toString());
            requestJson.put("access_token", accessToken);
            requestJson.put("code", et_code.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Building the StringEntity can throw UnsupportedEncodingException; in that case the error
        // is logged and no request is sent.
        try {
            XDHTTPService.post("https://api.sdkvendor.example/v1/user/bind_mobile", new StringEntity(requestJson.toString()), "application/json;charset=utf-8", new JsonHttpResponseHandler() {
                @Override
                public void onFailure(Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(throwable, errorResponse);

                    // optString returns an empty string for a missing key, and the check below
                    // replaces that with the generic message.
                    String message = errorResponse.optString("error_description");
                    Log.e(TAG, XDPlatform.buildMessage("认证失败"));
                    XDPlatform.dismissProgressBar();
                    if (message == null || message.length() == 0) {
                        message = "认证失败";
                    }
                    XDView.alert(getContext(), message);
                }

                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    super.onSuccess(statusCode, response);
                    Log.d(TAG, XDPlatform.buildMessage("认证成功"));
                    XDPlatform.dismissProgressBar();
                    viewPager.setCurrentItem(2);
                    XDUser.setPhone(phone);
                }
            });
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, " send request error message = " + e.getMessage());
        }

    }

    /**
     * Called by the back button on any page other than 1, just before the dialog is dismissed.
     */
    public interface BackPressListener {
        void onBack();
    }

    /**
     * Converts dp to pixels with the display metrics and truncates toward zero; at density 1.5,
     * dpToPx(1) is 1.5 and becomes 1, and dpToPx(10) gives 15.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
    }
}
