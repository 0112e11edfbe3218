/*
 * Clears every password on a lock over Bluetooth and re-keys it with the server. After a confirm
 * dialog and a gesture check, a worker thread runs deleteAllPasswords. That method fetches a reset
 * command over HTTP, connects through the bound BleService and sends the command, asks the lock
 * for its new key, uploads that key, and then has the lock confirm. Each step blocks on the shared
 * resultWaiter, which the HTTP and Bluetooth callbacks complete, so the waiter is reset before
 * each step's request goes out. The service is bound in onResume, and the delete button is wired
 * only when onCreate finds the key.
 */
package cn.lorbevio.locker.locker.setting;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.DialogBuilder2;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiService;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.http.HttpClient;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleFetchKeySuccAck;
import cn.lorbevio.locker.ble.cmd.ack.BleFetchKeyAck;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.newble.locker.password.NewBlePwdFragment;
import cn.lorbevio.locker.setting.GestureVerifier;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.ToastUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.alibaba.fastjson.JSONObject;

import org.xutils.http.RequestParams;

/**
 * Expects an extras bundle holding PARAM_KEY_ID and, optionally, is_new_ble; is_new_ble switches
 * the confirm text, the image and the title.
 */
public class LockerDeleteAllActivity extends BaseActivity {
    /**
     * Id from the launching extras. key is looked up from it in KeyManager and stays null when the
     * id is empty or unknown, which leaves the delete button without a listener.
     */
    private String keyId;
    private Key key;

