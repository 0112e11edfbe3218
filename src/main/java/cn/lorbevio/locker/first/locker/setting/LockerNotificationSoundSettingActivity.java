/*
 * Turns a lock's voice prompts on or off: the current state is read from the server, the change is
 * made over Bluetooth, and the result is reported back to the server. onResume binds BleService,
 * and the connection callback stops scanning and resets the service. The switch listener waits one
 * second and calls applyAudioMode with 0 for on or 1 for off. applyAudioMode connects on a worker
 * thread and sends an audio-mode query. A status-0 reply leads to writeAudioMode, and its status-0
 * reply leads to saveAudioMode, which posts the mode to the server. The ignoreToggle flag lets
 * queryCallback set the switch without starting that chain.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.widget.SwitchButton;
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
import cn.lorbevio.locker.ble.cmd.ack.AudioModeQueryAck;
import cn.lorbevio.locker.ble.cmd.ack.BleAckVoiceStutas;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.ToastUtils;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

import org.xutils.http.RequestParams;

import com.alibaba.fastjson.JSONObject;

/**
 * 锁的声音设置界面
 */
public class LockerNotificationSoundSettingActivity extends BaseActivity {

    private SwitchButton soundToggle;
    private TextView statusText;

    private String keyId;
    private Key key;
    /**
     * Holds the switch's latest state. The listener writes it on both the ignored path and the
     * full path.
     */
    private boolean soundEnabled = false;

