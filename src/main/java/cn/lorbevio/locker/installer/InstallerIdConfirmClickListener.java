package cn.lorbevio.locker.installer;

import android.view.View;

/**
 * The "check" button next to the installer id.
 */
class InstallerIdConfirmClickListener implements View.OnClickListener {

    private final InstallActivity activity;

    InstallerIdConfirmClickListener(InstallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.verifyInstallId();
    }
}
