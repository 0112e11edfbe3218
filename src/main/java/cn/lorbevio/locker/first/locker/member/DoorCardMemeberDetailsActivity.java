/*
 * Lets the user rename a door card or delete it, where deletion is a three-step chain: server,
 * then lock over BLE, then server again. onCreate reads the "extra" bundle and looks up the Key;
 * views are wired only when that key exists. Renaming posts UPDATE_NICKNAME and finishes on
 * success. Deleting posts DELETE_FROM_LOCK; its callback decodes the returned "del_command" into
 * delCommand and runs deleteCardOnDevice on a worker thread, which sends it through the BleService
 * bound in onResume. An ack with status 0 then triggers requestDeleteCard, whose success returns
 * RESULT_OK to the caller.
 */
package cn.lorbevio.locker.first.locker.member;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.NetworkUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleAckDelateDoorAck;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.ToastUtils;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

import com.alibaba.fastjson.JSONObject;

import org.xutils.http.RequestParams;

/**
 * 门卡详情修改
 */

public class DoorCardMemeberDetailsActivity extends BaseActivity {
    private View submitButton;
    private String keyId;
    private String reName;
    private Key key;
    private EditText commentEdit;
    /**
     * Set by serviceConnection once the bind from onResume completes and cleared on disconnect;
     * deleteCardOnDevice and onDestroy read it.
     */
    private BleService bleService = null;
    /**
     * True from the first onResume until onDestroy unbinds, so bindService is requested at most
     * once per instance.
     */
    private boolean bound = false;
    private View deleteButton;
    private String doorId;
    private String name;

