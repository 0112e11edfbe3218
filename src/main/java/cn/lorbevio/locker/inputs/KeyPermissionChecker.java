package cn.lorbevio.locker.inputs;

import cn.lorbevio.locker.key.Key;

/**
 * A key may be used while now lies within its validity window, both ends included.
 */
public class KeyPermissionChecker {

    public static boolean hasPermission(Key key) {
        if (key == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        return now >= key.getStartTime() && now <= key.getEndTime();
    }

    public static boolean isFrequentlyUsable(Key key) {
        return hasPermission(key);
    }
}
