package cn.lorbevio.locker.locker;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Lets the unlock screen show over the phone's lock screen while it is in front, and puts the
 * lock screen back when it leaves.
 */
public class LockScreenHelper {
    private static final int FLAGS = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;

    private static boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void disable(Activity activity) {
        activity.getWindow().addFlags(FLAGS);
        enabled = false;
    }

    public static void enable(Activity activity) {
        activity.getWindow().clearFlags(FLAGS);
        enabled = true;
    }
}
