/*
 * Reports whether Bluetooth LE can be used on this device as a single integer code. It checks
 * hardware support, the system BluetoothManager, its adapter, and whether the adapter is enabled.
 */
package cn.lorbevio.locker.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import cn.lorbevio.base.utils.LogUtils;

public class BleUtil {

    public static final int ERROR_NO = 0;
    public static final int ERROR_CODE_NOT_SUPPORT_BLE = 1;
    public static final int ERROR_CODE_BT_INIT_FAILED = 2;
    public static final int ERROR_CODE_OBTAIN_ADAPTER_FAILED = 3;
    public static final int ERROR_CODE_BT_DISABLE = 4;

    /**
     * The checks stop at the first failure, so the code names the earliest problem. For example, a
     * device without the LE feature returns ERROR_CODE_NOT_SUPPORT_BLE without querying the
     * adapter. ERROR_NO (0) means all four checks passed.
     */
    public static int getBleStatus(Context context) {
    	int errorCode = ERROR_NO;
    	if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            errorCode = ERROR_CODE_NOT_SUPPORT_BLE;
        } else {
            final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = null;
            if (bluetoothManager == null) {
                LogUtils.e("Unable to initialize BluetoothManager.");
                errorCode = ERROR_CODE_BT_INIT_FAILED;
            } else {
                bluetoothAdapter = bluetoothManager.getAdapter();
                if (bluetoothAdapter == null) {
                    LogUtils.e("Unable to obtain a BluetoothAdapter.");
                    errorCode = ERROR_CODE_OBTAIN_ADAPTER_FAILED;
                } else {// 判断手机蓝牙是否已打开
                	// An adapter that is present but switched off is reported as
                	// ERROR_CODE_BT_DISABLE, which callers can tell apart from missing hardware.
                	if (!bluetoothAdapter.isEnabled()) {
                		LogUtils.d("Bluetooth is disabled.");
                		errorCode = ERROR_CODE_BT_DISABLE;
                	}
                }
            }
        }
    	LogUtils.d("init ble code:" + errorCode);
        return errorCode;
    }
    
    public static void printDeviceInfo(final BluetoothDevice bluetoothDevice) {
    }
}
