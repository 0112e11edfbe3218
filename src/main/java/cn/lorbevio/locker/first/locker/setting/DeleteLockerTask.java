package cn.lorbevio.locker.first.locker.setting;

/**
 * Deletes the lock on the server only, off the main thread.
 */
class DeleteLockerTask implements Runnable {
    private final DeleteLockerActivity activity;

    DeleteLockerTask(DeleteLockerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.deleteLockerRemote();
    }
}
