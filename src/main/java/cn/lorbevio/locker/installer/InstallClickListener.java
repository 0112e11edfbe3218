/*
 * Click handler that calls submitInstall on the held activity, whichever view was clicked.
 */
package cn.lorbevio.locker.installer;

import android.view.View;

/**
 * The "install" button sends the form.
 */
class InstallClickListener implements View.OnClickListener {

    private final InstallActivity activity;

    InstallClickListener(InstallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.submitInstall();
    }
}
