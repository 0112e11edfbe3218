/*
 * Runs the flow that factory-resets and deletes one locker, chosen by the key id passed in the
 * extras. A tap shows a confirmation dialog and optional gesture verification. It then works on a
 * worker thread: it fetches a reset command from the server if none is cached, connects over BLE
 * through the bound BleService, sends the command and waits for the lock's ack. Only after that
 * ack does it delete the locker on the server. A long press skips the BLE reset and deletes on the
 * server directly. HTTP and BLE callbacks signal SyncWaiter objects that the worker thread blocks
 * on. The service is bound in onResume and released in onDestroy.
 */
package cn.lorbevio.locker.locker.setting;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.NetworkUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.utils.ErrorLog;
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
import cn.lorbevio.locker.inputs.BleUtils;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.setting.GestureVerifier;

import com.alibaba.fastjson.JSONObject;

import org.xutils.http.RequestParams;

/**
 * Screen for restoring a locker to factory settings, either through a BLE reset followed by server
 * deletion, or through server deletion alone.
 */
public class DeleteLockerActivity extends BaseActivity {

    private View startDeleteView;
    /**
     * Starts true, so records are cleared unless a dialog checkbox is unchecked. Both dialogs
     * write it, deleteOnServer reads it, and it keeps its last value across dialogs.
     */
    private boolean clearRecord = true;
    private ImageView imageView;
    private String keyId;
    private Key key;
    private boolean isNewBle;
    private LinearLayout bleLayout;
    private LinearLayout nonBleLayout;

