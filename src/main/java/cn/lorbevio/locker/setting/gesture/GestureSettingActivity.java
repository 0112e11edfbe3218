/*
 * Settings screen with a switch that turns gesture unlock on or off, plus modify and forget
 * entries, each opening GestureActivity in a mode. Switching on shows an info dialog that starts
 * SETTING mode with request 257; switching off starts CANCEL mode with 258, and onActivityResult
 * sends those codes to handlers that reconcile the switch with the result. onResume re-reads
 * GestureVerifier.isEnabled to show or hide the modify and forget rows.
 */
package cn.lorbevio.locker.setting.gesture;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.DialogBuilder;
import cn.lorbevio.base.utils.DialogBuilder2;
import cn.lorbevio.base.widget.SwitchButton;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.setting.GestureVerifier;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;

/**
 * 手势解锁的设置界面
 * 
 */
public class GestureSettingActivity extends BaseActivity {

    /**
     * Click guard for clickListener: set on a click and cleared 1000 ms later, so a double tap
     * opens only one screen or dialog.
     */
    boolean clickLocked=false;
    SwitchButton gestureSwitch;

    private View modifyView = null;
    private View forgetView = null;

    private void initViews() {

        gestureSwitch = (SwitchButton) findViewById(R.id.toggle_gesture_password);
        // 判断当前是否设置了手势密码
        boolean enabled = GestureVerifier.isEnabled();
        gestureSwitch.setChecked(enabled);
        gestureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Acts only when the switch differs from the stored state: on without a gesture
                // starts setup, off with a gesture asks for verification. The stored gesture
                // changes only in the result handlers or in GestureActivity.
                if (isChecked) {
                    if (!GestureVerifier.isEnabled()) {
                        showEnableDialog();
                    }
                } else {
                    if (GestureVerifier.isEnabled()) {
                        Bundle extras = new Bundle();
                        extras.putString("GestureActivity.KEY_MODE", "GestureActivity.MODE_CANCEL");
                        ActivityUtils.launch(GestureSettingActivity.this, GestureActivity.class, extras, 258);
                    } else {
                        // Null checks because these views are looked up after the listener is
                        // registered.
                        if (modifyView != null) {
                            modifyView.setVisibility(View.INVISIBLE);
                        }
                        if (forgetView != null) {
                            forgetView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        });
        modifyView = findViewById(R.id.modify_gesture);
        forgetView = findViewById(R.id.forget_gesture);

    }

    /**
     * The gesture is turned off and cleared only when the verify screen returned state=true; any
     * other return, including none, puts the switch back to the stored state.
     */
    private void onCancelResult(Intent data) {
        boolean cancelled = false;
        if (data != null) {
            boolean bCancel = data.getBooleanExtra("state", false);
            if (bCancel) {
                cancelled = true;
                gestureSwitch.setChecked(false);
                GestureVerifier.setEnabled(false);
                GestureVerifier.saveGesture("");
                StatisticUtil.onEvent(AnalyticsEvents.GESTURE_CANCELED, null);
            }
        }
        if (!cancelled) {
            gestureSwitch.setChecked(GestureVerifier.isEnabled());
        }
    }

    /**
     * Asks for the account login password (6-16 characters); an exact match opens GestureActivity
     * in SETTING mode to draw a new gesture, and a wrong password just closes the dialog.
     */
    private void showForgetDialog() {
        DialogBuilder builder = new DialogBuilder(this);
        builder.setMessage(R.string.forget_gesture_hint);
        builder.setInput(R.string.forget_gesture_input_hint, 0, false, new MaterialDialog.InputCallback() {
            @Override
            public void onInput(MaterialDialog dialog, CharSequence input) {
                if (input.toString().equals(AccountManager.getLoginPassword())) {
                    Bundle extras = new Bundle();
                    extras.putString("GestureActivity.KEY_MODE", "GestureActivity.MODE_SETTING");
                    ActivityUtils.launch(GestureSettingActivity.this, GestureActivity.class, extras);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim);
                }

            }
        });

        builder.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setInputLength(6, 16);
        builder.setPositiveText(R.string.confirm);
        builder.show();
    }

    /**
     * Success needs state=true and a non-empty gesture; otherwise the switch goes back off.
     * GestureActivity saves the gesture itself, so this only corrects the switch.
     */
    private void onSettingResult(Intent data) {
        boolean enabled = false;
        if (data != null) {
            boolean bSetSucc = data.getBooleanExtra("state", false);
            String gesture = data.getStringExtra("gesture");
            if (bSetSucc) {
                if (!TextUtils.isEmpty(gesture)) {
                    enabled = true;
                }
            }
        }
        if (!enabled) {
            gestureSwitch.setChecked(false);
        }
    }

    /**
     * With a gesture enabled the entries get their click listeners and are shown; otherwise only
     * the surrounding rows are hidden.
     */
    private void refreshVisibility() {
        View ll_edit = findViewById(R.id.ll_edit);
        View ll_forget = findViewById(R.id.ll_forget);
        int visible = View.VISIBLE;
        int gone = View.GONE;
        if (GestureVerifier.isEnabled()) {
            modifyView.setOnClickListener(clickListener);
            forgetView.setOnClickListener(clickListener);
            modifyView.setVisibility(visible);
            forgetView.setVisibility(visible);
            ll_edit.setVisibility(visible);
            ll_forget.setVisibility(visible);
        } else {
            ll_edit.setVisibility(gone);
            ll_forget.setVisibility(gone);
        }

    }

    /**
     * Runs the 1000 ms guard before dispatching: modify starts MODIFY mode with request 259,
     * forget opens the password dialog.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            if(clickLocked){
                return;
            }else{
                clickLocked=true;
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clickLocked=false;
                    }
                },1000);
            }
                switch (v.getId()) {
            case R.id.modify_gesture:
                Bundle extras = new Bundle();
                extras.putString("GestureActivity.KEY_MODE", "GestureActivity.MODE_MODIFY");
                ActivityUtils.launch(GestureSettingActivity.this, GestureActivity.class, extras, 259);
            
                break;
            case R.id.forget_gesture:
                showForgetDialog();
                break;
            }   
        }
    };

    private void showEnableDialog() {
        DialogBuilder2.show(this, R.string.enable_gesture_hint, R.string.dialog_hint_title, R.string.i_know, new DialogBuilder2.OnButtonClickListener() {
            @Override
            public boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction which) {
                Bundle extras = new Bundle();
                extras.putString("GestureActivity.KEY_MODE", "GestureActivity.MODE_SETTING");
                ActivityUtils.launch(GestureSettingActivity.this, GestureActivity.class, extras, 257);
                return true;
            }
        }).setCancelable(false);
    }

    /**
     * Only 257 and 258 are handled; other returns rely on onResume to refresh the rows.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case 257:
            onSettingResult(data);
            break;
        case 258:
            onCancelResult(data);
            break;
        }
    }

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_setting);
        initViews();
    }

    /**
     * Runs on each return from GestureActivity, so the rows follow any change to the stored
     * gesture.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshVisibility();
    }
}
