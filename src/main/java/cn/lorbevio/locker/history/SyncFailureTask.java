/*
 * Runnable for a failed sync that dismisses the progress dialog, then shows the given message in a
 * dialog.
 */
package cn.lorbevio.locker.history;

/**
 * Shows why the sync failed.
 */
class SyncFailureTask implements Runnable {

    private final SyncUnlockHistoryActivity activity;
    private final String message;

    SyncFailureTask(SyncUnlockHistoryActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        activity.dismissProgressDialog();
        activity.showDialog(message);
    }
}
