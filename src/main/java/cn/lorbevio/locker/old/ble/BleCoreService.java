/*
 * Wraps Android BLE for lock devices. Scanning turns validated advertisements into BleDevice
 * objects for a BleScanCallback. connect opens a GATT link on a worker thread with one of two
 * GattCallbacks, chosen by lock type. Once connected, the callback discovers services and caches
 * the send and receive characteristics. setCharacteristicNotification then writes the notification
 * descriptor and blocks on setBroadcastEvent until onDescriptorWrite signals it. send splits a
 * request into 20-byte characteristic writes, each waiting on sendEvent, which
 * onCharacteristicWrite signals. mBluetoothGatt and the cached service and characteristics are
 * shared state that disconnect clears, and results go to the single mBleCallback.
 */
package cn.lorbevio.locker.old.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.locker.ble.BleDevice;
import cn.lorbevio.locker.ble.BleUtil;
import cn.lorbevio.locker.ble.DeviceValidationInterface;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.callback.BleScanCallback;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.ByteUtils;
import cn.lorbevio.locker.utils.log.Logger;

public class BleCoreService {
    /**
     * Largest chunk sendRunnable puts in one characteristic write; longer requests are split, so
     * 45 bytes go out as writes of 20, 20 and 5.
     */
    private static final int MAX_BYTE_NUM_PER_PACKAGE = 20;

