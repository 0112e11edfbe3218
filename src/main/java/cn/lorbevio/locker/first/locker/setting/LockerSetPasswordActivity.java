/*
 * Changes the unlock password held in a lock, coordinating a server request with a Bluetooth
 * command. The activity binds BleService in onResume and listens for the KEY_DELETED broadcast
 * while in the foreground. After gesture verification, startPasswordSetup or startSetting starts a
 * worker thread behind a progress dialog. setCustomPassword fetches the password command from the
 * server, connects to the lock and sends it, blocking on responseWaiter for each answer before
 * reporting the outcome. responseWaiter is shared by every network and Bluetooth step, so each
 * step resets it before the request whose answer it awaits.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.utils.ErrorLog;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.locker.LockerStateUpdater;

/**
 * 修改门锁密码
 */
public class LockerSetPasswordActivity extends BaseActivity {

    private String lockerId;

    /**
     * Registered in onResume and unregistered in onPause, so it only receives KEY_DELETED while
     * the screen is in the foreground.
     */
    private BroadcastReceiver keyDeletedReceiver = new KeyDeletedReceiver(this);

    Key key;

    BleService bleService = null;
    private boolean serviceBound = false;
    private ServiceConnection bleConnection = new BleServiceConnection(this);

    /**
     * Current password shown by togglePasswordVisibility; while it is empty, startSetting starts
     * SetupThread instead of toggling.
     */
    String password = null;

    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    boolean passwordVisible = false;
    boolean submitting = false;
    View confirmButton;
    private TextView oldPasswordText;
    private Button toggleButton;

    /**
     * Command sent to the lock; lastPassword records which typed password the held command was
     * fetched for, so the same password reuses it.
     */
    byte[] commandBytes = null;
    private String lastPassword = null;

    String passwordNo = "";
    /**
     * Shared by every request in setCustomPassword and updatePasswordState, each of which resets
     * it before starting the request whose answer it awaits.
     */
    SyncWaiter responseWaiter = new SyncWaiter();

    private void bindViews() {
        oldPasswordText = findViewById(R.id.old_password);
        toggleButton = findViewById(R.id.toggle_password);
        toggleButton.setOnClickListener(new ToggleClickListener(this));
        confirmButton = findViewById(R.id.confirm);
        // The confirm button starts unclickable, and startPasswordSetup disables it again when a
        // setup begins.
        confirmButton.setClickable(false);
        confirmButton.setOnClickListener(new ConfirmClickListener(this));
        newPasswordInput = findViewById(R.id.new_passwd);
        confirmPasswordInput = findViewById(R.id.confirm_new_passwd);
    }

    /**
     * Posts the new password with op_type 2 under the key id; SetPasswordCallback receives the
     * reply.
     */
    private void uploadPassword(String password) {
        String url = ApiUrls.SET_PASSWORD;
        com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
        params.addBodyParameter("lock_id", key.getKeyId());
        params.addBodyParameter("op_type", "2");
        params.addBodyParameter("pwd_text", password);
        ApiClient.post(url, params, new SetPasswordCallback(this));
    }

    /**
     * With no password loaded, starts SetupThread behind a progress dialog; once a password is
     * held, the same action only toggles whether it is shown.
     */
    final void startSetting() {
        if (TextUtils.isEmpty(password)) {
            showProgressDialogIntederminate(false);
            new Thread(new SetupThread(this)).start();
        } else {
            togglePasswordVisibility();
        }
    }

    /**
     * Passes the message to DelayedMessageRunnable through postDelayed with zero delay, instead of
     * showing it directly.
     */
    final void showMessageDelayed(String message) {
        postDelayed(new DelayedMessageRunnable(this, message), 0);
    }

    /**
     * passwordVisible records what is on screen. When it is true the password is shown, so the
     * toggle masks it with eight asterisks and labels the button look; when false it reveals
     * password and labels the button hide.
     */
    final void togglePasswordVisibility() {
        if (passwordVisible) {
            oldPasswordText.setText("********");
            toggleButton.setText(R.string.look);
        } else {
            oldPasswordText.setText(password);
            toggleButton.setText(R.string.hide);
        }
        passwordVisible = !passwordVisible;
    }

    /**
     * Queries the password status with op_type 1 under the lock id, whereas uploadPassword and
     * updatePasswordState send the key id.
     */
    final void requestPasswordStatus() {
        String url = ApiUrls.PASSWORD_STATUS;
        com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
        params.addBodyParameter("lock_id", key.getLockerId());
        params.addBodyParameter("op_type", "1");
        ApiClient.post(url, params, new PasswordStatusCallback(this));
    }

    /**
     * submitting blocks re-entry: once it is set, later calls return at once, so only the first
     * call starts the worker thread.
     */
    final void startPasswordSetup() {
        if (submitting) {
            return;
        }
        submitting = true;
        confirmButton.setClickable(false);

        showProgressDialogIntederminate(false);
        new Thread(new SetupStartThread(this)).start();
    }

