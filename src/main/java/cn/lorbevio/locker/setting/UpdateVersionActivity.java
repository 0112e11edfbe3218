/*
 * Shows the installed version and runs a manual update check. The label joins the version name and
 * code with a dot, so name 2.1 and code 15 give 版本：2.1.15. Tapping submit shows a progress dialog
 * and tests the network; when offline it shows the network error dialog instead. Otherwise it logs
 * CHECK_UPDATE, sets the LockerHelper mode to 2 and runs the check, and the dialog is dismissed in
 * onCheckFinished.
 */
package cn.lorbevio.locker.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.NetworkUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.inputs.LockerHelper;

/**
 * 版本更新界面
 */
public class UpdateVersionActivity extends BaseActivity {
    LockerHelper versionUpdater;
    private TextView versionText;
    private View submitButton;

    public void initViews() {
        versionText = (TextView) findViewById(R.id.now_version);
        versionText.setText("版本：" + ActivityUtils.getVersionName(this) + "." + ActivityUtils.getVersionCode(this));
        submitButton = findViewById(R.id.submit);
        versionUpdater = LockerHelper.getInstance(this);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showProgressDialogIntederminate(false);
                // The progress dialog is already showing, so the offline branch must dismiss it
                // before showing the error.
                if (!NetworkUtils.isNetworkAvailable(UpdateVersionActivity.this)) {
                    dismissProgressDialog();
                    showDialog(getString(R.string.key_detail_name_error_network_exception));
                    return;
                }
                StatisticUtil.onEvent(AnalyticsEvents.CHECK_UPDATE, null);
                versionUpdater.setMode(2);
                versionUpdater.check(new LockerHelper.OnCheckListener() {//手动检测新版本

                    @Override
                    public void onCheckFinished() {
                        //检测完成去掉弹出框面
                        dismissProgressDialog();
                    }
                });
            }
        });

    }

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_version);
        initViews();
    }
}
