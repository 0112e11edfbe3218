/*
 * Callback with no arguments, called once a gesture passes verification.
 */
package cn.lorbevio.locker.interfaces;

public interface GestureVerifyCallback {

    void onVerified();
}
