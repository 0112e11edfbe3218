/*
 * Adds a door card to a lock in four stages that chain through callbacks. First a server request
 * returns an authorisation command, which is then sent to the lock over Bluetooth. The lock is
 * then polled until it reports a swiped card, and the card is reported to the server before the
 * result is confirmed back to the lock. Each stage starts the next only on success; a failure
 * dismisses the progress dialog and shows a toast or dialog, which ends the chain. Every Bluetooth
 * step uses the BleService bound in onResume and the static locker address in BleCmd; the sends
 * wait on worker threads, and polling runs on its own Looper thread.
 */
package cn.lorbevio.locker.f2.member.doorcard;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.http.ApiCallback;
import cn.lorbevio.locker.api.http.ApiResult;
import cn.lorbevio.locker.api.http.HttpClient;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.CardSwipeAck;
import cn.lorbevio.locker.ble.cmd.ack.AuthKeyAck;
import cn.lorbevio.locker.ble.cmd.ack.BleSetAddDoorAck;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.f1s.fingerprint.F1sAddFingerActivity;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.inputs.BleUtils;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.ToastUtils;

import com.alibaba.fastjson.JSONObject;

import org.xutils.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

public class F2AddDoorCardActivity extends BaseActivity {
    private View submitButton;
    private String keyId;
    private Key key;
    private String deviceUserId;
    private Handler handler;
    /**
     * Milliseconds, 2000. It is the pause before the first polling query and between later
     * queries, and also the divisor that turns the overall polling timeout into a retry limit.
     */
    private int retryDelay = 2 * 1000;
    private BleService bleService = null;
    /**
     * Fills bleService when the bind made in onResume connects, stopping any scan and resetting
     * the service before a command uses it. Clearing it on disconnect makes the next onResume bind
     * again.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            bleService = ((BleService.LocalBinder) rawBinder).getService();
            bleService.stopScan();
            bleService.reset();
        }

        public void onServiceDisconnected(ComponentName classname) {
            bleService = null;
        }
    };
    private boolean serviceBound = false;
    private String sessionId = null;
    /**
     * Hex-decoded command_val from the authorisation response, read later by the worker thread in
     * sendAddCardCommand.
     */
    private byte[] commandBytes = null;
    /**
     * Captured when the activity object is created, in milliseconds, and sent as auth_time_start;
     * auth_time_end comes from the key.
     */
    long startTime = System.currentTimeMillis();
    private HttpCallback requestCallback = new HttpCallback() {
        @Override
        public void onFinished(String result) {
            // Whenever HttpCallback calls this, it dismisses the progress dialog and shows the
            // network-exception toast.
            dismissProgressDialog();
            showToast(getString(R.string.key_detail_name_error_network_exception));
        }

        @Override
        public void onSuccess(String result) {
            ApiResponse apiResponse = new ApiResponse(result);
            // Only code HH0000 goes on to the Bluetooth stage; any other code shows the server's
            // message and stops the chain.
            if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
                JSONObject data = apiResponse.getJson().getJSONObject("data");
                // Stored in the field rather than passed, because sendAddCardCommand reads it from
                // its worker thread.
                commandBytes = DateUtils.parseHex(data.getString("command_val"));
                LogUtils.d("command_val:" + commandBytes);
                sendAddCardCommand();
            } else {
                dismissProgressDialog();
                showToast(apiResponse.getMessage());
            }
        }
    };
    /**
     * Starts at 1 and is set back to 1 each time polling starts and when polling gives up.
     */
    private int retryCount = 1;

    private void logAddDoorAck(AuthKeyAck ack) {
        LogUtils.d("BleGetAddDoorAck:" + ack.getResult() + " , " + ack.getKey() + " , " + ack.getPwdNo() + " , " + ack.getCardKey());
    }

    /**
     * Shows the dialog from a posted runnable, so the connect thread and the BLE callbacks can
     * both call it; any exception raised while showing it is swallowed.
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
     * Needs commandBytes set and bleService bound. If Bluetooth is off, it stops here with a
     * toast; otherwise the blocking connect and send run on a new thread, not the caller's.
     */
    private void sendAddCardCommand() {
        if (!BleUtils.isBluetoothEnabled(AppContext.getInstance())) {
            dismissProgressDialog();
            showToast(getString(R.string.ble_not_open_dialog));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The connect result picks the branch: 0 sends the command, 1 shows the not-found
                // dialog, and any other value shows the init-failed dialog. In the last two cases,
                // checkBleEnabled shows the Bluetooth-off dialog instead if Bluetooth is off.
                int errorCode = BleInterface.connect(key.getLockerType(), bleService, key);
                switch (errorCode) {
                    case 0:
                        // The lock address is static state in BleCmd, set from this key's locker
                        // number before each send to the lock.
                        BleCmd.setLockerAddress(DateUtils.toLockerBytes(key.getLockerNo()));
                        final SyncWaiter waiter = new SyncWaiter();
                        waiter.begin();
                        BleInterface.send(bleService, commandBytes, new BleCallback() {
                            @Override
                            public void onDataReceived(String uuid, byte[] data) {
                                BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                                // Acks of any other type are ignored, so the waiter keeps waiting.
                                if (ack instanceof CardSwipeAck) {
                                    if (ack.getStatus() == 0) {
                                        LogUtils.d("发送添加门卡指令成功，等待添加门卡");
                                        // Status 0 means the lock accepted the command; polling
                                        // starts retryDelay (2 s) later on its own thread.
                                        postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                startPolling();
                                            }
                                        }, retryDelay);
                                    } else {
                                        dismissProgressDialog();
                                        showGoPlusDialogDelayed(getString(R.string.add_door_card_error_dialog));
                                    }
                                    waiter.complete(ack.getStatus() == 0);
                                }
                            }
                        });
                        // Waits up to 30 s for an CardSwipeAck. A timeout is treated as failure;
                        // a failed ack has shown its dialog already.
                        if (waiter.waitFor(30000) == 1) {
                            dismissProgressDialog();
                            showGoPlusDialogDelayed(getString(R.string.add_door_card_error_dialog));
                        }
                        break;
                    case 1:
                        dismissProgressDialog();
                        if (checkBleEnabled()) {
                            showGoPlusDialogDelayed(getString(R.string.ble_error_not_found_device));
                        }
                        LogUtils.d("添加门卡失败-无法找到该门锁");
                        break;
                    default:
                        dismissProgressDialog();
                        if (checkBleEnabled()) {
                            showGoPlusDialogDelayed(getString(R.string.ble_error_init_failed));
                        }
                        LogUtils.d("添加门卡失败-其它异常");
                }
            }
        }).start();
    }

    /**
     * Returns true when Bluetooth is on. When it is off, this shows the not-open dialog itself and
     * returns false, so the caller skips its own dialog.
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
     * Called from onCreate only when the key was found. requestAddCard's only call in this code is
     * from this button, so there the key is non-null.
     */
    public void initViews() {
        submitButton = findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestAddCard();
            }
        });
    }

    /**
     * Sends the op-card result to the lock and blocks the calling thread for up to 30 s waiting
     * for a BleSetAddDoorAck. On status 0 it dismisses the dialog, then posts the success toast,
     * sets RESULT_OK and finishes.
     */
    public void sendOpCardResult(int result) {
        final SyncWaiter waiter = new SyncWaiter();
        byte[] command = BleCmd.setOpCardResult(result);
        waiter.begin();
        BleInterface.send(bleService, command, new BleCallback() {
            @Override
            public void onDataReceived(String uuid, byte[] data) {
                BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                // A null ack or one of another type only dismisses the dialog; it doesn't complete
                // the waiter, so waitFor keeps waiting.
                if (ack == null || !(ack instanceof BleSetAddDoorAck)) {
                    dismissProgressDialog();
                    return;
                }
                // A BleSetAddDoorAck with a non-zero status neither dismisses the dialog nor
                // completes the waiter, so the outcome rests on waitFor.
                if (ack.getStatus() == 0) {
                    dismissProgressDialog();
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getString(R.string.add_pwd_succ));
                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }, 0);
                    waiter.complete(ack.getStatus() == 0);
                }
            }
        });
        // A non-zero result from waitFor shows the add-card error dialog.
        if (waiter.waitFor(30000) != 0) {
            dismissProgressDialog();
            showGoPlusDialogDelayed(getString(R.string.add_door_card_error_dialog));
        }
    }

    /**
     * Called only after the lock reports a read card. The server call carries the card key and
     * pwd_no from that AuthKeyAck.
     */
    public void reportAddedCard(long cardKey, long pwdNo) {
        Map<String, String> params = new HashMap<>();
        params.put("lock_id", key.getLockerId());
        params.put("key", "" + cardKey);
        params.put("pwd_no", "" + pwdNo);
        // deviceUserId comes from BUNDLE_USER_ID and is null when the intent carried no such
        // extra.
        params.put("device_user_id", deviceUserId);
        HttpClient.post(ApiUrls.ADD_DOOR_CARD, params, new ApiCallback<ApiResult>() {
            @Override
            public void onError(String message) {
                dismissProgressDialog();
                showToast(message);
            }

            @Override
            public void onSuccess(Response<ApiResult> response) {
                // Server success moves on to the lock with result 0 through sendOpCardResult,
                // which blocks its caller while it waits.
                sendOpCardResult(0);
            }
        });
    }

    /**
     * Starts the chain; the progress dialog shown here stays up until a later stage dismisses it
     * on success or failure.
     */
    public void requestAddCard() {
        showProgressDialogIntederminate(false);
        String path = ApiUrls.ADD_DOOR_CARD_AUTH;
        RequestParams params = new RequestParams(path);
        params.addBodyParameter("lock_id", key.getLockerId());
        // op_type is 2 here, while the delete screen sends 1.
        params.addBodyParameter("op_type", "2");
        params.addBodyParameter("auth_time_start", "" + startTime);
        params.addBodyParameter("auth_time_end", "" + key.getEndTime());
        // Goes through the request-package HttpClient with requestCallback, unlike
        // reportAddedCard, which posts through the api.http HttpClient.
        cn.lorbevio.locker.api.request.HttpClient.execute(params, requestCallback);
    }

    /**
     * Resets retryCount and starts a thread with its own Looper. The Handler built there goes into
     * the shared handler field, so the BLE callback can schedule the next query, and the loop runs
     * until one of the exits calls quit.
     */
    public void startPolling() {
        retryCount = 1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Looper.prepare has to run before a Handler can be created on this new thread.
                Looper.prepare();
                // message 1 queries the lock for the added card, message 2 is the overall timeout
                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        switch (msg.what) {
                            case 1: {
                                byte[] commandBytes = BleCmd.queryOpLockCard();
                                BleCmd.setLockerAddress(DateUtils.toLockerBytes(key.getLockerNo()));
                                BleInterface.send(bleService, commandBytes, new BleCallback() {
                                    @Override
                                    public void onDataReceived(String uuid, byte[] data) {
                                        BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                                        // A null ack or a non-AuthKeyAck ends polling with no
                                        // message: the dialog is dismissed, the timeout is
                                        // cancelled and the loop is quit.
                                        if (ack == null || !(ack instanceof AuthKeyAck)) {
                                            dismissProgressDialog();
                                            handler.removeMessages(2);
                                            handler.getLooper().quit();
                                            return;
                                        }
                                        AuthKeyAck addDoorDataAck = (AuthKeyAck) ack;
                                        logAddDoorAck(addDoorDataAck);
                                        // Result 0x00 carries the card data. The timeout is
                                        // cancelled and the loop quit before the report, so
                                        // message 2 can't show the time-out dialog afterwards.
                                        if (addDoorDataAck.getResult() == 0x00) {
                                            LogUtils.d("添加开门数据获取成功");
                                            handler.removeMessages(2);
                                            handler.getLooper().quit();
                                            reportAddedCard(addDoorDataAck.getCardKey(), addDoorDataAck.getPwdNo());
                                        } else if (addDoorDataAck.getResult() == 0x02) {
                                            showGoPlusDialogDelayed(getString(R.string.f2_add_door_card_twice_dialog));
                                            dismissProgressDialog();
                                            handler.removeMessages(2);
                                            handler.getLooper().quit();
                                        } else {
                                            // Any other result retries after retryDelay while
                                            // retryCount is below fingerTimeout / retryDelay
                                            // (integer division). For example, a 60000 ms timeout
                                            // gives a limit of 30: counts 1 to 29 each schedule a
                                            // retry, and the 30th non-zero reply gives up.
                                            if (retryCount < F1sAddFingerActivity.fingerTimeout / retryDelay) {
                                                handler.sendEmptyMessageDelayed(1, retryDelay);
                                            } else {
                                                retryCount = 1;
                                                byte[] command = BleCmd.setOpCardResult(0x00);
                                                ToastUtils.show("添加门卡超时 " + command);
                                                showGoPlusDialogDelayed(getString(R.string.add_card_time_out));
                                                dismissProgressDialog();
                                                handler.removeMessages(2);
                                                handler.getLooper().quit();
                                            }
                                            retryCount++;
                                        }
                                    }
                                });
                                break;
                            }
                            // Message 2 fires fingerTimeout ms after polling starts, unless an
                            // exit removed it first; it drops any pending query and ends the loop.
                            case 2: {
                                dismissProgressDialog();
                                showGoPlusDialogDelayed(getString(R.string.add_card_time_out));
                                handler.removeMessages(1);
                                handler.getLooper().quit();
                                break;
                            }
                        }
                    }
                };
                // The overall timeout is queued before the first query, which is sent at once.
                handler.sendEmptyMessageDelayed(2, F1sAddFingerActivity.fingerTimeout);
                handler.sendEmptyMessage(1);
                Looper.loop();
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f2_add_card);
        Bundle bundle = getIntent().getBundleExtra("extra");
        if (bundle != null) {
            keyId = bundle.getString("PARAM_KEY_ID");
            deviceUserId = bundle.getString("BUNDLE_USER_ID");
        }
        if (!TextUtils.isEmpty(keyId)) {
            key = KeyManager.getInstance().findKey(keyId);
        }
        // Without the extra bundle, a key id or a matching key, initViews isn't called and the
        // submit button does nothing.
        if (key != null) {
            initViews();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds whenever a bind succeeded. The connect callback is cleared
        // and the service reset before unbinding.
        if (bleService != null) {
            bleService.setConnectCallback(null);
            bleService.reset();
        }
        if (serviceBound) {
            serviceBound = false;
            unbindService(serviceConnection);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The key is looked up again on each resume, and the screen closes if the key no longer
        // exists, so later stages use the key as it is currently stored.
        if (keyId != null) {
            key = KeyManager.getInstance().findKey(keyId);
            if (key == null) {
                finish();
                return;
            }
        }
        // Binds only while no service has been delivered; serviceBound is set only when
        // bindService succeeds, so onDestroy unbinds just in that case.
        if (bleService == null) {
            Intent gattServiceIntent = new Intent(this, BleService.class);
            if (bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE)) {
                serviceBound = true;
            }
        }
    }

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }
}
