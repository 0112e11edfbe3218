/*
 * The slider's listener keeps volume equal to the current progress, savedVolume holds the last
 * value the server accepted, and voiceConfig holds the server's other voice fields. Releasing the
 * slider checks Bluetooth and network, then sends SET_AUDIO_SIZE, and a good ack leads to posting
 * the full config with the new volume. The loading indicator shown in sendVolume stays up until
 * one of the end branches hides it. restoreVolume moves the slider back to savedVolume, and
 * through the listener this also resets volume.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.os.Bundle;
import android.widget.SeekBar;

import butterknife.BindView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.ble.callback.BleCommandCallback;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.LockerVoiceConfigResult;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleAckVoiceChenge;
import cn.lorbevio.locker.ble.command.GoBleCmdType;
import cn.lorbevio.locker.ble.contants.ErrorType;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.MessageDialog;
import cn.lorbevio.locker.net.api.LockRequest;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.utils.ToastUtils2;
import cn.lorbevio.locker.utils.log.Logger;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.NetworkUtils;
import com.clj.fastble.exception.BleException;

import io.reactivex.disposables.Disposable;

/**
 * Sets the lock volume with a slider. On release the value goes to the lock over BLE, then to the
 * server along with the other voice settings unchanged. Any failure puts the slider back to the
 * last saved volume.
 */
public class F2LockVoiceSettingActivity extends BaseActivity {

    @BindView(R.id.sb_voice)
    public SeekBar mVoiceSb;

    private Lock lock;
    /**
     * Follows the slider through onProgressChanged, including changes made in code, and is the
     * value sent to the lock and the server.
     */
    private int volume;
    /**
     * Restore point for failures; it is set from the loaded config and updated only after a
     * successful server save.
     */
    private int savedVolume;
    /**
     * Null until loadVoiceConfig succeeds; saveVoiceConfig will not post without it, because every
     * other field is copied from it.
     */
    private LockerVoiceConfigResult voiceConfig = null;

    @Override
    public void initViews() {
        init();
    }

    private void init() {
        lock = LockManager.getCurrentLock();
        // The listener is attached before setProgress, so volume tracks every later progress
        // change.
        mVoiceSb.setOnSeekBarChangeListener(seekBarListener);
        mVoiceSb.setProgress(0);
        loadVoiceConfig();
    }

    private void saveVoiceConfig() {
        // The lock may already hold the new volume at this point, but without the loaded config
        // the other fields cannot be filled in, so the slider is restored.
        if (voiceConfig == null) {
            hideLoading();
            ToastUtils2.showShortToast(getString(R.string.lock_str_havent_finished));
            restoreVolume();
            return;
        }
        JSONObject remindJsonObject = new JSONObject();
        remindJsonObject.put("operation", voiceConfig.getOperation());
        remindJsonObject.put("lock_no_close", voiceConfig.getLock_no_close());
        remindJsonObject.put("card_add", voiceConfig.getCard_add());
        remindJsonObject.put("pwd_manytimes_error", voiceConfig.getPwd_manytimes_error());
        remindJsonObject.put("lock_broken", voiceConfig.getLock_broken());
        remindJsonObject.put("lock_no_power", voiceConfig.getLock_no_power());
        remindJsonObject.put("finger_procedure_boot", voiceConfig.getFinger_procedure_boot());
        // Volume is sent as a string, e.g. progress 8 becomes "8".
        remindJsonObject.put("volume", volume + "");
        LockRequest.setLockVoiceConfig(lock.getLockId(), remindJsonObject.toString(), new DefaultHttpRequest<Object>(
                Object.class,
                this) {
            @Override
            public void onStart(Disposable d) {
            }

            @Override
            public void onSuccess(Object data) {
                hideLoading();
                ToastUtils2.showShortToast(getString(R.string.lock_information_edit_success));
                // The new value becomes the restore point for later failures.
                savedVolume = volume;
                mVoiceSb.setProgress(volume);
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                hideLoading();
                showErrorDialog(errorMsg);
                restoreVolume();
            }
        });

    }

    private void loadVoiceConfig() {
        LockRequest.getLockVoiceConfig(lock.getLockId(), new DefaultHttpRequest<LockerVoiceConfigResult>(
                LockerVoiceConfigResult.class,
                this) {

            @Override
            public void onSuccess(LockerVoiceConfigResult data) {
                voiceConfig = data;
                // A null volume counts as 0; otherwise the string is parsed, e.g. "5" gives 5,
                // which also becomes the slider position.
                savedVolume = (voiceConfig.getVolume() == null) ? 0 : Integer.parseInt(voiceConfig.getVolume());
                mVoiceSb.setProgress(savedVolume);
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                // The screen closes when the config cannot be loaded, because saving depends on
                // it.
                finish();
            }
        });

    }

    @Override
    public void initParams(Bundle parms) {
        setContentView(R.layout.activity_lock_setting_voice_f2);
    }

    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Bluetooth is needed to reach the lock and the network to save, so if either is off
            // the screen stops before any command is sent.
            if (!BleManager.isBleEnabled()) {
                showErrorDialog(getString(R.string.ble_not_open));
                restoreVolume();
                return;
            }
            if (!NetworkUtils.isConnected()) {
                showErrorDialog(getString(R.string.network_error));
                restoreVolume();
                return;
            }
            sendVolume();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Logger.debug("progress++ = " + progress);
            volume = progress;
        }
    };

    private void restoreVolume() {
        mVoiceSb.setProgress(savedVolume);
    }

    private void sendVolume() {
        showLoading(false, null);
        GoBleCmdType.SET_AUDIO_SIZE.setParam(volume);

        BleManager.sendCommand(lock, GoBleCmdType.SET_AUDIO_SIZE, new BleCommandCallback() {
            @Override
            public void onDataReceived(String mac, byte[] data, BleCmdAck ack) {
                // Only an ack of type BleAckVoiceChenge with status 0 counts as success; a null
                // ack, another ack type or a non-zero status all fall through to the failure path.
                if (ack instanceof BleAckVoiceChenge) {
                    if (ack.getStatus() == 0) {
                        // Returns without hiding loading, because saveVoiceConfig hides it when it
                        // finishes.
                        saveVoiceConfig();
                        return;
                    }
                }
                hideLoading();
                doHandleFailed(getString(R.string.lock_remind_setting_failed));
            }

            @Override
            public void onFailure(ErrorType type, BleException exception, String mac) {
                super.onFailure(type, exception, mac);
                hideLoading();
                doHandleFailed(getString(R.string.lock_remind_setting_failed));
            }
        });
    }

    /**
     * E.g. with savedVolume 5 and the slider dragged to 8, a failed command shows the message and
     * moves the slider back to 5, which also resets volume to 5.
     */
    private void doHandleFailed(String message) {
        showErrorDialog(message);
        restoreVolume();
    }

    @Override
    public String getTitleText() {
        return getString(R.string.lock_voice_setting);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BleManager.disconnect(lock.getMac());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Shows a dialog with the prompt string as title and the given message.
     */
    private void showErrorDialog(String msg) {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(F2LockVoiceSettingActivity.this);
        builder.setTitle(R.string.prompt_str);
        builder.setMessage(msg);
        builder.build().show();
    }
}
