/*
 * Copies a fixed account name to the clipboard, through the help activity's static helper, when
 * the view is tapped.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.view.View;

/**
 * Copies the service account name to the clipboard.
 */
class CopyClickListener implements View.OnClickListener {
    private final LockerHelpActivity activity;

    CopyClickListener(LockerHelpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        LockerHelpActivity.copyToClipboard("ExampleLock", activity);
    }
}
