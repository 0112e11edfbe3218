/*
 * Lets the user turn a lock's overall voice prompts and its door-not-closed warning on or off,
 * keeping the lock (over BLE) and the server in step. On create it reads a key id from the extras,
 * resolves the key, attaches the switch listeners and loads the current config from the server;
 * each resume re-resolves the key and binds the BLE service. Flipping a switch stores the
 * requested mode in voiceMode and starts a background chain: connect, query the lock's audio mode,
 * write the new mode, then post the combined config to the server. A failure at any step shows a
 * dialog and flips the touched switch back. Listeners are detached whenever switches are set from
 * code, so restoring or reverting a state never starts the chain again.
 */
package cn.lorbevio.locker.f1s.setting;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.CompoundButton;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.NetworkUtils;
import cn.lorbevio.base.widget.SwitchButton;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.bean.LockerVoiceConfigBean;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleAckVoiceStutas;
import cn.lorbevio.locker.ble.cmd.ack.AudioModeQueryAck;
import cn.lorbevio.locker.inputs.BleUtils;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.ToastUtils;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.xutils.http.RequestParams;

/**
 * 门锁语音设置
 */
public class F1sLockVoiceSettingActivity extends BaseActivity {

    /**
     * Resolved from keyId through KeyManager; it supplies the lock id for HTTP calls and the lock
     * type and number for BLE commands. When it is null in onCreate, the views are never
     * initialised.
     */
    private Key lockKey;
    /**
     * Read from the "PARAM_KEY_ID" extra; onResume uses it to look the key up again and closes the
     * screen if the key no longer exists.
     */
    private String keyId;

    private SwitchButton allVoiceSwitch; // 总语音开关
    private SwitchButton notCloseDoorSwitch; // 门未关警示

    /**
     * Flag values used in the server config fields (operation, lock_no_close and the fixed fields
     * sent on save); any other value read back counts as off.
     */
    private String yesValue = "Y";
    private String noValue = "N";

    // 当前正在处理的开关（语音模式）
    private int voiceMode = -1;

