package cn.lorbevio.locker.setting;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.setting.gesture.GestureActivity;

/**
 * The gesture lock as the screens ask for it; the stored state is SecuritySetting's, kept per
 * user: while a G2 user is signed in (LockManager), the G2 copy old.locker.setting.SecuritySetting
 * that the G2 settings and guards read, else the G1 one.
 */
public class GestureVerifier {

    private static boolean signedInOnG2() {
        return !TextUtils.isEmpty(LockManager.getInstance().getUserId());
    }

    public static boolean isEnabled() {
        return signedInOnG2() ? cn.lorbevio.locker.old.locker.setting.SecuritySetting.getGestureState() : SecuritySetting.getGestureState();
    }

    public static void setEnabled(boolean enabled) {
        SecuritySetting.enableGesture(enabled);
    }

    public static String getGesture() {
        return signedInOnG2() ? cn.lorbevio.locker.old.locker.setting.SecuritySetting.getGesture() : SecuritySetting.getGesture();
    }

    public static void saveGesture(String gesture) {
        if (signedInOnG2()) {
            cn.lorbevio.locker.old.locker.setting.SecuritySetting.setGesture(gesture);
        } else {
            SecuritySetting.setGesture(gesture);
        }
    }

    /**
     * Records a passed check.
     */
    public static void clear() {
        SecuritySetting.setLastSuccGestureVerify();
    }

    /**
     * True when the caller may go on; otherwise the verify screen opens and answers under
     * requestCode.
     */
    public static boolean verify(Activity activity, int requestCode) {
        return SecuritySetting.verfiyGesture(activity, requestCode);
    }

    public static boolean verifyIfNeeded(Activity activity, int requestCode) {
        return SecuritySetting.verfiyGesture(activity, requestCode);
    }

    /**
     * The check at start. True when no gesture is set; otherwise the gesture screen opens in
     * login mode with the login type (1: log in again, 2: open the lock list) and false is
     * returned.
     */
    public static boolean needVerify(Activity activity, int loginType) {
        if (!isEnabled()) {
            return true;
        }
        Bundle bundle = new Bundle();
        bundle.putString("GestureActivity.KEY_MODE", "GestureActivity.MODE_LOGIN");
        bundle.putInt("LOGIN_TYPE", loginType);
        PlatformUtils.startActivity(activity, GestureActivity.class, bundle);
        return false;
    }
}