    private BleService bleService = null;
    /**
     * Set when bindService is called in onResume. onDestroy unbinds only while this is true and
     * then clears it.
     */
    private boolean serviceBound = false;
    /**
     * True only while queryCallback sets the switch. During that window the listener records the
     * state and returns early, without logging or contacting the lock.
     */
    private boolean ignoreToggle = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is stopped from scanning and reset as soon as it connects, before any
            // command can be sent through it.
            bleService = ((BleService.LocalBinder) service).getService();
            bleService.stopScan();
            bleService.reset();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // keyId is kept in a field because onResume looks the key up again. An empty or missing id
        // leaves key null, so no views are set up and no query is sent.
        Bundle bundle = getExtra();
        if (bundle != null) {
            keyId = bundle.getString("PARAM_KEY_ID");
        }
        setContentView(R.layout.activity_first_locker_notification_sound_setting);
        if (!TextUtils.isEmpty(keyId)) {
            key = KeyManager.getInstance().findById(keyId);
        }
        if (key != null) {
            initViews();
            loadSoundSetting();
        }
    }

    /**
     * Posts the dialog through postDelayed with zero delay, and any exception from showDialog is
     * swallowed. It is called from the Bluetooth worker threads in applyAudioMode and
     * writeAudioMode.
     */
    private void showDelayedDialog(final String msg) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    showDialog(msg);
                } catch (Exception e) {
                    // nothing
                }
            }
        }, 0);
    }

    private void initViews() {
        setTitle(R.string.locker_setting_notification_sound);
        soundToggle = (SwitchButton) findViewById(R.id.toggle_all_notification_sound);
        soundToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (ignoreToggle) {
                    soundEnabled = b;
                    return;
                }
                StatisticUtil.onEvent(AnalyticsEvents.SOUND_TOGGLE, null);
                // The indeterminate progress dialog shown here is closed by one of the failure
                // paths or by uploadCallback.
                LockerNotificationSoundSettingActivity.this.showProgressDialogIntederminate(false);
                soundEnabled = b;
                // Mode 0 means sound on and 1 means sound off; saveAudioMode later maps 0 to "Y"
                // and any other mode to "N". The one-second delay comes before any Bluetooth work
                // starts.
                if (b) {
                    LockerNotificationSoundSettingActivity.this.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            applyAudioMode(0);
                        }

                    }, 1000);
                } else {
                    LockerNotificationSoundSettingActivity.this.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            applyAudioMode(1);
                        }

                    }, 1000);
                }
            }
        });
        statusText = (TextView) findViewById(R.id.notification_status);
    }

    /**
     * Posts lock_id to the sound-query endpoint. queryCallback uses the reply to set the switch.
     */
    public void loadSoundSetting() {
        String url = ApiUrls.LOCK_SOUND_QUERY_URL;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", key.getLockerId());
        HttpClient.send(params, queryCallback);
    }

    /**
     * uploadCallback ends the chain started by the switch. On a matching code it only closes the
     * dialog. On any other code it also shows the server's message, and onFinished posts the
     * network-exception string as a dialog.
     */
    private HttpCallback uploadCallback = new HttpCallback() {

        @Override
        public void onFinished(String request) {
            dismissProgressDialog();
            LockerNotificationSoundSettingActivity.this.postDelayed(new Runnable() {

                @Override
                public void run() {
                    LockerNotificationSoundSettingActivity.this.showDialog(getString(R.string.key_detail_name_error_network_exception));
                }

            }, 0);
        }

        @Override
        public void onSuccess(String result) {
            ApiResponse apiResponse = new ApiResponse(result);
            if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
                dismissProgressDialog();
            } else {
                dismissProgressDialog();
                showDialog(apiResponse.getMessage());
            }
        }
    };
    private HttpCallback queryCallback = new HttpCallback() {

        @Override
        public void onFinished(String request) {
            // onFinished closes the progress dialog and shows a fixed network-check message.
            dismissProgressDialog();
            showDialog("请检查网络是否畅通！");
        }

        // "operation" == "Y" turns the switch on; anything else turns it off. Setting the switch
        // here only records the state and starts no Bluetooth write.
        @Override
        public void onSuccess(String result) {
            dismissProgressDialog();
            ApiResponse apiResponse = new ApiResponse(result);
            if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
                JSONObject data = apiResponse.getJson().getJSONObject("data");
                if (data == null) {
                    return;
                }
                String open = data.getString("operation");
                ignoreToggle = true;
                if (open.equals("Y")) {
                    soundToggle.setChecked(true);
                } else {
                    soundToggle.setChecked(false);
                }
                // Cleared right after setting the switch, so later taps take the full path through
                // the listener.
                ignoreToggle = false;
            } else {
                dismissProgressDialog();
                showDialog(apiResponse.getMessage());
            }

        }
    };

    /**
     * If no service is bound yet, it only closes the progress dialog. Otherwise it resets the
     * service and does the connect and the wait of up to 30000 ms on a new thread, so the caller
     * is not blocked.
     */
    public void applyAudioMode(final int mode) {
        if (bleService == null) {
            dismissProgressDialog();
            return;
        }
        bleService.reset();
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The result of connect selects the path. 0 goes on to the audio-mode query. 1
                // logs BLE_NOT_FOUND and shows ble_error_not_found_device. Any other value logs
                // BLE_INIT_FAILED and shows ble_error_init_failed.
                int result = BleInterface.connect(
                        key.getLockerType(),
                        bleService,
                        key);
                if (result == 0) {
                    // BleCmd.setLockerNo is called with this key's lock number before each command
                    // is built, both here and in writeAudioMode.
                    byte[] lockerNo = DateUtils.toLockerNoBytes(key.getLockerNo());
                    BleCmd.setLockerNo(lockerNo);

                    byte[] cmd = BleCmd.queryLockAudioMode();
                    final SyncWaiter waiter = new SyncWaiter();
                    // The waiter is reset before the send, so the signal from this command's
                    // callback is what await sees.
                    waiter.reset();
                    BleInterface.send(
                            bleService,
                            cmd,
                            new BleCallback() {

                                @Override
                                public void onDataReceived(String address, byte[] data) {
                                    BleCmdAck ack = BleCmd.parseAck(key.getLockerType(), data);
                                    // Only an AudioModeQueryAck is handled; any other ack is
                                    // ignored and leaves the waiter unsignalled. A status of 0
                                    // moves on to writeAudioMode, which starts its own thread, so
                                    // this callback returns at once.
                                    if (ack instanceof AudioModeQueryAck) {
                                        if (ack.getStatus() == 0) {
                                            String msg = "语音设置成功";
                                            ToastUtils.show(msg);
                                            writeAudioMode(mode);
                                        } else {
                                            dismissProgressDialog();
                                            ToastUtils.show("语音设置失败-无法找到该门锁");
                                        }
                                        waiter.signal(ack.getStatus() == 0);
                                    }
                                }

                            }
                    );

                    // await is given 30000 ms. A non-zero return closes the dialog and shows a
                    // failure dialog; zero falls through to the success toast.
                    if (waiter.await(30000) != 0) {
                        dismissProgressDialog();
                        showDelayedDialog("语音设置失败");
                        return;
                    }

                    ToastUtils.show("语音设置成功");
                } else if (result == 1) {
                    dismissProgressDialog();
                    StatisticUtil.onEvent(AnalyticsEvents.BLE_NOT_FOUND, null);
                    showDelayedDialog(
                            getString(R.string.ble_error_not_found_device));
                    ToastUtils.show("语音设置失败-无法找到该门锁");
                } else {
                    dismissProgressDialog();
                    StatisticUtil.onEvent(AnalyticsEvents.BLE_INIT_FAILED, null);
                    showDelayedDialog(
                            getString(R.string.ble_error_init_failed));
                    ToastUtils.show("语音设置失败-设置通知失败");
                }
            }

        }).start();
    }

    /**
     * Sends the set-audio-mode command. On a status-0 BleAckVoiceStutas it uploads the mode through
     * saveAudioMode.
     */
    public void writeAudioMode(final int mode) {
        // Runs on its own thread because it blocks on a second waiter for up to 30000 ms. It uses
        // the bleService connection that applyAudioMode already made.
        new Thread(new Runnable() {

            @Override
            public void run() {
                byte[] lockerNo = DateUtils.toLockerNoBytes(key.getLockerNo());
                BleCmd.setLockerNo(lockerNo);

                byte[] cmd = BleCmd.setLockAudioMode(mode);
                final SyncWaiter waiter = new SyncWaiter();
                waiter.reset();
                BleInterface.send(
                        bleService,
                        cmd,
                        new BleCallback() {

                            @Override
                            public void onDataReceived(String address, byte[] data) {
                                BleCmdAck ack = BleCmd.parseAck(key.getLockerType(), data);
                                // Only an BleAckVoiceStutas counts here. A non-zero status closes
                                // the progress dialog without uploading.
                                if (ack instanceof BleAckVoiceStutas) {
                                    if (ack.getStatus() == 0) {
                                        String msg = "语音设置成功";
                                        ToastUtils.show(msg);
                                        saveAudioMode(mode);
                                    } else {
                                        dismissProgressDialog();
                                        ToastUtils.show("语音设置失败-无法找到该门锁");
                                    }
                                    waiter.signal(ack.getStatus() == 0);
                                }
                            }

                        }
                );

                // A zero return shows the success toast. Any other return, including running past
                // 30000 ms without a BleAckVoiceStutas, closes the dialog and shows a failure
                // dialog.
                if (waiter.await(30000) == 0) {
                    ToastUtils.show("语音设置成功");
                } else {
                    dismissProgressDialog();
                    showDelayedDialog("语音设置失败");
                }
            }

        }).start();
    }

    /**
     * Mode 0 becomes operation "Y", and any other mode, such as 1, becomes "N". card_add and the
     * three alert flags are always "Y".
     */
    public void saveAudioMode(final int mode) {
        String operation = "Y";
        if (mode != 0) {
            operation = "N";
        }
        // A JSONException from org.json's put is caught and printed, and in that case no request
        // is sent.
        try {
            String cardx = "Y";
            org.json.JSONObject params = new org.json.JSONObject();
            //操作语音提示
            params.put("operation", operation);
            //添加门卡
            params.put("card_add", cardx);

            // 异常警报类
            // 开门密码错误锁定
            params.put("pwd_manytimes_error", "Y");
            // 锁被砸坏/拆开
            params.put("lock_broken", "Y");
            // 锁电池电量不足
            params.put("lock_no_power", "Y");
            String url = ApiUrls.LOCK_SOUND_UPDATE_URL;
            RequestParams request = new RequestParams(url);
            request.addBodyParameter("lock_id", key.getLockerId());
            // The same values are sent twice: once inside the params_conf JSON string and again as
            // separate body parameters.
            request.addBodyParameter("params_conf", params + "");
            request.addBodyParameter("operation", operation);
            request.addBodyParameter("card_add", cardx);
            request.addBodyParameter("pwd_manytimes_error", "Y");
            request.addBodyParameter("lock_broken", "Y");
            request.addBodyParameter("lock_no_power", "Y");
            HttpClient.send(request, uploadCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A connected service has its connect callback cleared and is reset before unbinding, so
        // the service keeps no listener tied to this screen.
        if (bleService != null) {
            bleService.setConnectCallback(null);
            bleService.reset();
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The key is looked up again on every resume. If it is gone, the screen finishes before
        // binding the service.
        if (keyId != null) {
            key = KeyManager.getInstance().findById(keyId);
            if (key == null) {
                finish();
                return;
            }
        }

        // Binding happens only while no service is connected. serviceBound is set right after the
        // call, before the asynchronous onServiceConnected runs.
        if (bleService == null) {
            Intent bleIntent = new Intent(this, BleService.class);
            bindService(bleIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }
}
