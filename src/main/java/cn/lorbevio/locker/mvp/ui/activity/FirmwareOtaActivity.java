/*
 * Runs a firmware upgrade on the current lock and shows its progress and outcome. initViews reads
 * the firmware info and the hardware and software versions from the intent, and closes the screen
 * if the info is missing. Otherwise it starts an OtaOperator whose listener feeds the round
 * progress bar and, on finish or error, swaps the progress layout for a result layout.
 * upgradeDone, set by showResult, decides whether back leaves at once or asks first; each exit
 * shown here sets RESULT_OK. onDestroy cancels the operator when the screen goes away.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.addlock.OtaOperator;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.UpdateFirmwareInfoResult;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.MessageDialog.MessageDialogBuilder;
import cn.lorbevio.locker.widget.RoundProgressBar;
import cn.lorbevio.locker.utils.log.Logger;

public class FirmwareOtaActivity extends BaseActivity {

    @BindView(R.id.tv_upgrade_progress)
    TextView mTvProgressPercent;
    @BindView(R.id.pb_firmware_update)
    RoundProgressBar mProgressBar;

    @BindView(R.id.iv_update_status)
    ImageView mIvStatus;
    @BindView(R.id.tv_update_status)
    TextView mTvStatus;
    @BindView(R.id.layout_upgrade)
    View mLLUpgrade;
    @BindView(R.id.layout_result)
    View mResultView;
    @BindView(R.id.layout_card_tips)
    View mUnder21ApiTipsView;

    @BindView(R.id.iv_back)
    View mBackView;

    private Lock lock;

    /**
     * Becomes true once showResult runs, whether the upgrade succeeded or failed.
     */
    private boolean upgradeDone = false;

    UpdateFirmwareInfoResult firmwareInfo;
    /**
     * When the intent lacks these extras the default 0 is kept; both values go to the operator
     * unchanged.
     */
    private short hardwareVersion = 0;
    private short softwareVersion = 0;

    private OtaOperator upgrader;

    @OnClick(R.id.iv_back)
    public void back() {
        showExitDialog();
    }

    @Override
    public void initViews() {
        // The cast is needed because the extra is stored as Serializable; a missing extra gives
        // null and closes the screen below.
        this.firmwareInfo = (UpdateFirmwareInfoResult) this.getIntent().getSerializableExtra("updateFirmwareInfoResult");
        this.hardwareVersion = this.getIntent().getShortExtra("Hardware_version", this.hardwareVersion);
        this.softwareVersion = this.getIntent().getShortExtra("Software_version", this.softwareVersion);

        this.lock = LockManager.getCurrentLock();

        if (this.firmwareInfo == null) {
            this.finish();
            return;
        }

        // The tips are shown only for type 24 locks on devices below API 21
        this.mUnder21ApiTipsView.setVisibility(lock.getLockType() == 24 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? View.VISIBLE : View.GONE);
        this.startUpgrade();
    }

    @Override
    public void initParams(Bundle bundle) {
        setContentView(R.layout.activity_firmware_ota);
    }

    @Override
    public String getTitleText() {
        return null;
    }

    @Override
    public void onBackClicked() {
        // After a result, back leaves at once with RESULT_OK; during the upgrade it asks first.
        if (upgradeDone) {
            this.setResult(RESULT_OK);
            this.finish();
        } else {
            this.showExitDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Null when initViews returned early for missing firmware info.
        if (this.upgrader != null) {
            this.upgrader.cancel();
        }
    }

    @OnClick(R.id.bt_update_back)
    public void updateFirmwareStatusBt() {
        this.setResult(RESULT_OK);
        this.finish();
    }

    public void showExitDialog() {
        MessageDialogBuilder builder = new MessageDialogBuilder(this);
        builder.setMessage(R.string.common_tips_upgrade_exit);
        // The positive button gets no listener here, so the upgrade continues; only the negative
        // button leaves.
        builder.setPositiveText(R.string.wait_for_a_while);
        builder.setNegativeText(R.string.exit);
        builder.setShowDivider();
        builder.setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        builder.build().show();
    }

    private void showResult(boolean success) {
        this.upgradeDone = true;

        this.mLLUpgrade.setVisibility(View.GONE);
        // With the back arrow hidden, the result layout's button and system back remain as exits.
        this.mBackView.setVisibility(View.GONE);
        this.mResultView.setVisibility(View.VISIBLE);
        if (success) {
            this.mIvStatus.setImageResource(R.mipmap.user_add_success);
            this.mTvStatus.setText(R.string.page_update_firmware_status_success);
        } else {
            this.mIvStatus.setImageResource(R.mipmap.icon_update_firmware_error);
            this.mTvStatus.setText(R.string.page_update_firmware_status_failed);
        }
    }

    private void startUpgrade() {
        this.mProgressBar.setProgress(0);
        this.mTvProgressPercent.setText("0%");

        // An existing operator is reused, so a second call runs start on the same one instead of
        // building another.
        if (this.upgrader == null) {
            this.upgrader = new OtaOperator(this.lock, this.firmwareInfo, this.hardwareVersion, this.softwareVersion,
                    new OtaOperator.OtaListener() {
                        @Override
                        public void onFinish() {
                            showResult(true);
                        }

                        @Override
                        public void onProgress(int progress) {
                            Logger.debug(tag, "onProgress progress = " + progress);
                            // Guards against progress arriving after unbind has set the views to
                            // null.
                            if (mProgressBar != null) {
                                mProgressBar.setProgress(progress);
                                // The value is shown as is with a percent sign; progress 42
                                // displays "42%".
                                mTvProgressPercent.setText(progress + "%");
                            }
                        }

                        @Override
                        public void onError() {
                            showResult(false);
                        }
                    });
        }
        this.upgrader.start();
    }
}
