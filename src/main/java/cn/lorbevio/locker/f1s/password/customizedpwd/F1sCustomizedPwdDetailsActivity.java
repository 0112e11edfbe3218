/*
 * Lets the user rename or delete one customized lock password, identified by a key id, name and
 * password number taken from the launching intent's "extra" bundle. Renaming is a single server
 * call. Deleting is a chain: a Bluetooth check, a server delete request, a fetch of the lock's
 * pending commands, then a background thread that connects to the lock through the bound
 * BleService and sends each command, and finally a server call listing the password ids the lock
 * accepted. The service is bound in onResume and released in onDestroy. After a successful rename
 * or delete, dismissing the success dialog sets RESULT_OK and closes the screen.
 */
package cn.lorbevio.locker.f1s.password.customizedpwd;

import android.app.Activity;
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
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.widget.SafeClickListener;

import com.alibaba.fastjson.JSONArray;

import org.xutils.http.RequestParams;

import java.util.ArrayList;
import java.util.Hashtable;

public class F1sCustomizedPwdDetailsActivity extends BaseActivity {
    private String keyId;
    private Key key;

    /**
     * Starts as the name from the launching bundle and is overwritten with the field's text by
     * checkPwdNameValid, which is the value updatePwdName then sends.
     */
    private String pwdName; // 密码名称
    private String pwdNo; // 密码编号

    private EditText pwdNameEdit;
    private Button saveButton;
    private Button deleteButton;

