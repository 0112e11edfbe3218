/*
 * Shows the settings screen for one lock, whose key is found in KeyManager by the id passed in the
 * "extra" bundle. Owners get a delete item: holding it for ten seconds asks for a server reset,
 * and a plain tap opens DeleteLockerActivity. Other users get a quit item that asks the server to
 * remove them. Any success with return code "HH0000" removes the key locally, clears the
 * frequently used lock preference if it names this lock, and finishes both F1sMainActivity and
 * this screen. The preference flags "deletelong" and "Indelete" are shared by the touch listener,
 * the delayed task and the click listener.
 */
package cn.lorbevio.locker.f1s.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.afollestad.materialdialogs.DialogAction;

import org.xutils.http.RequestParams;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.DialogBuilder2;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.f1s.homepage.F1sMainActivity;
import cn.lorbevio.locker.first.wifi.WifilLeadPageActivity;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.locker.manager.LockerListActivity;
import cn.lorbevio.locker.locker.setting.DeleteLockerActivity;
import cn.lorbevio.locker.locker.setting.SyncTimeActivity;
import cn.lorbevio.locker.locker.setting.UpdateFirmwareActivity;
import cn.lorbevio.locker.widget.CommonItemView;
import cn.lorbevio.locker.widget.SafeClickListener;
import cn.lorbevio.locker.widget.WheelViewWidget.CustomPopupWindow;

/**
 * 信锁设置选项
 */

