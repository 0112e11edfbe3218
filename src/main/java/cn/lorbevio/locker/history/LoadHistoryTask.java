package cn.lorbevio.locker.history;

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
        activity.histories = UnlockHistory.getUnlockerHistory();
        activity.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.adapter.notifyDataSetChanged();
                activity.dismissProgressDialog();
            }
        }, 0);
    }
}
