/*
 * Shows one fingerprint of a lock key and lets the user rename it or delete it. Renaming checks
 * the name is not blank, then posts it to the server. Deleting takes a confirm dialog and three
 * steps in turn: get a delete command from the server, send it to the lock over BLE and wait for
 * the ack, then remove the server record. The BLE service is bound in onResume and released in
 * onDestroy. Either success sets F1sFingerListActivity.needRefresh and closes the screen once the
 * success dialog is dismissed.
 */
package cn.lorbevio.locker.f1s.fingerprint;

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
import android.widget.Button;
import android.widget.EditText;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.DialogBuilder2;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.bean.CommandBean;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.DeleteFingerAck;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.EditTextUtil;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.ToastUtils;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

import com.afollestad.materialdialogs.DialogAction;
import com.alibaba.fastjson.JSON;

import org.xutils.http.RequestParams;

public class F1sFingerDetailActivity extends BaseActivity {
    /**
     * Looked up in KeyManager from the passed key id. It stays null when no id arrives or the
     * lookup finds nothing, and then no views or listeners are set up.
     */
    private Key key;
    private String keyId, fingerId;
    private String fingerName;
    private EditText etFingerName;
    private Button btnSave;
    private Button btnDelete;

    /**
     * First step of the delete flow. On success it does not dismiss the progress dialog, because
     * the BLE step and the server delete still follow under it; every failure path dismisses it.
     */
    private HttpCallback deleteCommandCallback = new HttpCallback() {
        @Override
        public void onFinished(String errorInfo) {
            // The failure path ignores errorInfo and always shows the generic network-exception
            // text.
            dismissProgressDialog();
            showDialog(getString(R.string.key_detail_name_error_network_exception));
        }

        @Override
        public void onSuccess(String responseBody) {
            final ApiResponse apiResponse = new ApiResponse(responseBody);
            // The code is compared ignoring case; any other code shows the server's own message.
            if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
                // The response data becomes a CommandBean whose command value is converted by
                // DateUtils.convertCommand before it is sent to the lock.
                CommandBean bean = apiResponse.getData().toJavaObject(CommandBean.class);
                LogUtils.debug("command_val:" + DateUtils.convertCommand(bean.getCommand_val()));
                sendDeleteCommand(bean);

            } else {
                dismissProgressDialog();
                showDialog(apiResponse.getMsg());
            }
        }
    };

    /**
     * Last step of the delete flow, reached only after the lock acked the deletion with status 0;
     * it removes the fingerprint record on the server.
     */
    private HttpCallback deleteFingerCallback = new HttpCallback() {
        @Override
        public void onFinished(String errorInfo) {
            dismissProgressDialog();
            showDialog(getString(R.string.key_detail_name_error_network_exception));
        }

        @Override
        public void onSuccess(String responseBody) {
            dismissProgressDialog();
            final ApiResponse apiResponse = new ApiResponse(responseBody);
            if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
                // The list is flagged and the screen closed only when the success dialog is
                // dismissed, so the user sees the result first.
                showDialog(getString(R.string.personal_setting_delete_lock_name_succ))
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        F1sFingerListActivity.needRefresh = true;
                        finish();
                    }
                });
            } else {
                showDialog(apiResponse.getMsg());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.finger_detail);
        setContentView(R.layout.activity_f1s_finger_details);
        // initData must run first, because initView reads key and fingerName.
        initData();
        if (key != null) {
            initView();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // bleService is non-null only after binding has connected, so the service is reset only in
        // that case. Unbinding happens whenever onResume has bound.
        if (bleService != null) {
            bleService.setConnectCallback(null);
            bleService.reset();
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    private void initData() {
        // Every value comes from the "extra" bundle. Without that bundle the ids stay null, and an
        // empty keyId skips the key lookup.
        Bundle bundle = this.getIntent().getBundleExtra("extra");
        if (bundle != null) {
            keyId = bundle.getString("PARAM_KEY_ID");
            fingerId = bundle.getString("FINGER_ID");
            fingerName = bundle.getString("FINGER_NAME");
        }
        if (!TextUtils.isEmpty(keyId)) {
            key = KeyManager.getInstance().getKey(keyId);
        }
    }

    /**
     * Runs on a new thread because BleInterface.connect and SyncWaiter.waitFor block. It expects
     * bleService to be bound, which happens only after onResume's bind connects. A connect result
     * of 0 proceeds, 1 is reported as lock not found, and any other value as init failure.
     */
    private void sendDeleteCommand(final CommandBean bean) {
        // Runs on the calling thread before the worker starts, so connect begins from a reset
        // service.
        bleService.reset();
        new Thread(new Runnable() {
            @Override
            public void run() {
                int finalFlag = BleInterface.connect(
                        key.getLockerType(), bleService, key);
                if (finalFlag == 0) {
                    // The lock number is stored on BleCmd before the send.
                    BleCmd.setLockNo(DateUtils.convertLockerNo(key.getLockerNo()));
                    final SyncWaiter waiter = new SyncWaiter();
                    waiter.reset();
                    BleInterface.send(bleService, DateUtils.convertCommand(bean.getCommand_val()),
                            new BleCallback() {
                        @Override
                        public void onDataReceived(String mac, byte[] data) {
                            // The ack is parsed with BleInterface.mType. Acks of other types are
                            // ignored, so the waiter keeps waiting for a DeleteFingerAck or the
                            // timeout.
                            BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                            if (ack instanceof DeleteFingerAck) {
                                // Status 0 moves on to the server delete; the progress dialog
                                // stays up until deleteFingerCallback ends it.
                                if (ack.getStatus() == 0) {
                                    LogUtils.debug("删除指纹成功");
                                    deleteFinger();
                                } else {
                                    ToastUtils.show("删除指纹失败 门锁应答解析失败" + BleCmd
                                            .setOpCardResult(0));
                                    showDialogOnUi(getString(R.string.finger_delete_fail));
                                    dismissProgressDialog();
                                }
                                // The waiter is notified for both outcomes, so a failed ack is not
                                // also reported as a timeout below.
                                waiter.notifyResult(ack.getStatus() == 0);
                            }
                        }
                    });
                    // Waits up to 30000 ms (30 s) for the ack. A timeout is reported as a failed
                    // send; a failed ack has shown its dialog already.
                    if (waiter.waitFor(30000) == 1) {
                        ToastUtils.show("发送删除指纹指令失败 "
                                + BleCmd.setOpCardResult
                                (0));
                        dismissProgressDialog();
                        showDialogOnUi(getString(R.string.finger_delete_fail));
                    }

                } else if (finalFlag == 1) {
                    ToastUtils.show("发送删除指纹指令失败-无法找到该门锁");
                    dismissProgressDialog();
                    StatisticUtil.onEvent(AnalyticsEvents.BLE_DEVICE_NOT_FOUND, null);
                    showDialogOnUi(getString(R.string.ble_error_not_found_device));
                } else {
                    ToastUtils.show("发送删除指纹指令失败-设置通知失败");
                    dismissProgressDialog();
                    StatisticUtil.onEvent(AnalyticsEvents.BLE_INIT_FAILED, null);
                    showDialogOnUi(getString(R.string.ble_error_init_failed));
                }
            }
        }).start();
    }

    /**
     * Called from the BLE worker thread. It wraps showDialog in a runnable posted with zero delay
     * instead of calling showDialog directly.
     */
    private void showDialogOnUi(final String msg) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                showDialog(msg);
            }
        }, 0);
    }

    private void initView() {
        etFingerName = (EditText) findViewById(R.id.et_finger_name);
        // Names longer than 10 characters cannot be typed; the initial text is set after the
        // limit.
        EditTextUtil.setMaxLength(etFingerName, 10);
        etFingerName.setText(fingerName);
        btnSave = (Button) findViewById(R.id.btn_save);
        btnDelete = (Button) findViewById(R.id.btn_delete);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank names are rejected with a tip dialog, so saveFingerName only runs for a
                // non-blank name.
                if (checkFingerName()) {
                    saveFingerName();
                }
            }
        });
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConfirmDialog();
            }
        });
    }

    private void showDeleteConfirmDialog() {
        DialogBuilder2 builder = new DialogBuilder2(this);
        builder.setContent(getString(R.string.finger_delete_dialog_tip));
        builder.setNegativeText(R.string.cancel);
        builder.setPositiveText(R.string.confirm);
        builder.setOnPositiveClickListener(new DialogBuilder2.DialogClickListener() {

            @Override
            public boolean onClick(@NonNull Dialog dialog,
                    @NonNull DialogAction which) {
                // Confirming starts the delete flow.
                requestDeleteCommand();
                return true;
            }
        });
        builder.show();
    }

    private void requestDeleteCommand() {
        // This progress dialog stays up through the server command request, the BLE exchange and
        // the server delete, unless a step fails.
        showProgressDialogIntederminate(false);
        String url = ApiUrls.FINGER_OPERATION_COMMAND;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", key.getLockerId());
        params.addBodyParameter("op_type", "1");
        params.addBodyParameter("device_id", fingerId);
        HttpClient.request(params, deleteCommandCallback);
    }

    private void deleteFinger() {
        String url = ApiUrls.DELETE_FINGER;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("device_id", fingerId);
        HttpClient.request(params, deleteFingerCallback);
    }

    /**
     * Posts the edited name for this fingerprint id. A successful save flags the list for reload
     * and closes the screen once the dialog is dismissed.
     */
    private void saveFingerName() {
        showProgressDialogIntederminate(false);
        String url = ApiUrls.MODIFY_FINGER_NAME;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("device_id", fingerId);
        params.addBodyParameter("name", etFingerName.getText().toString());
        HttpClient.request(params, new HttpCallback() {
            @Override
            public void onFinished(String errorInfo) {
                dismissProgressDialog();
                showDialog(getString(R.string.key_detail_name_error_network_exception));
            }

            @Override
            public void onSuccess(String responseBody) {
                dismissProgressDialog();
                final ApiResponse apiResponse = new ApiResponse(responseBody);
                if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
                    showDialog(getString(R.string.personal_setting_change_lock_name_succ))
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            F1sFingerListActivity.needRefresh = true;
                            finish();
                        }
                    });
                } else {
                    showDialog(apiResponse.getMsg());
                }
            }
        });
    }

    private boolean checkFingerName() {
        // A name made only of whitespace counts as blank.
        if (StringUtils.isBlank(etFingerName.getText().toString())) {
            showDialog(getString(R.string.no_finger_name_tip));
            return false;
        }
        return true;

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Binds only while no service is held. serviceBound is set at the bind call, before the
        // connection arrives, so onDestroy unbinds even if it never connects.
        if (bleService == null) {
            Intent intent = new Intent(F1sFingerDetailActivity.this, BleService.class);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    /**
     * Null until onServiceConnected runs and again after a disconnect; sendDeleteCommand and
     * onDestroy use it directly.
     */
    private BleService bleService = null;
    private boolean serviceBound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On connect the service is stored, its scan stopped and its state reset, so a delete
            // starts from an idle service.
            bleService = ((BleService.LocalBinder) service).getService();
            bleService.stopScan();
            bleService.reset();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing it lets the next onResume bind again.
            bleService = null;
        }
    };
}
