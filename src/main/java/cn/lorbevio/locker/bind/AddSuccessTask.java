/*
 * Runnable that calls the binding screen's success step, so that step can be queued as a task.
 */
package cn.lorbevio.locker.bind;

/**
 * All steps done: the success screen.
 */
class AddSuccessTask implements Runnable {

    private final AddLockerHandleActivity activity;

    AddSuccessTask(AddLockerHandleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.onAddSuccess();
    }
}
