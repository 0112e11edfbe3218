package cn.lorbevio.locker.locker;

/**
 * Sets the function password on the lock off the main thread; the button works again afterwards.
 */
class PasswordResetThread implements Runnable {
    private final SetLockerPWActivity activity;

    PasswordResetThread(SetLockerPWActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.resetPassword();
        activity.resetting = false;
        activity.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.resetButton.setClickable(true);
            }
        }, 0);
    }
}
