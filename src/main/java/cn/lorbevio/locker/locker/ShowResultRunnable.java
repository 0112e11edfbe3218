package cn.lorbevio.locker.locker;

/**
 * Shows why setting the function password failed, on the main thread.
 */
class ShowResultRunnable implements Runnable {
    private final SetLockerPWActivity activity;
    private final String result;

    ShowResultRunnable(SetLockerPWActivity activity, String result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void run() {
        activity.showDialog(result);
    }
}
