/*
 * Runnable that ends a sync by dismissing the progress dialog and refreshing the list. It then
 * shows the ack's record count when its status is 0, or a generic failure message otherwise.
 */
package cn.lorbevio.locker.history;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.cmd.ack.BleHistoryAck;

/**
 * Shows the synced records and how many came.
 */
class SyncSuccessTask implements Runnable {

    private final SyncUnlockHistoryActivity activity;
    private final BleHistoryAck response;

    SyncSuccessTask(SyncUnlockHistoryActivity activity, BleHistoryAck response) {
        this.activity = activity;
        this.response = response;
    }

    @Override
    public void run() {
        activity.dismissProgressDialog();
        activity.adapter.notifyDataSetChanged();
        if (response.getStatus() == 0) {
            activity.showDialog(activity.getString(R.string.sync_unlock_history_finish_hint, response.getHistoryCount()));
        } else {
            activity.showDialog(activity.getString(R.string.sync_unlock_history_failed));
        }
    }
}
