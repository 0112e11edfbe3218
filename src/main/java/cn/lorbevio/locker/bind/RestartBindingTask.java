/*
 * Starts binding over on AddLockerHandleActivity: it forgets the chosen lock, then scans so a new
 * one can be picked.
 */
package cn.lorbevio.locker.bind;

/**
 * Binding again from the scan.
 */
class RestartBindingTask implements Runnable {

    private final AddLockerHandleActivity activity;

    RestartBindingTask(AddLockerHandleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.locker = null;
        activity.startScan();
    }
}
