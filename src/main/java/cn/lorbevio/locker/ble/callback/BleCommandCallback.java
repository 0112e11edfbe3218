/*
 * Base for per-command BLE callbacks: subclasses must handle acks in onDataReceived, while the
 * disconnection, init and scan hooks do nothing by default. The default onFailure moves to the
 * main thread. There it shows a prompt for disabled Bluetooth, closed GPS or denied permission, or
 * otherwise shows the mapped error as a long toast and logs it. Subclasses that override onFailure
 * and call super keep this feedback.
 */
package cn.lorbevio.locker.ble.callback;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;

import cn.lorbevio.locker.bluetooth.BleErrors;
import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.contants.ErrorType;
import cn.lorbevio.locker.ble.exception.BleNotEnableException;
import cn.lorbevio.locker.ble.exception.GpsNoOpenException;
import cn.lorbevio.locker.ble.exception.PermissionDeniedException;
import cn.lorbevio.locker.utils.log.Logger;
import cn.lorbevio.locker.utils.ToastUtils2;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

public abstract class BleCommandCallback {

    public void onDisConnected(boolean isActive, BleDevice bleDevice, BluetoothGatt gatt, int status) {

    }

    public abstract void onDataReceived(String dataStr, byte[] data, BleCmdAck ack);

    public void onFailure(final ErrorType errorType, final BleException exception, final String errorMsg) {
        // UI work has to happen on the main thread. Handling runs at once when already there; from
        // any other thread it is posted and runs after this method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            handleFailure(errorType, exception, errorMsg);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handleFailure(errorType, exception, errorMsg);
                }
            });
        }
    }

    private void handleFailure(ErrorType errorType, BleException exception, String errorMsg) {

        if (exception instanceof BleNotEnableException) {

            BleManager.showBleNotEnabled(null);

        } else if (exception instanceof GpsNoOpenException) {

            BleManager.showGpsNotOpen();

        } else if (exception instanceof PermissionDeniedException) {

            BleManager.showPermissionDenied(null);

        } else {
            // Other errors go through the same BleErrors code and message mapping that callers use
            // when they report to their own listeners.
            int errorCode = BleErrors.toErrorCode(errorType, exception);
            String msg = BleErrors.toErrorMessage(errorCode, errorMsg);
            ToastUtils2.showLongToast(msg);
            Logger.error(Logger.appTag, "ble onFailure: " + msg);
        }
    }

    public void onInitSuccess() {

    }

    public void onLeScan(BleDevice bleDevice, cn.lorbevio.locker.ble.BleDevice device) {

    }
}
