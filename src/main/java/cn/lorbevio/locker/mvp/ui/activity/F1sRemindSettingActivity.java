/*
 * Keeps two reminder switches for the current lock in step with both the lock and the server.
 * Loading fills the switches from the server's voice config without firing their listeners. A user
 * toggle records in mode which switch changed, then runs a chain of BLE query, BLE set and HTTP
 * save. Each step starts only from the previous step's success callback. Any failure hides the
 * loading indicator and flips back only the switch that mode names.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.os.Bundle;
import android.widget.CompoundButton;

import butterknife.BindView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.ble.callback.BleCommandCallback;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.LockVoiceConfigResult;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.command.GoBleCmdType;
import cn.lorbevio.locker.ble.contants.ErrorType;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.net.api.LockSettingRequest;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.utils.ToastUtils2;

import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.exception.BleException;
import com.kyleduo.switchbutton.SwitchButton;

import io.reactivex.disposables.Disposable;

public class F1sRemindSettingActivity extends BaseActivity {

    @BindView(R.id.btn_voice)
    SwitchButton mVoiceSwitch;
    @BindView(R.id.btn_unlock)
    SwitchButton mUnlockRemind;
    /**
     * Taken from LockManager in initViews and used by every BLE command, every HTTP request and
     * the disconnect in onDestroy.
     */
    private Lock lock;
    // 0/1: voice on/off, 2/3: unlock reminder off/on
    private int mode = -1;


    @Override
    public void initViews() {
        lock = LockManager.getCurrentLock();

        // Listeners are attached before the load starts, but the load sets states with
        // setCheckedNoEvent, so filling the switches sends no commands.
        initView();
        loadVoiceConfig();
    }

    private void loadVoiceConfig() {
        LockSettingRequest.getLockVoiceConfigList(lock.getLockId(), new DefaultHttpRequest<LockVoiceConfigResult>(
                LockVoiceConfigResult.class,
                this) {

            @Override
            public void onSuccess(LockVoiceConfigResult data) {
                if (data == null) {
                    return;
                }
                // Any value other than "Y", including null, leaves the switch off.
                if ("Y".equals(data.getOperation())) {
                    mVoiceSwitch.setCheckedNoEvent(true);
                } else {
                    mVoiceSwitch.setCheckedNoEvent(false);
                }
                if ("Y".equals(data.getLock_no_close())) {
                    mUnlockRemind.setCheckedNoEvent(true);
                } else {
                    mUnlockRemind.setCheckedNoEvent(false);
                }
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void initParams(Bundle parms) {
        setContentView(R.layout.activity_lock_remind_f1s);
    }

    private void queryVoiceMode() {
        showLoading(false, null);
        // First step of the chain: the lock must answer this query with status 0 before the mode
        // is written, and a null ack or a non-zero status stops the chain here.
        BleManager.sendCommand(lock, GoBleCmdType.QUERY_VOICE_MODE, new BleCommandCallback() {

            @Override
            public void onDataReceived(String mac, byte[] data, BleCmdAck ack) {
                if (ack == null || ack.getStatus() != 0) {
                    hideLoading();
                    revertSwitch();
                    ToastUtils2.showShortToast(getString(R.string.lock_remind_setting_failed));
                } else {
                    setVoiceMode();
                }
            }

            @Override
            public void onFailure(ErrorType type, BleException exception, String mac) {
                super.onFailure(type, exception, mac);
                hideLoading();
                revertSwitch();
            }
        });
    }

    private void setVoiceMode() {
        // The parameter is stored on the shared SET_VOICE_MODE command type, so it is set just
        // before the send; e.g. turning the unlock reminder on sends 3.
        GoBleCmdType.SET_VOICE_MODE.setParam(mode);

        BleManager.sendCommand(lock, GoBleCmdType.SET_VOICE_MODE, new BleCommandCallback() {

            @Override
            public void onDataReceived(String mac, byte[] data, BleCmdAck ack) {
                if (ack == null || ack.getStatus() != 0) {
                    hideLoading();
                    revertSwitch();
                    ToastUtils2.showShortToast(getString(R.string.lock_remind_setting_failed));
                } else {
                    // Loading stays visible here; saveRemindSettings hides it when the server
                    // answers.
                    saveRemindSettings();
                }
            }

            @Override
            public void onFailure(ErrorType type, BleException exception, String mac) {
                super.onFailure(type, exception, mac);
                hideLoading();
                revertSwitch();
            }
        });
    }

    private void saveRemindSettings() {
        JSONObject remindJsonObject = new JSONObject();
        // Both switches are read as they stand now, so the request carries the value just toggled
        // plus the other switch unchanged.
        remindJsonObject.put("operation", mVoiceSwitch.isChecked() ? "Y" : "N");
        remindJsonObject.put("lock_no_close", mUnlockRemind.isChecked() ? "Y" : "N");
        // These five reminder fields are always sent as "Y", since this screen has no control for
        // them.
        remindJsonObject.put("card_add", "Y");
        remindJsonObject.put("pwd_manytimes_error", "Y");
        remindJsonObject.put("lock_broken", "Y");
        remindJsonObject.put("lock_no_power", "Y");
        remindJsonObject.put("finger_procedure_boot", "Y");
        LockSettingRequest.setLockVoiceConfig(lock.getLockId(), remindJsonObject + "", new DefaultHttpRequest(
                Object.class,
                this) {
            // Empty body, so the base start handling does not run; loading was already shown in
            // queryVoiceMode.
            @Override
            public void onStart(Disposable d) {
            }

            @Override
            public void onSuccess(Object data) {
                hideLoading();
                ToastUtils2.showShortToast(getString(R.string.lock_information_edit_success));

            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                hideLoading();
                revertSwitch();
            }
        });
    }

    /**
     * Flips the switch rather than restoring a stored value, which works because only the toggled
     * switch changed since the chain began. E.g. mode 1 (voice turned off) makes the voice switch
     * checked again. setCheckedNoEvent keeps the flip from starting a new chain.
     */
    private void revertSwitch() {
        switch (mode) {
            case 0:
            case 1:
                mVoiceSwitch.setCheckedNoEvent(!mVoiceSwitch.isChecked());
                break;
            case 2:
            case 3:
                mUnlockRemind.setCheckedNoEvent(!mUnlockRemind.isChecked());
                break;
        }
    }

    private void initView() {
        mVoiceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mode = isChecked ? 0 : 1;
                queryVoiceMode();
            }
        });
        mUnlockRemind.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mode = isChecked ? 3 : 2;
                queryVoiceMode();
            }
        });
    }


    @Override
    public String getTitleText() {
        return getString(R.string.lock_settings_voice_setting);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnects BLE from the current lock's MAC when the screen closes.
        BleManager.disconnect(lock.getMac());
    }
}
