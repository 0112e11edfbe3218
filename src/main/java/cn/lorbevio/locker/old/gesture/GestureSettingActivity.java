/*
 * Runs the settings screen that turns the gesture lock on and off. The switch mirrors
 * SecuritySetting's stored gesture state. Turning it on shows a confirmation dialog and then opens
 * GestureActivity in setting mode. Turning it off opens GestureActivity in cancel mode.
 * onActivityResult then either commits the change or puts the switch back. The modify and forget
 * rows are shown and clickable only while the gesture is enabled, and they are refreshed on every
 * onResume, including after GestureActivity returns.
 */
package cn.lorbevio.locker.old.gesture;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.old.locker.OldBaseActivity;
import cn.lorbevio.locker.old.locker.setting.SecuritySetting;
import cn.lorbevio.base.utils.DialogUtils;
import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.locker.setting.gesture.GestureActivity;
import cn.lorbevio.locker.utils.StatisticsUtils;
import cn.lorbevio.base.widget.SwitchButton;

import com.afollestad.materialdialogs.DialogAction;

public class GestureSettingActivity extends OldBaseActivity {

    SwitchButton mToggleGesture;
    private View mModifyGesture = null;
    private View mForgetGesture = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.old_activity_gesture_setting);
        init();
    }

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateView();
    }

    /**
     * Removes the click listeners as well as hiding the rows, so hidden rows cannot be triggered.
     * It dereferences both row fields without checks, so it relies on init having run in onCreate
     * first.
     */
    private void updateView() {
        boolean state = SecuritySetting.getGestureState();
        int show = state ? View.VISIBLE : View.GONE;
        mModifyGesture.setOnClickListener(state ? mClickListener : null);
        mForgetGesture.setOnClickListener(state ? mClickListener : null);
        mModifyGesture.setVisibility(show);
        mForgetGesture.setVisibility(show);
        findViewById(R.id.modify_divide_line).setVisibility(show);
        findViewById(R.id.forget_divide_line).setVisibility(show);

    }


    private void init() {
        mToggleGesture = (SwitchButton) findViewById(R.id.toggle_gesture);
        boolean state = SecuritySetting.getGestureState();
        mToggleGesture.setChecked(state);
        // Acts only when the new checked value differs from the stored gesture state. A toggle
        // that matches what is already stored therefore starts nothing.
        mToggleGesture.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean state = SecuritySetting.getGestureState();
                if (isChecked) {
                    if (state == false) {
                        showEnableGestureDialog();
                    }
                } else {
                    if (state == true) {
                        Bundle bundle = new Bundle();
                        bundle.putString("GestureActivity.KEY_MODE", "GestureActivity.MODE_CANCEL");
                        PlatformUtils
                                .startActivityForResult(GestureSettingActivity.this, GestureActivity.class, bundle, REQUEST_CODE_CANCEL);
                    } else {
                        // Both row fields are assigned only after this listener is attached at the
                        // end of init, hence the null checks.
                        if (mModifyGesture != null) {
                            mModifyGesture.setVisibility(View.INVISIBLE);
                        }
                        if (mForgetGesture != null) {
                            mForgetGesture.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        });
        mModifyGesture = findViewById(R.id.modify_gesture);
        mForgetGesture = findViewById(R.id.forget_gesture);
    }

    private void showEnableGestureDialog() {
        // Confirming launches GestureActivity in setting mode under REQUEST_CODE. The dialog
        // cannot be dismissed by cancelling, so a button must be chosen.
        DialogUtils.showInfoDialog(this, R.string.enable_gesture, R.string.cancel, R.string.ok, new DialogUtils.ButtonCallback() {
            @Override
            public boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction which) {
                Bundle bundle = new Bundle();
                bundle.putString("GestureActivity.KEY_MODE", "GestureActivity.MODE_SETTING");
                PlatformUtils.startActivityForResult(GestureSettingActivity.this, GestureActivity.class, bundle, REQUEST_CODE);
                return true;
            }
        }).setCancelable(false);
    }

    /**
     * REQUEST_CODE and REQUEST_CODE_CANCEL are the codes onActivityResult dispatches on.
     */
    private static final int REQUEST_CODE = 257;
    private static final int REQUEST_CODE_CANCEL = 258;
    private static final int REQUEST_CODE_MODIFY = 259;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE:
                handleGestureSetting(data);
                break;
            case REQUEST_CODE_CANCEL:
                handleGestureCancel(data);
                break;
        }
    }

    /**
     * Only a result carrying "state" true disables the gesture: it switches the flag off, clears
     * the stored gesture and records the statistics event. A null intent, for example after a back
     * press, or a false state puts the switch back to the stored state, which is still on.
     */
    private void handleGestureCancel(Intent data) {
        boolean cancel = false;
        if (data != null) {
            boolean state = data.getBooleanExtra("state", false);
            if (state) {
                cancel = true;
                mToggleGesture.setChecked(false);
                SecuritySetting.enableGesture(false);
                SecuritySetting.setGesture("");
                StatisticUtil.onEvent(StatisticsUtils.click_system_close_gesture_pwd, null);

            }
        }
        if (!cancel) {
            mToggleGesture.setChecked(SecuritySetting.getGestureState());
        }
    }

    /**
     * Keeps the switch on only when the result has "state" true and a non-empty "gesture". Every
     * other outcome, including a null intent, turns the switch off. This method stores nothing
     * itself.
     */
    private void handleGestureSetting(Intent data) {
        if (data != null) {
            boolean state = data.getBooleanExtra("state", false);
            if (state) {
                String gesture = data.getStringExtra("gesture");
                if (!TextUtils.isEmpty(gesture)) {
                    return;
                }
            }
        }
        mToggleGesture.setChecked(false);
    }

    /**
     * Debounce for the row clicks. A click sets the flag, further clicks are ignored, and a
     * runnable posted 1000 ms later clears it.
     */
    boolean inClick = false;
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (inClick)
                return;
            inClick = true;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    inClick = false;
                }
            }, 1000);
            switch (v.getId()) {
                case R.id.modify_gesture:
                    Bundle bundle = new Bundle();
                    bundle.putString("GestureActivity.KEY_MODE", "GestureActivity.MODE_MODIFY");
                    PlatformUtils
                            .startActivityForResult(GestureSettingActivity.this, GestureActivity.class, bundle, REQUEST_CODE_MODIFY);
                    break;
                case R.id.forget_gesture:
                    bundle = new Bundle();
                    bundle.putString("GestureActivity.KEY_MODE", "GestureActivity.MODE_SETTING");
                    // Started without a result code, so nothing returns to onActivityResult. The
                    // rows are brought up to date by onResume instead.
                    PlatformUtils.startActivity(GestureSettingActivity.this, GestureActivity.class, bundle);
                    break;
            }
        }
    };

}
