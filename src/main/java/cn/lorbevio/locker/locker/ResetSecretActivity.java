/*
 * Resets a lock's secret in several blocking steps. The steps are: fetch a reset command from the
 * server, send it to the lock over BLE, ask the lock for its new key, then upload that key to the
 * server. startReset launches a ResetThread, and resetSecret runs the sequence. Each asynchronous
 * call becomes one blocking step: reset the shared SyncWaiter, make the call with a callback that
 * holds this activity, then await with a timeout, where 0 means success. Any failure leaves the
 * labeled block so the dialog is dismissed and a message is posted. The BleService comes from a
 * binding made in onResume and is released in onDestroy.
 */
package cn.lorbevio.locker.locker;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;

import com.lidroid.xutils.http.RequestParams;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.utils.ErrorLog;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.utils.HeaderUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

public class ResetSecretActivity extends BaseActivity {
    /**
     * Read from the "SetLockerPWActivity.PARAM_KEY_ID" extra and used to look up key in
     * KeyManager.
     */
    private String keyId;

    Key key;

    View startButton;

    BleService bleService = null;
    private ServiceConnection serviceConnection = new ResetServiceConnection(this);
    /**
     * Set only when onResume calls bindService, so onDestroy unbinds only a connection this
     * activity opened.
     */
    private boolean serviceBound = false;

    /**
     * Uploaded Base64-encoded by uploadLockKey; when null the lock_key parameter is left out of
     * the request.
     */
    byte[] lockKey;

    /**
     * Reset command bytes for the lock; when null, resetSecret fetches them from the server first,
     * and every run clears it at the end so each attempt fetches a fresh command.
     */
    byte[] newSecret = null;

    SyncWaiter waiter = new SyncWaiter();

    /**
     * Progress marker written by resetSecret: 1 before the reset command is sent, 2 after the lock
     * accepts it, 4 after the new key is uploaded.
     */
    int step = 0;

    private void initViews() {
        HeaderUtils.applyHeader(findViewById(R.id.locker_info_header_bg), this.key);

        this.startButton = findViewById(R.id.start);
        // The start button begins non-clickable.
        this.startButton.setClickable(false);
        this.startButton.setOnClickListener(new StartClickListener(this));
    }

    private void finishWithMessage(String message) {
        // Hands the message to a ResultRunnable through postDelayed with no delay instead of
        // acting on it on the calling thread.
        postDelayed(new ResultRunnable(this, message), 0);
    }

    final void startReset() {
        // The dialog is shown here, and resetSecret dismisses it on every exit path.
        showProgressDialogIntederminate(false);
        new Thread(new ResetThread(this)).start();
    }

    private void fetchResetCmd() {
        String url = ApiUrls.RESET_CMD_URL;
        RequestParams params = new RequestParams();
        params.addBodyParameter("lock_id", this.key.getLockerId());
        params.addBodyParameter("op_type", "0");
        ApiClient.post(url, params, new ResetCmdCallback(this));
    }

