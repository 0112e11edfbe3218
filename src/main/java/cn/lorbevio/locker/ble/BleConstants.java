/*
 * Shared timing values in milliseconds, a debug device name, and the action and extra keys for the
 * app-wide broadcasts that report lock connection events. BleCoreService sends
 * BC_DEVICE_DISCONNECT with BC_PARAM_DEVICE holding a BleDevice and BC_PARAM_STATUS holding a
 * boolean.
 */
package cn.lorbevio.locker.ble;

public class BleConstants {

	public static final int NORMAL_TIME_OUT = 2000;
	/**
	 * Same value as NORMAL_TIME_OUT: 2000 ms.
	 */
	public static final int RECV_TIME_OUT_MIDDLE = NORMAL_TIME_OUT;
	public static final int RECV_TIME_OUT_LARGE = 5000;
	public static final int CONNECT_TIME_OUT = 4 * 1000;
	public static final int INIT_TIME_OUT = 6500;
	public static final int NORMAL_SCAN_PEROID = 10000;
	/**
	 * Integer arithmetic: 10000 * 9 = 90000, and 90000 / 40 = 2250 ms.
	 */
	public static final int NORMAL_SCAN_INTERVAL = NORMAL_SCAN_PEROID * 9 / 40;

	public static final String DEBUG_LOCKER_NAME = "BLE_LockTest31"; // 调试用的设备号。

	/**
	 * Intent action strings, each prefixed with the class name so they stay distinct from other
	 * apps' actions.
	 */
	public static final String BC_DEVICE_CONNECTED = "BleConstants.BC_DEVICE_CONNECTED";
	public static final String BC_DEVICE_DISCONNECT = "BleConstants.BC_DEVICE_DISCONNECT";
	public static final String BC_DEVICE_INITED = "BleConstants.BC_DEVICE_INITED";
	public static final String BC_DEVICE_UNLOCK = "BleConstants.BC_DEVICE_UNLOCK";
	public static final String BC_DEVICE_NOT_FOUND = "BleConstants.BC_DEVICE_NOT_FOUND";
	/**
	 * Extra keys: the device extra carries a Parcelable BleDevice and the status extra carries a
	 * boolean.
	 */
	public static final String BC_PARAM_DEVICE = "BleConstants.BC_PARAM_DEVICE";
	public static final String BC_PARAM_STATUS = "BleConstants.BC_PARAM_STATUS";
}
