/*
 * Turns a raw BLE advertisement into LockerInfo. The shared default validator accepts only records
 * with a fixed header and reads the lock number, versions and lock type from fixed byte offsets.
 * For a null device or a record that fails the checks, the LockerInfo fields stay null or zero.
 */
package cn.lorbevio.locker.ble;

import android.bluetooth.BluetoothDevice;

import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.utils.DataUtils;

/**
 * 验证扫描蓝牙设备的合法性
 * 返回门锁信息
 */
public abstract class DeviceValidationInterface {
	private static final String DEBUG_DEVICE_NAME = "BLE_Lock_test";
	/**
	 * This single instance is what makeDefault returns; it keeps no state between calls.
	 */
	private static DeviceValidationInterface mDefault = new DeviceValidationInterface() {
		@Override
		public LockerInfo validation(BluetoothDevice bluetoothDevice, int rssi,byte[] scanRecord) {
			LockerInfo res = new LockerInfo();
			if (bluetoothDevice == null) {
				return res;
			}
            String deviceName = bluetoothDevice.getName();
            LogUtils.d("name:" + deviceName + " " + DataUtils.byteArrayToHex(scanRecord));
            // The 18-byte minimum covers every fixed offset read below, up to the lock type at
            // index 17. Byte 7 is not part of the header check and is used only as a length in the
            // fallback.
            if (scanRecord != null && scanRecord.length >= 18) {
            	// 校验广播包头部
            	if (scanRecord[0] == 0x02 
            			&& scanRecord[1] == 0x01 
            			&& scanRecord[2] == 0x06 
            			&& scanRecord[3] == 0x03
            			&& scanRecord[4] == 0x03 
            			&& scanRecord[5] == (byte)(0xFF & 0x58) 
            			&& scanRecord[6] == (byte)(0xFF & 0x69)
            			&& (short)(0xFF & scanRecord[8]) == 0xFF){
                	// Bytes 9 to 12 form a little-endian int: bytes 01 02 03 04 give 0x04030201,
                	// which DataUtils.intToIp turns into the lock number string.
                	int offset = 9;
                	int lockerNoInt = 0;
                	for(int i = 0; i < 4; i++) {
                		lockerNoInt += (scanRecord[offset + i] & 0xFF) << (8 * i);
                	}
					String strLockerNo = DataUtils.intToIp(lockerNoInt);

					offset += 4;
					short swVersion = 0;
					for(int i = 0; i < 2; i++) {
						// Bytes 13 and 14 hold the software version, low byte first. The compound
						// assignment narrows each sum back to short.
						swVersion += (scanRecord[offset + i] & 0xFF) << (8 * i);
					}
					LogUtils.d("  (scanRecord[offset] & 0xFFL):" + (scanRecord[offset] & 0xFFL) + (scanRecord[14]<<8 & 0xFFL));
					
					offset += 2;
					// Byte 16 is sign-extended before the shift, but the short cast keeps only the
					// low 16 bits. The result therefore equals bytes 15 and 16 read little-endian.
					short hwVersion = (short) ((scanRecord[offset] & 0xFF) + (scanRecord[16] << 8));
					
					offset += 2;
					short lockerType = (short)(scanRecord[offset] & 0xFF);
					LogUtils.d("find locker:" + strLockerNo);
                    LogUtils.d("  soft version: 0x" + Integer.toHexString(swVersion));
                    LogUtils.d("  hw version: 0x" + Integer.toHexString(hwVersion));
                    LogUtils.d("  locker type:" + Integer.toHexString(lockerType));
					
					res.lockerNo = strLockerNo;
    				res.swVersion = swVersion;
    				res.hwVersion = hwVersion;
    				res.lockerType = lockerType;
					if(!DataUtils.isValidLockerId(res.lockerNo)) {
						// 锁号无效时，按字符串形式解析锁号
						int length = scanRecord[7];
						if(7 + length >= 0 && 7 + length < scanRecord.length && scanRecord[7 + length] == 0x41) {
							length -= 5;
						}
		                LogUtils.d("  length is " + length);
		                if(scanRecord.length >= length + 8) {
		                	StringBuffer sb = new StringBuffer();
		    				for(int i = 0; i < length - 1; i++) {
		    					sb.append((char) scanRecord[i + 9]);
		    				}
		    				res.lockerNo = sb.toString();
		                }
					}
            	}
            }
            return res;
		}
	};
	
	public static class LockerInfo {
		public String lockerNo;
		public short swVersion;
		public short hwVersion;
		public short lockerType;
	}

	public static DeviceValidationInterface makeDefault() {
		return mDefault;
	}

	abstract public LockerInfo validation(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord);
}
