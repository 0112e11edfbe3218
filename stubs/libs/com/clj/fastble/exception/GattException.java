// Stand-in for FastBle (com.clj.fastble): the GATT link reported a failure status.
package com.clj.fastble.exception;

public class GattException extends BleException {

    private int gattStatus;

    public GattException(int gattStatus) {
        super(ERROR_CODE_GATT, "Gatt Exception Occurred! status " + gattStatus);
        this.gattStatus = gattStatus;
    }

    public int getGattStatus() {
        return gattStatus;
    }
}
