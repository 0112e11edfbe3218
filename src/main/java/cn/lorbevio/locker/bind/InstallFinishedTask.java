package cn.lorbevio.locker.bind;

/**
 * The install form was sent: binding goes on with the lock.
 */
class InstallFinishedTask implements Runnable {

    private final AddLockerHandleActivity activity;

    InstallFinishedTask(AddLockerHandleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.connectLocker();
    }
}
