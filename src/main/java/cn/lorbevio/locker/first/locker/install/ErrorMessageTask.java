/*
 * Shows an error message in a dialog and turns swipe-back on again, so the user can leave the
 * screen after a failed step.
 */
package cn.lorbevio.locker.first.locker.install;

class ErrorMessageTask implements Runnable {
    private final InstallLockerActivity activity;
    private final String errorMsg;

    ErrorMessageTask(InstallLockerActivity activity, String errorMsg) {
        this.activity = activity;
        this.errorMsg = errorMsg;
    }

    @Override
    public void run() {
        activity.setSwipeBackEnable(true);
        activity.showDialog(errorMsg);
    }
}
