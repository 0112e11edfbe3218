/*
 * Reports an add-card attempt's outcome: a device id on success, a message on failure.
 */
package cn.lorbevio.locker.interfaces;

public interface AddCardCallback {

    void onSuccess(String deviceId);

    void onFailure(String message);
}
