/*
 * Builds and shows a dialog that asks for a captcha and sends the typed text to
 * XDLoginService.loginWithCaptcha. Every time the dialog is shown it fetches a fresh captcha image
 * over HTTP. Tapping the image fetches another one. Submitting through the OK button or the
 * keyboard action sends the text, clears the field and closes the dialog.
 */
package com.xd.sdk.capcha;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.xdsdk.XDPlatform;

public class CaptchaDialog {
    private AlertDialog dialog;

    /**
     * Returns a new dialog on every call; nothing is cached.
     */
    static public CaptchaDialog getInstance(Context context) {
        return new CaptchaDialog(context);
    }
    public CaptchaDialog(final Context context) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout and its views are looked up by name through Res with XDPlatform._context, not
        // the context passed in, so that layout must contain the ids "captcha_image" and
        // "captcha".
        View layout = inflater.inflate(Res.layout(XDPlatform._context, "captcha"), null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final ImageButton button = (ImageButton)layout.findViewById(Res.id(XDPlatform._context, "captcha_image"));

        final EditText text = (EditText)layout.findViewById(Res.id(XDPlatform._context, "captcha"));
        text.setText(null);

        builder.setView(layout)
               .setTitle("请输入验证码")
               .setPositiveButton("确定", null)
               .setNegativeButton("取消", new DialogInterface.OnClickListener(){
                   public void onClick(DialogInterface dialog, int which) {
                   }
               });

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                reload_captcha((ImageButton)view);
            }
        });

        // Any editor action submits, whatever actionId is. Returning false leaves the event to the
        // default handling as well.
        text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                submit(text);
                text.setText(null);
                return false;
            }
        });

        dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The button is only reachable through getButton once the dialog is showing, which
                // is why this setup happens in onShow.
                reload_captcha(button);

                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                submit(text);
                                text.setText(null);
                            }
                        });
                // Opens the soft keyboard for the captcha field as soon as the dialog appears.
                InputMethodManager inputMethodManager = (InputMethodManager)text.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(text, 0);


            }
        });


    }

    public void show() {
        dialog.show();
    }


    /**
     * Only a success handler is passed, which sets the fetched bitmap as the button's image.
     */
    private void reload_captcha(final ImageButton button) {

        XDHTTPService.getImage("/security/captcha/refresh/", new XDHTTPService.bitmapHandler() {

            @Override
            public void onSuccess(Bitmap bitmap) {
                button.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * Sends the text as typed, even if it is empty, and closes the dialog without waiting for the
     * login result.
     */
    private void submit(final EditText text) {
        XDLoginService.loginWithCaptcha(text.getText().toString());
        dialog.dismiss();
    }
}
