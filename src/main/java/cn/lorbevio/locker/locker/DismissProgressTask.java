/*
 * Closes the unlock progress dialog if one is open.
 */
package cn.lorbevio.locker.locker;

/**
 * Closes the unlock progress dialog.
 */
class DismissProgressTask implements Runnable {
    private final UnlockActivity activity;

    DismissProgressTask(UnlockActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.progressDialog != null) {
            // Any exception from dismiss is swallowed and the field is set to null either way, so
            // running this a second time does nothing.
            try {
                activity.progressDialog.dismiss();
            } catch (Exception ignored) {
            }
            activity.progressDialog = null;
        }
    }
}
