/*
 * Shows one switch for the current lock's door-open push setting and keeps it in step with the
 * server. The state is read by lock number and set with setCheckedNoEvent, so loading does not
 * send a request back. Each user toggle sends the new value at once, and on failure the switch is
 * put back without firing the listener again.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.os.Bundle;
import android.widget.CompoundButton;

import butterknife.BindView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.GetPushSwitchStatusResult;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.net.api.LockSettingRequest;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.utils.log.Logger;

import com.kyleduo.switchbutton.SwitchButton;

public class F2RemindSettingActivity extends BaseActivity {

    @BindView(R.id.btn_unlock)
    SwitchButton mSwitch;
    private Lock lock;


    @Override
    public void initViews() {
        lock = LockManager.getCurrentLock();

        initView();
        loadPushSwitch();
    }

    private void loadPushSwitch() {
        LockSettingRequest.getPushSwitch(lock.getLockNo(), new DefaultHttpRequest<GetPushSwitchStatusResult>(
                GetPushSwitchStatusResult.class,
                this) {

            @Override
            public void onSuccess(GetPushSwitchStatusResult data) {
                // Only 1 means on; any other value leaves the switch off.
                boolean on = data.getOpen_door_switch() == 1;
                mSwitch.setCheckedNoEvent(on);
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void initParams(Bundle parms) {
        setContentView(R.layout.activity_lock_remind_f2);
    }

    private void initView() {
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPushSwitch(isChecked);
            }
        });
    }

    private void setPushSwitch(final boolean value) {
        // The request is keyed by lock number, not by lock id as in the other two screens.
        LockSettingRequest.editPushSwitch(lock.getLockNo(), value, new DefaultHttpRequest(Object.class, this) {
            @Override
            public void onSuccess(Object data) {
                Logger.info(F2RemindSettingActivity.this.tag, "onSuccess");
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                super.onError(errorCode, errorMsg);
                // value is the state just requested, so !value is the state before the toggle;
                // setCheckedNoEvent avoids sending another request.
                mSwitch.setCheckedNoEvent(!value);
            }
        });
    }

    @Override
    public String getTitleText() {
        return getString(R.string.lock_settings_voice_setting);
    }
}
