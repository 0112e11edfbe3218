/*
 * Shows one door card of a lock and lets the user rename it on the server or delete it. Deleting
 * fetches a delete command from the server, sends it to the lock over Bluetooth, and then tells
 * the server the card is gone. onCreate reads the card and key from the intent, onResume binds
 * BleService, and onDestroy releases it. Deletion runs as a chain: showDeleteConfirmDialog,
 * requestDeleteCommand, sendDeleteCommand on worker threads, then notifyCardDeleted. The progress
 * dialog shown at the start of the chain is dismissed by whichever step ends it, and a successful
 * rename or delete finishes with RESULT_OK.
 */
package cn.lorbevio.locker.f1s.doorcard;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.DialogBuilder2;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.inputs.BleUtils;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.EditTextUtil;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.old.bean.DoorCardBean;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleAckDelateDoorAck;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.widget.SafeClickListener;
import org.xutils.http.RequestParams;

/**
 * <Pre>
 * 门卡详情界面
 * </Pre>
 */
public class F1sDoorCardMemeberDetailsAcitivty extends BaseActivity {

    private EditText nameEdit;
    private View deleteButton;// delete btn
    private View submitButton;// submit btn
    private TextView nameTipText;

    private String keyId;
    private Key key;
    private DoorCardBean doorCard;
    /**
     * Starts as the card's name from the intent. checkCardName overwrites it with the edited text,
     * which saveCardName then posts as the new name.
     */
    private String cardName;

    /**
     * Used only as the text shown in the name field when the card has no name.
     */
    private String remarkName;
    /**
     * Taken from the card's id and sent as device_id in the rename, delete-command and
     * delete-notification requests.
     */
    private String deviceId;

