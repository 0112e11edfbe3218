package cn.lorbevio.locker.config;

/**
 * Names of the lock types (Lock.getLockType) as shown to the user. The F1, F1s and F2 names are
 * those of the per-type home screens (first/, f1s/, f2/); other types show their number.
 */
public class LockTypes {

    public static String getTypeName(int lockType) {
        switch (lockType) {
            case 16:
                return "F1";
            case 21:
                return "F1s";
            case 22:
                return "F2";
            default:
                return "型号" + lockType;
        }
    }
}
