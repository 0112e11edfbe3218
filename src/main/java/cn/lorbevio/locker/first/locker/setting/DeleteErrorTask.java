/*
 * Main-thread error step for the single-lock delete: it closes the progress dialog first, then
 * shows the message fixed at construction.
 */
package cn.lorbevio.locker.first.locker.setting;

/**
 * Shows why the delete failed, on the main thread.
 */
class DeleteErrorTask implements Runnable {
    private final DeleteLockerActivity activity;
    private final String message;

    DeleteErrorTask(DeleteLockerActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        activity.dismissProgressDialog();
        activity.showDialog(message);
    }
}
