/*
 * Runnable that closes the naming screen, so closing can be queued as a task.
 */
package cn.lorbevio.locker.bind;

/**
 * Closes the naming screen.
 */
class FinishRunnable implements Runnable {

    private final AddLockerSetNameActivity activity;

    FinishRunnable(AddLockerSetNameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
