package cn.lorbevio.locker.first.locker.setting;

/**
 * Sets the new password on the lock off the main thread; the button works again afterwards.
 */
class SetupStartThread implements Runnable {
    private final LockerSetPasswordActivity activity;

    SetupStartThread(LockerSetPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.setCustomPassword();
        activity.submitting = false;
        activity.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.confirmButton.setClickable(true);
            }
        }, 0);
    }
}
