/*
 * Deletes a door card from a lock after the user confirms. The server is asked for a delete
 * command, the command is sent to the lock over Bluetooth, and a successful lock reply is reported
 * back to the server before the screen closes with RESULT_OK. Each step starts the next from its
 * success callback, and failures dismiss the progress dialog and show a toast or dialog. The
 * server response supplies both the command bytes and the device id used in the final report,
 * which are kept in fields between steps. The BleService reference comes from the binding made in
 * onResume.
 */
package cn.lorbevio.locker.f2.member.doorcard;

import android.content.ComponentName;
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
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.dialog.DialogInfo;
import cn.lorbevio.base.utils.dialog.DialogOptions;
import cn.lorbevio.locker.GoPlusApplication;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.http.ApiCallback;
import cn.lorbevio.locker.api.http.ApiResult;
import cn.lorbevio.locker.api.http.HttpClient;
import cn.lorbevio.locker.bean.DeleteDeviceBean;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleAckDelateDoorAck;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.inputs.BleUtils;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.utils.JsonUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.widget.SafeClickListener;

import com.afollestad.materialdialogs.DialogAction;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

public class F2DeleteDoorCardActivity extends BaseActivity {
    private String keyId;
    private Key key;
    private String doorCardId;
    private LinearLayout deleteLayout;
    private String deviceId;
    private byte[] commandBytes = null;
    private BleService bleService = null;
    private boolean serviceBound = false;
    /**
     * Fills bleService once the bind from onResume connects, stopping any scan and resetting the
     * service before it is used.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            bleService = ((BleService.LocalBinder) rawBinder).getService();
            bleService.stopScan();
            bleService.reset();
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            bleService = null;
        }
    };

    /**
     * Shows the dialog from a posted runnable, so the Bluetooth thread and the BLE callbacks can
     * call it; exceptions raised while showing it are swallowed.
     */
    private void showGoPlusDialogDelayed(final String message) {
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

    /**
     * Arguments come from BaseActivity's getExtra. The key stays null when the id is empty or no
     * stored key matches it.
     */
    private void readArguments() {
        Bundle extra = getExtra();
        if (extra != null) {
            keyId = extra.getString("PARAM_KEY_ID");
            doorCardId = extra.getString("BUNDLE_DOOR_CARD_ID");
        }
        if (!TextUtils.isEmpty(keyId)) {
            key = KeyManager.getInstance().findKey(keyId);
        }
    }

    private void bindDeleteButton() {
        deleteLayout = (LinearLayout) findViewById(R.id.ll_delete);
        deleteLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {
                showGoPlusDialog(getString(R.string.delete_door), getString(R.string.delete_card_hint), getString(R.string.confirm), getString(R.string.cancel), new DialogOptions.DialogButtonCallback() {
                    @Override
                    public boolean onClick(@NonNull DialogInfo dialog, @NonNull DialogAction action) {
                        // Only the positive button starts the delete; every other action just
                        // closes the dialog.
                        if (DialogAction.POSITIVE.equals(action)) {
                            requestDeleteCard();
                        }
                        return true;
                    }
                }, true);
            }
        });
    }

    /**
     * Sends op_type 1 with the card id from BUNDLE_DOOR_CARD_ID. The progress dialog shown here
     * stays up through the Bluetooth step and the final report.
     */
    private void requestDeleteCard() {
        showProgressDialogIntederminate(false);
        Map<String, String> params = new HashMap<>();
        params.put("lock_id", key.getLockerId());
        params.put("op_type", "1");
        params.put("device_id", doorCardId);
        HttpClient.post(ApiUrls.DELETE_DOOR_CARD, params, new ApiCallback<ApiResult>() {
            @Override
            public void onError(String message) {
                dismissProgressDialog();
                showToast(message);
            }

            @Override
            public void onSuccess(Response<ApiResult> response) {
                Gson gson = JsonUtils.getGson();
                // Converts the response data to DeleteDeviceBean by writing it to JSON with Gson
                // and parsing that JSON back.
                DeleteDeviceBean bean = gson.fromJson(gson.toJson(response.body().getData()), DeleteDeviceBean.class);
                if (bean != null) {
                    commandBytes = DateUtils.parseHex(bean.getCommand_val());
                    // The device id from this response, not doorCardId, is what
                    // reportDeleteToServer sends later.
                    deviceId = bean.getDevice_id();
                    startBleDelete();
                } else {
                    // A null bean only dismisses the dialog, with no message shown.
                    dismissProgressDialog();
                }
            }
        });
    }

    /**
     * Resets the service, then connects and sends on a new thread, which blocks for up to 30 s
     * waiting for the lock's reply.
     */
    private void startBleDelete() {
        bleService.reset();
        new Thread(new Runnable() {
            @Override
            public void run() {
                int errorCode = BleInterface.connect(key.getLockerType(), bleService, key);
                // A connect result of 0 sends the command. 1 shows the not-found dialog and any
                // other value the init-failed dialog, each replaced by the Bluetooth-off dialog
                // when Bluetooth is off.
                switch (errorCode) {
                    case 0:
                        BleCmd.setLockerAddress(DateUtils.toLockerBytes(key.getLockerNo()));
                        final SyncWaiter waiter = new SyncWaiter();
                        waiter.begin();
                        BleInterface.send(bleService, commandBytes, new BleCallback() {
                            @Override
                            public void onDataReceived(String uuid, byte[] data) {
                                BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                                if (ack != null) {
                                    LogUtils.d("ack = " + ack + "\nack.getCmdType() = " + Integer.toHexString(ack.getCmdType()) +
                                            "\nack.getStatus() = " + ack.getStatus());
                                }
                                // Only a BleAckDelateDoorAck with status 0 counts as success. Any other
                                // ack, including null, shows the error dialog.
                                if (ack != null && ack instanceof BleAckDelateDoorAck && ack.getStatus() == 0) {
                                    // The server report starts before the waiter completes; its
                                    // own callbacks dismiss the dialog and finish the screen.
                                    reportDeleteToServer();
                                    waiter.complete(ack.getStatus() == 0);
                                    return;
                                }
                                byte[] command = BleCmd.setOpCardResult(0x00);
                                LogUtils.d("F2 删除门卡失败 = " + command);
                                waiter.complete(false);
                            }
                        });
                        // A non-zero result from waitFor shows the delete error dialog.
                        if (waiter.waitFor(30000) != 0) {
                            dismissProgressDialog();
                            showGoPlusDialogDelayed(getString(R.string.del_f1s_door_card_error_dialog));
                        }
                        break;
                    case 1:
                        dismissProgressDialog();
                        LogUtils.d("F2 删除门卡失败-无法找到该门锁");
                        if (checkBleEnabled()) {
                            showGoPlusDialogDelayed(getString(R.string.ble_error_not_found_device));
                        }
                        break;
                    default:
                        dismissProgressDialog();
                        LogUtils.d("F2 删除门卡失败-其它异常");
                        if (checkBleEnabled()) {
                            showGoPlusDialogDelayed(getString(R.string.ble_error_init_failed));
                        }
                }
            }
        }).start();
    }

    /**
     * Returns true when Bluetooth is on. Otherwise it shows the not-open dialog itself and returns
     * false, so callers skip their own dialog.
     */
    private boolean checkBleEnabled() {
        if (!BleUtils.isBluetoothEnabled(AppContext.getInstance())) {
            showGoPlusDialogDelayed(getString(R.string.ble_not_open_dialog));
        } else {
            return true;
        }
        return false;
    }

    /**
     * On success it shows the toast through the application context and finishes with RESULT_OK;
     * on error the screen stays open and shows the server's message.
     */
    public void reportDeleteToServer() {
        Map<String, String> map = new HashMap<>();
        map.put("device_id", deviceId);
        HttpClient.post(ApiUrls.REPORT_DELETE_CARD, map, new ApiCallback<ApiResult>() {
            @Override
            public void onError(String message) {
                dismissProgressDialog();
                showToast(message);
            }

            @Override
            public void onSuccess(Response<ApiResult> response) {
                dismissProgressDialog();
                Toast.makeText(GoPlusApplication.getContext(), R.string.delete_card_succ, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f2_delete_door_card);
        readArguments();
        bindDeleteButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds if the service was bound. When a service connection was delivered, the connect
        // callback is cleared and the service reset first.
        if (bleService != null) {
            bleService.setConnectCallback(null);
            bleService.reset();
        }
        if (serviceBound) {
            unbindService(serviceConnection);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binds while no service has been delivered yet. bleService is set only in
        // onServiceConnected, and serviceBound is set once bindService has been called.
        if (bleService == null) {
            Intent gattServiceIntent = new Intent(this, BleService.class);
            bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }
}
