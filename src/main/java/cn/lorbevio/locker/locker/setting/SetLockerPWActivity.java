/*
 * Lets the user view the lock's current function password and set a new one for the key whose id
 * arrives in the launch extras. Viewing fetches the password from the server once, then switches
 * between the text and a mask. Setting runs doReset on a worker thread, which does three things in
 * turn: it gets a command for the new password from the server, sends it to the lock through the
 * bound BleService, and tells the server if the lock did not confirm. Each HTTP and Bluetooth
 * callback reports its outcome through the shared resultWaiter, which doReset resets before every
 * request and then blocks on. Both buttons first pass GestureVerifier, and the reset button stays
 * unclickable until the service connects.
 */
package cn.lorbevio.locker.locker.setting;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiService;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.utils.HeaderUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.ToastUtils;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.setting.GestureVerifier;

import com.alibaba.fastjson.JSONObject;

import org.xutils.http.RequestParams;

public class SetLockerPWActivity extends BaseActivity {

    private Button togglePasswordButton;
    private TextView oldPasswordView;
    private View resetButton;
    private EditText newPasswordEdit, confirmPasswordEdit;
    /**
     * Null until the first successful fetch, then kept for the activity's lifetime, so later
     * toggles need no request.
     */
    private String currentPassword = null;
    /**
     * True while the plain text is shown; in that state the toggle button hides it without asking
     * for a gesture.
     */
    private boolean passwordVisible = false;
    /**
     * Blocks repeat taps in startReset; a 2000 ms timer clears it, and so does the worker thread
     * when doReset returns.
     */
    private boolean resetBusy = false;

    private BleService bleService = null;
    /**
     * Set from bindService's return value so that onDestroy unbinds only a binding that was made.
     */
    private boolean serviceBound = false;

