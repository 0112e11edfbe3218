/*
 * A centred popup that asks for a four-character image captcha before an SMS is sent to a phone
 * number. The caller passes in the image and its key with setCaptcha, opens the popup with show,
 * and can drive the refresh spinner with startLoading and stopLoading. A hidden EditText takes the
 * typing, and a text watcher copies its characters into four display boxes. Once four characters
 * are present, verifyCode sends phone, key and code. Success closes the popup; failure clears the
 * input, shows an error and asks the caller for a new captcha through RetryListener. Every
 * dismissal restores the activity's alpha and calls onShow.
 */
package cn.lorbevio.locker.mvp.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.net.api.UserRequest;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.utils.CodeImageLoader;
import cn.lorbevio.locker.utils.RegexUtils;

import com.blankj.utilcode.util.KeyboardUtils;

/**
 * 图形验证码输入弹窗
 */
public class PinCodePopup {

    private Activity activity;
    private PopupWindow popupWindow;
    private ImageView captchaImage;
    private EditText codeInput;
    private TextView digit1, digit2, digit3, digit4;
    private ImageView loadingView;
    private TextView errorText;
    private Animation rotateAnimation;
    private CodeImageLoader.CodeImageListener verifyCallback;
    private RetryListener retryListener;
    /**
     * The key of the captcha image now shown, which is sent with the typed code. It stays null
     * until setCaptcha is called.
     */
    private String captchaKey;
    private String phone;

    public interface RetryListener {

        void onRetry();
    }