    /**
     * Set when the binding connects and cleared when it drops; deleteAllPasswords passes it to
     * every BleInterface call, so the flow relies on the connection having completed.
     */
    private BleService bleService = null;
    /**
     * Becomes true once bindService has been called in onResume, so onDestroy unbinds only after a
     * bind.
     */
    private boolean bleBound = false;
    private ServiceConnection bleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Any scan or connection left by the previous screen is stopped, so BleInterface.connect
            // starts from a reset service.
            bleService = ((BleService.LocalBinder) service).getService();
            bleService.stopScan();
            bleService.reset();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
        }

    };

    private View startDeleteButton;
    private boolean isNewBle;
    private ImageView imageView;

    private void setupViews() {
        startDeleteButton = findViewById(R.id.start_delete);
        startDeleteButton.setClickable(false);
        startDeleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks are blocked for 500 ms so that a quick double tap opens a single confirm
                // dialog; the button becomes clickable again after that.
                startDeleteButton.setClickable(false);
                ToastUtils.show("删除门锁所有密码开始-" + key.getKeyId() + " lock_no:" + key.getLockerNo());

                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startDeleteButton.setClickable(true);
                    }
                }, 500);

                DialogBuilder2 builder = new DialogBuilder2(LockerDeleteAllActivity.this);
                // New-BLE locks get the setting title plus a question mark as the message; other
                // locks get the longer hint text.
                if (isNewBle) {
                    builder.setMessage(getString(R.string.locker_setting_delete_all_pwd) + "?");
                } else {
                    builder.setMessageRes(R.string.locker_delete_all_hint_text);
                }
                builder.setPositiveText(R.string.confirm);
                builder.setNegativeText(R.string.cancel);
                builder.setClickListener(new DialogBuilder2.DialogClickListener() {
                    @Override
                    public boolean onClick(@NonNull final Dialog dialog, @NonNull DialogAction matDialog) {
                        // Request code 1 matches the case handled in onActivityResult. When verify
                        // returns true the flow starts at once; otherwise it can start later from
                        // the verification result there.
                        if (GestureVerifier.verify(LockerDeleteAllActivity.this, 1)) {
                            startResetFlow();
                        }
                        return true;
                    }
                });
                builder.show();
            }

        });
        imageView = (ImageView) findViewById(R.id.image);
        imageView.setImageResource(isNewBle ? R.drawable.newble_delete_all_pwd : R.drawable.locker_delete_all_hint_icon);
    }

    /**
     * The dialog is posted with zero delay rather than shown directly, because deleteAllPasswords
     * calls this from its worker thread.
     */
    protected void showErrorDialog(final String message) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                DialogBuilder2 builder = new DialogBuilder2(LockerDeleteAllActivity.this);
                builder.setMessage(message);
                builder.setPositiveText(R.string.confirm);
                builder.setIconRes(R.drawable.dialog_error_icon);
                builder.show();
            }
        }, 0);
    }

    private void startResetFlow() {
        // The progress dialog is shown here and dismissed by deleteAllPasswords, which runs on its
        // own thread because it blocks on resultWaiter through several timeouts in a row.
        showProgressDialogIntederminate(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                deleteAllPasswords();
            }
        }).start();
    }

    /**
     * A single waiter is shared by every step: the worker thread calls reset and await, while the
     * HTTP and Bluetooth callbacks call setResult. In deleteAllPasswords, await returning 0 counts
     * as success, 1 as the lock not answering and 2 as a failure.
     */
    private SyncWaiter resultWaiter = new SyncWaiter();
    /**
     * Reset command bytes from the server. requestResetKey fills them, and they are set back to
     * null at the end of each run, so every run fetches a fresh command.
     */
    private byte[] resetKey = null;

    /**
     * Asks the server for this lock's reset command with op_type 0. Only reply code HH0000 with a
     * data.command_val that parses gives resetKey and a true result; a missing data object or a
     * parse error leaves resetKey null and reports false.
     */
    private void requestResetKey() {
        String url = ApiUrls.RESET_KEY_URL;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", key.getLockerId());
        params.addBodyParameter("op_type", "0");
        HttpClient.post(params, new HttpCallback() {

            @Override
            public void onSuccess(String content) {
                ApiResponse response = new ApiResponse(content);
                if ("HH0000".equals(response.getCode())) {
                    JSONObject data;
                    try {
                        data = response.getJson().getJSONObject("data");
                        if (data != null) {
                            // command_val is a hex string, and DateUtils.fromHex turns it into the
                            // raw bytes that are later sent to the lock.
                            resetKey = DateUtils.fromHex(data.getString("command_val"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (resetKey != null) {
                        resultWaiter.setResult(true);
                    } else {
                        resultWaiter.setResult(false);
                    }
                } else {
                    resultWaiter.setResult(false);
                    LogUtils.log("重置门锁秘钥" + response.getMessage());
                }
            }

            @Override
            public void onFinished(String content) {
                resultWaiter.setResult(false);
            }

        });
    }

    /**
     * New key bytes read from the lock's BleFetchKeyAck; uploadNewLockKey sends them
     * Base64-encoded.
     */
    private byte[] newLockKey;

    /**
     * Runs the whole reset on the worker thread and stops at the first failed step; message holds
     * the error-dialog text and succ decides which dialog appears. Example: if the lock sends no
     * ack within 5000 ms of the reset command, await returns 1, message becomes
     * locker_not_response and the fetch-key step is skipped.
     */
    private void deleteAllPasswords() {
        boolean succ = true;
        String message = "";

        if (resetKey == null) {
            resultWaiter.reset();
            requestResetKey();
            // Any non-zero await result stops the flow before any Bluetooth work and shows the
            // network error message.
            if (resultWaiter.await(ApiService.REQUEST_TIMEOUT) != 0) {
                LogUtils.log("获取重置密钥指令失败！");
                ToastUtils.show("删除所有密码-获取重置密钥指令失败");
                message = getString(R.string.get_cmd_network_exception);
                succ = false;
            } else {
                LogUtils.log("获取重置密钥指令成功！");
            }
        }

        if (succ) {
            // connect returns 0 when connected, 1 when the lock is not found, and any other code
            // when setup fails; each case maps to its own message below.
            int code = BleInterface.connect(key.getLockerType(), bleService, key);
            switch (code) {
                case 0:
                    // Reset before sending, so this wait covers only the reply to the reset
                    // command and not a result left over from the HTTP step.
                    resultWaiter.reset();
                    BleInterface.send(bleService, resetKey, new BleCallback() {
                        @Override
                        public void onDataReceived(String address, byte[] data) {
                            // BleCmd.parse returns null for data it cannot read; such packets are
                            // skipped and the wait goes on.
                            BleCmdAck ack = BleCmd.parse(BleInterface.mType, data);
                            if (ack == null) {
                                return;
                            }
                            // Only an ack with command type 8200 completes the wait, and status 0
                            // means success; any other parsed ack is ignored.
                            if (ack.getCmdType() == 8200) {
                                resultWaiter.setResult(ack.getStatus() == 0);
                            }
                        }
                    });

                    // A result of 2 is treated as a rejected reset, and 1 as no reply within 5000
                    // ms.
                    int result = resultWaiter.await(5000);

                    if (result == 2) {
                        message = getString(R.string.reset_secret_failed);
                        succ = false;
                        LogUtils.log("重置密钥失败！");
                    } else if (result == 1) {
                        message = getString(R.string.locker_not_response);
                        succ = false;
                        LogUtils.log("重置密钥：门锁无响应！");
                        ToastUtils.show("删除门锁所有密码失败-门锁无响应");
                    } else {
                        LogUtils.log("重置密钥成功！");
                        ToastUtils.show("删除门锁所有密码成功");

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Local keys for this lock number are deleted on a separate
                                // thread, so the fetch-key step below does not wait for that work.
                                KeyManager.getInstance().deleteByLockerNo(key.getLockerNo());
                            }
                        }).start();

                        resultWaiter.reset();
                        byte[] cmd = BleCmd.fetchKey();
                        BleInterface.send(bleService, cmd, new BleCallback() {
                            @Override
                            public void onDataReceived(String address, byte[] data) {
                                BleCmdAck ack = BleCmd.parse(BleInterface.mType, data);
                                if (ack == null) {
                                    return;
                                }
                                if (ack instanceof BleFetchKeyAck) {
                                    // The upload starts on the worker thread once the waiter is
                                    // reset. Its HTTP reply and the later confirmation ack report
                                    // back through the same resultWaiter.
                                    newLockKey = ((BleFetchKeyAck) ack).getPassword();
                                    resultWaiter.setResult(ack.getStatus() == 0);
                                    LogUtils.log("获取新密钥成功");
                                }
                            }
                        });

                        // Uses the same mapping as the reset step: 2 is a failed fetch and 1 is no
                        // reply within 5000 ms.
                        result = resultWaiter.await(5000);

                        if (result == 2) {
                            message = getString(R.string.reset_secret_failed_get_new_secret);
                            succ = false;
                            LogUtils.log("获取新密钥失败！");
                        } else if (result == 1) {
                            message = getString(R.string.reset_secret_failed_get_new_secret_no_response);
                            succ = false;
                            LogUtils.log("删除门锁所有密码失败：门锁无响应！");
                            ToastUtils.show("删除门锁所有密码失败-获取新密钥：门锁无响应");
                        } else {
                            // 等待新密钥上传及确认指令的结果
                            resultWaiter.reset();
                            uploadNewLockKey();
                            // The first wait is read as the upload's HTTP outcome. Once it
                            // succeeds, a further 2000 ms wait covers the lock's reply to the
                            // confirmation command that uploadNewLockKey sends.
                            int status = resultWaiter.await(ApiService.REQUEST_TIMEOUT);
                            if (status != 0) {
                                message = getString(R.string.get_cmd_network_exception);
                                succ = false;
                                LogUtils.log("重新绑定门锁失败！");
                                ToastUtils.show("删除门锁所有密码失败-无法获取指令，请检查网络");
                            } else {
                                LogUtils.log("重新绑定门锁成功！");
                                status = resultWaiter.await(2000);
                                if (status != 0) {
                                    ToastUtils.show("删除门锁所有密码失败-设置获取新密钥成功指令失败");
                                    message = getString(R.string.reset_secret_failed_set_new_secret_failed);
                                    succ = false;
                                }
                            }
                        }
                    }
                    break;
                case 1:
                    message = getString(R.string.ble_error_not_found_device);
                    succ = false;
                    ToastUtils.show("删除门锁所有密码失败-无法找到该门锁");
                    break;
                default:
                    message = getString(R.string.ble_error_init_failed);
                    succ = false;
                    ToastUtils.show("删除门锁所有密码失败-设置通知失败");
                    break;
            }
        }

        // Dismissed on every path, success or failure, before the result dialog is posted.
        dismissProgressDialog();

        if (!succ) {
            final String finalMessage = message;
            showErrorDialog(finalMessage);
        } else {
            // The commensize preference is set to 0 only after a complete, successful run.
            PreferenceUtils.put("commensize", 0);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Posted because this runs on the worker thread. Closing the success dialog
                    // finishes the activity, and both static NewBlePwdFragment flags are set to
                    // true for that screen to read.
                    showDialog(getString(R.string.reset_secret_succ))
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    finish();
                                }
                            });
                    NewBlePwdFragment.isRefreshOneList = true;
                    NewBlePwdFragment.isRefreshPeriodList = true;
                }
            }, 0);
        }
        // Cleared on success and failure alike, so the next run requests a new reset command.
        resetKey = null;
    }

    /**
     * Sends the lock's new key to the server for this lock id. On reply code HH0000 it then sends
     * fetchKeySucc(true) to tell the lock the key was stored; any other reply posts the server's
     * message and reports false. lock_key is left out when newLockKey is null. When no account is
     * logged in, only the progress dialog is dismissed.
     */
    private void uploadNewLockKey() {
        if (AccountManager.isLoggedIn(false)) {
            String url = ApiUrls.NEW_LOCK_KEY_URL;
            RequestParams params = new RequestParams(url);
            params.addBodyParameter("lock_id", key.getLockerId());
            if (newLockKey != null) {
                // NO_WRAP keeps the Base64 text on one line with no trailing newline.
                params.addBodyParameter("lock_key", Base64.encodeToString(newLockKey, Base64.NO_WRAP));
            }
            HttpClient.post(params, new HttpCallback() {

                @Override
                public void onSuccess(String content) {
                    final ApiResponse response = new ApiResponse(content);
                    if ("HH0000".equals(response.getCode())) {
                        // The waiter is reset before the confirmation command goes out, so the
                        // lock's BleFetchKeySuccAck result is the one collected.
                        resultWaiter.reset();
                        byte[] cmd = BleCmd.fetchKeySucc(true);
                        BleInterface.send(bleService, cmd, new BleCallback() {
                            @Override
                            public void onDataReceived(String address, byte[] data) {
                                BleCmdAck ack = BleCmd.parse(BleInterface.mType, data);
                                if (ack == null) {
                                    return;
                                }
                                if (ack instanceof BleFetchKeySuccAck) {
                                    resultWaiter.setResult(ack.getStatus() == 0);
                                }
                            }
                        });
                    } else {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(response.getMessage());
                            }
                        }, 0);
                        resultWaiter.setResult(false);
                    }
                }

                @Override
                public void onFinished(String content) {
                    resultWaiter.setResult(false);
                }

            });
        } else {
            dismissProgressDialog();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Starts the reset only for request code 1, when the result code is 260 and the
        // GestureActivity.REQUEST_VERIFY_STATE extra is true; any other result is ignored.
        if (resultCode == 260
                && data != null
                && data.getBooleanExtra("GestureActivity.REQUEST_VERIFY_STATE", false)) {
            switch (requestCode) {
                case 1:
                    startResetFlow();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_locker_delete_all);

        // With no extras, an error dialog is shown but the activity stays open with key null, so
        // setupViews is skipped.
        Bundle extra = getExtra();
        if (extra == null) {
            showDialog(getString(R.string.param_error_hint));
        } else {
            keyId = extra.getString("PARAM_KEY_ID", null);
            isNewBle = extra.getBoolean("is_new_ble", false);
        }
        if (!TextUtils.isEmpty(keyId)) {
            key = KeyManager.getInstance().findKey(keyId);
        }

        if (key != null) {
            setupViews();
            // The lock number is parsed and handed to BleCmd before any command is built for this
            // lock.
            BleCmd.setLockerNo(DateUtils.parseLockerNo(key.getLockerNo()));
        }
        // The title is set in every case, even when no key was found.
        setTitle(isNewBle ? R.string.locker_setting_delete_all_pwd : R.string.locker_setting_delete_all);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The callback is cleared and the service reset only when it is connected. The binding is
        // released whenever one was made.
        if (bleService != null) {
            bleService.setConnectCallback(null);
            bleService.reset();
        }
        if (bleBound) {
            unbindService(bleConnection);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binds only when no service is held, so a return to the screen after connecting does not
        // bind again; each connection resets the service through the callback above.
        if (bleService == null) {
            Intent gattServiceIntent = new Intent(this, BleService.class);
            bindService(gattServiceIntent, bleConnection, BIND_AUTO_CREATE);
            bleBound = true;
        }
    }

}
