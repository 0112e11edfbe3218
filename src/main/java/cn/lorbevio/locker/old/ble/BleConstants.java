/*
 * Shared strings and numbers for the BLE code: broadcast action names for device events, the keys
 * sent with them, and timeout and scan timing values. The test lock name is also kept here.
 */
package cn.lorbevio.locker.old.ble;

/**
 *
 * 常量
 *
 */
public class BleConstants {

    /** 蓝牙设备连接成功 */
    public static final String BC_DEVICE_CONNECTED = "BleConstants.BC_DEVICE_CONNECTED";
    /** 蓝牙设备断开连接 */
    public static final String BC_DEVICE_DISCONNECT = "BleConstants.BC_DEVICE_DISCONNECT";

    public static final String BC_DEVICE_UNLOCK = "BleConstants.BC_DEVICE_UNLOCK";
    /** 未找到指定蓝牙设备 */
    public static final String BC_DEVICE_NOT_FOUND = "BleConstants.BC_DEVICE_NOT_FOUND";
    public static final String BC_DEVICE_INITED = "BleConstants.BC_DEVICE_INITED";
    /**
     * These two keys share the BC_ prefix with the broadcast actions above.
     */
    public static final String BC_PARAM_DEVICE = "BleConstants.BC_PARAM_DEVICE";
    public static final String BC_PARAM_STATUS = "BleConstants.BC_PARAM_STATUS";


    /**
     * The timing values below are plain ints, and the unit comes from the code that uses them.
     */
    public static final int NORMAL_TIME_OUT = 2000; //标准超时
    public static final int NORMAL_SCAN_PEROID = 10000;//周期性扫描时间
    public static final int NORMAL_WIFI_SCAN_PEROID = 30000; //wifi扫描时间
    /**
     * The scan interval of 2250 fits four times into the 10000 scan period.
     */
    public static final int NORMAL_SCAN_INTERVAL = 2250; //正常间隔时间
    public static final int RECV_TIME_OUT_LARGE = 5000; //自定义大超时
    public static final int RECV_TIME_OUT_MIDDLE = 30000; //自定义中等超时
    public static final int RECV_TIME_OUT_SMALL = 15000; //自定义小超时
    public static final int CONNECT_TIME_OUT = 4000; //连接超时时间
    /**
     * The init timeout of 6500 is longer than the connect timeout of 4000.
     */
    public static final int INIT_TIME_OUT = 6500; //初始化超时时间

    public static final String DEBUG_LOCKER_NAME = "BLE_LockTest31";//测试蓝牙锁名称

}
