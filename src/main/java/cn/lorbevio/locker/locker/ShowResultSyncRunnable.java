package cn.lorbevio.locker.locker;

/**
 * Shows why the clock was not set, and lets the button work again.
 */
class ShowResultSyncRunnable implements Runnable {
    private final SyncTimeActivity activity;
    private final String result;

    ShowResultSyncRunnable(SyncTimeActivity activity, String result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void run() {
        activity.dismissProgressDialog();
        activity.syncButton.setClickable(true);
        activity.showDialog(result);
    }
}
