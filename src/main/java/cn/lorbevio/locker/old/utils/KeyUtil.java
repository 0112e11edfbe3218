package cn.lorbevio.locker.old.utils;

import cn.lorbevio.locker.key.Key;

public class KeyUtil {

    /**
     * The owner's key is always valid; any other key only strictly inside its authorised window,
     * as LockHelper.checkAuthExpired judges a lock.
     */
    public static boolean isWithinValidity(Key key) {
        if (key.getType() == Key.TYPE_OWNER) {
            return true;
        }
        long now = System.currentTimeMillis();
        return key.getStartTime() < now && key.getEndTime() > now;
    }
}
