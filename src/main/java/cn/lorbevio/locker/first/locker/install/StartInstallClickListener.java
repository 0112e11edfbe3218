package cn.lorbevio.locker.first.locker.install;

import android.view.View;

import cn.lorbevio.base.utils.ActivityUtils;

/**
 * Goes on to the scan for the lock to install.
 */
class StartInstallClickListener implements View.OnClickListener {
    private final StartInstallLockerHintActivity activity;

    StartInstallClickListener(StartInstallLockerHintActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ActivityUtils.startActivity(activity, InstallLockerActivity.class);
    }
}
