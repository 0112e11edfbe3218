/*
 * Lets the user set a new function password on a lock and reveal the old one. onCreate resolves
 * the Key from the extras, and onResume binds BleService. A successful verification returned to
 * onActivityResult leads either to startReset or to showOldPassword. resetPassword blocks on the
 * shared SyncWaiter, first for the server request sent by uploadPassword and then for the lock's
 * Bluetooth reply, and it hands its outcome to posted runnables. The resetting flag and the
 * disabled reset button stop a second reset from starting, and onDestroy detaches the service
 * callback and unbinds.
 */
package cn.lorbevio.locker.locker;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.utils.ErrorLog;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.utils.HeaderUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

import com.lidroid.xutils.http.RequestParams;

//门锁功能密码
public class SetLockerPWActivity extends BaseActivity {
    /**
     * Request codes returned through onActivityResult; each one picks which action runs once
     * verification succeeds.
     */
    private static final int GESTURE_FIRST_CHECK_REQUEST = 1;
    private static final int GESTURE_FIRST_DISPLAY_OLD_PWD_REQUEST = 2;

    Key key;
    private String keyId;
    private TextView oldPasswordView;
    private Button toggleButton;

    View resetButton;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;

    //旧的功能密码
    String oldPassword = null;
    //旧密码显示状态
    boolean passwordVisible = false;
    //密码重置状态
    boolean resetting = false;

    BleService bleService = null;
    private ServiceConnection serviceConnection = new PasswordSetServiceConnection(this);
    private boolean serviceBound = false;
    /**
     * Every blocking step in resetPassword shares this waiter, so it is reset before each request.
     * This class reads await results as 1 for timeout, 2 for failure and anything else for
     * success.
     */
    SyncWaiter commandWaiter = new SyncWaiter();
    /**
     * Bytes sent to the lock by BleInterface.send. This class never assigns it, so resetPassword
     * asks for a new command whenever it is still null.
     */
    byte[] lockerKey = null;
    /**
     * Password whose command was last fetched successfully. For example, retrying with the same
     * text after a "locker not responding" error skips the server request, provided lockerKey is
     * set.
     */
    private String lastPassword = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no extras, key stays null, yet the layout is still inflated and HeaderUtils still
        // gets the null key.
        Bundle b = getExtra();
        if (b == null) {
            showDialog(getString(R.string.param_error_hint));
        } else {
            keyId = b.getString("SetLockerPWActivity.PARAM_KEY_ID", null);
            key = KeyManager.getInstance().getKey(keyId);
        }
        setContentView(R.layout.activity_reset_locker);

