/*
 * Requests a one-time password for the current lock from the server, plays it on a
 * RandomNumberView, then opens PwdShareOneTimeActivity with the password and its end time and
 * closes. generatePwd disables its button when the request starts and enables it again only on
 * error. onBackClicked ignores back presses while the button is disabled, so the user cannot leave
 * during the request or the digit animation. On success the values pass through the oneTimePwd and
 * oneTimePwdEndTime fields to showOneTimePwdAndFinish.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.SetPwdCommandResult;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.RandomNumberView;
import cn.lorbevio.locker.net.api.PwdRequest;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.utils.log.Logger;

import io.reactivex.disposables.Disposable;

/**
 * 添加一次性密码
 */

public class PwdAddOneTimeActivity extends BaseActivity {
    @BindView(R.id.generate_pwd_tv)
    TextView mGeneratePwdTv;
    @BindView(R.id.pwd_rnv)
    RandomNumberView mPwdRnv;
    private Lock lock;

    private String oneTimePwd;
    /**
     * Parsed from the server's valid_time_end string with Long.parseLong, which throws
     * NumberFormatException if that string is not a whole number.
     */
    private long oneTimePwdEndTime;

    private void showOneTimePwdAndFinish() {
        // Both values are nested in a Bundle under the "shareOneTimePwd" extra rather than placed
        // on the intent directly; finish afterwards means back from the share screen does not
        // return here.
        Bundle bundle = new Bundle();
        bundle.putString(
                "oneTimePwd",
                oneTimePwd
        );
        bundle.putLong("oneTimePwdEndTime", oneTimePwdEndTime);
        Intent intent = new Intent();
        intent.putExtra("shareOneTimePwd",
                bundle);

        intent.setClass(this, PwdShareOneTimeActivity.class);
        startActivity(intent);
        finish();
    }

    //生成动态密码
    @OnClick(R.id.generate_pwd_tv)
    void generatePwd() {
        PwdRequest.beginMultiplePwdEdit(lock.getLockId(), new DefaultHttpRequest<SetPwdCommandResult>(SetPwdCommandResult.class, this) {
            @Override
            public void onStart(Disposable disposable) {
                // Disabling the button here also blocks back navigation through onBackClicked.
                mGeneratePwdTv.setEnabled(false);
            }

            @Override
            public void onSuccess(SetPwdCommandResult entity) {
                if (entity != null) {
                    Logger.error(entity.toString());
                    oneTimePwd = entity.getPwd_text();
                    oneTimePwdEndTime = Long.parseLong(entity.getValid_time_end());
                    //滚动显示生成的密码，结束后跳转到分享界面
                    mPwdRnv.setFinalDigits(oneTimePwd);
                    // showOneTimePwdAndFinish runs only when the animation ends, so the share
                    // screen opens after the final digits are shown.
                    mPwdRnv.start(new RandomNumberView.OnFinishListener() {
                        @Override
                        public void onFinish() {
                            showOneTimePwdAndFinish();
                        }
                    });
                }
            }

            @Override
            public void onError(String error_code, String error_message) {
                // After the base error handling, the button is enabled again, which allows both a
                // retry and leaving with back.
                super.onError(error_code, error_message);
                mGeneratePwdTv.setEnabled(true);
            }
        });
    }

    @Override
    public void initViews() {
        lock = LockManager.getCurrentLock();
        // Shows ten zeros until a password is received.
        mPwdRnv.setDigits("0000000000");
    }

    @Override
    public void initParams(Bundle parms) {
        setContentView(R.layout.activity_pwd_add_onetime);
    }

    @Override
    public String getTitleText() {
        return "";
    }

    @Override
    public void onBackClicked() {
        // Back is honoured only while the button is enabled, that is, before a request starts or
        // after one has failed.
        if (mGeneratePwdTv.isEnabled()) {
            super.onBackClicked();
        }
    }
}