    /**
     * Runs the whole change on the calling thread, blocking it through each wait: the command
     * fetch, the 2000 ms lock answer and the state report.
     */
    final void setCustomPassword() {
        String newPassword = newPasswordInput.getText().toString();
        boolean succeeded = false;
        boolean commandReady = true;
        String message = "";
        // A new command is fetched when none is held or when the typed password differs from
        // lastPassword. A nonzero await result marks the fetch failed and skips the Bluetooth
        // step; message stays empty, so only the progress dialog is closed.
        if (commandBytes == null || !newPassword.equals(lastPassword)) {
            responseWaiter.reset();
            uploadPassword(newPassword);
            if (responseWaiter.await(ApiClient.DEFAULT_TIMEOUT) != 0) {
                ErrorLog.record("设置开锁密码失败-获取指令失败");
                commandReady = false;
            } else {
                LogUtils.log("获取自定义密码指令成功！");
                lastPassword = newPassword;
            }
        }

        if (commandReady) {
            // connect returning 0 means connected, 1 means the lock was not found, and any other
            // value is treated as a setup failure, each with its own message below.
            int result = BleInterface.connect(key.getLockerType(), bleService, key);
            if (result == 0) {
                responseWaiter.reset();
                BleInterface.send(bleService, commandBytes, new BleSetCallback(this));
                // After sending, 2 reports the set as failed and 1 means the lock did not answer;
                // any other value, 0 included, counts as success and refreshes the lock state
                // through LockerStateUpdater.
                result = responseWaiter.await(2000);
                if (result != 1 && result != 2) {
                    LogUtils.log("设置自定义密码成功！");
                    LockerStateUpdater.updateState(BleInterface.mType, bleService, key.getLockerId());
                    succeeded = true;
                } else {
                    if (result == 2) {
                        message = getString(R.string.set_customize_password_failed);
                    } else {
                        LogUtils.log("设置自定义密码：门锁无响应！");
                        message = getString(R.string.locker_not_response);
                        ErrorLog.record("设置开锁密码失败-门锁无响应");
                    }
                    // the locker did not take the password: report the password state to the server
                    responseWaiter.reset();
                    updatePasswordState();
                    // A failed status report replaces the earlier message with the
                    // network-exception text.
                    if (responseWaiter.await(ApiClient.DEFAULT_TIMEOUT) != 0) {
                        LogUtils.log("更新自定义密码状态失败！");
                        message = getString(R.string.set_customize_password_failed_network_exception);
                    } else {
                        LogUtils.log("更新自定义密码状态成功！");
                    }
                }
            } else if (result == 1) {
                message = getString(R.string.ble_error_not_found_device);
                ErrorLog.record("设置开锁密码失败-无法找到门锁");
            } else {
                message = getString(R.string.ble_error_init_failed);
                ErrorLog.record("设置开锁密码失败-设置通知失败");
            }
        }

        // The progress dialog is dismissed on every path; success finishes the activity through a
        // posted runnable, and a failure with a non-empty message shows it.
        dismissProgressDialog();
        if (succeeded) {
            postDelayed(new DelayedFinishRunnable(this), 0);
        } else if (!message.isEmpty()) {
            showMessageDelayed(message);
        }
    }

    /**
     * Reports passwordNo under the key id and waits up to 30 seconds on responseWaiter before
     * returning; the caller resets the waiter first.
     */
    private void updatePasswordState() {
        String url = ApiUrls.PASSWORD_NO_STATUS;
        com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
        params.addBodyParameter("lock_id", key.getKeyId());
        params.addBodyParameter("pwd_no", passwordNo);
        ApiClient.post(url, params, new UpdateStateCallback(this));
        responseWaiter.await(30 * 1000);
    }

    /**
     * Checks in order: both fields non-empty, then at least 6 characters in the new password, then
     * equality, showing the dialog of the first rule that fails. E.g. "12345" twice fails on
     * length, while "123456" with "123457" fails on equality.
     */
    final boolean validateInputs() {
        String newPassword = newPasswordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();
        if (TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)) {
            showDialog(getString(R.string.set_customize_password_empty_password_hint));
            return false;
        }
        if (newPassword.length() < 6) {
            showDialog(getString(R.string.set_customize_password_password_too_short));
            return false;
        }
        if (!newPassword.equals(confirmPassword)) {
            showDialog(getString(R.string.two_password_not_equals));
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 260 is the result code of the gesture verification
        if (resultCode == 260 && data != null && data.getBooleanExtra("GestureActivity.REQUEST_VERIFY_STATE", false)) {
            switch (requestCode) {
            case 1:
                startPasswordSetup();
                break;
            case 2:
                startSetting();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_locker_password);
        setTitle(R.string.set_locker_password_title);
        Bundle bundle = getExtra();
        if (bundle != null) {
            lockerId = bundle.getString("PARAM_KEY_ID");
        }
        // A missing id leaves key null, so no views are bound; onResume then skips the key check
        // but still binds the service.
        if (lockerId != null) {
            key = KeyManager.getInstance().getKey(lockerId);
        }
        if (key != null) {
            bindViews();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // bleService is non-null only after the connection callback; unbinding happens whenever a
        // bind was made.
        if (bleService != null) {
            bleService.setConnectCallback(null);
            bleService.reset();
        }
        if (serviceBound) {
            serviceBound = false;
            unbindService(bleConnection);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws when the receiver is not registered, so that exception is
        // swallowed here.
        try {
            unregisterReceiver(keyDeletedReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The key is reloaded on every resume; if it has been deleted, the activity finishes
        // before binding or registering anything.
        if (lockerId != null) {
            key = KeyManager.getInstance().getKey(lockerId);
            if (key == null) {
                finish();
                return;
            }
        }
        // serviceBound records that a bind was requested, which onDestroy checks before unbinding.
        if (bleService == null) {
            bindService(new Intent(this, BleService.class), bleConnection, BIND_AUTO_CREATE);
            serviceBound = true;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("KEY_DELETED");
        registerReceiver(keyDeletedReceiver, intentFilter);
    }
}
