/*
 * Sets a custom unlock password on a lock, and can reveal a stored one. After a verification
 * result, submit starts a SubmitThread, and setPassword runs the sequence. It gets the lock
 * command for the typed password from the server and sends it over BLE. On success it updates the
 * locker state; after a failed or unanswered send it posts a password-status update to the server
 * instead. Each asynchronous call becomes one blocking step: reset the shared SyncWaiter, make the
 * call with a callback that holds this activity, then await with a timeout, where 0 means success.
 * The BleService binding and a KEY_DELETED receiver are set up in onResume and released in
 * onDestroy and onPause.
 */
package cn.lorbevio.locker.locker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.utils.ErrorLog;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.utils.HeaderUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

public class SetCustomizePWActivity extends BaseActivity {
    private String keyId;

    Key key;

    View setPasswordButton;

    private EditText newPasswordInput;

    private EditText confirmPasswordInput;

    private TextView oldPasswordView;

    private Button toggleButton;

    /**
     * The stored password shown in oldPasswordView; while it is empty, loadPassword loads it on a
     * LoadPasswordThread instead of toggling.
     */
    String password = null;

    boolean passwordVisible = false;

    /**
     * Once true, later submit calls do nothing, so only one SubmitThread is started.
     */
    boolean submitting = false;

    /**
     * Registered for "KEY_DELETED" in onResume and unregistered in onPause.
     */
    private BroadcastReceiver keyDeletedReceiver = new KeyDeletedReceiver(this);

    BleService bleService = null;
    private boolean serviceBound = false;
    private ServiceConnection serviceConnection = new PasswordServiceConnection(this);

    /**
     * The command cached with lastPassword: setPassword fetches a new one only when none is cached
     * or the typed password differs from the one it was fetched for.
     */
    byte[] customPwCmd = null;
    private String lastPassword = null;

    /**
     * Sent as pwd_no when setPassword reports a failed set to the server.
     */
    String pwdNo = "";

    SyncWaiter waiter = new SyncWaiter();

    final void togglePasswordVisibility() {
        // Flips between the masked "********" and the real password, and changes the button label
        // to match; the flag is flipped last, so it always describes what is now shown.
        if (passwordVisible) {
            oldPasswordView.setText("********");
            toggleButton.setText(R.string.look);
        } else {
            oldPasswordView.setText(password);
            toggleButton.setText(R.string.hide);
        }
        passwordVisible = !passwordVisible;
    }

    private void fetchCustomPwCmd(String userPwdText) {
        String url = ApiUrls.FETCH_CUSTOM_PW_CMD_URL;
        RequestParams params = new RequestParams();
        // Unlike the other requests, this one sends the key id, not the locker id, as lock_id.
        params.addBodyParameter("lock_id", this.key.getKeyId());
        params.addBodyParameter("op_type", "2");
        params.addBodyParameter("pwd_text", userPwdText);
        ApiClient.post(url, params, new PasswordCmdCallback(this));

    }

    private void initViews() {
        oldPasswordView = (TextView) this.findViewById(R.id.old_password);
        toggleButton = (Button) this.findViewById(R.id.toggle_password);
        toggleButton.setOnClickListener(new TogglePasswordClickListener(this));

        setPasswordButton = findViewById(R.id.set_customize_password);
        // The set button begins non-clickable, and submit makes it non-clickable again while a
        // submit is running.
        setPasswordButton.setClickable(false);
        setPasswordButton.setOnClickListener(new SetPasswordClickListener(this));

        newPasswordInput = (EditText) this.findViewById(R.id.new_passwd);
        confirmPasswordInput = (EditText) this.findViewById(R.id.confirm_new_passwd);

        HeaderUtils.applyHeader(this.findViewById(R.id.locker_info_header_bg), key);
    }

    private void showResultDelayed(String message) {
        postDelayed(new PasswordResultRunnable(this, message), 0);
    }


    final void submit() {
        if (!submitting) {
            submitting = true;
            setPasswordButton.setClickable(false);

            showProgressDialogIntederminate(false);
            // The dialog is shown here; setPassword dismisses it once the sequence ends.
            new Thread(new SubmitThread(this)).start();
        }
    }

    final void loadPassword() {
        if (TextUtils.isEmpty(password)) {
            showProgressDialogIntederminate(false);
            new Thread(new LoadPasswordThread(this)).start();
        } else {
            togglePasswordVisibility();
        }
    }
    final void fetchPasswordStatus() {
        String url = ApiUrls.PASSWORD_STATUS_URL;
        RequestParams params = new RequestParams();
        params.addBodyParameter("lock_id", this.key.getLockerId());
        // Sends op_type "1" for the locker id, and the reply goes to a DeletePasswordCallback.
        params.addBodyParameter("op_type", "1");
        ApiClient.post(url, params, new DeletePasswordCallback(this));
    }

