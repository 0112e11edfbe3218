package cn.lorbevio.locker.config;

import cn.lorbevio.locker.old.Constants;

/**
 * Names of the lock types (Lock.getLockType) as shown to the user. The F1, F1s and F2 names are
 * those of the per-type home screens (first/, f1s/, f2/); other types show their number.
 */
public class LockTypes {

    public static String getTypeName(int lockType) {
        switch (lockType) {
            case Constants.LOCKER_TYPE_F1:
                return "F1";
            case Constants.LOCKER_TYPE_F1S:
                return "F1s";
            case Constants.LOCKER_TYPE_F2:
                return "F2";
            default:
                return "型号" + lockType;
        }
    }
}