    private BleService bleService = null;
    /**
     * Holds the result of bindService, so onDestroy can still unbind when the connection was
     * requested but onServiceConnected has not yet supplied bleService.
     */
    private boolean serviceBound = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Once bound, any scan is stopped and the service is reset, so the later connect in
            // sendDeleteCommand starts from a reset state.
            F1sDoorCardMemeberDetailsAcitivty.this.bleService = ((BleService.LocalBinder) iBinder).getService();
            F1sDoorCardMemeberDetailsAcitivty.this.bleService.stopScan();
            F1sDoorCardMemeberDetailsAcitivty.this.bleService.reset();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes the next onResume call bindService again.
            F1sDoorCardMemeberDetailsAcitivty.this.bleService = null;
        }
    };

    /**
     * Filled from the server's hex del_command in requestDeleteCommand before the worker thread
     * starts. sendDeleteCommand reads it from that thread.
     */
    private byte[] deleteCommand = null; // 删除门卡命令

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitvity_door_card_member_details_f1s);

        // The card is read only when the "extra" bundle exists. Without it, keyId stays empty, key
        // stays null, and the screen is left without initView.
        Bundle bundle = getIntent().getBundleExtra("extra");
        if (bundle != null) {
            keyId = bundle.getString("PARAM_KEY_ID");
            this.doorCard = (DoorCardBean) bundle.getSerializable("DOOR_CARD");
            this.remarkName = this.doorCard.getRemark_name();
            this.cardName = this.doorCard.getName();
            this.deviceId = this.doorCard.getId();
        }

        if (!TextUtils.isEmpty(keyId)) {
            key = KeyManager.getInstance().getKeyById(keyId);
        }
        // With no matching key, onCreate returns early: no view is looked up and neither button
        // gets a listener.
        if (key == null) {
            return;
        }
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When the service is bound, its connect callback is cleared and it is reset before
        // unbinding. Otherwise it is unbound only if bindService had reported success.
        if (this.bleService != null) {
            this.bleService.setConnectCallback(null);
            this.bleService.reset();
            unbindService(this.serviceConnection);
        } else if (serviceBound) {
            unbindService(this.serviceConnection);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Binding is requested only while no service is held, so returning to the screen after a
        // disconnect binds again.
        if (this.bleService == null) {
            serviceBound = bindService(new Intent(this, BleService.class), this.serviceConnection, BIND_AUTO_CREATE);
        }

    }

    public void initView() {

        setTitle(getString(R.string.memeber_detail_door));
        this.nameTipText = (TextView) findViewById(R.id.door_card_name_tip_tv);
        this.nameTipText.setText(R.string.door_card_name);
        this.submitButton = findViewById(R.id.door_submit);
        this.nameEdit = (EditText) findViewById(R.id.et_locker_comment);
        // Limits the card name to 10 characters at input time. The server request itself only
        // checks for emptiness.
        EditTextUtil.setMaxLength(this.nameEdit, 10);
        this.deleteButton = findViewById(R.id.door_delete_submit);

        this.submitButton.setOnClickListener(new SafeClickListener() {

            @Override
            public void onNoMoreClick(View v) {
                saveCardName();
            }
        });

        this.deleteButton.setOnClickListener(new SafeClickListener() {

            @Override
            public void onNoMoreClick(View v) {
                showDeleteConfirmDialog();
            }
        });

        // The card's name takes precedence. The remark name is shown only when the name is null.
        this.nameEdit.setText(cardName == null ? this.remarkName : this.cardName);

    }

    /**
     * 删除门卡确认对话框
     */
    public void showDeleteConfirmDialog() {
        DialogBuilder2 builder = new DialogBuilder2(this);
        builder.setContent(getString(R.string.dialog_door_card_delete_title));
        builder.setNegativeText(R.string.cancel);
        builder.setPositiveText(R.string.ok);
        // Only the OK button starts deletion. Cancel simply closes the dialog.
        builder.setPositiveListener(new DialogBuilder2.DialogClickListener() {

            @Override
            public boolean onClick(@NonNull Dialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction which) {

                requestDeleteCommand();

                return true;
            }
        });
        builder.show();
    }

    /**
     * 保存门卡
     */
    public void saveCardName() {
        // An empty name shows a prompt and sends no request. checkCardName also refreshes cardName
        // as a side effect.
        if (!checkCardName()) {
            return;
        }
        showProgressDialogIntederminate(false);
        String url = ApiUrls.UPDATE_DOOR_CARD_NAME;
        RequestParams entity = new RequestParams(url);
        entity.addBodyParameter("device_id", deviceId);
        entity.addBodyParameter("name", cardName);
        // The onFinished callback dismisses the progress dialog and shows the network-exception
        // message. onSuccess parses the reply instead.
        HttpClient.request(entity, new HttpCallback() {
            @Override
            public void onFinished(String result) {
                dismissProgressDialog();
                showDialog(getString(R.string.key_detail_name_error_network_exception));
            }

            @Override
            public void onSuccess(String result) {
                dismissProgressDialog();
                ApiResponse response = new ApiResponse(result);
                // "HH0000" is compared ignoring case and is the only reply treated as success. Any
                // other code shows the server's error message.
                if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {
                    // The activity reports RESULT_OK and closes only after the user dismisses the
                    // success dialog.
                    showDialog(getString(R.string.personal_setting_change_lock_name_succ)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Intent data = new Intent();
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    });
                } else {
                    showDialog(response.getErrorMsg());
                }
            }
        });
    }

    /**
     * 删除门卡
     */
    public void requestDeleteCommand() {

        // Bluetooth is checked before any progress dialog or request. With it off, the server is
        // never asked for a command.
        if (!BleUtils.isBluetoothEnabled(AppContext.getContext())) {
            dismissProgressDialog();
            showDialog(getString(R.string.ble_not_open_dialog));
            return;
        }

        showProgressDialogIntederminate(false);
        String url = ApiUrls.DOOR_CARD_OP_COMMAND;
        RequestParams entity = new RequestParams(url);
        entity.addBodyParameter("lock_id", key.getLockerId());
        // The command request sends the lock id, the card id and op_type "1". The reply's
        // data.del_command is the command sent to the lock.
        entity.addBodyParameter("op_type", "1");
        entity.addBodyParameter("device_id", deviceId);
        HttpClient.request(entity, new HttpCallback() {
            @Override
            public void onFinished(String result) {
                dismissProgressDialog();
                showDialog(getString(R.string.key_detail_name_error_network_exception));
            }

            @Override
            public void onSuccess(String result) {
                ApiResponse response = new ApiResponse(result);
                if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {
                    JSONObject pwd = response.getJson().getJSONObject("data");
                    // Converts the hex string to the raw command bytes, for example "0A1B" to two
                    // bytes 0x0A and 0x1B.
                    deleteCommand = DateUtils.hexStringToBytes(pwd.getString("del_command"));
                    // Runs off the callback because sendDeleteCommand calls bleService.reset
                    // before starting its own thread, and the connect and wait that follow block.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            sendDeleteCommand();
                        }
                    }).start();
                } else {
                    // On a rejected command request the progress dialog is closed here, since no
                    // Bluetooth step will follow to close it.
                    dismissProgressDialog();
                    showDialog(response.getErrorMsg());
                }
            }
        });
    }

    /**
     * 检查门卡名称是否为空
     *
     * @return 名称不为空时返回 true
     */
    private boolean checkCardName() {
        // Reads the current text of the name field into cardName, so an edited name is what
        // saveCardName sends.
        this.cardName = this.nameEdit.getText().toString();
        if (StringUtils.isEmpty(this.cardName)) {
            showDialog(getString(R.string.no_door_card_name_dialog));
            return false;
        }
        return true;
    }

    private void sendDeleteCommand() {
        // Resets the service on the calling thread, then does the connect, send and wait on a
        // separate thread.
        bleService.reset();
        new Thread(new Runnable() {

            @Override
            public void run() {
                // 0: 连接成功, 1: 找不到门锁
                int ret = BleInterface.connect(key.getLockerType(), bleService, key);
                if (ret == 0) {
                    // Before sending, the lock number of the key is converted to bytes and stored
                    // in BleCmd.
                    BleCmd.setLockerNo(DateUtils.lockerNoToBytes(key.getLockerNo()));

                    // Created before send, so the waiter is prepared before the command goes out
                    // and the callback can signal it.
                    final SyncWaiter waiter = new SyncWaiter();
                    waiter.prepare();
                    // A one-element array lets the callback record a reported failure, which the
                    // timeout check then reads to avoid showing a second error dialog.
                    final boolean[] failed = {false};
                    BleInterface.send(bleService, deleteCommand, new BleCallback() {

                        @Override
                        public void onDataReceived(String action, byte[] data) {
                            // The ack is parsed with the type kept in BleInterface.mType.
                            BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                            LogUtils.d("ack = " + ack + (ack == null ? "" : "\nack.getCmdType() = " + Integer.toHexString(ack.getCmdType()) + "\nack.getStatus() = " + ack.getStatus()));
                            // Deletion counts as done only when the ack parses, is an BleAckDelateDoorAck
                            // and has status 0; a null or other ack type shows the error dialog.
                            if (ack == null || !(ack instanceof BleAckDelateDoorAck) || ack.getStatus() != 0) {
                                LogUtils.d("删除门卡失败 = " + BleCmd.setOpCardResult(0));
                                dismissProgressDialog();
                                postDialog(getString(R.string.del_f1s_door_card_error_dialog));
                                failed[0] = true;
                                waiter.signal(false);
                            } else {
                                // Only a successful ack triggers the server notification. The
                                // progress dialog stays up until notifyCardDeleted gets its reply.
                                notifyCardDeleted();
                                waiter.signal(ack.getStatus() == 0);
                            }
                        }
                    });

                    // 30 * 1000 = 30000 ms, so the worker thread blocks for at most 30 seconds.
                    // A non-zero result without a reported failure is treated as a timeout.
                    ret = waiter.waitFor(30 * 1000);

                    if (ret != 0 && !failed[0]) {// timeout
                        dismissProgressDialog();
                        postDialog(getString(R.string.del_f1s_door_card_error_dialog));
                    }

                } else if (ret == 1) {
                    // When the lock cannot be found, a Bluetooth-off message replaces the
                    // not-found message if Bluetooth has since been turned off.
                    dismissProgressDialog();
                    LogUtils.d("删除门卡失败-无法找到该门锁");
                    if (!checkBluetoothEnabled()) {
                        return;
                    }
                    postDialog(getString(R.string.ble_error_not_found_device));
                } else {
                    // Any connect result other than 0 or 1 is reported as an initialisation
                    // failure, again after the Bluetooth check.
                    dismissProgressDialog();
                    LogUtils.d("删除门卡失败-其它异常");
                    if (!checkBluetoothEnabled()) {
                        return;
                    }
                    postDialog(getString(R.string.ble_error_init_failed));
                }
            }
        }).start();
    }

    /**
     * 通知后台，已删除门卡
     */
    public void notifyCardDeleted() {
        // Tells the server that card deviceId has been deleted. This runs only after the lock
        // acknowledged the delete command with status 0.
        String url = ApiUrls.DELETE_DOOR_CARD;
        RequestParams entity = new RequestParams(url);
        entity.addBodyParameter("device_id", this.deviceId);
        HttpClient.request(entity, new HttpCallback() {
            @Override
            public void onFinished(String result) {
                dismissProgressDialog();
                showDialog(getString(R.string.key_detail_name_error_network_exception));
            }

            @Override
            public void onSuccess(String result) {
                dismissProgressDialog();
                ApiResponse response = new ApiResponse(result);
                if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {
                    // Success here ends the whole delete flow: dismissing the message returns
                    // RESULT_OK and closes the screen.
                    showDialog(getString(R.string.personal_setting_delete_lock_name_succ)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Intent data = new Intent();
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    });
                } else {
                    showDialog(response.getErrorMsg());
                }
            }
        });
    }

    /**
     * Called from the Bluetooth worker thread, so the Bluetooth-off message goes through
     * postDialog rather than showDialog.
     */
    private boolean checkBluetoothEnabled() {
        boolean isEnabled = BleUtils.isBluetoothEnabled(AppContext.getContext());

        if (!isEnabled) {
            this.postDialog(getString(R.string.ble_not_open_dialog));
            return false;
        }

        return true;
    }

    private void postDialog(final String msg) {
        // The dialog is shown through postDelayed with zero delay rather than called directly from
        // the worker threads. Any exception thrown by showDialog is caught and ignored, so that
        // message is simply not shown.
        postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    showDialog(msg);
                } catch (Exception e) {
                }
            }
        }, 0);
    }
}
