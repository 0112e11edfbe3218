/*
 * Runs the activity's beginUpdate with the int given at construction, so the call can be made on
 * another thread.
 */
package cn.lorbevio.locker.locker;

/**
 * Runs the update off the main thread.
 */
class FirmwareUploadTask implements Runnable {
    private final LockerFirmwareUpdateActivity activity;
    private final int data;

    FirmwareUploadTask(LockerFirmwareUpdateActivity activity, int data) {
        this.activity = activity;
        this.data = data;
    }

    @Override
    public void run() {
        activity.beginUpdate(data);
    }
}
