/*
 * Reads the stored records on the thread that runs this task. It then posts a step that swaps the
 * new list into the activity, refreshes the adapter and dismisses the progress dialog.
 */
package cn.lorbevio.locker.history;

import java.util.List;

/**
 * Reads the stored records off the main thread, then shows them.
 */
class LoadHistoryTask implements Runnable {

    private final SyncUnlockHistoryActivity activity;

    LoadHistoryTask(SyncUnlockHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final List<UnlockHistory> loaded = UnlockHistory.getUnlockerHistory();
        activity.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.histories = loaded;
                activity.adapter.notifyDataSetChanged();
                activity.dismissProgressDialog();
            }
        }, 0);
    }
}