public class F1sSettingActivity extends BaseActivity {
    /**
     * Stays null when the id is missing or KeyManager has no such key; then initViews never runs
     * and none of the items get listeners.
     */
    private Key lockerKey;
    private CommonItemView aboutLockView, wifiSettingView, soundSettingView, updateLockView, correctTimeView, deleteLockView, quitLockView;
    private String lockId;
    /**
     * Copied from lockerKey.getType() and compared with Key.TYPE_OWNER to choose between the
     * delete and quit items.
     */
    private int keyType;
    /**
     * When true, the reset and delete success paths do not open LockerListActivity before
     * finishing.
     */
    private boolean normalMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f1s_setting);
        setTitle(getString(R.string.lock_setting));

        // Without this bundle, lockId stays null and normalMode stays false.
        Bundle bundle = getIntent().getBundleExtra("extra");

        if (bundle != null) {
            lockId = bundle.getString("PARAM_KEY_ID");
            normalMode = bundle.getBoolean("PARAM_NORMAL_MODE", false);
        }
        if (!TextUtils.isEmpty(lockId)) {
            lockerKey = KeyManager.getInstance().getKey(lockId);
        }
        if (lockerKey != null) {
            keyType = lockerKey.getType();
            initViews();
        }
    }

    private void initViews() {
        aboutLockView = (CommonItemView) findViewById(R.id.civ_about_lock);
        wifiSettingView = (CommonItemView) findViewById(R.id.civ_wifi_setting);
        soundSettingView = (CommonItemView) findViewById(R.id.civ_sound_setting);
        updateLockView = (CommonItemView) findViewById(R.id.civ_update_lock);
        correctTimeView = (CommonItemView) findViewById(R.id.civ_correct_time);
        deleteLockView = (CommonItemView) findViewById(R.id.civ_delete_lock);
        quitLockView = (CommonItemView) findViewById(R.id.civ_quit_lock);
        aboutLockView.setOnClickListener(clickListener);
        wifiSettingView.setOnClickListener(clickListener);
        soundSettingView.setOnClickListener(clickListener);
        updateLockView.setOnClickListener(clickListener);
        correctTimeView.setOnClickListener(clickListener);
        deleteLockView.setOnClickListener(clickListener);
        quitLockView.setOnClickListener(clickListener);
        // Owner branch: only here does the delete item get the long-press touch handling.
        if (keyType == Key.TYPE_OWNER) {
            quitLockView.setVisibility(View.GONE);
            deleteLockView.setVisibility(View.VISIBLE);

            // 长按删除按钮 10 秒后弹出删除确认框
            deleteLockView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Arms the long press with "deletelong" = 1 and clears "Indelete" left
                            // from an earlier press, so the delayed task sees only this touch.
                            PreferenceUtils.putInt("deletelong",1);
                            PreferenceUtils.putInt("Indelete", 0);
                            // 10 * 1000 = 10000 ms, so the task fires ten seconds after the finger
                            // goes down unless a release or a click cancels it first.
                            postDelayed(deleteLongPressTask, 10 * 1000);
                            break;

                        case MotionEvent.ACTION_MOVE:
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                            // Returning false leaves the event to the view, so a release still
                            // produces a click and reaches clickListener.
                            cancelDeleteLongPress();
                            return false;
                    }
                    // ACTION_MOVE and any other action fall through here, so the listener never
                    // consumes a touch event.
                    return false;
                }
            });
        } else {
            quitLockView.setVisibility(View.VISIBLE);
            deleteLockView.setVisibility(View.GONE);
            // Non-owners also lose the ll_not_owner_layout section.
            findViewById(R.id.ll_not_owner_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Disarms the long press and removes the pending task. Both the touch release and every item
     * click call this.
     */
    private void cancelDeleteLongPress() {
        PreferenceUtils.putInt("deletelong",0);
        removeDelayed(deleteLongPressTask);
    }

    /**
     * Fires after the hold delay. It acts only if the flag is still 1, then sets "Indelete" = 1.
     * The click from the later release then sees that flag and does not also open
     * DeleteLockerActivity.
     */
    Runnable deleteLongPressTask = new Runnable() {
        @Override
        public void run() {
            if (PreferenceUtils.getInt("deletelong", 0) == 1){
                PreferenceUtils.putInt("Indelete", 1);
                showDeleteConfirmDialog();
            }

        }
    };

    private void showDeleteConfirmDialog() {

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_grey_point_base, null);


        final CustomPopupWindow popup = new CustomPopupWindow(this);
        // Popup width is the display width minus the popup_window_margin dimension, truncated to
        // int; for example 1080 - 64.0 gives 1016.
        popup.setWidth((int) (getWindowManager().getDefaultDisplay().getWidth() - getResources().getDimension(R.dimen.popup_window_margin)));
        popup.setContentView(view);
        // Centred over sv_main_view with no offset.
        popup.showAtLocation((View) findViewById(R.id.sv_main_view), Gravity.CENTER, 0, 0);

        Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);


        Button confirmButton = (Button) view.findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {

                // Starts the reset, then clears "Indelete" so a later plain tap on delete opens
                // DeleteLockerActivity again.
                resetLockInBackground();
                PreferenceUtils.putInt("Indelete", 0);

                if (popup != null && popup.isShowing()) {
                    popup.dismiss();
                }
            }
        });
        cancelButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {
                // Cancel only clears the flag and closes the popup; nothing is sent.
                PreferenceUtils.putInt("Indelete", 0);
                if (popup != null && popup.isShowing()) {
                    popup.dismiss();
                }
            }
        });
    }

    /**
     * Shows a progress dialog, then sends the request from a new thread. That thread sleeps 5 s
     * and dismisses the progress dialog, and the callbacks dismiss it as well.
     */
    private void resetLockInBackground() {
        showProgressDialogIntederminate(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                requestLockReset();

                try {
                    Thread.sleep(5 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                dismissProgressDialog();
            }
        }).start();
    }

    /**
     * Every click first cancels any pending long press, then passes lockId under "PARAM_KEY_ID" to
     * whichever screen it opens.
     */
    SafeClickListener clickListener = new SafeClickListener() {
        @Override
        public void onNoMoreClick(View view) {
            cancelDeleteLongPress();
            Bundle bundle = new Bundle();
            bundle.putString("PARAM_KEY_ID", lockId);
            switch (view.getId()) {
                case R.id.civ_about_lock:
                    ActivityUtils.startActivity(F1sSettingActivity.this, F1sAboutLockActivity.class, bundle);
                    break;
                case R.id.civ_wifi_setting:
                    ActivityUtils.startActivity(F1sSettingActivity.this, WifilLeadPageActivity.class, bundle);
                    break;
                case R.id.civ_sound_setting:
                    ActivityUtils.startActivity(F1sSettingActivity.this, F1sLockVoiceSettingActivity.class, bundle);
                    break;
                case R.id.civ_update_lock:
                    ActivityUtils.startActivity(F1sSettingActivity.this, UpdateFirmwareActivity.class, bundle);
                    break;
                case R.id.civ_correct_time:
                    ActivityUtils.startActivity(F1sSettingActivity.this, SyncTimeActivity.class, bundle);
                    break;
                case R.id.civ_delete_lock:
                    // A value of 0 means no long-press dialog was raised during this touch, so the
                    // tap counts as a normal delete request.
                    if (PreferenceUtils.getInt("Indelete", 0) == 0){
                        // Request code 0x2 is the value that case 2 in onActivityResult handles.
                        ActivityUtils.startActivityForResult(F1sSettingActivity.this, DeleteLockerActivity.class, bundle, 0x2);
                    }
                    break;
                case R.id.civ_quit_lock:
                    showQuitLockDialog();
                    break;
            }
        }
    };
    /**
     * onFinished dismisses the progress dialog and shows the wifi_exception string; onSuccess
     * parses the body and checks the return code.
     */
    private HttpCallback resetCallback = new HttpCallback() {
        @Override
        public void onFinished(String raw) {
            dismissProgressDialog();

            String msg = getString(R.string.wifi_exception);
            showDialog(msg);
        }

        @Override
        public void onSuccess(String raw) {
            dismissProgressDialog();

            ApiResponse apiResponse = new ApiResponse(raw);
            // Putting the literal first means a null return code just takes the else branch and
            // shows the server message.
            if ("HH0000".equalsIgnoreCase(apiResponse.getReturnCode())) {
                try {
                    // The key is removed and the key list refreshed before any navigation. An
                    // exception in this block is printed, and the navigation block below still
                    // runs.
                    KeyManager.getInstance().removeKey(lockId);
                    KeyManager.getInstance().refreshKeys();
                    // This clears the frequently used lock entry only if it names this lock.
                    if (lockerKey.getLockerId().equals(PreferenceUtils.getString("PARAM_FREQUENTLY_USED_LOCKER", ""))){
                        PreferenceUtils.putString("PARAM_FREQUENTLY_USED_LOCKER", "");
                    }
                    Thread.sleep(250);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Outside normal mode, the lock list is opened before the main and settings
                    // screens are finished.
                    if (!isNormalMode()) {
                        ActivityUtils.startActivity(F1sSettingActivity.this, LockerListActivity.class);
                    }

                    if (lockerKey.getLockerId().equals(PreferenceUtils.getString("PARAM_FREQUENTLY_USED_LOCKER", ""))) {
                        PreferenceUtils.putString("PARAM_FREQUENTLY_USED_LOCKER", "");
                    }
                    ActivityUtils.finishActivity(F1sMainActivity.class);
                    F1sSettingActivity.this.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                showDialog(apiResponse.getMessage());
            }
        }
    };

    /**
     * Sets "LockerListActivity.KEY_UPDATE" to 1, then posts lock_id and op_type "0" to the reset
     * URL; resetCallback handles the reply.
     */
    private void requestLockReset() {
        PreferenceUtils.putInt("LockerListActivity.KEY_UPDATE", 1);
        String url = ApiUrls.RESET_LOCK_URL;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", lockId);
        params.addBodyParameter("op_type", "0");
        HttpClient.send(params, resetCallback);
    }

    private void showQuitLockDialog() {
        DialogBuilder2 dialogBuilder = new DialogBuilder2(this);
        dialogBuilder.setTitle(R.string.out_lock);
        dialogBuilder.setContent(getString(R.string.out_lock_hint));
        dialogBuilder.setPositiveText(R.string.confirm);
        dialogBuilder.setNegativeText(R.string.cancel);
        dialogBuilder.setPositiveListener(new DialogBuilder2.DialogClickListener() {
            @Override
            public boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction which) {

                // The quit request sends the locker id read from the key, not lockId, and its
                // reply goes to quitCallback.
                PreferenceUtils.putInt("LockerListActivity.KEY_UPDATE", 1);
                showProgressDialogIntederminate(false);
                String url = ApiUrls.QUIT_LOCK_URL;
                RequestParams params = new RequestParams(url);
                params.addBodyParameter("lock_id", lockerKey.getLockerId());
                HttpClient.send(params, quitCallback);
                return true;
            }
        });
        // A failure while showing the dialog is printed, not thrown, so the screen stays open.
        try {
            dialogBuilder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success it clears the frequently used lock preference when it matches, removes the key,
     * and closes the main screen and this one. Unlike the reset path, it always opens
     * LockerListActivity whatever normalMode is, and it does not call refreshKeys.
     */
    private HttpCallback quitCallback = new HttpCallback() {
        @Override
        public void onFinished(String raw) {
            dismissProgressDialog();

            String msg = getString(R.string.delete_member_net_error);
            showDialog(msg);
        }

        @Override
        public void onSuccess(String raw) {
            dismissProgressDialog();

            ApiResponse apiResponse = new ApiResponse(raw);
            if ("HH0000".equalsIgnoreCase(apiResponse.getReturnCode())) {
                try {
                    if (lockerKey.getLockerId().equals(PreferenceUtils.getString("PARAM_FREQUENTLY_USED_LOCKER", ""))) {
                        PreferenceUtils.putString("PARAM_FREQUENTLY_USED_LOCKER", "");
                    }
                    ActivityUtils.startActivity(F1sSettingActivity.this, LockerListActivity.class);
                    KeyManager.getInstance().removeKey(lockId);
                    ActivityUtils.finishActivity(F1sMainActivity.class);
                    F1sSettingActivity.this.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                showDialog(apiResponse.getMessage());
            }
        }
    };

    public boolean isNormalMode() {
        return normalMode;
    }
    /**
     * Handles DeleteLockerActivity's result: anything but RESULT_OK is ignored. Request code 2
     * then runs the same local cleanup as a successful reset, without refreshKeys, and also sets
     * the "delete" preference to 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.d("LockerSettingFragment: requestCode = " + requestCode + " , resultCode = " + resultCode + " , data = " + data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 2:
                try {
                    if (!isNormalMode()){
                        ActivityUtils.startActivity(F1sSettingActivity.this, LockerListActivity.class);
                    }

                    if (lockerKey.getLockerId().equals(PreferenceUtils.getString("PARAM_FREQUENTLY_USED_LOCKER", ""))){
                        PreferenceUtils.putString("PARAM_FREQUENTLY_USED_LOCKER", "");
                    }
                    KeyManager.getInstance().removeKey(lockId);
                    PreferenceUtils.putInt("delete", 0);

                    // Finishing F1sMainActivity as well as this screen keeps the user from going
                    // back to a lock that is no longer there.
                    ActivityUtils.finishActivity(F1sMainActivity.class);
                    F1sSettingActivity.this.finish();
                    LogUtils.d("LockerSettingFragment 删除了门锁");


                } catch (Exception e){
                    // An exception here is printed and skips any steps after it, so the screen may
                    // stay open.
                    e.printStackTrace();



                }
                break;
        }
    }

}
