/*
 * Copies a fixed account name to the clipboard when clicked, using the help activity as the
 * context.
 */
package cn.lorbevio.locker.locker;

import android.view.View;

/**
 * Copies the service account name to the clipboard.
 */
class CopyClickListener implements View.OnClickListener {
    private final HomeLockerHelpActivity activity;

    CopyClickListener(HomeLockerHelpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        HomeLockerHelpActivity.copyToClipboard("ExampleLock", activity);
    }
}