    /**
     * Milliseconds each descriptor-write attempt waits for onDescriptorWrite. If all three writes
     * are accepted but never acknowledged, setup takes 2000+400+2000+400+2000 = 6800 ms before
     * reporting failure.
     */
    private static final int RECV_TIME_OUT_MIDDLE = 2000;
    private BluetoothManager  mBluetoothManager;
    private BluetoothAdapter  mBluetoothAdapter;
    /**
     * The live connection. It is assigned on the connect worker threads, replaced by connect and
     * nulled by disconnect. The main callback compares against it to tell whether a disconnect
     * event belongs to the current link.
     */
    private BluetoothGatt     mBluetoothGatt;
    private BleScanCallback mScanCallback = null;//锁扫描接口
    /**
     * Filled by onServicesDiscovered and cleared by disconnect. mGattCharacteristic is the write
     * target for send, so a send after disconnection fails at once with SEND_FAILED.
     */
    private BluetoothGattService mGattService;
    private BluetoothGattCharacteristic mGattCharacteristic;
    private BluetoothGattCharacteristic mReadGattCharacteristic;
    /**
     * Parses each advertisement into locker number, versions and type for the scan callback below.
     */
    private DeviceValidationInterface mDefaultDeviceValidator = DeviceValidationInterface
            .makeDefault();
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Only advertisements whose parsed locker number passes ByteUtils.isValidIp become a
            // BleDevice; all others are dropped without a report.
            DeviceValidationInterface.LockerInfo info = mDefaultDeviceValidator
                    .validation(device, rssi, scanRecord);
            String deviceNo = info.lockerNo;
            if (ByteUtils.isValidIp(deviceNo)) {
                BleUtil.printDeviceInfo(device);
                Logger.debug("onLeScan:" + device.getAddress() + " " + rssi + " " + deviceNo);
                BleDevice lockDevice = new BleDevice(device, rssi, deviceNo);
                lockDevice.setHwVersion(info.hwVersion);
                lockDevice.setSwVersion(info.swVersion);
                lockDevice.setLockerType(info.lockerType);
                // stopScan clears mScanCallback, so results that still arrive after a stop are
                // discarded here.
                if (null != mScanCallback) {
                    mScanCallback.onLeScan(device, rssi, lockDevice);
                }
            }
        }
    };


    /**
     * Set while a connect worker thread runs, and cleared by state-change callbacks. connect
     * refuses new requests while it is true.
     */
    private boolean mConnecting                  = false;
    /**
     * An empty default, so the GATT callbacks always have a non-null target to call before
     * setBleCallback supplies a real one.
     */
    private BleCallback mBleCallback = new BleCallback() {
    };

    /**
     * Callback used for every lock type except 160. It works with the HOLLO service, send and
     * receive UUIDs.
     */
    private BluetoothGattCallback mGattCallback=new BluetoothGattCallback(){
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // 收到新数据
            String address = gatt.getDevice().getAddress();
            byte[] recvData = characteristic.getValue();
            Logger.debug("收到数据:" + address + ", " + recvData.length);
            Logger.debug("收到数据:" + ByteUtils.bytesToHexString(recvData));
            mBleCallback.onDataReceived(address, recvData);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            // 未用
            String address = gatt.getDevice().getAddress();
            byte[] recvData = characteristic.getValue();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            Logger.debug("发送数据:" + status + ", " + characteristic.getUuid());
            // Signals the send waiter with true only for a successful write on the data-send
            // characteristic; a write to any other characteristic signals false.
            sendEvent
                    .setSignal(characteristic.getUuid().equals(BleUUID.UUID_HOLLO_DATA_SEND) ? (status == BluetoothGatt.GATT_SUCCESS)
                            : false);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            String address = gatt.getDevice().getAddress();
            // A non-success status goes to the else branch, which treats the event as a disconnect
            // whatever newState reports.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Logger.debug("回调：" + address + " 连接成功！");
                    mBleCallback.onConnected(address);
                    // Completion arrives in onServicesDiscovered, which starts the notification
                    // setup that ends in onInited.
                    gatt.discoverServices();// 开启服务发现
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Logger.debug(address + " 断开连接！");
                    mBleCallback.onDisconnected(address);
                    // Tears down only when the event is for the live connection, so a late event
                    // from a replaced gatt does not close the new link.
                    if (gatt == mBluetoothGatt) {
                        disconnect();
                    }
                    sendBroadcast("BleConstants.BC_DEVICE_DISCONNECT", new BleDevice(gatt.getDevice(), 0, null), true);
                }
                // Cleared for the connected and disconnected states, but not while the link is
                // still connecting.
                if (newState != BluetoothProfile.STATE_CONNECTING) {
                    mConnecting = false;
                }
            } else {
                Logger.debug(address + " 断开连接！");
                mBleCallback.onDisconnected(address);
                // On an error status the current connection is always torn down, even if this gatt
                // is not the live one.
                disconnect();
                sendBroadcast("BleConstants.BC_DEVICE_DISCONNECT", new BleDevice(gatt.getDevice(), 0, null), true);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            String address = gatt.getDevice().getAddress();
            Logger.debug("初始化成功：" + status);
            // Hands the descriptor-write result to the worker thread blocked in
            // setCharacteristicNotification.
            boolean init = (status == BluetoothGatt.GATT_SUCCESS);
            setBroadcastEvent.setSignal(init);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            String address = gatt.getDevice().getAddress();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String address = gatt.getDevice().getAddress();
            if (status == BluetoothGatt.GATT_SUCCESS) { // 发现服务
                Logger.debug(" 获取service成功！");
                BluetoothGattService service = gatt
                        .getService(BleUUID.UUID_HOLLO_SERVICE);
                // Both the service and the receive characteristic must exist. If either is
                // missing, onInited reports failure and the cached fields are left unchanged.
                BluetoothGattCharacteristic readCharacteristic = (service == null) ? null
                        : service.getCharacteristic(BleUUID.UUID_HOLLO_DATA_RECEIVE);
                if (readCharacteristic == null) {
                    mBleCallback.onInited(address, false);
                    return;
                }
                mGattService = service;
                // The send characteristic is stored without a check. If it is absent,
                // mGattCharacteristic is null and later sends return SEND_FAILED.
                mGattCharacteristic = service
                        .getCharacteristic(BleUUID.UUID_HOLLO_DATA_SEND);
                mReadGattCharacteristic = readCharacteristic;
                readCharacteristic
                        .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                // onInited for this path is reported later by setCharacteristicNotification, once
                // the descriptor write is acknowledged or the retries run out.
                setCharacteristicNotification(gatt,
                        readCharacteristic, true);
            } else {
                Logger.debug(" 获取service失败！" + status);
                mBleCallback.onInited(address, false);
            }
        }
    };

    /**
     * Hands off between the setup thread waiting in setCharacteristicNotification and
     * onDescriptorWrite, which signals it.
     */
    private SyncWaiter setBroadcastEvent = new SyncWaiter();

    private void _connect(final String macAddress) {
        // Waits 200 ms, then calls connectGatt with autoConnect false, so the result arrives
        // through mGattCallback. Exceptions from an unknown MAC or the adapter are reported as
        // onConnectFailed.
        new Thread() {
            @Override
            public void run() {
                mConnecting = true;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    Logger.debug("开始连接：" + macAddress + ", " + AppContext.getContext());
                    mBluetoothGatt = mBluetoothAdapter
                            .getRemoteDevice(macAddress)
                            .connectGatt(AppContext.getContext(), false,
                                    mGattCallback); // 实现BluetoothGattCallback
                } catch (Exception e) {
                    Logger.debug("core 连接异常：" + e);
                    mBleCallback.onConnectFailed("core 连接异常：" + e);
                }
                // Cleared as soon as connectGatt returns, which is before the link is actually up.
                mConnecting = false;
            }
        }.start();
    }


    /**
     * Broadcasts through the application context with the device and a status flag as extras,
     * keyed by the literal strings shown.
     */
    private void sendBroadcast(String action,BleDevice device, boolean status){
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("BleConstants.BC_PARAM_DEVICE", device);
        intent.putExtra("BleConstants.BC_PARAM_STATUS", status);
        AppContext.getContext().sendBroadcast(intent);
    }


    private void setCharacteristicNotification(final BluetoothGatt gatt,
                                               final BluetoothGattCharacteristic characteristic,
                                               final boolean enabled) {
        // Runs on its own thread, so the waits of up to 2 s and the sleeps do not hold up the
        // onServicesDiscovered callback that started it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String address = null;
                boolean broadcastResult = false;
                if (gatt != null && characteristic != null) {
                    address = gatt.getDevice().getAddress();
                    boolean result = gatt.setCharacteristicNotification(characteristic, enabled);
                    Logger.debug("setCharacteristicNotification:" + result);

                    if (result) {
                        BluetoothGattDescriptor descriptor = characteristic
                                .getDescriptor(BleUUID.UUID_CLIENT_CHARACTERISTIC_CONFIG);
                        // Picks the standard enable or disable value for the client characteristic
                        // configuration descriptor.
                        byte[] desValue = null;
                        if (enabled) {
                            desValue = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                        } else {
                            desValue = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                        }
                        // reset counts failed attempts: a write the stack rejects and a 2 s
                        // timeout both count. Attempts two and three follow a 400 ms pause, and
                        // the loop ends after the third failure with broadcastResult still false.
                        int reset = 0;
                        // If the characteristic has no config descriptor, the loop never runs and
                        // initialisation is reported as failed.
                        while (descriptor != null) {
                            descriptor.setValue(desValue);
                            // The waiter is re-initialised before each write, ahead of the signal
                            // onDescriptorWrite raises for it.
                            setBroadcastEvent.init();
                            boolean write = gatt.writeDescriptor(descriptor);
                            Logger.debug("writeDescriptor:" + write + ", "
                                    + System.currentTimeMillis());
                            if(write) {
                                // A return of 0 means the signal arrived in time; any other value
                                // is logged as a timeout and retried.
                                int ret = setBroadcastEvent.waitSignal(RECV_TIME_OUT_MIDDLE);
                                if(0 == ret) {
                                    Logger.debug("设置广播模式成功。");
                                    broadcastResult = write;
                                    try {
                                        // A 400 ms pause after success, before onInited tells the
                                        // caller that sends may start.
                                        Thread.sleep(400L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                } else {
                                    Logger.debug("设置广播模式超时！");

                                }
                            }
                            reset++;
                            if (reset < 3) {// 尝试重试！
                                Logger.debug("设置广播模式：retry.");
                                try {
                                    Thread.sleep(400L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (reset >= 3) {
                                break;
                            }
                        }
                    }
                }

                // 设置操作状态
                if(mBluetoothGatt!= null) {
                    mBleCallback.onInited(address, broadcastResult);
                }
            }
        }).start();
    }


    public boolean checkBleStatus() {
        // Also lazily caches the manager and adapter through initialize. It is true only for
        // ERROR_NO, so a disabled adapter gives false.
        return (initialize(AppContext.getContext()) == ERROR_NO);
    }


    /**
     * 连接一个蓝牙设备
     * 注意:默认已开启蓝牙
     *
     * @macAddress - 蓝牙设备的mac地址
     * @return - true/false
     */
    public boolean connect(final String macAddress, int lockType) {
        // Each rejection is reported through onConnectFailed as well as by the false return.
        if (TextUtils.isEmpty(macAddress)) {
            mBleCallback.onConnectFailed("mac is null!");
            return false;
        }
        if(mConnecting) {
            Logger.debug("In Connecting, quit!");
            mBleCallback.onConnectFailed("in connecting!");
            return false;
        }
        Logger.debug("core 开始连接到 " + macAddress);
        // For the same device (MAC compared ignoring case), a bonded device returns true with no
        // GATT call. Otherwise the existing object's connect is tried, and a fresh connection
        // starts only if that call returns false.
        if (mBluetoothGatt != null
                && mBluetoothGatt.getDevice().getAddress()
                .equalsIgnoreCase(macAddress)) {
            mBluetoothManager.getConnectedDevices(BluetoothGatt.GATT);
            if (mBluetoothGatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                return true;
            }

            Logger.debug("core 断开了，重新连接！");
            if (mBluetoothGatt.connect()) {
                return true;
            }
        } else {
            // For a different device, the old link is disconnected and closed before a new one is
            // opened.
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
            }
            mBluetoothGatt = null;
        }
        // 类型160走网关蓝牙连接
        if(lockType == 160) {
            _connects(macAddress);
        } else {
            _connect(macAddress);
        }
        // true means only that a connection attempt was started or reused; the real outcome
        // arrives through mBleCallback.
        return true;
    }

    /**
     * Synchronized because both the GATT callbacks and callers invoke it. It also stops any scan
     * and drops the scan callback before releasing the link.
     */
    public synchronized void disconnect() {
        stopScan();
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }

        // 不手动释放，含封装在其中的变量将不手动释放！
        mGattService = null;
        mGattCharacteristic = null;
        mReadGattCharacteristic = null;
    }

    /**
     * 打开蓝牙
     */
    public void enableBluetooth() {
        // Does nothing until initialize has obtained an adapter.
        if(null != mBluetoothAdapter) {
            mBluetoothAdapter.enable();
        }
    }


    // Error codes returned by initialize
    public static final int ERROR_NO                         = 0x00;//没有异常
    public static final int ERROR_CODE_NOT_SUPPORT_BLE       = 0x01;//不支持此蓝牙
    public static final int ERROR_CODE_BT_INIT_FAILED        = 0x02;//蓝牙初始化失败
    public static final int ERROR_CODE_OBTAIN_ADAPTER_FAILED = 0x03;//获取蓝牙失败
    public static final int ERROR_CODE_BT_DISABLE = 0x04;//蓝牙未启用

    /**
     * 检测手机蓝牙状态。注意：不提供手机蓝牙开启功能！
     *
     * @param context Application context
     * @return Return a value in ERROR_NO, ERROR_CODE_NOT_SUPPORT_BLE,
     *         ERROR_CODE_BT_INIT_FAILED...
     */
    public int initialize(final Context context) {
        // For API level 18 and above, get a reference to BluetoothAdapter
        // through
        // BluetoothManager.
        int error = ERROR_NO;
        // Checks run in order and the first failure is the result. The manager and adapter are
        // cached once found, so a disabled adapter still leaves them stored for later calls.
        if (!context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            error = ERROR_CODE_NOT_SUPPORT_BLE;
        } else {
            if (mBluetoothManager == null) {
                mBluetoothManager = (BluetoothManager) context
                        .getSystemService(Context.BLUETOOTH_SERVICE);
            }
            if (mBluetoothManager == null) {
                Logger.error("Unable to initialize BluetoothManager.");
                error = ERROR_CODE_BT_INIT_FAILED;
            } else {
                if (mBluetoothAdapter == null) {
                    mBluetoothAdapter = mBluetoothManager.getAdapter();
                }
                if (mBluetoothAdapter == null) {
                    Logger.error("Unable to obtain a BluetoothAdapter.");
                    error = ERROR_CODE_OBTAIN_ADAPTER_FAILED;
                } else {
                    if (!mBluetoothAdapter.isEnabled()) {
                        Logger.debug("Bluetooth is disabled.");
                        error = ERROR_CODE_BT_DISABLE;
                    }
                }
            }
        }
        return error;
    }

    /**
     * Returns a BluetoothProfile state. It compares the MAC exactly (case-sensitive) and gives
     * STATE_DISCONNECTED when there is no connection or the MAC belongs to another device.
     */
    public int isConnected(String mac) {
        int connectionState = BluetoothProfile.STATE_DISCONNECTED;

        if (mBluetoothGatt != null) {
            BluetoothDevice device = mBluetoothGatt.getDevice();
            if (device != null && device.getAddress().equals(mac)) {
                connectionState = mBluetoothManager.getConnectionState(device, BluetoothGatt.GATT);
            }
        }

        Logger.debug("连接状态：" + connectionState);
        return connectionState;
    }

    /**
     * Volatile because send threads set and clear it while other threads read it.
     */
    private volatile boolean mSending = false;
    private SyncWaiter sendEvent = new SyncWaiter();

    /**
     * Synchronized so the check and the set happen together. Of two concurrent send threads, only
     * one starts and the other gets SEND_FAILED.
     */
    private synchronized boolean tryStartSending() {
        if (mSending) {
            return false;
        }
        mSending = true;
        return true;
    }
    /**
     * SEND_SUCC must stay 0, because sendRunnable treats any nonzero writeGattInfo result as
     * failure.
     */
    public static final int SEND_SUCC     = 0;
    public static final int SEND_TIMEOUT  = 1;
    public static final int SEND_FAILED   = -1;

    /**
     * Runs on a send thread. It writes the request packet by packet and waits up to 500 ms for
     * each write acknowledgement. It stops at the first rejected write, timeout or error and
     * returns that code.
     */
    private int sendRunnable(byte[] req) {
        int error = SEND_FAILED;

        boolean needQuit = true;
        if(req == null) {
            Logger.debug("In Sending! do nothing!");
            error = SEND_FAILED;
        } else if(!tryStartSending()) {
            Logger.debug("In Sending! do nothing!");
            error = SEND_FAILED;
        } else {
            needQuit = false;
        }
        if(needQuit) {
            return error;
        }
        // Without a live connection and send characteristic, the sending flag is released and
        // nothing is written.
        if (mBluetoothGatt == null || mGattCharacteristic == null) {
            mSending = false;
            return SEND_FAILED;
        }
        mSending = true;
        // Ceiling division: 40 bytes give 2 packets, and 41 give 2 plus 1 for the remainder, so 3.
        int packageNum = req.length / MAX_BYTE_NUM_PER_PACKAGE;
        if (req.length % MAX_BYTE_NUM_PER_PACKAGE != 0) {
            packageNum++;
        }
        error = SEND_SUCC;
        boolean finish = true;
        for (int i = 0; i < packageNum; i++) {
            sendEvent.init();
            byte[] sendBuffer;
            if((i + 1) != packageNum) {
                sendBuffer = new byte[MAX_BYTE_NUM_PER_PACKAGE];
            } else {
                // The last packet is sized to the remainder. For 45 bytes, i = 2 copies 45 - 40 =
                // 5 bytes starting at offset 40.
                sendBuffer = new byte[req.length - i * MAX_BYTE_NUM_PER_PACKAGE];
            }
            //拷贝数据
            for(int j = 0; j < sendBuffer.length; j++) {
                sendBuffer[j] = req[i * MAX_BYTE_NUM_PER_PACKAGE + j];
            }
            Logger.debug("--send:" + ByteUtils.bytesToHexString(sendBuffer));
            error = writeGattInfo(sendBuffer);
            if(error != 0) {
                finish = false;
                break;
            }
            int ret = 0;
            // A return of 1 is handled as a timeout and 2 as an error; any other value moves on to
            // the next packet.
            ret = sendEvent.waitSignal(500);
            if (1 == ret) {
                Logger.debug("Send 超时！");
                error = SEND_TIMEOUT;
                finish = false;
                break;
            } else if (2 == ret) {
                Logger.debug("Send 错误！");
                error = SEND_FAILED;
                finish = false;
                break;
            }
        }
        // Released before the failure pause, so a retry can start a new send at once.
        mSending = false;
        if(!finish) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Logger.debug("发送失败：需要重试，" + 0);
        }

        return error;
    }

    /**
     * Loads the bytes into the shared send characteristic and queues the write. It returns
     * SEND_SUCC only when writeCharacteristic accepts it; the device's acknowledgement comes later
     * through onCharacteristicWrite.
     */
    private int writeGattInfo(byte[] info) {
        String error;
        if (mBluetoothGatt == null || mGattCharacteristic == null) {
            error = "Send 出错！";
        } else {
            mGattCharacteristic.setValue(info);
            boolean send = mBluetoothGatt.writeCharacteristic(mGattCharacteristic);
            error = "--send:" + (!send ? SEND_FAILED : SEND_SUCC);
            if (send) {
                Logger.debug("--send:" + SEND_SUCC);
                return SEND_SUCC;
            }
        }
        Logger.debug(error);
        return SEND_FAILED;
    }



    /**
     * 发送数据
     */
    public void send(final byte[] req) {
        // Returns at once. The packets go out on a new thread, and the SEND_SUCC, SEND_TIMEOUT or
        // SEND_FAILED result arrives through onSendFinish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.debug("Send:" + ByteUtils.bytesToHexString(req));
                int finish= sendRunnable(req);
                Logger.debug("Send succ:" + finish);
                if(mBleCallback != null) {
                    mBleCallback.onSendFinish(finish);
                }
            }
        }).start();
    }

    /***
     * 回调接口
     * @param callback
     */
    public void setBleCallback(BleCallback callback) {
        // Replaces the single receiver for connection, init, data and send events; there is only
        // one at a time.
        mBleCallback = callback;
    }

    /**
     * 开始扫描设备，结果通过callback回调
     */
    public void startScan(BleScanCallback callBack) {
        // Starts scanning only when initialize returns ERROR_NO. Otherwise nothing happens and the
        // callback is not stored.
        if (checkBleStatus()) {
            mScanCallback = callBack;
            Logger.debug("core 开始扫描:" + mScanCallback + ", "
                    + mLeScanCallback);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    /**
     * 停止
     */
    public void stopScan() {
        if (mBluetoothAdapter != null ) {
            Logger.debug("core 停止扫描:" + mScanCallback + ", "
                    + mLeScanCallback);
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        // Cleared even when no adapter exists, so no later scan result reaches the old callback.
        mScanCallback = null;
    }

    /**
     * 连接网关蓝牙
     * @param macAddress
     */
    private void _connects(final String macAddress) {
        // Same sequence as _connect, but with mGattCallbacks and the gateway UUIDs. An exception
        // here is only logged.
        new Thread() {
            @Override
            public void run() {
                mConnecting = true;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    Logger.debug("开始连接：" + macAddress + ", " + AppContext.getContext());
                    mBluetoothGatt = mBluetoothAdapter
                            .getRemoteDevice(macAddress)
                            .connectGatt(AppContext.getContext(), false,
                                    mGattCallbacks); // 实现BluetoothGattCallback
                } catch (Exception e) {
                    Logger.debug("core 连接异常：" + e);
                }
                mConnecting = false;
            }
        }.start();
    }

    /**
     * Callback for lock type 160. On a state change it acts on newState without checking status,
     * and it always calls disconnect when the device disconnects.
     */
    private BluetoothGattCallback mGattCallbacks=new BluetoothGattCallback(){
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // 收到新数据
            String address = gatt.getDevice().getAddress();
            byte[] recvData = characteristic.getValue();
            Logger.debug("收到数据:" + address + ", " + recvData.length);
            Logger.debug("收到数据:" + ByteUtils.bytesToHexString(recvData));
            mBleCallback.onDataReceived(address, recvData);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            // 未用
            String address = gatt.getDevice().getAddress();
            byte[] recvData = characteristic.getValue();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            Logger.debug("发送数据:" + status + ", " + characteristic.getUuid());
            // Only a successful write on the gateway send characteristic signals true to the send
            // waiter.
            sendEvent
                    .setSignal(characteristic.getUuid().equals(BleUUID.UUID_HOLLO_GATEWAY_DATA_SEND) ? (status == BluetoothGatt.GATT_SUCCESS)
                            : false);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            String address = gatt.getDevice().getAddress();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Logger.debug("回调：" + address + " 连接成功！");
                mBleCallback.onConnected(address);
                gatt.discoverServices();// 开启服务发现
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.debug(address + " 断开连接！");
                mBleCallback.onDisconnected(address);
                disconnect();
                sendBroadcast("BleConstants.BC_DEVICE_DISCONNECT", new BleDevice(gatt.getDevice(), 0, null), true);
            }
            if (newState != BluetoothProfile.STATE_CONNECTING) {
                mConnecting = false;
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            String address = gatt.getDevice().getAddress();
            Logger.debug("初始化成功：" + status);
            boolean init = (status == BluetoothGatt.GATT_SUCCESS);
            setBroadcastEvent.setSignal(init);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            String address = gatt.getDevice().getAddress();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String address = gatt.getDevice().getAddress();
            if (status == BluetoothGatt.GATT_SUCCESS) { // 发现服务
                Logger.debug(" 获取service成功！");
                // Reads the gateway service through the stored mBluetoothGatt rather than the gatt
                // parameter. It gives the receive characteristic the default write type, where the
                // main callback uses no-response.
                mGattService = mBluetoothGatt
                        .getService(BleUUID.UUID_HOLLO_GATEWAY_SERVICE);
                mGattCharacteristic = mGattService
                        .getCharacteristic(BleUUID.UUID_HOLLO_GATEWAY_DATA_SEND);
                mReadGattCharacteristic = mGattService
                        .getCharacteristic(BleUUID.UUID_HOLLO_GATEWAYDATA_RECEIVE);
                mReadGattCharacteristic
                        .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                // Notification setup and the final onInited follow the same path as for the main
                // callback.
                setCharacteristicNotification(mBluetoothGatt,
                        mReadGattCharacteristic, true);
            } else {
                Logger.debug(" 获取service失败！" + status);
                mBleCallback.onInited(address, false);
            }
        }
    };
}