    final void resetSecret() {
        boolean resetSuccess = false;
        String message = "";
        // Every break out of this block falls through to the shared cleanup below, so the dialog
        // is dismissed and newSecret cleared whatever step failed.
        resetSteps:
        {
            if (this.newSecret == null) {
                this.waiter.reset();

                fetchResetCmd();

                // Gives up after ApiClient.REQUEST_TIMEOUT; any non-zero result is reported as a
                // network error, and the BLE steps are skipped.
                int waitRes = this.waiter.await(ApiClient.REQUEST_TIMEOUT);
                if (waitRes != 0) {
                    message = getString(R.string.get_cmd_network_exception);
                    LogUtils.info("获取重置密钥指令失败！");
                    ErrorLog.record("删除所有密码-获取重置密钥指令失败");
                    break resetSteps;
                } else {
                    LogUtils.info("获取重置密钥指令成功！");
                }
            }
            // 0 means connected, 1 means the lock was not found, and any other value is reported
            // as a notification setup failure.
            int errorCode = BleInterface.connect(key.getLockerType(), this.bleService, this.key);
            if (errorCode != 0) {
                if (errorCode == 1) {
                    message = getString(R.string.ble_error_not_found_device);
                    ErrorLog.record("删除门锁所有密码失败-无法找到该门锁");
                } else {
                    message = getString(R.string.ble_error_init_failed);
                    ErrorLog.record("删除门锁所有密码失败-设置通知失败");
                }
            } else {
                this.step = 1;

                this.waiter.reset();

                BleInterface.send(this.bleService, this.newSecret, new ResetBleCallback(this));
                // await result: 2 = failed, 1 = no response from the lock
                int done = this.waiter.await(5000);
                if (done == 2) {
                    LogUtils.info("重置密钥失败！");
                    message = getString(R.string.reset_secret_failed);
                } else if (done == 1) {
                    LogUtils.info("重置密钥：门锁无响应！");
                    message = getString(R.string.locker_not_response);
                    ErrorLog.record("删除门锁所有密码失败-门锁无响应");
                } else {
                    LogUtils.info("重置密钥成功！");
                    ErrorLog.record("删除门锁所有密码成功");
                    this.step = 2;
                    // FetchKeyThread is started while this thread sends the fetch-key command and
                    // waits up to 5000 ms for the lock's reply.
                    new Thread(new FetchKeyThread(this)).start();

                    this.waiter.reset();
                    byte[] getNewSecret = BleCmd.fetchKey();

                    BleInterface.send(this.bleService, getNewSecret, new NewKeyBleCallback(this));
                    int ret = this.waiter.await(5000);
                    if (ret == 2) {
                        LogUtils.info("获取新密钥失败！");
                        message = getString(R.string.reset_secret_failed_get_new_secret);
                    } else if (ret == 1) {
                        LogUtils.info("删除门锁所有密码失败：门锁无响应！");
                        message = getString(R.string.reset_secret_failed_get_new_secret_no_response);
                        ErrorLog.record("删除门锁所有密码失败-获取新密钥：门锁无响应");
                    } else {
                        // The new key only reaches the server if the lock answered the fetch-key
                        // command with result 0.
                        this.waiter.reset();
                        uploadLockKey();
                        if (this.waiter.await(ApiClient.REQUEST_TIMEOUT) != 0) {
                            LogUtils.info("重新绑定门锁失败！");
                            message = getString(R.string.get_cmd_network_exception);
                            ErrorLog.record("删除门锁所有密码失败-无法获取指令，请检查网络");
                        } else {
                            LogUtils.info("重新绑定门锁成功！");
                            step = 4;

                            // Waits again on the same waiter, without a reset, for up to 2000 ms;
                            // any non-zero result fails the whole reset even though the key was
                            // uploaded.
                            done = this.waiter.await(2000);
                            if (done != 0) {
                                ErrorLog.record("删除门锁所有密码失败-设置获取新密钥成功指令失败");
                                message = getString(R.string.reset_secret_failed_set_new_secret_failed);
                            } else {
                                resetSuccess = true;
                            }

                        }
                    }
                }
            }
        }
        this.dismissProgressDialog();
        if (!resetSuccess) {
            finishWithMessage(message);
        } else {
            postDelayed(new FinishRunnable(this), 0);
        }
        this.newSecret = null;
    }


    final void uploadLockKey() {
        // When the account is not logged in, no request is posted and only the progress dialog is
        // dismissed.
        if (AccountManager.checkLogin(false)) {
            String url = ApiUrls.UPLOAD_LOCK_KEY_URL;
            RequestParams params = new RequestParams();
            params.addBodyParameter("lock_id", this.key.getLockerId());
            if (lockKey != null) {
                // Flag 2 is Base64.NO_WRAP, so the key is sent as a single line with no line
                // breaks.
                params.addBodyParameter("lock_key", Base64.encodeToString(lockKey, 2));
            }
            ApiClient.post(url, params, new UploadKeyCallback(this));
            return;
        }
        dismissProgressDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 260 carrying a true GestureActivity.REQUEST_VERIFY_STATE extra counts
        // as a passed verification, and request code 1 then starts the reset.
        if (resultCode == 260) {
            if (data != null && data.getBooleanExtra("GestureActivity.REQUEST_VERIFY_STATE", false)) {
                switch (requestCode) {
                    case 1:
                        startReset();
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
        if (extra == null) {
            showDialog(getString(R.string.param_error_hint));
            // Without the extra, the activity returns before the layout is set, so the views and
            // key stay unset.
            return;
        } else {
            this.keyId = extra.getString("SetLockerPWActivity.PARAM_KEY_ID", null);
            this.key = KeyManager.getInstance().findKey(this.keyId);
        }
        this.setContentView(R.layout.activity_reset_secret);
        this.initViews();

        BleCmd.syncTime(DateUtils.formatDate(this.key.getLockerNo()));
        setTitle(R.string.reset_secret_title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bleService != null) {
            bleService.setConnectCallback(null);
            // Clears the connect callback before resetting the shared service so it no longer
            // calls back into this activity.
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
        // Binds only while no service has been connected yet; serviceBound records the bind for
        // onDestroy.
        if (bleService == null) {
            bindService(new Intent(this, BleService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }
}
