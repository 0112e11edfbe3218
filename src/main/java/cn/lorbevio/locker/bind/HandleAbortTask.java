package cn.lorbevio.locker.bind;

/**
 * Closes the binding screen once binding was stopped.
 */
class HandleAbortTask implements Runnable {

    private final AddLockerHandleActivity activity;

    HandleAbortTask(AddLockerHandleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