    private String keyId;
    /**
     * Stays null when the extras are missing or the id is unknown to KeyManager, so both click
     * handlers check it first.
     */
    private Key key;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Scanning is stopped and the service reset so that a leftover scan or connection does
            // not interfere with BleInterface.connect.
            bleService = ((BleService.LocalBinder) service).getService();
            bleService.stopScan();
            bleService.reset();
            resetButton.setClickable(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
        }

    };

    /**
     * One waiter serves the command request, the lock reply and the failure notice; each step
     * resets it before sending, so it holds one outcome at a time.
     */
    private SyncWaiter resultWaiter = new SyncWaiter();
    /**
     * Bytes from the server for lastPassword; kept after a run, so a retry with the same new
     * password skips the request.
     */
    private byte[] command = null;
    private String lastPassword = null;
    /**
     * Comes back with the command and is sent to notifyServerOfReset; it stays empty until a
     * command fetch succeeds.
     */
    private String pwdNo = "";

    private void initViews() {
        oldPasswordView = (TextView) findViewById(R.id.old_password);

        togglePasswordButton = (Button) findViewById(R.id.toggle_password);
        togglePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (key == null) { showDialog(getString(R.string.param_error_hint)); return; }
                // Request code 2 matches the case in onActivityResult that also calls
                // togglePassword.
                if (passwordVisible || GestureVerifier.verify(SetLockerPWActivity.this, 2)) {
                    togglePassword();
                }
            }
        });

        resetButton = findViewById(R.id.reset);
        // Made clickable in onServiceConnected, so a reset cannot start before bleService exists.
        resetButton.setClickable(false);
        resetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (key == null) { showDialog(getString(R.string.param_error_hint)); return; }
                if (validateInput()) {
                    // Request code 1 matches the case in onActivityResult that also calls
                    // startReset.
                    if (GestureVerifier.verify(SetLockerPWActivity.this, 1)) {
                        startReset();
                        // Shown as soon as the worker thread starts, so it says nothing about the
                        // outcome.
                        ToastUtils.show("设置功能密码开始-" + key.getKeyId() + " lock_no:" + key.getLockerNo());
                    }
                }
            }
        });

        newPasswordEdit = (EditText) findViewById(R.id.new_passwd);
        confirmPasswordEdit = (EditText) findViewById(R.id.confirm_new_passwd);
    }

    /**
     * doReset calls this from its worker thread, so the dialog is handed to postDelayed with zero
     * delay rather than shown directly.
     */
    private void showDelayedDialog(final String message) {
        postDelayed(new Runnable() {

            @Override
            public void run() {
                showDialog(message);
            }
        }, 0L);
    }

    private void startReset() {
        // 不要多次点击
        if (resetBusy) {
            return;
        }
        resetBusy = true;
        resetButton.setClickable(false);
        // Makes the button clickable again after 2000 ms even if doReset is still waiting.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                resetBusy = false;
                resetButton.setClickable(true);
            }
        }, 2000L);
        // doReset dismisses this dialog on every path, including when no command could be fetched.
        showProgressDialogIntederminate(false);
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Runs off the main thread because doReset blocks on resultWaiter for up to
                // REQUEST_TIMEOUT and then 2000 ms.
                doReset();
                resetBusy = false;
            }
        }).start();
    }

    private void sendResetRequest(String newPassword) {
        String url = ApiUrls.SET_FUNCTION_PASSWORD;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", key.getLockerId());
        params.addBodyParameter("op_type", "3");
        params.addBodyParameter("pwd_text", newPassword);
        HttpClient.send(params, new HttpCallback() {

            @Override
            public void onFinished(String response) {
                resultWaiter.notifyResult(false);
            }

            @Override
            public void onSuccess(String response) {
                ApiResponse apiResponse = new ApiResponse(response);
                String code = apiResponse.getCode();
                // Here the code must equal "HH0000" exactly, while fetchCurrentPassword compares
                // ignoring case.
                if ("HH0000".equals(code)) {
                    try {
                        JSONObject data = apiResponse.getJson().getJSONObject("data");
                        // A missing data object or field throws here; the catch clears command,
                        // and the check below then reports failure.
                        command = DateUtils.toByteArray(data.getString("command_val"));
                        pwdNo = data.getString("pwd_no");
                    } catch (Exception e) {
                        command = null;
                    }
                    // If parsing failed, command is cleared, so the result is reported as a
                    // failure.
                    if (command != null) {
                        resultWaiter.notifyResult(true);
                    } else {
                        resultWaiter.notifyResult(false);
                    }
                } else {
                    resultWaiter.notifyResult(false);
                    showDialog(apiResponse.getMessage());
                    LogUtils.debug("设置密码指令" + apiResponse.getMessage());
                }
            }
        });
    }

    private void togglePassword() {
        // Only the first reveal goes to the server; after that currentPassword is cached and the
        // view just flips.
        if (TextUtils.isEmpty(currentPassword)) {
            showProgressDialogIntederminate(false);
            new Thread(new Runnable() {

                @Override
                public void run() {
                    fetchCurrentPassword();
                }
            }).start();
        } else {
            refreshPasswordView();
        }
    }

    private void refreshPasswordView() {
        // The state is read before it is flipped: when visible, the text is masked and the button
        // offers "look"; when hidden, the text is shown and the button offers "hide".
        if (passwordVisible) {
            oldPasswordView.setText("********");
            togglePasswordButton.setText(R.string.look);
        } else {
            oldPasswordView.setText(currentPassword);
            togglePasswordButton.setText(R.string.hide);
        }
        passwordVisible = !passwordVisible;
    }

    /**
     * Runs on the thread started by togglePassword; on success it calls refreshPasswordView while
     * passwordVisible is still false, which reveals the password.
     */
    private void fetchCurrentPassword() {
        String url = ApiUrls.GET_FUNCTION_PASSWORD;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", key.getLockerId());
        params.addBodyParameter("op_type", "0");
        HttpClient.send(params, new HttpCallback() {

            @Override
            public void onFinished(String response) {
                dismissProgressDialog();
                showDialog(getString(R.string.network_exception));
            }

            @Override
            public void onSuccess(String response) {
                ApiResponse result = new ApiResponse(response);
                String code = result.getCode();
                if ("HH0000".equalsIgnoreCase(code)) {
                    try {
                        JSONObject data = result.getJson().getJSONObject("data");
                        // If data or pwd_text is absent, the exception branch shows a message that
                        // no function password is set.
                        currentPassword = data.getString("pwd_text");
                        refreshPasswordView();
                    } catch (Exception e) {
                        e.printStackTrace();
                        showDialog("未设置功能密码。");
                    }
                } else {
                    showDialog(result.getMessage());
                }
                // Dismissed after both branches of the code check, so the spinner ends whatever
                // the reply.
                dismissProgressDialog();
            }
        });
    }

    /**
     * Checks run in order: both fields filled, new at least 6 characters, then equal. For example,
     * "12345" fails the length check, while "123456" typed twice passes.
     */
    private boolean validateInput() {
        String newPassword = newPasswordEdit.getText().toString();
        String confirmPassword = confirmPasswordEdit.getText().toString();
        if (TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)) {
            showDialog(getString(R.string.reset_locker_empty_password_hint));
            return false;
        }

        // Only the new field is measured, since the equality check that follows covers the
        // confirmation.
        if (newPassword.length() < 6) {
            showDialog(getString(R.string.reset_locker_password_too_short));
            return false;
        }

        if (!newPassword.equals(confirmPassword)) {
            showDialog(getString(R.string.two_password_not_equals));
            return false;
        }
        return true;
    }

    private void doReset() {
        String newPassword = newPasswordEdit.getText().toString();
        String message = "";
        boolean succ = false;
        boolean commandReady = true;

        // The first run has command null, so it fetches. A retry with the same text, after a fetch
        // that worked, reuses the cached command. Changing the text fetches again.
        if (command == null || !newPassword.equals(lastPassword)) {
            // 1. 发送一号网络请求，获取指令
            resultWaiter.reset();
            sendResetRequest(newPassword);
            // In this method the code reads 1 as a timeout, 2 as a failed result, and any other
            // value as success.
            int sretResult = resultWaiter.waitFor(ApiService.REQUEST_TIMEOUT);
            if (sretResult == 1) {
                // 获取指令失败
                LogUtils.debug("获取重置门锁密钥指令超时！");
                message = getString(R.string.get_cmd_network_exception);
                ToastUtils.show("设置功能密码失败-无法获取指令，请检查您的网络");
                commandReady = false;
            } else if (sretResult == 2) {
                LogUtils.debug("获取重置门锁密钥指令失败！");
                message = getString(R.string.get_cmd_failed);
                ToastUtils.show("设置功能密码失败-获取指令失败");
                commandReady = false;
            } else {
                // 2. 缓存一号网络请求的指令
                LogUtils.debug("获取重置门锁密钥指令成功！");
                // Updated only on success, so a failed fetch leaves the old pair and the next run
                // compares against it.
                lastPassword = newPassword;
            }
        }

        if (commandReady) {
            // 3. 蓝牙发送指令，等待门锁响应
            int bleResult = BleInterface.connect(key.getLockerType(), bleService, key);
            if (bleResult == 0) { // connect succ, 直接发送指令，然后等待2000ms
                resultWaiter.reset();
                BleInterface.send(bleService, command, new BleCallback() {

                    @Override
                    public void onDataReceived(String deviceAddress, byte[] data) {
                        // Replies that do not parse are ignored, and the wait below continues.
                        BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                        if (ack == null) {
                            return;
                        }

                        // Only an ack with command type 8197 settles the wait; status 0 counts as
                        // success and any other status as failure.
                        if (ack.getCmdType() == 8197) {
                            resultWaiter.notifyResult(ack.getStatus() == 0 ? true : false);
                        }
                    }
                });
                int result = resultWaiter.waitFor(2000);
                // Any value other than 1 or 2 counts as success, matching how the command fetch
                // result is read.
                if (result != 1 && result != 2) {
                    LogUtils.debug("设置功能密码成功！");
                    ToastUtils.show("设置功能密码成功");
                    succ = true;
                } else if (result == 2) {
                    // 回应失败
                    LogUtils.debug("设置功能密码失败！");
                    message = getString(R.string.reset_locker_failed);
                } else {
                    ToastUtils.show("设置功能密码失败：门锁无响应");
                    message = getString(R.string.locker_not_response);
                }

                if (!succ) {
                    // 门锁未设置成功，通知服务器，等待服务器响应
                    resultWaiter.reset();
                    // Reached when the lock gave a failure status or no reply; it sends pwdNo so
                    // the server can mark that password as not applied.
                    notifyServerOfReset();

                    int notifyResult = resultWaiter.waitFor(ApiService.REQUEST_TIMEOUT);
                    // Only 0 counts as a delivered notice here; any other value replaces the
                    // message with a network-failure text.
                    if (notifyResult == 0) {
                        LogUtils.debug("通知功能密码设置失败成功！");
                    } else {
                        ToastUtils.show("设置功能密码失败：设置通知失败");
                        message = getString(R.string.reset_locker_failed_network_exception);
                    }
                }
            } else if (bleResult == 1) {// scan timeout
                ToastUtils.show("设置功能密码失败：无法找到该门锁");
                message = getString(R.string.ble_error_not_found_device);
            } else {
                ToastUtils.show("设置功能密码失败：设置通知失败");
                message = getString(R.string.ble_error_init_failed);
            }
        }

        dismissProgressDialog();
        // On success the dialog closes the activity when dismissed; on failure the user stays on
        // the screen with the cached command available for a retry.
        if (succ) {
            postDelayed(new Runnable() {

                @Override
                public void run() {
                    showDialog(getString(R.string.reset_locker_succ)).setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                }
            }, 0L);
        } else {
            showDelayedDialog(message);
        }
    }

    private void notifyServerOfReset() {
        String url = ApiUrls.NOTIFY_PASSWORD_FAILED;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", key.getLockerId());
        params.addBodyParameter("pwd_no", pwdNo);
        HttpClient.send(params, new HttpCallback() {

            @Override
            public void onFinished(String response) {
                resultWaiter.notifyResult(false);
            }

            @Override
            public void onSuccess(String response) {
                ApiResponse apiResponse = new ApiResponse(response);
                String code = apiResponse.getCode();
                if ("HH0000".equals(code)) {
                    resultWaiter.notifyResult(true);
                } else {
                    resultWaiter.notifyResult(false);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The action resumes only when result code 260 arrives with the verify-state extra set to
        // true; the request code chooses the action.
        if (resultCode == 260 && data != null && data.getBooleanExtra("GestureActivity.REQUEST_VERIFY_STATE", false)) {
            switch (requestCode) {
            case 1:
                startReset();
                break;
            case 2:
                togglePassword();
                break;
            default:
                break;
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no extras, key stays null, and the views below are still built so the user sees the
        // error dialog.
        Bundle bundle = getExtra();
        if (bundle == null) {
            showDialog(getString(R.string.param_error_hint));
        } else {
            keyId = bundle.getString("SetLockerPWActivity.PARAM_KEY_ID", null);
            key = KeyManager.getInstance().getKeyById(keyId);
        }
        setContentView(R.layout.activity_reset_locker);
        initViews();
        // key may be null at this point.
        HeaderUtils.applyHeader(findViewById(R.id.locker_info_header_bg), key);
        setTitle(R.string.reset_locker_function_password);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // bleService is non-null only between connect and disconnect. The connect callback is
        // cleared only then, and any binding made in onResume is released.
        if (bleService != null) {
            // The connect callback is cleared so the service no longer calls back into this
            // destroyed activity.
            bleService.setConnectCallback(null);
            bleService.reset();
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bleService == null) {
            // The OR keeps an earlier successful bind recorded if a later bindService returns
            // false.
            serviceBound = bindService(new Intent(this, BleService.class), serviceConnection, BIND_AUTO_CREATE) || serviceBound;
        }
    }
}
