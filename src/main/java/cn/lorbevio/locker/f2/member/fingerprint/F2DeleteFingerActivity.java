/*
 * Deletes one fingerprint from a lock in three stages: a confirmation dialog on the delete row
 * leads to a server request that returns a hex command and a device id; the command is then
 * written to the lock over Bluetooth from a worker thread; and a successful lock reply is reported
 * back to the server, which finishes the screen with RESULT_OK. The bound BleService is shared
 * between the UI and that worker thread. sendDeleteCommand uses it directly, so it relies on the
 * binding made in onResume having connected, and onDestroy resets the service and unbinds. The
 * lock and fingerprint come from the launch extras read in onCreate.
 */
package cn.lorbevio.locker.f2.member.fingerprint;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.dialog.DialogInfo;
import cn.lorbevio.base.utils.dialog.DialogOptions;
import cn.lorbevio.locker.GoPlusApplication;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.http.ApiCallback;
import cn.lorbevio.locker.api.http.ApiResult;
import cn.lorbevio.locker.api.http.HttpClient;
import cn.lorbevio.locker.bean.CommandBean;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.DeleteFingerAck;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.inputs.BleUtils;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.utils.JsonUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.ToastUtils;
import cn.lorbevio.locker.widget.SafeClickListener;

import com.afollestad.materialdialogs.DialogAction;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

public class F2DeleteFingerActivity extends BaseActivity {

    private LinearLayout deleteLayout;
    //服务器返回需要发送的指令
    private byte[] commandBytes = null;

    /**
     * Fingerprint id from the launch extras. It is sent to the server as device_id in the command
     * request, unlike deviceId, which comes back in the server's reply.
     */
    private String fingerPrintId;
    /**
     * Lock record looked up in KeyManager by keyId. It stays null when the extras carry no key id,
     * and both requests and the Bluetooth connect dereference it.
     */
    private Key key;
    private String keyId;
    //设备id
    private String deviceId;