    /**
     * Runs after the switch already shows its new state, so a later failure must undo it through
     * revertSwitch. Checked maps to mode 0 (voice on) and unchecked to mode 1 (voice off).
     */
    CompoundButton.OnCheckedChangeListener allVoiceListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!checkPrerequisites()) {
                return;
            }
            showProgressDialogIntederminate(false);
            if (isChecked) {
                voiceMode = 0;
            } else {
                voiceMode = 1;
            }
            sendVoiceMode();
        }
    };
    /**
     * Checked maps to mode 3 (warning on) and unchecked to mode 2 (warning off); the numbers match
     * the codes in voiceModeToCode.
     */
    CompoundButton.OnCheckedChangeListener notCloseDoorListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!checkPrerequisites()) {
                return;
            }
            showProgressDialogIntederminate(false);
            if (isChecked) {
                voiceMode = 3;
            } else {
                voiceMode = 2;
            }
            sendVoiceMode();
        }
    };

    /**
     * Set only once the binding connects; sendVoiceMode passes it to every BLE call.
     */
    private BleService bleService = null;
    /**
     * Holds the result of bindService, so onDestroy can still unbind when a bind was requested but
     * no connection has arrived yet.
     */
    private boolean serviceBound = false;

    private ServiceConnection bleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Stops any scan and resets the service as soon as it is available, before any command
            // goes through it.
            bleService = ((BleService.LocalBinder) binder).getService();
            bleService.stopScan();
            bleService.reset();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bleService = null;
        }
    };

    /**
     * Mirrors a server config onto both switches with listeners detached, so setChecked does not
     * send BLE commands. Only an exact "Y" turns a switch on; "N", null or any other value turns
     * it off.
     */
    private void applyConfig(LockerVoiceConfigBean lockerVoiceConfigBean) {
        if (lockerVoiceConfigBean == null) {
            return;
        }
        removeListeners();
        if (yesValue.equals(lockerVoiceConfigBean.getOperation())) { // 总语音开启
            allVoiceSwitch.setChecked(true);
        } else { // 语音关闭
            allVoiceSwitch.setChecked(false);
        }
        if (yesValue.equals(lockerVoiceConfigBean.getLock_no_close())) { // 门未关闭语音开启
            notCloseDoorSwitch.setChecked(true);
        } else { // 门未关闭语音关闭
            notCloseDoorSwitch.setChecked(false);
        }
        restoreListeners();
    }

    /**
     * Called from BLE worker threads and HTTP callbacks; the work is handed to postDelayed with
     * zero delay. It shows the message, then reverts the switch that voiceMode points to.
     * Exceptions are swallowed, so a failure there only skips the dialog or the revert.
     */
    private void showDelayedDialog(final String showContent) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    showDialog(showContent);
                    revertSwitch();
                } catch (Exception e) {

                }
            }
        },0);
    }

    private void loadExtras() {
        Bundle bundle = getExtra();
        if (bundle != null) {
            // With no bundle or no id, keyId stays null, lockKey stays null and onCreate skips
            // initViews.
            keyId = bundle.getString("PARAM_KEY_ID");
        }
        if (!TextUtils.isEmpty(keyId)) {
            lockKey = KeyManager.getInstance().findKey(keyId);
        }
    }

    private void initViews() {
        allVoiceSwitch = (SwitchButton) findViewById(R.id.sbtn_all);
        notCloseDoorSwitch = (SwitchButton) findViewById(R.id.sbtn_not_close_door);

        // Listeners are attached before fetchConfig; applyConfig detaches them while it applies
        // the fetched state and then reattaches them.
        allVoiceSwitch.setOnCheckedChangeListener(allVoiceListener);
        notCloseDoorSwitch.setOnCheckedChangeListener(notCloseDoorListener);

        fetchConfig();
    }

    /**
     * 获取配置
     * lock_id
     */
    private void fetchConfig() {
        String url = ApiUrls.VOICE_CONFIG_QUERY;
        RequestParams params = new RequestParams(url);
        // The server looks up the config by lock_id; a response code of "HH0000" (any case) means
        // success, and its data object is mapped onto LockerVoiceConfigBean.
        params.addBodyParameter("lock_id", lockKey.getLockerId());
        HttpClient.send(params, new HttpCallback() {
            @Override
            public void onFinished(String result) {
                dismissProgressDialog();
                showErrorDialog(getString(R.string.key_detail_name_error_network_exception));
            }

            @Override
            public void onSuccess(String result) {
                dismissProgressDialog();
                ApiResponse apiResponse = new ApiResponse(result);
                if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
                    LockerVoiceConfigBean lockerVoiceConfigBean = apiResponse.getData().toJavaObject(LockerVoiceConfigBean.class);
                    applyConfig(lockerVoiceConfigBean);
                } else {
                    showDialog(apiResponse.getMessage());
                }
            }
        });
    }

    /**
     * 发送设置语音命令
     * connect->setLockNo->queryLockAudioMode->setLockAudioMode
     */
    private void sendVoiceMode() {
        // Connecting and waiting for acks block, so the chain runs on a new thread. A connect
        // result of 0 means connected, 1 means the lock was not found, and any other value is
        // handled as a notification setup failure.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int state = BleInterface.connect(lockKey.getLockerType(), bleService, lockKey);
                if (state == 0) {
                    // The formatted lock number is set before the query bytes are built;
                    // sendAudioMode sets it again before building its own command.
                    BleCmd.setLockNo(DateUtils.formatLockNo(lockKey.getLockerNo()));
                    byte[] data = BleCmd.queryLockAudioMode();
                    final SyncWaiter waiter = new SyncWaiter();
                    // A one-element array lets the callback mark that it has already shown an
                    // error, so the code after the wait does not show a second dialog.
                    final boolean[] reported = new boolean[1];
                    waiter.reset();
                    BleInterface.send(bleService, data, new BleCallback() {
                        @Override
                        public void onDataReceived(String address, byte[] data) {
                            BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                            LogUtils.d("setLockVoiceMode(final String operation, final String lockNoClose): ack = " + ack + ", ack.getStatus() = " + (ack != null ? ack.getStatus() : null));
                            // Acks of other types are ignored and the waiter keeps waiting. A
                            // status of 0 hands off to sendAudioMode on its own thread, so this
                            // callback returns at once.
                            if (ack instanceof AudioModeQueryAck) { // 查询门锁语音模式返回
                                if (0 == ack.getStatus()) { // 查询成功, 重新写入指令
                                    sendAudioMode();
                                } else {
                                    reported[0] = true;
                                    dismissProgressDialog();
                                    showDelayedDialog(getString(R.string.set_lock_voice_error));
                                }
                                waiter.complete(0 == ack.getStatus());
                            }
                        }
                    });
                    // A nonzero result from the wait that the callback has not already reported
                    // is handled as a failure and shows the error dialog.
                    int ackState = waiter.await(5000);
                    if (0 != ackState && !reported[0]) { // 等待超时
                        dismissProgressDialog();
                        showDelayedDialog(getString(R.string.set_lock_voice_error));
                    }
                } else if (state == 1) { // 找不到相应门锁处理
                    String s = "语音设置失败-无法找到该门锁";
                    dismissProgressDialog();
                    showDelayedDialog(getString(R.string.ble_error_not_found_device));
                    ToastUtils.show(s);
                } else { // 通知失败处理
                    String s = "语音设置失败-设置通知失败";
                    dismissProgressDialog();
                    showDelayedDialog(getString(R.string.ble_error_init_failed));
                    ToastUtils.show(s);
                }
            }
        }).start();
    }

    /**
     * 设置门锁语音模式
     */
    private void sendAudioMode() {
        // Started from inside the BLE callback and then blocks for up to 30 s on its own thread,
        // so it does not hold up the callback. It uses the voiceMode stored by the listener that
        // started the chain.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BleCmd.setLockNo(DateUtils.formatLockNo(lockKey.getLockerNo()));
                // For example, unchecking the door switch sets voiceMode to 2, which gives code
                // 0x02 here.
                byte[] data = BleCmd.setLockAudioMode(voiceModeToCode());
                final SyncWaiter waiter = new SyncWaiter();
                final boolean[] reported = new boolean[1];
                waiter.reset();
                BleInterface.send(bleService, data, new BleCallback() {
                    @Override
                    public void onDataReceived(String address, byte[] data) {
                        BleCmdAck ack = BleCmd.parseAck(BleInterface.mType, data);
                        // Only the set-mode ack settles this wait. With status 0,
                        // saveConfigToServer runs and its HTTP callback dismisses the progress
                        // dialog; any other status is reported here and marked in reported.
                        if (ack instanceof BleAckVoiceStutas) { // 设置门锁语音模式的返回
                            if (0 == ack.getStatus()) { // 成功
                                String s = "语音设置成功";
                                ToastUtils.show(s);
                                saveConfigToServer();
                            } else {
                                reported[0] = true;
                                dismissProgressDialog();
                                showDelayedDialog(getString(R.string.set_lock_voice_error));
                                String s = "语音设置失败-无法找到该门锁";
                                ToastUtils.show(s);
                            }
                            waiter.complete(0 == ack.getStatus());
                        }
                    }
                });
                // The code treats a result of 0 as success; any other result not already reported
                // by the callback shows the error and reverts the switch.
                int ackState = waiter.await(30000);
                if (0 == ackState) { // 成功
                    String s = "语音设置成功";
                    ToastUtils.show(s);
                } else if (!reported[0]) {
                    dismissProgressDialog();
                    showDelayedDialog(getString(R.string.set_lock_voice_error));
                }
            }
        }).start();
    }

    /**
     * 语音模式转换为语音码
     *
     * @return 语音码
     */
    private int voiceModeToCode() {
        // Maps the four modes one-to-one onto the lock's codes 0x00 to 0x03; -1 (no switch touched
        // yet) gives -1.
        switch (voiceMode) {
            case 0: // 开启语音
                return 0x00;
            case 1: // 关闭语音
                return 0x01;
            case 2: // 关闭门未关提醒
                return 0x02;
            case 3: // 开启门未关提醒
                return 0x03;
            default:
                return -1;
        }
    }

    /**
     * 保存设置
     */
    private void saveConfigToServer() {
        try {
            JSONObject configJson = new JSONObject();
            // The bean is built twice from the same voiceMode and switch states, so both calls
            // give matching values. For example, mode 1 with the door switch on gives operation
            // "N" and lock_no_close "Y".
            configJson.put("operation", buildConfigBean().getOperation());
            configJson.put("lock_no_close", buildConfigBean().getLock_no_close());
            // The other five settings are not shown on this screen and are always sent as "Y".
            configJson.put("card_add", yesValue);
            configJson.put("pwd_manytimes_error", yesValue);
            configJson.put("lock_broken", yesValue);
            configJson.put("lock_no_power", yesValue);
            configJson.put("finger_procedure_boot", yesValue);

            String url = ApiUrls.VOICE_CONFIG_SAVE;
            RequestParams params = new RequestParams(url);
            params.addBodyParameter("lock_id", lockKey.getLockerId());
            // String concatenation turns the JSON object into its text form for the form field.
            params.addBodyParameter("params_conf", configJson + "");
            HttpClient.send(params, new HttpCallback() {
                @Override
                public void onFinished(String result) {
                    dismissProgressDialog();
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(getString(R.string.key_detail_name_error_network_exception));
                            revertSwitch();
                        }
                    },0);
                }

                @Override
                public void onSuccess(String result) {
                    dismissProgressDialog();
                    ApiResponse apiResponse = new ApiResponse(result);
                    if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
                        LogUtils.d("更改门锁语音设置完成");
                        showDialog(getString(R.string.set_succ_dialog));
                        // Reapplies the saved values to both switches with listeners detached;
                        // they should already match the user's choice.
                        applyConfig(buildConfigBean());
                    } else {
                        showDialog(apiResponse.getMessage());
                        // A server rejection reverts the switch, although the lock itself has
                        // already accepted the new mode.
                        revertSwitch();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 操作当前switch的状态
     */
    private void revertSwitch() {
        // Modes 0 and 1 flip the all-voice switch, and modes 2 and 3 flip the door switch, each
        // back to its state before the change. With mode -1 nothing changes. Listeners are off
        // during the flip so it sends no command.
        removeListeners();
        switch (voiceMode) {
            case 0: // 开启语音
            case 1: // 关闭语音
                allVoiceSwitch.setChecked(!allVoiceSwitch.isChecked());
                break;
            case 2: // 关闭门未关提醒
            case 3: // 开启门未关提醒
                notCloseDoorSwitch.setChecked(!notCloseDoorSwitch.isChecked());
                break;
            default:
                break;
        }
        restoreListeners();
    }

    private void removeListeners() {
        // Must always be paired with restoreListeners, or the switches stop responding to the
        // user.
        allVoiceSwitch.setOnCheckedChangeListener(null);
        notCloseDoorSwitch.setOnCheckedChangeListener(null);
    }

    private void restoreListeners() {
        allVoiceSwitch.setOnCheckedChangeListener(allVoiceListener);
        notCloseDoorSwitch.setOnCheckedChangeListener(notCloseDoorListener);
    }

    /**
     * 环境检查
     *
     * @return true-环境正常,false-不满足环境, 弹tips
     */
    private boolean checkPrerequisites() {
        // The network is checked first, so when both network and Bluetooth are unavailable only
        // the network dialog appears. On either failure the listener returns and the switch keeps
        // the state the user gave it.
        if (!NetworkUtils.isNetworkAvailable(this)) { // 网络不可用
            showDialog(getString(R.string.key_detail_name_error_network_exception));
            return false;
        }
        if (!BleUtils.isBleEnabled(this)) { // 蓝牙不可用
            showDialog(getString(R.string.please_open_ble));
            return false;
        }
        return true;
    }

    /**
     * 当前configBean
     * @return configBean
     */
    public LockerVoiceConfigBean buildConfigBean () {
        // The setting named by voiceMode takes its requested value, and the other setting is read
        // from its switch. For example, mode 3 with voice off gives operation "N" and
        // lock_no_close "Y". With mode -1 both fields stay unset.
        LockerVoiceConfigBean configBean = new LockerVoiceConfigBean();
        switch (voiceMode) {
            case 0: // 开启语音 configbean operation = Y , lock_no_close 取门未关开关状态
                configBean.setOperation(yesValue);
                configBean.setLock_no_close(notCloseDoorSwitch.isChecked() ? yesValue : noValue);
                break;
            case 1: // 关闭语音 configbean operation = N , lock_no_close 取门未关开关状态
                configBean.setOperation(noValue);
                configBean.setLock_no_close(notCloseDoorSwitch.isChecked() ? yesValue : noValue);
                break;
            case 2: // 关闭门未关提醒 configbean operation为N或Y . lock_no_close = N
                configBean.setOperation(allVoiceSwitch.isChecked() ? yesValue : noValue);
                configBean.setLock_no_close(noValue);
                break;
            case 3: // 开启门未关提醒；configbean operation为N或Y . lock_no_close = Y
                configBean.setOperation(allVoiceSwitch.isChecked() ? yesValue : noValue);
                configBean.setLock_no_close(yesValue);
                break;
            default:
                break;
        }
        return configBean;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f1s_lock_voice_setting);
        setTitle(getString(R.string.f1s_lock_sound_notify));
        // Without a resolvable key the layout is shown but the switches have no listeners and no
        // config is loaded.
        loadExtras();
        if (lockKey != null) {
            initViews();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When connected, the service's connect callback is cleared and the service is reset
        // before unbinding; when a bind was requested but never connected, the binding is still
        // released.
        if (bleService != null) {
            bleService.setConnectCallback(null);
            bleService.reset();
            unbindService(bleConnection);
        } else if (serviceBound) {
            unbindService(bleConnection);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The key is looked up on every resume, so a key removed while the screen was in the
        // background closes it before the service is bound.
        if (keyId != null) {
            lockKey = KeyManager.getInstance().findKey(keyId);
            if (lockKey == null) {
                finish();
                return;
            }
        }

        // Binding is requested only while no service is connected; the connection callback fills
        // bleService asynchronously.
        if (bleService == null) {
            Intent bindIntent = new Intent(this, BleService.class);
            serviceBound = bindService(bindIntent, bleConnection, Context.BIND_AUTO_CREATE);
        }
    }
}
