/*
 * Drives fingerprint enrollment on the currently selected lock and shows the user where to place
 * the finger. initViews reads the finger count and user id from the intent, starts an
 * AddFingerHelper with a listener, and shows the first pair of images. The helper reports progress
 * through onStep, which showStepHint maps to image pairs and hint text. onRegistered ends the flow
 * by opening FingerAddSuccessActivity, while onFailure closes the screen. The helper created in
 * startEnroll is stopped in onDestroy, so initViews must have run before the activity is
 * destroyed.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.addlock.AddFingerHelper;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.MessageDialog;
import cn.lorbevio.locker.utils.ToastUtils2;

/**
 * 指纹录入。
 */

public class FingerAddActivity extends BaseActivity {

    @BindView(R.id.iv_input)
    ImageView ivInput;
    @BindView(R.id.iv_static)
    ImageView ivStatic;
    @BindView(R.id.tv_change)
    TextView tvChange;
    @BindView(R.id.tv_hint)
    TextView tvHint;

    /**
     * Number of fingerprints the user already has, read from the intent with 0 as the default; it
     * only shapes the new name and is forwarded unchanged.
     */
    private int fingerCount;
    /**
     * Created on the first setStepImages call and reused afterwards, so every step shares one
     * blinking animation instance.
     */
    private Animation blinkAnimation;
    private String userId;

    /**
     * Assigned in startEnroll and stopped in onDestroy.
     */
    private AddFingerHelper fingerEnroller;

    @Override
    public void initViews() {
        fingerCount = getIntent().getIntExtra("finger_count", 0);
        userId = getIntent().getStringExtra("user_id");

        startEnroll();
        tvHint.setText(Html.fromHtml("参照<font color='#DA9961'><b>闪烁区域</b></font>将手指的<font color='#DA9961'><b>相应部位</b></font>按在门锁指纹区域，滴音后移动开，重复此步骤2次"));
        // Before any step arrives, the fixed view shows finger_print_0 and the blinking view shows
        // static_finger_print_2.
        setStepImages(R.drawable.finger_print_0, R.drawable.static_finger_print_2);
    }

    private void startEnroll() {
        fingerEnroller = new AddFingerHelper(LockManager.getCurrentLock(), new AddFingerHelper.AddFingerListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(String message) {
                // When Bluetooth is off, a failure shows the Bluetooth dialog instead of the
                // helper's message, and the screen closes only when that dialog's button is
                // clicked.
                if (!BleManager.isBleEnabled()) {
                    BleManager.showBleDisabledDialog(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                } else {
                    ToastUtils2.showShortToast(message);
                    finish();
                }
            }

            @Override
            public void onError(String message) {
            }

            @Override
            public void onStep(int step) {
                showStepHint(step);
            }

            @Override
            public void onRegistered(final String fingerId) {
                setStepImages(R.drawable.finger_add_step_8, R.drawable.finger_add_step_8);
                // The final images stay visible for 300 ms before the success screen opens. The
                // new finger id and the unchanged count travel with it, and this screen finishes
                // so that back does not return to enrollment.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(FingerAddActivity.this, FingerAddSuccessActivity.class)
                                .putExtra("finger_count", fingerCount)
                                .putExtra("finger_id", fingerId));
                        finish();
                    }
                }, 300);
            }
        });
        // The label sent with the enrollment is the next ordinal after the existing count: a count
        // of 2 gives 指纹3, which is the same default FingerAddSuccessActivity puts in its name
        // field.
        fingerEnroller.start("指纹" + (fingerCount + 1), userId);
    }

    private void showStepHint(int step) {
        // Steps other than 2 to 8 change nothing. tvChange is shown on steps 3, 5, 7 and 8, hidden
        // on 4 and 6, and left as it was on step 2. Step 8 also replaces the hint with one that
        // drops the repeat instruction.
        switch (step) {
            case 2:
                setStepImages(R.drawable.finger_add_step_2, R.drawable.finger_add_step_2);
                break;
            case 3:
                tvChange.setVisibility(View.VISIBLE);
                setStepImages(R.drawable.static_finger_print_2, R.drawable.finger_add_step_4);
                break;
            case 4:
                tvChange.setVisibility(View.INVISIBLE);
                setStepImages(R.drawable.finger_add_step_3, R.drawable.finger_add_step_3);
                break;
            case 5:
                tvChange.setVisibility(View.VISIBLE);
                setStepImages(R.drawable.finger_add_step_4, R.drawable.finger_add_step_6);
                break;
            case 6:
                tvChange.setVisibility(View.INVISIBLE);
                setStepImages(R.drawable.finger_add_step_5, R.drawable.finger_add_step_5);
                break;
            case 7:
                tvChange.setVisibility(View.VISIBLE);
                setStepImages(R.drawable.finger_add_step_6, R.drawable.finger_add_step_7);
                break;
            case 8:
                tvChange.setVisibility(View.VISIBLE);
                tvHint.setText(Html.fromHtml("参照<font color='#DA9961'><b>闪烁区域</b></font>将手指的<font color='#DA9961'><b>相应部位</b></font>按在门锁指纹区域，滴音后移动开"));
                setStepImages(R.drawable.finger_add_step_7, R.drawable.finger_add_step_8);
                break;
        }
    }

    /**
     * The first image goes to the fixed view and the second to the blinking one. The animation
     * fades from opaque to transparent over 300 ms and reverses forever, so the second image
     * pulses on a 600 ms cycle, while each call only changes the pictures.
     */
    private void setStepImages(int oneId, int two) {
        ivStatic.setImageResource(oneId);
        ivInput.setImageResource(two);
        if (null == blinkAnimation) {
            blinkAnimation = new AlphaAnimation(1, 0);
        }
        blinkAnimation.setDuration(300);
        blinkAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        ivInput.setAnimation(blinkAnimation);
    }

    @Override
    public void initParams(Bundle params) {
        setContentView(R.layout.activity_finger_add);
    }

    @Override
    public String getTitleText() {
        return getString(R.string.title_finger_add);
    }

    @Override
    public void onBackClicked() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage(R.string.message_quit_setting_finger);
        builder.setPositiveText(R.string.dialog_button_ok_text);
        builder.setShowDivider();
        builder.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        builder.build().show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // fingerEnroller was assigned in initViews; stopping it here ends the enrollment however
        // the screen closes.
        fingerEnroller.stop();
    }
}