    private BleService bleService = null;
    private boolean serviceBound = false;
    /**
     * Hex-decoded reset command from the server; it is fetched only while null and reused on later
     * attempts in this activity.
     */
    private byte[] resetCommand;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Stopping any scan and resetting leaves the service idle before BleInterface.connect uses
            // it for the reset.
            bleService = ((BleService.LocalBinder) service).getService();
            bleService.stopScan();
            bleService.reset();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bleService = null;
        }
    };


    /**
     * Signalled by the fetchResetCommand callbacks and awaited by resetSecret with
     * ApiService.TIMEOUT.
     */
    private SyncWaiter keyFetchWaiter = new SyncWaiter();
    /**
     * Signalled by the BLE ack callback in resetSecret and awaited for 5000 ms.
     */
    private SyncWaiter resetAckWaiter = new SyncWaiter();
    private SyncWaiter spareWaiterA = new SyncWaiter();
    private SyncWaiter spareWaiterB = new SyncWaiter();
    private SyncWaiter spareWaiterC = new SyncWaiter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_delete_locker);
        setTitle("恢复出厂设置");

        Bundle bundle = getExtra();
        // With no extras keyId stays null, so key stays null and onCreate returns before any view
        // is set up.
        if (bundle == null) {
            showDialog(getString(R.string.param_error_hint));
        } else {
            keyId = bundle.getString("PARAM_KEY_ID", null);
            isNewBle = bundle.getBoolean("is_new_ble", false);
        }

        if (!TextUtils.isEmpty(keyId)) {
            key = KeyManager.getInstance().getKey(keyId);
        }

        // An unknown key id leaves the screen without listeners, so no delete can start.
        if (key == null) {
            return;
        }
        initViews();

        BleCmd.build(DateUtils.toBytes(key.getLockerNo()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bleService != null) {
            bleService.setConnectCallback(null);
            bleService.reset();
        }
        // Unbinding happens whenever a binding was made, even if the service never connected
        // or has disconnected.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binds only when not bound yet, so repeated resumes do not bind again.
        if (!serviceBound) {
            Intent bleServiceIntent = new Intent(this, BleService.class);
            // bindService returns false when binding fails; storing that result means onDestroy
            // only unbinds a binding that was actually made.
            serviceBound = bindService(bleServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    private void initViews() {
        PreferenceUtils.put("deletelong", 0);
        bleLayout = (LinearLayout) findViewById(R.id.ll_f1_ble);
        nonBleLayout = (LinearLayout) findViewById(R.id.ll_f1s);
        // Only F1S lockers show the second layout; every other type shows the BLE one.
        if (key.getLockerType() == Constants.LOCKER_TYPE_F1S) {
            bleLayout.setVisibility(View.GONE);
            nonBleLayout.setVisibility(View.VISIBLE);
        } else {
            bleLayout.setVisibility(View.VISIBLE);
            nonBleLayout.setVisibility(View.GONE);
        }
        startDeleteView = findViewById(R.id.start_delete);
        startDeleteView.setClickable(false);

        startDeleteView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only F1S lockers need network and Bluetooth here; checkBleAndNetwork returns
                // true for other types.
                if (!checkBleAndNetwork()) {
                    return;
                }
                // Disables the view for 500 ms so a quick double tap cannot open two dialogs.
                startDeleteView.setClickable(false);
                ErrorLog.record("删除门锁所有密码开始" + "-" + key.getKeyId() + " lock_no:" + key.getLockerNo());
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startDeleteView.setClickable(true);
                    }
                }, 500);

                final Dialog dialog = new Dialog(DeleteLockerActivity.this, R.style.customDialogStyle);
                View contentView = LayoutInflater.from(DeleteLockerActivity.this).inflate(R.layout.dialog_delete_lock, null);
                // F1S lockers get the recover text, and all others get the delete hint.
                if (key.getLockerType() == Constants.LOCKER_TYPE_F1S) {
                    ((TextView) (contentView.findViewById(R.id.dialog_text_content))).setText(R.string.recover_lock_dialog);
                } else {
                    ((TextView) (contentView.findViewById(R.id.dialog_text_content))).setText(R.string.delete_locker_hint_text);
                }


                Button confirmBtn = (Button) contentView.findViewById(R.id.confirm);
                Button cancelBtn = (Button) contentView.findViewById(R.id.cancel);
                CheckBox checkBox = (CheckBox) contentView.findViewById(R.id.checkbox_delete_record);
                // Mirrors the checkbox into clearRecord, which is sent as Y or N when the server
                // deletion runs.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            clearRecord = true;
                        } else {
                            clearRecord = false;
                        }
                    }
                });
                confirmBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        //无需手势验证时直接执行，否则在 onActivityResult 中继续
                        if (GestureVerifier.verify(DeleteLockerActivity.this, 2)) {
                            // Request code 2 marks the reset path so onActivityResult can resume
                            // it after gesture verification.
                            deleteLockerAfterReset();
                        }
                    }
                });
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.setContentView(contentView);
                // If showing the dialog throws, the exception is only printed and the tap ends
                // with no dialog.
                try {
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        startDeleteView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                if (!checkBleAndNetwork()) {
                    // Returns true even when the check fails, so the long press is consumed and no
                    // click follows it.
                    return true;
                }
                final Dialog dialog = new Dialog(DeleteLockerActivity.this, R.style.customDialogStyle);
                View contentView = LayoutInflater.from(DeleteLockerActivity.this).inflate(R.layout.dialog_delete_lock, null);
                ((TextView) (contentView.findViewById(R.id.dialog_text_content))).setText(R.string.delete_locker_hint_text);
                Button confirmBtn = (Button) contentView.findViewById(R.id.confirm);
                Button cancelBtn = (Button) contentView.findViewById(R.id.cancel);
                CheckBox checkBox = (CheckBox) contentView.findViewById(R.id.checkbox_delete_record);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            clearRecord = true;
                        } else {
                            clearRecord = false;
                        }
                    }
                });
                confirmBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        //无需手势验证时直接执行，否则在 onActivityResult 中继续
                        if (GestureVerifier.verify(DeleteLockerActivity.this, 1)) {
                            // Request code 1 marks the server-only path, which never contacts the
                            // lock over BLE.
                            deleteLockerAfterVerify();
                        }


                    }
                });
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.setContentView(contentView);
                dialog.show();
                return true;
            }
        });
        imageView = (ImageView) findViewById(R.id.image);
        // isNewBle only picks the illustration; it has no effect on the delete flow.
        if (isNewBle) {
            imageView.setImageResource(R.drawable.newble_delete_lock);
        } else {
            imageView.setImageResource(R.drawable.delete_locker_hint_icon);
        }
    }

    private boolean checkBleAndNetwork() {
        if (key.getLockerType() != Constants.LOCKER_TYPE_F1S) {
            return true;
        }
        String text = null;
        // Network is checked before Bluetooth, so with both off only the network message is shown.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            text = getString(R.string.key_detail_name_error_network_exception);
        } else if (!BleUtils.isBleEnabled(this)) {
            text = getString(R.string.please_open_ble);
        }
        if (text != null) {
            showDialog(text);
            return false;
        }
        return true;
    }

    /**
     * 重置密钥后再删除门锁
     */
    private void deleteLockerAfterReset() {
        showProgressDialogIntederminate(false);
        // Runs on a worker thread because resetSecret blocks on waiters, up to ApiService.TIMEOUT
        // for the command, 5 s for the ack and 31 s for the server.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = resetSecret();
                dismissProgressDialog();
                if (result) {
                    setResult(RESULT_OK);
                    // The "delete" preference flag is written only for LOCKER_TYPE_BLE, but every
                    // successful type finishes with RESULT_OK.
                    if (key.getLockerType() == Constants.LOCKER_TYPE_BLE) {
                        PreferenceUtils.put("delete", 1);
                    }
                    finish();
                } else {
                    // On failure the activity stays open; resetSecret or deleteOnServer has
                    // already arranged an error dialog.
                    setResult(RESULT_CANCELED);
                }
            }
        }).start();
    }

    private void deleteLockerAfterVerify() {
        showProgressDialogIntederminate(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Skips the BLE reset entirely and only asks the server to delete the locker.
                boolean result = deleteOnServer();
                dismissProgressDialog();
                if (result) {
                    setResult(RESULT_OK);
                    if (key.getLockerType() == Constants.LOCKER_TYPE_BLE) {
                        PreferenceUtils.put("delete", 1);
                    }
                    finish();
                } else {
                    setResult(RESULT_CANCELED);
                }
            }
        }).start();
    }


    private void fetchResetCommand() {
        String api = ApiUrls.FETCH_RESET_COMMAND;
        RequestParams params = new RequestParams(api);
        params.addBodyParameter("source", "21");
        // The lock is identified by key.getLockerId() here, while deleteOnServer sends keyId.
        params.addBodyParameter("lock_id", key.getLockerId());
        params.addBodyParameter("op_type", "0");
        HttpClient.send(params, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                ApiResponse response = new ApiResponse(result);
                // The code is compared exactly, unlike the case-insensitive check in
                // deleteOnServer.
                if ("HH0000".equals(response.getCode())) {
                    try {
                        JSONObject json = response.getJson().getJSONObject("data");
                        if (json != null) {
                            resetCommand = DateUtils.fromHex(json.getString("command_val"));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // A success code without a parseable command_val still ends in a false signal.
                    if (resetCommand != null) {
                        keyFetchWaiter.signal(true);
                        return;
                    }
                }
                keyFetchWaiter.signal(false);
            }


            @Override
            public void onFinished(String result) {
                // resetSecret treats any await result other than 0 as a failure to get the
                // command.
                keyFetchWaiter.signal(false);
            }

        });
    }

    private boolean resetSecret() {
        boolean result = false;
        String message = "";
        // The service is bound asynchronously from onResume, so a delete started before
        // onServiceConnected fails with this message.
        if (bleService == null) {
            message = "应用出现错误，请重启本应用。";
        } else {
            boolean commandReady = true;
            // A command cached from an earlier attempt is reused without asking the server again.
            if (resetCommand == null) {
                // The waiter is reset before the request is sent, so a signal left from an earlier
                // attempt cannot satisfy this wait.
                keyFetchWaiter.reset();
                fetchResetCommand();
                if (keyFetchWaiter.await(ApiService.TIMEOUT) != 0) {
                    message = getString(R.string.get_cmd_network_exception);
                    LogUtils.d("获取重置密钥指令失败！");
                    commandReady = false;
                } else {
                    LogUtils.d("获取重置密钥指令成功！");
                }
            }
            if (commandReady) {
                // Connect codes map to messages: 0 is connected, 1 is device not found, and any
                // other value is an init failure.
                int code = BleInterface.connect(key.getLockerType(), bleService, key);
                // Set before the ack wait, so a failed or silent lock after a good connection
                // reports the reset-failed message.
                message = getString(R.string.delete_locker_failed_cause_by_reset_secret_failed);
                if (code == 0) {
                    // The waiter is cleared before the command is sent, so the ack cannot arrive
                    // before the reset.
                    resetAckWaiter.reset();
                    BleInterface.send(bleService, resetCommand, new BleCallback() {
                        @Override
                        public void onDataReceived(String address, byte[] data) {
                            // Data that does not parse is ignored. Only acks of command type 8200
                            // signal the waiter, with status 0 as success, and other acks leave
                            // the wait running.
                            BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                            if (ack == null) {
                                return;
                            }
                            if (ack.getCmdType() == 8200) {
                                resetAckWaiter.signal(ack.getStatus() == 0);
                            }
                        }
                    });
                    // Results are read this way: 2 is a failed status, 1 is no reply from the lock
                    // (logged as no response), and any other value is success.
                    int waitCode = resetAckWaiter.await(5 * 1000);
                    if (waitCode == 2) {
                        LogUtils.d("重置密钥失败！");
                    } else if (waitCode != 1) {
                        result = true;
                        LogUtils.d("重置密钥成功！");
                    } else {
                        LogUtils.d("重置密钥：门锁无响应！");
                    }
                } else {
                    message = getString(code == 1 ? R.string.ble_error_not_found_device : R.string.ble_error_init_failed);
                }
            }
        }
        // Any failure queues a dialog with the last message and returns false without touching the
        // server.
        if (!result) {
            showDialogDelayed(message);
            dismissProgressDialog();
            return result;
        }
        // The server deletion runs only after the lock acknowledged the reset, and its result
        // becomes the final result.
        return deleteOnServer();
    }

    /**
     * Blocks up to 31000 ms waiting for the HTTP callbacks, so it must run off the UI thread; both
     * callers in this screen run it on a worker thread.
     */
    public boolean deleteOnServer() {

        String api = ApiUrls.DELETE_LOCKER;

        RequestParams params = new RequestParams(api);
        params.addBodyParameter("lock_id", keyId);
        params.addBodyParameter("op_type", "0");
        params.addBodyParameter("clear_record", clearRecord ? "Y" : "N");
        // Each call uses its own waiter, so it waits only for its own request's callbacks.
        final SyncWaiter waiter = new SyncWaiter();
        waiter.reset();
        HttpClient.send(params, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                dismissProgressDialog();
                ApiResponse response = new ApiResponse(result);
                if (("HH0000").equalsIgnoreCase(response.getCode())) {
                    try {
                        // Drops the key locally, refreshes the manager and sets the preference
                        // flag named after the locker list, before signalling success.
                        KeyManager.getInstance().removeKey(keyId);
                        KeyManager.getInstance().refresh();
                        PreferenceUtils.put("LockerListActivity.KEY_UPDATE", 1);

                        String frequentLocker = PreferenceUtils.get("PARAM_FREQUENTLY_USED_LOCKER", (String) null);

                        // Any stored frequently used locker is blanked, whether or not it is the
                        // one being deleted.
                        if (frequentLocker != null) {
                            PreferenceUtils.put("PARAM_FREQUENTLY_USED_LOCKER", "");
                        }
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    waiter.signal(true);

                } else {
                    // A non-success code shows the server's own message and reports failure.
                    showDialog(response.getMessage());
                    waiter.signal(false);
                }

            }

            @Override
            public void onFinished(String result) {
                dismissProgressDialog();
                // Handled as a network failure: shows the network hint and signals false.
                showDialog("请检查网络是否畅通");
                waiter.signal(false);
            }

        });
        // Only 0 counts as success; a timeout or a false signal both return false.
        return waiter.await(31000) == 0;
    }

    private void showDialogDelayed(final String string) {
        // Routes showDialog through postDelayed with no delay instead of calling it directly from
        // the worker thread that resetSecret runs on.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                showDialog(string);
            }
        }, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Continues only when the gesture screen returns 260 with the verify-state extra set.
        // Request code 1 resumes the server-only delete and 2 resumes the reset-then-delete path,
        // matching the codes passed to GestureVerifier.verify.
        if (resultCode == 260 &&
                data != null && data.getBooleanExtra("GestureActivity.REQUEST_VERIFY_STATE", false)) {
            switch (requestCode) {
                case 1:
                    deleteLockerAfterVerify();
                    break;
                case 2:
                    deleteLockerAfterReset();
                    break;
            }
        }
    }

}
