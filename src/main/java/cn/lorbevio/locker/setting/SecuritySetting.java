/*
 * Keeps the gesture-lock settings in preferences and makes key actions wait for a gesture check.
 * The enabled flag and the time of the last successful check sit under fixed keys shared by all
 * users. The gesture itself is stored under a key prefixed with the current user's ID, so
 * switching users changes which gesture is found. Each verfiyGesture overload returns true when
 * the action may go ahead at once. Otherwise it starts GestureActivity in verify mode for a result
 * and returns false, and the caller continues from its result callback.
 */
package cn.lorbevio.locker.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.lorbevio.base.BaseFragment;
import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.setting.gesture.GestureActivity;

public class SecuritySetting {

    private static final String GESTURE_PASSWORD = "SecuritySetting.GESTURE_PASSWORD";
    private static final String GESTURE_SETTING = "SecuritySetting.GESTURE_SETTING";
    private static final String GESTURE_VERIFY_SUCC_LAST_TIMESTAMP = "SecuritySetting.GESTURE_VERIFY_SUCC_LAST_TIMESTAMP";
    /**
     * Reuse window in minutes, turned into milliseconds by multiplying by 60 * 1000; at 0 any
     * elapsed time counts as expired, and the int product overflows above 35791 minutes.
     */
    private static int GESTURE_VERIFY_REUSE_INTERVAL = 0;
    public static final void enableGesture(boolean enable) {
        PreferenceUtils.setBoolean(GESTURE_SETTING, enable);
    }

    public static final boolean getGestureState() {
        String gesturePassword = getGesture();
        // Both the flag and a non-empty gesture for the current user are needed, so enabling
        // without a saved gesture still reads as off.
        return PreferenceUtils.getBoolean(GESTURE_SETTING, false) && !TextUtils.isEmpty(gesturePassword);
    }

    public static final void setGesture(String password) {
        PreferenceUtils.setString(AccountManager.currentUserId() + "." + GESTURE_PASSWORD, password);
    }

    public static final String getGesture() {
        return PreferenceUtils.getString(AccountManager.currentUserId() + "." + GESTURE_PASSWORD, null);
    }

    public static final void setLastSuccGestureVerify() {
        PreferenceUtils.setLong(GESTURE_VERIFY_SUCC_LAST_TIMESTAMP, System.currentTimeMillis());
    }

    public static final long getLastSuccGestureVerify() {
        // Defaults to 0 when no check has ever succeeded, so the elapsed time is the whole current
        // epoch time and the first call is never inside the reuse window.
        return PreferenceUtils.getLong(GESTURE_VERIFY_SUCC_LAST_TIMESTAMP, 0L);
    }

    public static final boolean verfiyGesture(Activity activity, int requestCode) {
        boolean enableGesture = getGestureState();
        long current = System.currentTimeMillis();
        boolean ret = true;
        // Example with the window set to 5: the limit is 300000 ms, so a success 200000 ms ago
        // skips the check and returns true, while one 400000 ms ago starts GestureActivity.
        if (enableGesture
                && (current - getLastSuccGestureVerify()) > (GESTURE_VERIFY_REUSE_INTERVAL * 60 * 1000)) {// 关键操作必须验证手势

            Bundle bundle = new Bundle();
            bundle.putString("GestureActivity.KEY_MODE", "GestureActivity.MODE_VERIFY");
            PlatformUtils.startActivityForResult(activity, GestureActivity.class, bundle, requestCode);

            ret = false;
        }

        return ret;
    }

    public static final boolean verfiyGesture(BaseFragment fragment, int requestCode) {
        boolean enableGesture = getGestureState();
        long current = System.currentTimeMillis();
        boolean ret = true;
        if (enableGesture) {
            if ((current - getLastSuccGestureVerify()) <= (GESTURE_VERIFY_REUSE_INTERVAL * 60 * 1000)) {// 关键操作必须验证手势

            }
            Bundle bundle = new Bundle();
            bundle.putString("GestureActivity.KEY_MODE", "GestureActivity.MODE_VERIFY");
            Intent intent = new Intent();
            intent.setClass(fragment.getActivity(), GestureActivity.class);
            // The mode bundle travels under the "extra" key, and starting from the fragment sends
            // the result, with requestCode, to the fragment's own onActivityResult.
            intent.putExtra("extra", bundle);
            fragment.startActivityForResult(intent, requestCode);
            ret = false;
        }
        return ret;
    }
}
