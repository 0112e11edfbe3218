/*
 * Click handler that passes the sync button tap to the activity, which starts the history sync.
 */
package cn.lorbevio.locker.history;

import android.view.View;

/**
 * The sync button.
 */
class SyncButtonClickListener implements View.OnClickListener {

    private final SyncUnlockHistoryActivity activity;

    SyncButtonClickListener(SyncUnlockHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startSync();
    }
}
