package cn.lorbevio.locker.locker;

/**
 * Sets the new password on the lock off the main thread; the button works again afterwards.
 */
class SubmitThread implements Runnable {
    private final SetCustomizePWActivity activity;

    SubmitThread(SetCustomizePWActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.setPassword();
        activity.submitting = false;
        activity.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.setPasswordButton.setClickable(true);
            }
        }, 0);
    }
}
