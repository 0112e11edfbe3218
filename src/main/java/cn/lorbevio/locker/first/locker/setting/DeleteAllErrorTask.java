package cn.lorbevio.locker.first.locker.setting;

/**
 * Shows why deleting all passwords failed, on the main thread.
 */
class DeleteAllErrorTask implements Runnable {
    private final LockerDeleteAllActivity activity;
    private final String message;

    DeleteAllErrorTask(LockerDeleteAllActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        activity.dismissProgressDialog();
        activity.showDialog(message);
    }
}
