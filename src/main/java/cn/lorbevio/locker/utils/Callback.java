package cn.lorbevio.locker.utils;

/**
 * Declares no methods, so an implementation has nothing it must provide.
 */
public interface Callback {
}