    final boolean validateInput() {
        String newPassword = this.newPasswordInput.getText().toString();
        String confirmPassword = this.confirmPasswordInput.getText().toString();
        // Checks run in order, so only the first problem is reported. For example, new "12345"
        // with confirm "99999" is reported as too short, not as a mismatch. "123456" and "123457"
        // pass the length check but fail as a mismatch.
        if (TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)) {
            this.showDialog(this.getString(R.string.set_customize_password_empty_password_hint));
        } else if (newPassword.length() < 6) {
            showDialog(getString(R.string.set_customize_password_password_too_short));
        } else if (newPassword.equals(confirmPassword)) {
            return true;
        } else {
            this.showDialog(getString(R.string.two_password_not_equals));
        }
        return false;
    }

    final void setPassword() {
        String newPassword = this.newPasswordInput.getText().toString();
        boolean success = false;
        String message = "";
        setSteps:
        {
            // Example: if "123456" was fetched before and is typed again, the cached command is
            // reused and the server step is skipped; typing "654321" fetches a new one.
            if (customPwCmd == null || !newPassword.equals(lastPassword)) {
                waiter.reset();
                fetchCustomPwCmd(newPassword);
                // A non-zero wait result leaves lastPassword unchanged, so the next attempt
                // fetches again.
                int res = this.waiter.await(ApiClient.REQUEST_TIMEOUT);
                if (res != 0) {
                    ErrorLog.record("设置开锁密码失败-获取指令失败");
                    message = getString(R.string.get_cmd_network_exception);
                    break setSteps;
                } else {
                    LogUtils.info("获取自定义密码指令成功！");
                    lastPassword = newPassword;
                }
            }

            // 0 means connected, 1 means the lock was not found, and any other value is a
            // notification setup failure; none of these paths reports to the server.
            int errCode = BleInterface.connect(key.getLockerType(), bleService, key);
            if (errCode != 0) {
                if (errCode == 1) {
                    message = getString(R.string.ble_error_not_found_device);
                    ErrorLog.record("设置开锁密码失败-无法找到门锁");
                } else {
                    message = getString(R.string.ble_error_init_failed);
                    ErrorLog.record("设置开锁密码失败-设置通知失败");
                }
            } else {
                waiter.reset();

                BleInterface.send(this.bleService, this.customPwCmd, new SetPasswordBleCallback(this));
                // await result: 2 = failed, 1 = no response from the lock
                int res = this.waiter.await(2000);
                if (res == 2) {
                    message = getString(R.string.set_customize_password_failed);
                } else {
                    if (res == 1) {
                        LogUtils.info("设置自定义密码：门锁无响应！");
                        message = getString(R.string.locker_not_response);
                        ErrorLog.record("设置开锁密码失败-门锁无响应");
                    } else {
                        LogUtils.info("设置自定义密码成功！");
                        // Only a 0 result refreshes the locker state and skips the status update
                        // below.
                        LockerStateUpdater.updateState(this.key.getLockerType(), this.bleService, this.key.getLockerId());
                        success = true;
                        break setSteps;
                    }
                }

                // the password was not set on the lock: refresh its status on the server
                waiter.reset();
                updatePasswordStatus();

                // A network failure here replaces the earlier BLE message; on success the failure
                // message from the send is kept and shown.
                if (waiter.await(ApiClient.REQUEST_TIMEOUT) != 0) {
                    LogUtils.info("更新自定义密码状态失败！");
                    message = getString(R.string.set_customize_password_failed_network_exception);
                } else {
                    LogUtils.info("更新自定义密码状态成功！");
                }
            }
        }
        this.dismissProgressDialog();
        // The success path posts a PasswordFinishRunnable, and every other path posts the message
        // through a PasswordResultRunnable.
        if (success) {
            postDelayed(new PasswordFinishRunnable(this), 0);
        } else {
            showResultDelayed(message);
        }
    }



    private void updatePasswordStatus() {
        String url = ApiUrls.UPDATE_PASSWORD_STATUS_URL;
        RequestParams params = new RequestParams();
        params.addBodyParameter("lock_id", this.key.getKeyId());
        params.addBodyParameter("pwd_no", this.pwdNo);
        ApiClient.post(url, params, new PasswordStatusCallback(this));
        // Blocks the calling thread for up to 30000 ms before returning; setPassword then awaits
        // the same waiter again with ApiClient.REQUEST_TIMEOUT.
        this.waiter.await(30000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 260 with a true verify-state extra counts as verified: request code 1
        // submits the new password, and request code 2 reveals the stored one.
        if (resultCode == 260) {
            if (data != null && data.getBooleanExtra("GestureActivity.REQUEST_VERIFY_STATE", false)) {
                switch (requestCode) {
                    case 1:
                        submit();
                        break;
                    case 2:
                        loadPassword();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extra = this.getExtra();
        // Without the extra, no layout is set and initViews is never called, so the view fields
        // stay null; the title is still set.
        if (extra == null) {
            showDialog(getString(R.string.param_error_hint));
        } else {
            this.keyId = extra.getString("SetCustomizePWActivity.PARAM_KEY_ID", null);
            key = KeyManager.getInstance().findKey(keyId);
            setContentView(R.layout.activity_set_customize);
            initViews();
        }
        setTitle(R.string.set_customize_password);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bleService != null) {
            bleService.setConnectCallback(null);
            bleService.reset();
        }
        if (serviceBound) {
            serviceBound = false;
            unbindService(serviceConnection);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws if the receiver is not registered, which happens when onResume
        // finished early for a deleted key; that exception is swallowed here.
        try {
            this.unregisterReceiver(keyDeletedReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The key is looked up again on each resume; if it no longer exists the activity finishes
        // before it binds the service or registers the receiver.
        if (keyId != null) {
            key = KeyManager.getInstance().findKey(keyId);
            if (key == null) {
                finish();
                return;
            }
        }
        if (bleService == null) {
            bindService(new Intent(this, BleService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("KEY_DELETED");
        registerReceiver(keyDeletedReceiver, filter);
    }
}