    /**
     * Holds the service only between onServiceConnected and onServiceDisconnected; sendPwdCommands
     * passes whatever it holds to BleInterface.
     */
    private BleService bleService = null;
    /**
     * Records whether bindService returned true, so onDestroy unbinds only a binding that was
     * actually made.
     */
    private boolean bleBound = false;
    private ServiceConnection bleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Any scan is stopped and the service reset before BleInterface.connect uses it in
            // sendPwdCommands.
            bleService = ((BleService.LocalBinder) service).getService();
            bleService.stopScan();
            bleService.reset();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
        }
    };

    private void initViews() {
        pwdNameEdit = (EditText) findViewById(R.id.et_pwd_name);
        // The name field accepts at most 10 characters.
        EditTextUtil.setMaxLength(pwdNameEdit, 10);
        pwdNameEdit.setText(pwdName);

        saveButton = (Button) findViewById(R.id.btn_save);
        saveButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {
                // Validation runs first because it also copies the edited text into pwdName; an
                // empty name stops here with a prompt.
                if (checkPwdNameValid()) {
                    updatePwdName();
                }
            }
        });

        deleteButton = (Button) findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {
                // Deletion only starts from the confirmation dialog's positive button, through
                // requestPwdDelete.
                showDeleteConfirm();
            }
        });
    }

    /**
     * Lets code on sendPwdCommands' worker thread show a dialog by passing it through this
     * activity's postDelayed with a zero delay. Any exception thrown by showDialog is caught and
     * dropped, so a failed dialog does not break the thread.
     */
    private void showDialogDelayed(final String message) {
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    showDialog(message);
                } catch (Exception e) {
                }
            }
        }, 0);
    }

    /**
     * Reports the ids of passwords whose lock commands were acknowledged, joined with commas.
     * Example: ids "5" and "9" build "5,9," and the last character is cut to give "5,9". An empty
     * list sends nothing; sendPwdCommands handles that case before it calls here.
     */
    private void deletePwds(ArrayList<String> list) {
        if (list.size() > 0) {
            String pwdIds = "";
            for (String id : list) {
                pwdIds += id + ",";
            }
            pwdIds = pwdIds.substring(0, pwdIds.length() - 1);
            if (!TextUtils.isEmpty(pwdIds)) {
                String url = ApiUrls.DELETE_PWD_IDS_URL;
                RequestParams requestParams = new RequestParams(url);
                requestParams.addBodyParameter("pwd_ids", pwdIds);
                HttpClient.send(requestParams, new HttpCallback() {
                    @Override
                    public void onFinished(String response) {
                        dismissProgressDialog();
                        showDialog(getString(R.string.key_detail_name_error_network_exception));
                    }

                    @Override
                    public void onSuccess(String response) {
                        dismissProgressDialog();
                        ApiResponse apiResponse = new ApiResponse(response);
                        // The code treats "HH0000", compared case-insensitively, as server
                        // success; the list screen reloads its passwords when this screen returns
                        // RESULT_OK.
                        if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
                            showDialog(getString(R.string.personal_setting_delete_lock_name_succ)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    Intent intent = new Intent();
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                }
                            });
                        } else {
                            String message = apiResponse.getMessage();
                            showDialog(message);
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs on a new thread because BleInterface.connect and each waiter.await block. Commands go
     * out one at a time: each id gets its own SyncWaiter, and the loop waits up to 30 * 1000 =
     * 30000 ms on it before sending the next command. Hashtable iteration does not keep insertion
     * order, so the lock receives the commands in no fixed order.
     */
    private void sendPwdCommands(final Hashtable<String, byte[]> data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The result picks one of three branches: 0 sends the commands, 1 reports that the
                // lock was not found, and any other value reports an initialisation failure.
                int ret = BleInterface.connect(key.getLockerType(), bleService, key);
                if (ret == 0) {
                    final ArrayList<String> list = new ArrayList<>();
                    for (final String pwdId : data.keySet()) {
                        final SyncWaiter waiter = new SyncWaiter();
                        BleInterface.send(bleService, data.get(pwdId), new BleCallback() {
                            @Override
                            public void onDataReceived(String address, byte[] id) {
                                // The reply is parsed using the lock type stored in
                                // BleInterface.mType.
                                BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, id);

                                if (ack != null) {
                                    LogUtils.debug("i = " + pwdId + "\nack = " + ack
                                            + "\nack.getCmdType() = " + Integer.toHexString(ack.getCmdType())
                                            + "\nack.getStatus() = " + ack.getStatus());
                                }


                                // Only acks with one of the two command types checked here end the
                                // wait, and only a status of 0 counts as success. Any other reply
                                // is ignored, so the waiter keeps waiting until the timeout.
                                if (ack != null && (ack.getCmdType() == 8206 || ack.getCmdType() == 8197)) {
                                    waiter.signal(ack.getStatus() == 0);
                                }
                            }

                            @Override
                            public void onSendFinish(int status) {
                                // A failed send signals failure at once rather than waiting out
                                // the full timeout.
                                if (status != 0)
                                    waiter.signal(false);
                            }
                        });

                        // Only a result of 0 adds the id to the list that is reported to the
                        // server. Any other result leaves it out, and the loop continues with the
                        // next id.
                        int checkRet = waiter.await(30 * 1000);
                        if (checkRet == 0) {
                            list.add(pwdId);
                            LogUtils.debug("id " + pwdId + " 密码添加列表成功");
                        } else {
                            dismissProgressDialog();
                            LogUtils.debug("id " + pwdId + " 密码添加列表失败");
                        }
                    }
                    // If the lock accepted none of the commands, no server call is made and the
                    // user sees the general Bluetooth failure message.
                    if (list.isEmpty()) {
                        dismissProgressDialog();
                        showDialogDelayed(getString(R.string.ble_error_failed));
                        return;
                    }
                    deletePwds(list);
                } else if (ret == 1) {
                    dismissProgressDialog();
                    LogUtils.debug("删除长期密码失败-无法找到该门锁");
                    // When Bluetooth is off, checkBleEnabled shows its own dialog and returns
                    // false, so the not-found message is not also shown.
                    if (!checkBleEnabled())
                        return;

                    showDialogDelayed(getString(R.string.ble_error_not_found_device));
                } else {
                    dismissProgressDialog();
                    LogUtils.debug("删除长期密码失败-其它异常");
                    if (!checkBleEnabled())
                        return;

                    showDialogDelayed(getString(R.string.ble_error_init_failed));
                }
            }
        }).start();
    }

    /**
     * Sends the edited name to the server with password type "6", the lock id and the password
     * number. No Bluetooth traffic is involved.
     */
    private void updatePwdName() {
        showProgressDialogIntederminate(false);

        String url = ApiUrls.UPDATE_PWD_URL;
        RequestParams requestParams = new RequestParams(url);
        requestParams.addBodyParameter("pwd_type", "6");
        requestParams.addBodyParameter("lock_id", key.getLockerId());
        requestParams.addBodyParameter("pwd_no", pwdNo);
        requestParams.addBodyParameter("pwd_user_name", pwdName);
        HttpClient.send(requestParams, new HttpCallback() {
            @Override
            public void onFinished(String response) {
                dismissProgressDialog();
                showDialog(getString(R.string.key_detail_name_error_network_exception));
            }

            @Override
            public void onSuccess(String response) {
                dismissProgressDialog();
                ApiResponse apiResponse = new ApiResponse(response);
                if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
                    showDialog(getString(R.string.personal_setting_change_lock_name_succ)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Intent intent = new Intent();
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    });
                } else {
                    showDialog(apiResponse.getMessage());
                }
            }
        });
    }

    private void showDeleteConfirm() {
        DialogBuilder2 builder = new DialogBuilder2(this);
        builder.setMessage(getString(R.string.delete_pwd_dialog));
        builder.setNegativeButton(R.string.cancel);
        builder.setPositiveButton(R.string.ok);
        builder.setPositiveListener(new DialogBuilder2.DialogClickListener() {
            @Override
            public boolean onClick(@NonNull Dialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction which) {
                // Starts the delete chain; the dialog's own return value is passed back to
                // DialogBuilder2 as true.
                requestPwdDelete();
                return true;
            }
        });
        builder.show();
    }

    /**
     * Checks Bluetooth before contacting the server, because the later steps need it to reach the
     * lock. It then asks the server to delete the password by lock id and number. On success the
     * progress dialog stays open, since fetchPwdCommands and sendPwdCommands continue the same
     * operation.
     */
    private void requestPwdDelete() {
        if (!BleUtils.isBleEnabled(AppContext.getContext())) {
            dismissProgressDialog();
            showDialog(getString(R.string.ble_not_open_dialog));
            return;
        }
        showProgressDialogIntederminate(false);
        String url = ApiUrls.DELETE_PWD_URL;
        RequestParams requestParams = new RequestParams(url);
        requestParams.addBodyParameter("lock_id", key.getLockerId());
        requestParams.addBodyParameter("pwd_no", pwdNo);

        HttpClient.send(requestParams, new HttpCallback() {
            @Override
            public void onFinished(String response) {
                dismissProgressDialog();
                showDialog(getString(R.string.key_detail_name_error_network_exception));
            }

            @Override
            public void onSuccess(String response) {
                ApiResponse apiResponse = new ApiResponse(response);
                if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
                    fetchPwdCommands();
                } else {
                    dismissProgressDialog();
                    showDialog(apiResponse.getMessage());
                }
            }
        });
    }

    /**
     * Fetches the lock's pending commands and maps each element's "id" to its "command_val",
     * converted to bytes by DateUtils.toBytes. If two elements share an id, the later one replaces
     * the earlier command. A missing "data" array is shown as a network error, while a parsing
     * exception is only printed.
     */
    private void fetchPwdCommands() {
        String url = ApiUrls.PWD_COMMANDS_URL;
        RequestParams requestParams = new RequestParams(url);
        requestParams.addBodyParameter("lock_id", key.getLockerId());

        HttpClient.send(requestParams, new HttpCallback() {
            @Override
            public void onFinished(String response) {
                dismissProgressDialog();
                showDialog(getString(R.string.key_detail_name_error_network_exception));
            }

            @Override
            public void onSuccess(String response) {
                ApiResponse apiResponse = new ApiResponse(response);
                if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
                    try {
                        JSONArray jsonArray = apiResponse.getJsonObject().getJSONArray("data");
                        if (jsonArray == null) {
                            dismissProgressDialog();
                            showDialog(getString(R.string.key_detail_name_error_network_exception));
                            return;
                        }
                        Hashtable<String, byte[]> data = new Hashtable<>();
                        for (int i = 0; i < jsonArray.size(); i++) {
                            data.put(jsonArray.getJSONObject(i).getString("id"), DateUtils.toBytes(jsonArray.getJSONObject(i).getString("command_val")));
                            LogUtils.debug("密码 id = " + jsonArray.getJSONObject(i).getString("id") + "指令 = " + DateUtils.toBytes(jsonArray.getJSONObject(i).getString("command_val")));
                        }
                        sendPwdCommands(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    dismissProgressDialog();
                    showDialog(apiResponse.getMessage());
                }
            }
        });
    }

    /**
     * 检查名称是否输入完整
     */
    private boolean checkPwdNameValid() {
        // Reading the field here is a side effect that updatePwdName relies on for the value it
        // sends.
        pwdName = pwdNameEdit.getText().toString();

        if (StringUtils.isEmpty(pwdName)) {
            showDialog(getString(R.string.no_customized_pwd_name_dialog));
            return false;
        }

        return true;
    }

    /**
     * Called from sendPwdCommands' worker thread, so its dialog is shown through
     * showDialogDelayed.
     */
    private boolean checkBleEnabled() {
        if (!BleUtils.isBleEnabled(AppContext.getContext())) {
            showDialogDelayed(getString(R.string.ble_not_open_dialog));
            return false;
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f1s_customized_pwd_details);
        setTitle(R.string.customize_pwd_details);

        // Without this bundle, or without a key found for its id, initViews never runs and the
        // buttons get no listeners.
        Bundle bundle = getIntent().getBundleExtra("extra");
        if (bundle != null) {
            keyId = bundle.getString("PARAM_KEY_ID");
            pwdName = bundle.getString("F1sCustomizedPwdDetailsActivity.NAME");
            pwdNo = bundle.getString("F1sCustomizedPwdDetailsActivity.PWD_NO");

        }

        if (!TextUtils.isEmpty(keyId)) {
            key = KeyManager.getInstance().getKey(keyId);
        }

        if (key != null) {
            initViews();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only resets the BLE service if it is connected; the binding is released whenever one was made.
        if (bleService != null) {
            // The connect callback is cleared before reset so that nothing calls back into this
            // destroyed activity.
            bleService.setConnectCallback(null);
            bleService.reset();
        }
        if (bleBound) {
            unbindService(bleConnection);
            bleBound = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Binds only when no service is held, so resuming after the connection is made does not
        // bind again. BIND_AUTO_CREATE starts the service if it is not already running.
        if (bleService == null) {
            Intent service = new Intent(this, BleService.class);
            if (bindService(service, bleConnection, BIND_AUTO_CREATE)) {
                bleBound = true;
            }
        }
    }
}
