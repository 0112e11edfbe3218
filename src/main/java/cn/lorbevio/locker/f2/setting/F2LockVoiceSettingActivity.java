/*
 * An Android screen that shows and changes a door lock's voice settings: turning all voice prompts
 * on or off, a close-door prompt switch, and a volume level. It looks up the lock key from the id
 * passed in the extras, loads the saved settings from the server, and shows them on two switches
 * and a seek bar. Each change the user makes is sent to the lock over Bluetooth through a bound
 * BleService on a worker thread. When the lock acknowledges it, the new configuration is posted to
 * the server. voiceMode, selectedVolume and savedVolume hold the state these steps share, and any
 * failure calls restoreSwitch to put the controls back to their previous state.
 */
package cn.lorbevio.locker.f2.setting;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.NetworkUtils;
import cn.lorbevio.base.widget.SwitchButton;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.inputs.BleUtils;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.ToastUtils;
import cn.lorbevio.locker.bean.LockerVoiceConfigBean;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleAckVoiceChenge;
import cn.lorbevio.locker.ble.cmd.ack.BleAckVoiceStutas;
import cn.lorbevio.locker.ble.cmd.ack.AudioModeQueryAck;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

import org.xutils.http.RequestParams;

import java.util.concurrent.atomic.AtomicBoolean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class F2LockVoiceSettingActivity extends BaseActivity {
    //钥匙序列号
    private String keyId;
    /**
     * Looked up from KeyManager by keyId in readExtras and again on every onResume; while it is
     * null, onCreate never sets up the views.
     */
    private Key lockKey;

    //全部语音
    private SwitchButton allSwitch;
    //关门不提示
    private SwitchButton notCloseDoorSwitch;
    //语音调节
    private SeekBar voiceSeekBar;
    //前端选择的音量大小
    private int selectedVolume;
    //服务器返回的原始音量大小
    private int savedVolume;
    //开关开启为 Y，关闭为 N
    private String onValue = "Y";
    private String offValue = "N";

    /**
     * Set by the switch listeners. 0 and 1 come from allSwitch, 2 and 3 from
     * notCloseDoorSwitch. restoreSwitch and buildVoiceConfig use this split to tell which switch
     * changed. It stays -1 until a switch is touched, and is reset to -1 when a volume change is sent.
     */
    private int voiceMode = -1;//0全部声音1全部静音2关门静音3关门不静音

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f2_lock_voice_setting);
        // readExtras must run first because initViews and loadVoiceConfig read
        // lockKey.getLockerId().
        readExtras();
        if (lockKey != null) {
            initViews();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the connect callback and resets the service before unbinding. serviceBound keeps
        // unbindService from running when no bind was made.
        super.onDestroy();
        if (bleService != null) {
            bleService.setConnectCallback(null);
            bleService.reset();
        }
        if (serviceBound) {
            serviceBound = false;
            this.unbindService(serviceConnection);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the key on each resume, so a key removed from KeyManager in the meantime
        // finishes the screen before any bind happens. A null keyId leaves lockKey unchanged.
        if (keyId != null) {
            lockKey = KeyManager.getInstance().getKey(keyId);
            if (lockKey == null) {
                finish();
                return;
            }
        }
        // bleService is only set once onServiceConnected has run, so this check skips binding only
        // after that callback.
        if (bleService == null) {
            Intent bindIntent = new Intent(F2LockVoiceSettingActivity.this, BleService.class);
            bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    /***
     * func:接收上个页面传递过来的门锁
     */
    private void readExtras() {
        Bundle extra = getExtra();
        if (extra != null) {
            this.keyId = extra.getString("PARAM_KEY_ID");
        }
        // A missing or empty id leaves lockKey null, so onCreate skips initViews.
        if (!TextUtils.isEmpty(this.keyId)) {
            this.lockKey = KeyManager.getInstance().getKey(keyId);
        }
    }

    /**
     * func:页面元素初始化
     */
    private void initViews() {
        allSwitch = (SwitchButton) findViewById(R.id.sbtn_all);
        notCloseDoorSwitch = (SwitchButton) findViewById(R.id.sbtn_not_close_door);
        voiceSeekBar = (SeekBar) findViewById(R.id.voice_sb);

        allSwitch.setOnCheckedChangeListener(allSwitchListener);
        notCloseDoorSwitch.setOnCheckedChangeListener(notCloseSwitchListener);
        voiceSeekBar.setOnSeekBarChangeListener(volumeSeekListener);

        // The bar shows 0 until the server value arrives. setProgress also calls onProgressChanged
        // when the value changes, which keeps selectedVolume in step with the bar.
        voiceSeekBar.setProgress(0);
        loadVoiceConfig();
    }

    /***
     * func:从服务器获取门锁语音设置信息
     */
    private void loadVoiceConfig() {
        RequestParams params = new RequestParams(ApiUrls.LOCK_VOICE_CONFIG_QUERY);
        params.addBodyParameter("lock_id", lockKey.getLockerId());
        HttpClient.request(params, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                dismissProgressDialog();
                ApiResponse response = new ApiResponse(result);
                // Only the code "HH0000", matched ignoring case, counts as success; the data
                // object is then converted to the config bean.
                if ("HH0000".equalsIgnoreCase(response.getCode())) {
                    LockerVoiceConfigBean config = response.getData().toJavaObject(LockerVoiceConfigBean.class);
                    applyConfig(config);
                    // A null volume counts as 0. A non-numeric string makes Integer.parseInt throw
                    // NumberFormatException. Setting the bar also copies this value into
                    // selectedVolume through onProgressChanged.
                    savedVolume = config.getVolume() == null ? 0 : Integer.parseInt(config.getVolume());
                    voiceSeekBar.setProgress(savedVolume);
                } else {
                    showToast(response.getMessage());
                }
            }

            @Override
            public void onFinished(String result) {
                dismissProgressDialog();
                // This callback dismisses the dialog and shows the network-exception toast.
                showToast(getString(R.string.key_detail_name_error_network_exception));
            }
        });
    }

    /***
     *func：监听开关全部声音开关
     */
    CompoundButton.OnCheckedChangeListener allSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Network and Bluetooth are checked first. If either check fails, the switch is
            // flipped back with listeners detached, so the revert does not call this listener
            // again.
            if (checkPrerequisites()) {
                showProgressDialogIntederminate(false);
                //是否全部语音
                if (isChecked) {
                    // Example: turning the switch on sets mode 0, which getAudioModeValue turns
                    // into 0x00 for the lock command; turning it off sets mode 1, which becomes
                    // 0x01.
                    voiceMode = 0;
                } else {
                    voiceMode = 1;
                }
                // The color changes before the lock confirms. On failure, restoreSwitch flips the
                // switch back and recolors it.
                updateSwitchColor(allSwitch);
                setVoiceMode();
            } else {
                detachListeners();
                allSwitch.setChecked(!isChecked);
                attachListeners();
            }
        }
    };

    /***
     *func：监听关门不语音开关
     */
    CompoundButton.OnCheckedChangeListener notCloseSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (checkPrerequisites()) {
                showProgressDialogIntederminate(false);
                //关门提示
                if (isChecked) {
                    // Checked maps to mode 3 and unchecked to mode 2. restoreSwitch and
                    // buildVoiceConfig rely on this mapping.
                    voiceMode = 3;
                } else {
                    voiceMode = 2;
                }
                updateSwitchColor(notCloseDoorSwitch);
                setVoiceMode();
            } else {
                detachListeners();
                notCloseDoorSwitch.setChecked(!isChecked);
                attachListeners();
            }
        }
    };

    /***
     *func：监听音量调节
     */
    SeekBar.OnSeekBarChangeListener volumeSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Shows a toast for every progress change, including changes made by setProgress in
            // code.
            ToastUtils.show("progress++ = " + progress);
            selectedVolume = progress;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Bluetooth is checked before network here, which is the reverse of
            // checkPrerequisites. Resetting the bar to savedVolume also resets selectedVolume
            // through onProgressChanged.
            if (!BleUtils.isBluetoothEnabled(F2LockVoiceSettingActivity.this)) {
                showGoPlusDialog(getString(R.string.ble_error));
                voiceSeekBar.setProgress(savedVolume);
                return;
            } else if (!NetworkUtils.isNetworkConnected(F2LockVoiceSettingActivity.this)) {
                showGoPlusDialog(getString(R.string.network_exception));
                voiceSeekBar.setProgress(savedVolume);
                return;
            }
            showProgressDialogIntederminate(false);
            // A mode of -1 tells restoreSwitch to leave both switches alone. It also makes
            // buildVoiceConfig read both fields from the current switch states, so a volume change
            // reports the switches as they are.
            voiceMode = -1;
            setVolumeSize();
        }
    };

    /***
     *func：根据开关状态设置背景颜色
     */
    private void updateSwitchColor(SwitchButton switchBtn) {
        // A checked switch gets gesture_color_selected; an unchecked one gets
        // province_line_border.
        switchBtn.setBackColorRes(
                switchBtn.isChecked() ? R.color.gesture_color_selected : R.color.province_line_border);
    }

    /**
     * func:将语音配置显示到开关上
     */
    private void applyConfig(LockerVoiceConfigBean config) {
        // A null config leaves the controls as they are.
        if (config == null) {
            return;
        }
        //先移除监听
        detachListeners();
        //是否全部开启
        if (onValue.equals(config.getOperation())) {
            // The check calls equals on onValue, so only exactly "Y" turns the switch on; null or
            // any other value turns it off.
            allSwitch.setChecked(true);
        } else {
            allSwitch.setChecked(false);
        }
        updateSwitchColor(allSwitch);
        //关门不提示开启
        if (onValue.equals(config.getLock_no_close())) {
            notCloseDoorSwitch.setChecked(true);
        } else {
            notCloseDoorSwitch.setChecked(false);
        }
        updateSwitchColor(notCloseDoorSwitch);
        //设置监听
        attachListeners();
    }

    private BleService bleService = null;
    private boolean serviceBound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Stops any scan and resets the service before a command can use it.
            bleService = ((BleService.LocalBinder) iBinder).getService();
            bleService.stopScan();
            bleService.reset();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the field lets the next onResume bind again.
            bleService = null;
        }
    };

    /***
     *func:发送蓝牙设置语音命令
     */
    private void setVoiceMode() {
        // Runs on a new thread because connecting and SyncWaiter.waitFor block. A connect result
        // of 0 means connected, 1 means the device was not found, and any other value means setup
        // failed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int result = BleInterface.connect(lockKey.getLockerType(), bleService, lockKey);
                // 发送查询指令
                if (result == 0) {
                    // The locker number is set on BleCmd before each command is built. The lock's
                    // current audio mode is queried first, and the set command is only sent once
                    // that query succeeds.
                    BleCmd.setLockerNo(DateUtils.convertLockerNo(lockKey.getLockerNo()));

                    byte[] cmd = BleCmd.queryLockAudioMode();
                    final SyncWaiter waiter = new SyncWaiter();
                    // The flag marks that the ack handler has already shown the error, so the
                    // timeout branch below does not show a second dialog.
                    final AtomicBoolean reported = new AtomicBoolean(false);
                    waiter.reset();

                    BleInterface.send(bleService, cmd, new BleCallback() {
                        @Override
                        public void onDataReceived(String s, byte[] bytes) {
                            // Acks are parsed with BleInterface.mType. Any ack that is not an
                            // AudioModeQueryAck is ignored and does not wake the waiter.
                            BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, bytes);
                            LogUtils.d("setLockVoiceMode(final String operation, final String lockNoClose): ack = " + ack + ", ack.getStatus() = " + (ack == null ? "null" : String.valueOf(ack.getStatus())));

                            if (ack instanceof AudioModeQueryAck) {
                                // 状态正确
                                if (ack.getStatus() == 0x00) {
                                    // A successful query starts sendAudioMode on its own thread,
                                    // while this thread is released through the waiter.
                                    sendAudioMode();
                                } else {
                                    dismissProgressDialog();
                                    showErrorDelayed(getString(R.string.set_lock_voice_error));
                                    reported.set(true);
                                }

                                waiter.notifyResult(ack.getStatus() == 0x00);
                            }
                        }
                    });

                    // Blocks this worker thread for up to 5000 ms. A nonzero result takes the
                    // error path unless the ack handler has already shown the error.
                    int setResult = waiter.waitFor(5000);
                    if (setResult != 0 && !reported.get()) {// TIMEOUT
                        dismissProgressDialog();
                        showErrorDelayed(getString(R.string.set_lock_voice_error));
                    }
                } else if (result == 1) {// 未找到设备
                    dismissProgressDialog();
                    showErrorDelayed(getString(R.string.ble_error_not_found_device));
                    ToastUtils.show("语音设置失败-无法找到该门锁");
                } else {// 初始化失败
                    dismissProgressDialog();
                    showErrorDelayed(getString(R.string.ble_error_init_failed));
                    ToastUtils.show("语音设置失败-设置通知失败");
                }
            }
        }).start();
    }

    /***
     *func:发送语音开关命令
     */
    private void sendAudioMode() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 发送设置指令
                BleCmd.setLockerNo(DateUtils.convertLockerNo(lockKey.getLockerNo()));
                // getAudioModeValue turns voiceMode into the command byte and returns -1 if no
                // switch has set a mode.
                byte[] cmd = BleCmd.setLockAudioMode(getAudioModeValue());
                final SyncWaiter waiter = new SyncWaiter();
                final AtomicBoolean reported = new AtomicBoolean(false);
                waiter.reset();

                // Only BleAckVoiceStutas acks are handled. A success ack starts the server report,
                // which dismisses the progress dialog when it completes.
                BleInterface.send(bleService, cmd, new BleCallback() {
                    @Override
                    public void onDataReceived(String s, byte[] bytes) {
                        BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, bytes);
                        if (ack instanceof BleAckVoiceStutas) {
                            if (ack.getStatus() == 0x00) {
                                ToastUtils.show("语音设置成功");
                                reportSettingResult();
                            } else {
                                dismissProgressDialog();
                                showErrorDelayed(getString(R.string.set_lock_voice_error));
                                ToastUtils.show("语音设置失败-无法找到该门锁");
                                reported.set(true);
                            }

                            waiter.notifyResult(ack.getStatus() == 0x00);
                        }
                    }
                });

                // Waits up to 30000 ms for the set ack, longer than the 5000 ms used for the
                // query.
                int setResult = waiter.waitFor(30000);
                if (setResult == 0) {
                    ToastUtils.show("语音设置成功");
                } else if (!reported.get()) {
                    dismissProgressDialog();
                    showErrorDelayed(getString(R.string.set_lock_voice_error));
                }
            }
        }).start();
    }

    /***
     *func:延时显示提示框并恢复开关状态
     */
    private void showErrorDelayed(final String message) {
        // Queues the dialog and the restore with a zero delay instead of running them inside the
        // Bluetooth callback or on the worker thread. Any exception thrown there is swallowed.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    showGoPlusDialog(message);
                    restoreSwitch();
                } catch (Exception e) {

                }
            }
        }, 0);
    }

    /***
     *func:返回语音模式值（未选择时为-1）
     */
    private int getAudioModeValue() {
        // Modes 0 to 3 map to the same byte values 0x00 to 0x03; -1 or any other mode returns -1.
        switch (voiceMode) {
            case 0:
                return 0x00;
            case 1:
                return 0x01;
            case 2:
                return 0x02;
            case 3:
                return 0x03;
            default:
                return -1;
        }
    }

    /***
     *func:服务器上报语音修改结果
     */
    private void reportSettingResult() {
        try {
            JSONObject object = new JSONObject();
            // buildVoiceConfig is called twice and returns the same values both times. Example:
            // with voiceMode 2 and allSwitch checked, operation is "Y" and lock_no_close is "N".
            object.put("operation", buildVoiceConfig().getOperation());
            object.put("lock_no_close", buildVoiceConfig().getLock_no_close());
            // The five other prompt fields are always sent as "Y", and volume is selectedVolume as
            // a string.
            object.put("card_add", onValue);
            object.put("pwd_manytimes_error", onValue);
            object.put("lock_broken", onValue);
            object.put("lock_no_power", onValue);
            object.put("finger_procedure_boot", onValue);
            object.put("volume", "" + selectedVolume);
            RequestParams params = new RequestParams(ApiUrls.LOCK_VOICE_CONFIG_UPDATE);
            params.addBodyParameter("lock_id", lockKey.getLockerId());
            // Concatenating with an empty string serializes the JSONObject to its JSON text.
            params.addBodyParameter("params_conf", "" + object);
            HttpClient.request(params, new HttpCallback() {
                @Override
                public void onSuccess(String result) {
                    dismissProgressDialog();
                    ApiResponse response = new ApiResponse(result);
                    if ("HH0000".equalsIgnoreCase(response.getCode())) {
                        LogUtils.d("更改门锁语音设置完成");
                        showGoPlusDialog(getString(R.string.set_succ_dialog));
                        // On success, the chosen volume becomes the new savedVolume, which later
                        // failures restore to. The built config is then applied back to the
                        // switches with listeners detached.
                        voiceSeekBar.setProgress(selectedVolume);
                        savedVolume = selectedVolume;
                        applyConfig(buildVoiceConfig());
                    } else {
                        showGoPlusDialog(response.getMessage());
                        // If the server rejects the change, its message is shown and the controls
                        // go back to their previous state, even though the lock has already
                        // accepted the change.
                        restoreSwitch();
                    }
                }

                @Override
                public void onFinished(String result) {
                    dismissProgressDialog();
                    // The toast and restore are posted, not run inline in the callback.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getString(R.string.key_detail_name_error_network_exception));
                            restoreSwitch();
                        }
                    }, 0);
                }
            });
        } catch (Exception e) {
            // Exceptions while building or sending the request are only printed.
            e.printStackTrace();
        }
    }

    /***
     *func:检测函数操作失败后把当前View状态改为上个状态
     */
    private void restoreSwitch() {
        detachListeners();
        // The bar always goes back to savedVolume. Only the switch named by voiceMode is flipped,
        // since a failure follows a single user flip. Example: voiceMode 1 means allSwitch was
        // turned off, so flipping it turns it back on.
        voiceSeekBar.setProgress(savedVolume);
        switch (voiceMode) {
            case 0:
            case 1:
                allSwitch.setChecked(!allSwitch.isChecked());
                updateSwitchColor(allSwitch);
                break;
            case 2:
            case 3:
                notCloseDoorSwitch.setChecked(!notCloseDoorSwitch.isChecked());
                updateSwitchColor(notCloseDoorSwitch);
                break;
            default:
                break;
        }
        attachListeners();
    }

    /***
     *func:暂停监听
     */
    private void detachListeners() {
        // Clearing both listeners lets the code call setChecked without starting a Bluetooth
        // command.
        this.allSwitch.setOnCheckedChangeListener(null);
        this.notCloseDoorSwitch.setOnCheckedChangeListener(null);
    }

    /***
     *func:恢复监听
     */
    private void attachListeners() {
        this.allSwitch.setOnCheckedChangeListener(allSwitchListener);
        this.notCloseDoorSwitch.setOnCheckedChangeListener(notCloseSwitchListener);
    }

    /***
     *func:检查网络和蓝牙是否可用
     */
    private boolean checkPrerequisites() {
        // Network is checked before Bluetooth, and the first failure picks the message shown.
        int msgId = -1;

        if (!NetworkUtils.isNetworkConnected(this)) {
            msgId = R.string.key_detail_name_error_network_exception;
        } else if (!BleUtils.isBluetoothEnabled(this)) {
            msgId = R.string.please_open_ble;
        } else {
            return true;
        }
        //提示框
        showGoPlusDialog(this.getString(msgId));
        return false;
    }

    /***
     *func:发送修改音量蓝牙指令
     */
    private void setVolumeSize() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Uses the same connect result codes as setVoiceMode. selectedVolume is read on
                // this worker thread when the command is built.
                int result = BleInterface.connect(lockKey.getLockerType(), bleService, lockKey);
                if (result == 0) {
                    // 发送音量设置指令
                    BleCmd.setLockerNo(DateUtils.convertLockerNo(lockKey.getLockerNo()));
                    byte[] cmd = BleCmd.setLockAudioSize(selectedVolume);
                    final SyncWaiter waiter = new SyncWaiter();
                    waiter.reset();
                    BleInterface.send(bleService, cmd, new BleCallback() {
                        @Override
                        public void onDataReceived(String s, byte[] bytes) {
                            BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, bytes);
                            // Only BleAckVoiceChenge acks are handled. A success ack goes straight
                            // to the server report; a failure ack shows the error and restores the
                            // controls.
                            if (ack instanceof BleAckVoiceChenge) {
                                // 状态正确
                                if (ack.getStatus() == 0x00) {
                                    reportSettingResult();
                                } else {
                                    dismissProgressDialog();
                                    showErrorDelayed(getString(R.string.set_lock_voice_error));
                                }
                                waiter.notifyResult(ack.getStatus() == 0x00);
                            }
                        }
                    });
                    // A result of 1 is treated as a timeout and 0 as success; any other result
                    // takes no action here.
                    int setResult = waiter.waitFor(5000);
                    if (setResult == 1) {// TIMEOUT
                        dismissProgressDialog();
                        showErrorDelayed(getString(R.string.set_lock_voice_error));
                    } else if (setResult == 0) {
                        // Dismisses the dialog as soon as the lock accepts the change, while the
                        // server report may still be in progress.
                        dismissProgressDialog();
                        ToastUtils.show("语音设置成功");
                    }
                } else if (result == 1) {// 未找到设备
                    dismissProgressDialog();
                    showErrorDelayed(getString(R.string.ble_error_not_found_device));
                    ToastUtils.show("语音设置失败-无法找到该门锁");
                } else {// 初始化失败
                    dismissProgressDialog();
                    showErrorDelayed(getString(R.string.ble_error_init_failed));
                    ToastUtils.show("语音设置失败-设置通知失败");
                }
            }
        }).start();
    }

    //配置服务器的语音配置
    public LockerVoiceConfigBean buildVoiceConfig() {
        // Builds the configuration to send or apply from voiceMode and the switch states.
        LockerVoiceConfigBean config = new LockerVoiceConfigBean();
        String lockNoClose;
        // For modes 0 and 1, operation comes from voiceMode and lock_no_close from the current
        // state of the other switch. For modes 2 and 3 it is the other way round. For -1 both
        // fields come from the current switch states.
        switch (voiceMode) {
            case 0:
                config.setOperation(onValue);
                // Example: with voiceMode 0 and the close-door switch checked, the result is
                // operation "Y" and lock_no_close "Y".
                if (notCloseDoorSwitch.isChecked()) {
                    lockNoClose = onValue;
                } else {
                    lockNoClose = offValue;
                }
                config.setLock_no_close(lockNoClose);
                break;
            case 1:
                config.setOperation(offValue);
                if (notCloseDoorSwitch.isChecked()) {
                    lockNoClose = onValue;
                } else {
                    lockNoClose = offValue;
                }
                config.setLock_no_close(lockNoClose);
                break;
            case 2:
                config.setOperation(allSwitch.isChecked() ? onValue : offValue);
                config.setLock_no_close(offValue);
                break;
            case 3:
                config.setOperation(allSwitch.isChecked() ? onValue : offValue);
                config.setLock_no_close(onValue);
                break;
            default:
                // Used after a volume change, which sets voiceMode to -1.
                config.setOperation(allSwitch.isChecked() ? onValue : offValue);
                config.setLock_no_close(notCloseDoorSwitch.isChecked() ? onValue : offValue);
                break;
        }
        return config;
    }
}