    public PinCodePopup(Activity activity, String phone, CodeImageLoader.CodeImageListener verifyCallback, RetryListener retryListener) {
        this.activity = activity;
        this.retryListener = retryListener;
        this.phone = phone;
        this.verifyCallback = verifyCallback;

        View contentView = LayoutInflater.from(activity).inflate(R.layout.popup_image_verification_code, null);
        captchaImage = (ImageView) contentView.findViewById(R.id.captchaImage);
        digit1 = (TextView) contentView.findViewById(R.id.digit1);
        digit2 = (TextView) contentView.findViewById(R.id.digit2);
        digit3 = (TextView) contentView.findViewById(R.id.digit3);
        digit4 = (TextView) contentView.findViewById(R.id.digit4);
        codeInput = (EditText) contentView.findViewById(R.id.codeInput);
        errorText = (TextView) contentView.findViewById(R.id.errorText);

        ImageView closeBtn = (ImageView) contentView.findViewById(R.id.btnClose);
        loadingView = (ImageView) contentView.findViewById(R.id.loadingView);
        FrameLayout retryBtn = (FrameLayout) contentView.findViewById(R.id.retryBtn);

        // The final true makes the popup focusable so the EditText inside can take keyboard input;
        // its size follows the content.
        popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(null);
        // ADJUST_RESIZE with INPUT_METHOD_NEEDED lets the soft keyboard open for this popup and
        // resize the area rather than cover it.
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        // Tapping any of the four boxes focuses the input behind them and moves its cursor to the
        // end. The keyboard is opened only when KeyboardUtils.isSoftInputVisible returns false for the activity.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                codeInput.requestFocus();
                codeInput.setSelection(codeInput.getText().toString().length());
                if (!KeyboardUtils.isSoftInputVisible(PinCodePopup.this.activity)) {
                    KeyboardUtils.showSoftInput(codeInput);
                }
            }
        };
        digit1.setOnClickListener(listener);
        digit2.setOnClickListener(listener);
        digit3.setOnClickListener(listener);
        digit4.setOnClickListener(listener);
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }


            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }


            @Override
            public void afterTextChanged(Editable editable) {
                // Each change first blanks all four boxes and turns boxes 2–4 gray, then refills
                // them from the whole text, so deletions need no separate handling.
                digit1.setText("");
                digit2.setText("");
                digit3.setText("");
                digit4.setText("");
                digit2.setBackground(PinCodePopup.this.activity.getResources().getDrawable(R.drawable.shape_corners_et_gray));
                digit3.setBackground(PinCodePopup.this.activity.getResources().getDrawable(R.drawable.shape_corners_et_gray));
                digit4.setBackground(PinCodePopup.this.activity.getResources().getDrawable(R.drawable.shape_corners_et_gray));
                // Empty text leaves every box blank, as after the codeInput.setText("") in the
                // failure path.
                if (TextUtils.isEmpty(editable)) {
                    return;
                }
                String filtered = "";
                // Box 1 keeps its layout background, while boxes 2–4 turn orange only once filled.
                // Characters past the fourth are not shown. verifyCode fires whenever the text
                // holds at least four characters, so typing the fourth of "a1b2" sends "a1b2".
                if (RegexUtils.isAlphaNumeric(editable.toString())) {
                    for (int i = 0; i < editable.toString().length(); i++) {
                        if (i == 0) {
                            digit1.setText(String.valueOf(editable.charAt(0)));
                        }
                        if (i == 1) {
                            digit2.setText(String.valueOf(editable.charAt(1)));
                            digit2.setBackground(PinCodePopup.this.activity.getResources().getDrawable(R.drawable.shape_corners_et_orange));
                        }
                        if (i == 2) {
                            digit3.setText(String.valueOf(editable.charAt(2)));
                            digit3.setBackground(PinCodePopup.this.activity.getResources().getDrawable(R.drawable.shape_corners_et_orange));
                        }
                        if (i == 3) {
                            digit4.setText(String.valueOf(editable.charAt(3)));
                            digit4.setBackground(PinCodePopup.this.activity.getResources().getDrawable(R.drawable.shape_corners_et_orange));
                            verifyCode(codeInput.getText().toString());
                        }
                    }
                    // This moves the cursor to the end so the next key appends.
                    codeInput.setSelection(editable.toString().length());
                } else {
                    // Otherwise the text is rebuilt from only those characters that pass the same
                    // check one by one. setText re-enters this watcher, which then takes the
                    // branch above, or returns at the empty check if nothing passed.
                    for (char item : editable.toString().toCharArray()) {
                        if (RegexUtils.isAlphaNumeric(String.valueOf(item))) {
                            filtered += item;
                        }
                    }
                    codeInput.setText(filtered);
                }
            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry hides any error and leaves fetching a new captcha to the caller.
                showError(false, null);
                PinCodePopup.this.retryListener.onRetry();
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // This undoes the 0.7 dimming applied in show.
                setWindowAlpha(1f);
                PinCodePopup.this.verifyCallback.onShow();
            }
        });
        try {
            // If loading fails, the exception is printed and rotateAnimation stays null.
            rotateAnimation = AnimationUtils.loadAnimation(activity, R.anim.rotate_verification_refresh);
            // 设置插值器
            rotateAnimation.setInterpolator(new LinearInterpolator());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This changes the alpha of the whole activity window behind the popup: 0.7 while the popup is
     * shown and 1 after it is dismissed.
     */
    private void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        layoutParams.alpha = alpha;
        activity.getWindow().setAttributes(layoutParams);
    }

    private void verifyCode(String code) {
        UserRequest.sendSmsWithImage(phone, captchaKey, code, new DefaultHttpRequest(null, null) {
            @Override
            public void onError(String code, String message) {
                // The steps run in order: the caller is told, the error text is shown, the input
                // is cleared (which blanks the boxes through the watcher) and then a new captcha
                // is requested.
                PinCodePopup.this.verifyCallback.onFailure();
                showError(true, activity.getResources().getString(R.string.re_input_image_verification_code));
                codeInput.setText("");
                retryListener.onRetry();
            }

            @Override
            public void onSuccess(Object data) {
                showError(false, null);
                // dismiss also fires the popup's dismiss listener, which restores the alpha and
                // calls onShow; onHide is called here as well.
                dismiss();
                verifyCallback.onHide();
            }
        });
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void setCaptcha(Bitmap bitmap, String guid) {
        // A null bitmap keeps the previous image, but the key is replaced in every case.
        if (bitmap != null) {
            captchaImage.setImageBitmap(bitmap);
        }
        captchaKey = guid;
    }

    public void show(View anchor) {
        // The window is dimmed, then focus is requested at once, and the keyboard is asked for 100
        // ms later through the anchor's handler.
        setWindowAlpha(0.7f);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setAnimationStyle(android.R.style.Animation_Toast);
        popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        codeInput.requestFocus();
        anchor.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showSoftInput(codeInput);
            }
        }, 100);
    }

    public void showError(boolean visible, String message) {
        // The error shows only when visible is true and the message is non-empty. Otherwise the
        // view becomes INVISIBLE and keeps its space in the layout.
        if (visible && !TextUtils.isEmpty(message)) {
            errorText.setText(message);
            errorText.setVisibility(View.VISIBLE);
        } else {
            errorText.setVisibility(View.INVISIBLE);
        }
    }

    public void startLoading() {
        loadingView.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_verification_refresh_loading));
        if (loadingView.getAnimation() != null) {
            loadingView.setAnimation(rotateAnimation);
        }
        // The loading icon is swapped in and startAnimation runs either way.
        loadingView.startAnimation(rotateAnimation);
    }

    public void stopLoading() {
        // Only when an animation is attached is it cleared and the plain refresh icon restored;
        // otherwise the view is left unchanged.
        if (loadingView.getAnimation() != null) {
            loadingView.clearAnimation();
            loadingView.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_refresh));
        }
    }
}