        bindViews();
        HeaderUtils.applyHeader(findViewById(R.id.locker_info_header_bg), key);
        setTitle(R.string.reset_locker_function_password);
    }

    private void bindViews() {
        oldPasswordView = (TextView) findViewById(R.id.old_password);
        toggleButton = (Button) findViewById(R.id.toggle_password);
        toggleButton.setOnClickListener(new ToggleClickListener(this));
        resetButton = findViewById(R.id.reset);
        resetButton.setClickable(false);
        resetButton.setOnClickListener(new ResetClickListener(this));
        newPasswordInput = (EditText) findViewById(R.id.new_passwd);
        confirmPasswordInput = (EditText) findViewById(R.id.confirm_new_passwd);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binds only while no service has been obtained; onDestroy unbinds whenever a bind was
        // requested.
        if (bleService == null) {
            Intent gattServiceIntent = new Intent(this, BleService.class);
            bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches this activity's callback from the service and resets the service before the
        // connection is released.
        if (bleService != null) {
            bleService.setConnectCallback(null);
            bleService.reset();
        }
        // The flag makes sure unbindService is called only for a connection that was bound,
        // because Android throws IllegalArgumentException otherwise.
        if (serviceBound) {
            serviceBound = false;
            unbindService(serviceConnection);
        }
    }

    private void showResult(String result) {
        // resetPassword calls this from a worker thread, so the message is shown through a posted
        // runnable and not directly.
        ShowResultRunnable runnable = new ShowResultRunnable(this,result);
        postDelayed(runnable, 0);
    }

    final void startReset() {
        // Returns at once while resetting is true, so a second tap or verification result starts
        // no second thread.
        if (resetting) {
            return;
        }
        // The flag is set before the button is disabled and the spinner is shown, so a tap in
        // between is already ignored.
        resetting = true;
        resetButton.setClickable(false);
        showProgressDialogIntederminate(false);
        new Thread(new PasswordResetThread(this)).start();
    }

    private void uploadPassword(String password) {
        String url = ApiUrls.SET_FUNCTION_PASSWORD_URL;
        RequestParams params = new RequestParams();
        params.addBodyParameter("lock_id", key.getLockerId());
        params.addBodyParameter("op_type", "3");
        // The new password is sent as plain text together with the lock id.
        params.addBodyParameter("pwd_text", password);

        ApiClient.request(url, params, new PasswordUploadCallback(this));
    }

    /**
     * Sent as pwd_no by reportPasswordSet. It stays empty unless code elsewhere in the package
     * assigns it.
     */
    String pwdNo = "";

    final void showOldPassword() {
        // The first request fetches the password on a background thread behind a spinner. Once
        // oldPassword is cached, later taps only toggle its visibility.
        if (TextUtils.isEmpty(oldPassword)) {
            showProgressDialogIntederminate(false);
            new Thread(new FetchOldPasswordThread(this)).start();
        } else {
            toggleVisibility();
        }
    }

    final void toggleVisibility() {
        if (passwordVisible) {
            oldPasswordView.setText("********");
            toggleButton.setText(R.string.look);
        } else {
            oldPasswordView.setText(oldPassword);
            toggleButton.setText(R.string.hide);
        }
        // The flag flips after the view is updated, so it always records what is now on screen.
        passwordVisible = !passwordVisible;
    }

    final void fetchResetKey() {
        String url = ApiUrls.RESET_KEY_URL;
        RequestParams params = new RequestParams();
        params.addBodyParameter("lock_id", key.getLockerId());
        params.addBodyParameter("op_type", "0");

        ApiClient.request(url, params, new ResetKeyCallback(this));
    }

    /**
     * Checks run in this order: empty, shorter than 6, then mismatch, and only the first failing
     * check shows a message. For example, "12345" typed twice fails on length before equality is
     * ever compared.
     */
    final boolean validateInputs() {
        boolean result = false;
        String password = newPasswordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();
        if (TextUtils.isEmpty(password) || TextUtils.isEmpty(confirmPassword)) {
            showDialog(getString(R.string.reset_locker_empty_password_hint));
        } else if (password.length()<6) {
            showDialog(getString(R.string.reset_locker_password_too_short));
        } else if (!password.equals(confirmPassword)) {
            showDialog(getString(R.string.two_password_not_equals));
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Runs on a worker thread. The do/while(false) lets each failure break to the single cleanup
     * at the end, which dismisses the dialog and posts either the error or the finish runnable.
     */
    final void resetPassword() {
        boolean success = false;
        String errorMsg = "";
        String password = newPasswordInput.getText().toString();
        do {
            //获取门锁密钥
            if (lockerKey == null || !password.equals(lastPassword)) {
                commandWaiter.reset();
                uploadPassword(password);
                int result = commandWaiter.await(ApiClient.requestTimeout);
                //获取指令网络异常
                if (result == 1) {
                    LogUtils.info("获取重置门锁密钥指令超时！");
                    errorMsg = getString(R.string.get_cmd_network_exception);
                    ErrorLog.log("设置功能密码失败-无法获取指令，请检查您的网络");
                    break;
                } else if (result == 2) {
                    //获取指令失败
                    LogUtils.info("获取重置门锁密钥指令失败！");
                    errorMsg = getString(R.string.get_cmd_failed);
                    ErrorLog.log("设置功能密码失败-获取指令失败");
                    break;
                } else {
                    //获取指令成功
                    LogUtils.info("获取重置门锁密钥指令成功！");
                    lastPassword = password;
                }
            }
            //设置门锁功能密码
            int ret = BleInterface.connect(key.getLockerType(), bleService, key);
            if (ret == 0) {
                commandWaiter.reset();
                BleInterface.send(bleService, lockerKey, new PasswordSetCallback(this));
                // The lock gets 2000 ms to answer, while server calls wait
                // ApiClient.requestTimeout.
                ret = commandWaiter.await(2000);
                if (ret == 2) {
                    //设置密码失败
                    LogUtils.info("设置功能密码失败！");
                    errorMsg = getString(R.string.reset_locker_failed);
                } else if (ret == 1) {
                    ErrorLog.log("设置功能密码失败：门锁无响应");
                    errorMsg = getString(R.string.locker_not_response);
                } else {
                    //设置密码成功
                    LogUtils.info("设置功能密码成功！");
                    ErrorLog.log("设置功能密码成功");
                    success = true;
                    // On success the loop exits here, before the report below. The report runs
                    // only after the lock answered with failure or not at all.
                    break;
                }
                commandWaiter.reset();
                reportPasswordSet();
                // If the report fails, its network error replaces the earlier error message.
                if (commandWaiter.await(ApiClient.requestTimeout) != 0) {
                    errorMsg = getString(R.string.reset_locker_failed_network_exception);
                    ErrorLog.log("设置功能密码失败：设置通知失败");
                }else{
                    LogUtils.info("通知功能密码设置失败成功！");
                }
            } else if (ret == 1) {
                //无法找到该门锁
                errorMsg = getString(R.string.ble_error_not_found_device);
                ErrorLog.log("设置功能密码失败：无法找到该门锁");
            } else {
                //蓝牙初始化失败
                errorMsg = getString(R.string.ble_error_init_failed);
                ErrorLog.log("设置功能密码失败：设置通知失败");
            }
        } while (false);
        dismissProgressDialog();
        if (!success) {
            showResult(errorMsg);
        } else {
            postDelayed(new PasswordSetFinishRunnable(this), 0);
        }
    }

    private void reportPasswordSet() {
        String url = ApiUrls.NOTIFY_PASSWORD_SET_URL;
        RequestParams params = new RequestParams();
        params.addBodyParameter("lock_id", key.getLockerId());
        params.addBodyParameter("pwd_no", pwdNo);

        ApiClient.request(url, params, new PasswordSetReportCallback(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Continues only for result code 260 with a true verify extra; any other code, missing
        // data or a false extra does nothing.
        if (resultCode == 260 && data != null) {
            boolean verified = data.getBooleanExtra("GestureActivity.REQUEST_VERIFY_STATE", false);
            if (verified) {
                switch (requestCode) {
                    case GESTURE_FIRST_CHECK_REQUEST:
                        startReset();
                        break;
                    case GESTURE_FIRST_DISPLAY_OLD_PWD_REQUEST:
                        showOldPassword();
                        break;
                }
            }
        }
    }
}