    /**
     * Set on connect and cleared on disconnect; it is read from the worker thread in
     * sendDeleteCommand.
     */
    BleService bleService = null;
    /**
     * True once bindService has reported success, so onDestroy unbinds only a binding that was
     * made.
     */
    private boolean serviceBound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on the service handing back its LocalBinder. Stopping the scan and
            // resetting leaves this screen with an idle service.
            BleService.LocalBinder binder = (BleService.LocalBinder)service;
            bleService = binder.getService();
            bleService.stopScan();
            bleService.reset();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
        }
    };

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f2_delete_finger);
        initData();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the connect callback and resets the service so no connection started here
        // outlives the screen.
        if (bleService != null) {
            bleService.setConnectCallback(null);
            bleService.reset();
        }
        // Unbinds whenever onResume made a binding, even if no connection was delivered.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binds only while no service is held. The |= keeps serviceBound true if a later rebind
        // attempt fails after an earlier one succeeded.
        if (bleService == null) {
            Intent gattServiceIntent = new Intent(this, BleService.class);
            serviceBound |= bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void initData() {
        // Either extra may be missing; key is looked up only for a non-empty key id.
        Bundle extras = getExtra();
        if(extras != null){
            keyId = extras.getString("PARAM_KEY_ID");
            fingerPrintId = extras.getString("BUNDLE_FINGER_PRINT_ID");
        }
        if(!TextUtils.isEmpty(keyId)){
            key = KeyManager.getInstance().getKey(keyId);
        }
    }

    /**
     * Defers the dialog through postDelayed with zero delay, so the worker thread can request it
     * too. Any exception thrown while showing it is caught and dropped.
     */
    private void showDelayedDialog(final String message) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    showGoPlusDialog(message);
                } catch (Exception e) {
                }
            }
        }, 0);
    }

    private void initViews(){
        deleteLayout = (LinearLayout) findViewById(R.id.ll_delete_finger);
        deleteLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View view) {
                showGoPlusDialog(getString(R.string.delete_finger), getString(R.string.delete_finger_hint),
                        getString(R.string.confirm), getString(R.string.cancel), new DialogOptions.DialogButtonCallback() {
                            @Override
                            public boolean onClick(@NonNull DialogInfo dialogInfo, @NonNull DialogAction which) {
                                // Only the positive button starts the deletion; the callback
                                // returns true for every button.
                                if(DialogAction.POSITIVE.equals(which)){
                                    requestDeleteFinger();
                                }
                                return true;
                            }
                        },true);
            }
        });
    }

    /**
     * 请求服务器，返回给手机端需要发送的指令
     */
    private void requestDeleteFinger(){
        // The progress dialog stays up through both the server request and the Bluetooth exchange;
        // each ending path dismisses it.
        showProgressDialogIntederminate(false);

        Map<String, String> params = new HashMap<>();
        // op_type is the literal 1 and device_id carries the fingerprint id; key must be non-null
        // at this point.
        params.put("lock_id", key.getKeyId());
        params.put("op_type", "1");
        params.put("device_id", fingerPrintId);

        HttpClient.post(ApiUrls.F2_FINGER_COMMAND, params, new ApiCallback<ApiResult>() {
            @Override
            public void onSuccess(Response<ApiResult> response) {
                Gson gson = JsonUtils.getGson();
                // The generic data payload is serialised back to JSON and parsed again to map it
                // into CommandBean. A null bean stops the flow without contacting the lock.
                CommandBean cmd = gson.fromJson(gson.toJson(response.body().getData()), CommandBean.class);
                if(cmd != null) {
                    // The hex string becomes the raw bytes written to the lock; the device id is
                    // kept for notifyServerDeleted.
                    commandBytes = DateUtils.hexToBytes(cmd.getCommand_val());
                    deviceId = cmd.getDevice_id();
                    sendDeleteCommand();
                }
            }

            @Override
            public void onFinished(String error) {
                dismissProgressDialog();
                showToast(error);
            }
        });
    }
    /**
     * 发送删除指纹指令
     *
     */
    private void sendDeleteCommand(){
        // Resets the service before connecting. Connect and the reply wait both block, which is
        // why they run on a separate thread.
        bleService.reset();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The branches below treat 0 as connected, 1 as the lock not being found, and any
                // other value as a notification setup failure, judging by their messages.
                int res = BleInterface.connect(key.getLockerType(), bleService, key);
                if(res == 0){
                    // Addresses the command to the lock number parsed from the key before it is
                    // sent.
                    BleCmd.setTargetLocker(DateUtils.parseLockerNo(key.getLockerNo()));
                    // The BLE callback signals this waiter so the worker thread can block until a
                    // reply arrives.
                    final SyncWaiter s = new SyncWaiter();
                    s.reset();
                    BleInterface.send(bleService, commandBytes, new BleCallback() {
                        @Override
                        public void onDataReceived(String mac, byte[] response) {
                            BleCmdAck ack = BleCmd.parse(BleInterface.mType, response);
                            // Only an DeleteFingerAck finishes the exchange. Other replies are
                            // ignored and the wait keeps going.
                            if(ack instanceof DeleteFingerAck){
                                // Status 0 means the lock deleted the fingerprint. The server is
                                // told next, and that call's success path closes the screen.
                                if(ack.getStatus() == 0){
                                    ToastUtils.show("删除指纹成功");
                                    notifyServerDeleted();
                                }else{
                                    ToastUtils.show("删除指纹失败 " + "门锁应答解析失败" + BleCmd.setOpCardResult(0));
                                    showDelayedDialog(getString(R.string.finger_delete_fail));
                                    dismissProgressDialog();
                                }
                                // Wakes the waiting thread only after the server call or failure
                                // dialog has been started.
                                s.notifyResult(ack.getStatus() == 0);
                            }
                        }
                    });
                    // Waits up to 30 000 ms (30 s) for the lock's reply. A timeout is treated as
                    // a failed send; a failed reply has shown its dialog already.
                    if(s.waitFor(30000) == 1) {
                        ToastUtils.show("发送删除指纹指令失败 " + BleCmd.setOpCardResult(0));
                        dismissProgressDialog();
                        showDelayedDialog(getString(R.string.finger_delete_fail));
                    }
                }else if(res == 1){
                    ToastUtils.show("发送删除指纹指令失败-无法找到该门锁");

                    dismissProgressDialog();
                    // When Bluetooth is off, checkBleEnabled shows its own dialog and the
                    // not-found dialog is skipped; the same holds in the other failure branch.
                    if (!checkBleEnabled()) {
                        return;
                    }
                    showDelayedDialog(getString(R.string.ble_error_not_found_device));
                }else{
                    ToastUtils.show("发送删除指纹指令失败-设置通知失败");

                    dismissProgressDialog();
                    if (!checkBleEnabled()) {
                        return;
                    }
                    showDelayedDialog(getString(R.string.ble_error_init_failed));
                }
            }
        }).start();
    }
    /**
     * 通知服务器手机已删除指纹
     */
    private void notifyServerDeleted() {
        // Reports the deletion using the device id from the command reply. On success it hides the
        // progress dialog, shows the success toast through the application context, and returns
        // RESULT_OK with an empty intent.
        Map<String, String> params = new HashMap<>();
        params.put("device_id", deviceId);
        HttpClient.post(ApiUrls.DELETE_FINGER, params, new ApiCallback<ApiResult>() {
            @Override
            public void onSuccess(Response<ApiResult> response) {
                dismissProgressDialog();
                Toast.makeText(GoPlusApplication.getContext(), R.string.delete_finger_succ, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                finish();
            }

            @Override
            public void onFinished(String error) {
                dismissProgressDialog();
                showToast(error);
            }
        });
    }
    /**
     * Returns false and queues the Bluetooth-off dialog when Bluetooth is disabled; otherwise
     * returns true.
     */
    private boolean checkBleEnabled() {
        if (!BleUtils.isBleEnabled(AppContext.getContext())) {
            showDelayedDialog(getString(R.string.ble_not_open_dialog));
            return false;
        }
        return true;
    }
}
