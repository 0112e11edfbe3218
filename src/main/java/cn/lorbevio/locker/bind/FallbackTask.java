package cn.lorbevio.locker.bind;

/**
 * What a restarted binding falls back to when it can't go on: it stops.
 */
class FallbackTask implements Runnable {

    private final AddLockerHandleActivity activity;

    FallbackTask(AddLockerHandleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.abortBinding();
    }
}