    /**
     * On connect, scanning is stopped and the service reset, so the later delete starts from the
     * service's reset state rather than a scan left running.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bleService = ((BleService.LocalBinder) service).getService();
            //停止设备扫描
            bleService.stopScan();
            //重置连接
            bleService.reset();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
        }
    };
    /**
     * Handles the rename POST: only the code "HH0000" (compared case-insensitively) counts as
     * success and finishes the activity when its dialog is dismissed; any other code shows the
     * server's message, and onFinished shows a network-check dialog.
     */
    private HttpCallback modifyCallback = new HttpCallback() {
        @Override
        public void onFinished(String error) {
            dismissProgressDialog();
            showDialog("请检查网络是否畅通！");
        }

        @Override
        public void onSuccess(String result) {
            dismissProgressDialog();
            ApiResponse response = new ApiResponse(result);
            if ("HH0000".equalsIgnoreCase(response.getCode())) {
                //修改成功
                showDialog("修改成功！").setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            } else {
                dismissProgressDialog();
                showDialog(response.getMessage());
            }
        }
    };
    /**
     * Raw lock command for deleting this card, decoded from the server's "del_command" string;
     * null until deleteLockCallback succeeds, then read by the BLE worker thread.
     */
    private byte[] delCommand = null;
    /**
     * First step of delete: on success the progress dialog is deliberately left open, because the
     * BLE step continues the same operation and dismisses it itself.
     */
    private HttpCallback deleteLockCallback = new HttpCallback() {
        @Override
        public void onFinished(String error) {
            dismissProgressDialog();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Queued via postDelayed with zero delay instead of being shown inline in
                    // onFinished.
                    showDialog(getString(R.string.key_detail_name_error_network_exception));
                }
            }, 0);
        }

        @Override
        public void onSuccess(String result) {
            ApiResponse response = new ApiResponse(result);
            if ("HH0000".equalsIgnoreCase(response.getCode())) {
                JSONObject data = response.getJson().getJSONObject("data");
                String commandStr = data.getString("del_command");
                delCommand = DateUtils.decode(commandStr);
                LogUtils.debug("command_val:" + delCommand);
                // The BLE exchange blocks while waiting for the ack, so it is started off the
                // callback's thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        deleteCardOnDevice();
                    }
                }).start();
            } else {
                dismissProgressDialog();
                showDialog(response.getMessage());
            }
        }
    };
    /**
     * Last step of delete: on success, dismissing the dialog returns RESULT_OK with "result" = 1
     * and "mDoorId" = doorId, so the caller can tell which door card was removed.
     */
    private HttpCallback deleteCardCallback = new HttpCallback() {
        @Override
        public void onFinished(String error) {
            dismissProgressDialog();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDialog(getString(R.string.key_detail_name_error_network_exception));
                }
            }, 0);
        }

        @Override
        public void onSuccess(String data) {
            dismissProgressDialog();
            ApiResponse response = new ApiResponse(data);
            if ("HH0000".equalsIgnoreCase(response.getCode())) {
                showDialog(getString(R.string.delete_door_ok)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Intent i = new Intent();
                        i.putExtra("result", 1);
                        i.putExtra("mDoorId", doorId);
                        setResult(RESULT_OK, i);
                        finish();
                    }
                });
            } else {
                dismissProgressDialog();
                showDialog(response.getMessage());
            }
        }
    };

    /**
     * The extras come nested in a bundle under "extra"; with a missing keyId or a key KeyManager
     * can't find, the layout is shown but initViews is skipped, so neither button does anything.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_door_card_memeber_details);
        Bundle extra = getIntent().getBundleExtra("extra");
        if (extra != null) {
            keyId = extra.getString("PARAM_KEY_ID");
            doorId = extra.getString("LockerMemeberManagerFragment.DOOR_ID");
            reName = extra.getString("re_name");
            name = extra.getString("NAME");
        }
        if (!TextUtils.isEmpty(keyId)) {
            key = KeyManager.getInstance().findKey(keyId);
        }
        if (key != null) {
            initViews();
        }

    }

    /**
     * Used from the BLE worker thread: the dialog is posted instead of shown directly, and any
     * exception from showDialog is swallowed.
     */
    private void showDelayedDialog(final String msg) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    showDialog(msg);
                } catch (Exception e) {
                    //
                }
            }
        }, 0);
    }

    /**
     * 从设备上删除一卡通
     */
    private void deleteCardOnDevice() {
        // The service is reset before each connect attempt, so every delete starts a new
        // connection.
        bleService.reset();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Result 0 means the lock is ready for commands, 1 means the lock was not found,
                // and any other value is handled as a notification setup failure.
                int connectResult = BleInterface.connect(key.getLockerType(), bleService, key);
                if (connectResult == 0) {//设备准备完成，开始发命令
                    // The lock number is set on BleCmd before sending, so the command targets this
                    // key's lock.
                    BleCmd.setLockerNo(DateUtils.encode(key.getLockerNo()));
                    // The waiter lets this thread block until the ack callback signals or await
                    // gives up.
                    final SyncWaiter waiter = new SyncWaiter();
                    waiter.reset();
                    BleInterface.send(bleService, delCommand, new BleCallback() {
                        @Override
                        public void onDataReceived(String name, byte[] data) {
                            // The ack is parsed for this locker type. Replies that are not a
                            // BleAckDelateDoorAck are ignored and do not release the waiter.
                            BleCmdAck response = BleCmd.parseAck(key.getLockerType(), data);
                            if (response instanceof BleAckDelateDoorAck) {
                                // Only status 0 moves on to the server-side delete; the server
                                // callback then closes the screen.
                                if (response.getStatus() == 0) {
                                    requestDeleteCard();
                                    ToastUtils.show("删除门卡成功");
                                } else {
                                    ToastUtils.show("删除门卡失败" + "-" + "无法找到该门锁" + BleCmd.setOpCardResult(0));
                                    showDelayedDialog("删除门卡失败");
                                }
                                // Signalled only for a delete ack, with true when status is 0.
                                waiter.signal(response.getStatus() == 0);
                            }
                        }
                    });
                    // Only an await result of 0 selects the success text; any other value,
                    // whatever its cause, shows the failure text.
                    int result = waiter.await(30000);
                    String msg = result == 0 ? "删除门卡成功" : "删除门卡失败" + "-" + "无法找到该门锁" + BleCmd.setOpCardResult(0);
                    ToastUtils.show(msg);
                    dismissProgressDialog();
                } else {
                    String msg;
                    if (connectResult == 1) {//找不到设备
                        dismissProgressDialog();
                        msg = "删除门卡失败" + "-" + "无法找到该门锁";
                        StatisticUtil.onEvent(AnalyticsEvents.DELETE_CARD_NO_DEVICE, null);
                        showDelayedDialog(getString(R.string.ble_error_not_found_device));
                    } else {//设置通知失败
                        dismissProgressDialog();
                        msg = "删除门卡失败" + "-" + "设置通知失败";
                        StatisticUtil.onEvent(AnalyticsEvents.DELETE_CARD_INIT_FAILED, null);
                        showDelayedDialog(getString(R.string.ble_error_init_failed));
                    }
                    ToastUtils.show(msg);
                }
                // Dismissed again after every branch, so the progress dialog does not stay open
                // after a failed connect or after a wait that ends without success.
                dismissProgressDialog();
            }
        }).start();
    }

    /**
     * Prefills the name field with reName when it is non-null (even an empty string), otherwise
     * with name.
     */
    public void initViews() {
        setTitle(getString(R.string.memeber_detail_door));
        submitButton = findViewById(R.id.door_submit);
        commentEdit = (EditText) findViewById(R.id.locker_comment);
        deleteButton = findViewById(R.id.door_delete_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitModify();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticUtil.onEvent(AnalyticsEvents.DOOR_DELETE, null);//统计事件
                // The network check comes before any request, so with no network the BLE step is
                // never reached.
                if (!NetworkUtils.isNetworkAvailable(DoorCardMemeberDetailsActivity.this)) {
                    dismissProgressDialog();
                    showDialog(getString(R.string.network_exception));
                    return;
                }
                requestDeleteFromLock();
            }
        });
        if (reName == null) {
            commentEdit.setText(name);
        } else {
            commentEdit.setText(reName);
        }
    }

    /**
     * Type "D" with doorId as the target renames the door card; the field's text is sent as-is,
     * including an empty string.
     */
    public void submitModify() {
        showProgressDialogIntederminate(false);
        String requestUrl = ApiUrls.UPDATE_NICKNAME;
        RequestParams params = new RequestParams(requestUrl);
        params.addBodyParameter("type", "D");
        params.addBodyParameter("to_user_id", doorId);
        params.addBodyParameter("nickname", commentEdit.getText().toString());
        HttpClient.post(params, modifyCallback);
    }

    /**
     * Starts the delete chain; op_type "1" and the lock id from the key go to the server, which
     * answers with the lock command to send.
     */
    public void requestDeleteFromLock() {
        showProgressDialogIntederminate(false);
        String url = ApiUrls.DELETE_FROM_LOCK;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", key.getLockerId());
        params.addBodyParameter("op_type", "1");
        params.addBodyParameter("device_id", doorId);
        HttpClient.post(params, deleteLockCallback);
    }

    /**
     * Opens no progress dialog of its own; it is called from the BLE ack callback after the lock
     * has confirmed removal.
     */
    public void requestDeleteCard() {
        String url = ApiUrls.DELETE_CARD;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("device_id", doorId);
        HttpClient.post(params, deleteCardCallback);
    }

    /**
     * The connect callback is cleared before reset so no BLE callback reaches this finished
     * activity. Unbinding happens whenever a bind was requested.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bleService != null) {
            //所有连接回调都停止执行
            bleService.setConnectCallback(null);
            //重置连接
            bleService.reset();
        }
        if (bound) {
            //unbind service
            unbindService(serviceConnection);
            bound = false;
        }
    }

    /**
     * Binding is requested once, on the first resume, and kept until destroy.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!bound) {
            Intent intent = new Intent(this, BleService.class);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            bound = true;
        }
    }
}
