package cn.lorbevio.locker.key;

/**
 * Set when a lock was bound, so the key lists know their keys changed.
 */
public class KeyState {

    public static boolean keyUpdated = false;
}
