/*
 * Runs the Android service that drives Bluetooth lock sessions through a BleCoreService: scanning
 * for nearby locks, connecting, waiting for the lock to initialize, sending unlock commands and
 * disconnecting. Each unlock flow runs on its own background thread and blocks step by step on
 * SyncWaiter objects, which BLE callbacks arriving on other threads signal. Raw notifications go
 * to mDefaultCallback, which joins them into whole acks and forwards events to whichever
 * mBleCallback is installed; the flows install mAutoUnlockBleCallback. onStartCommand sends intent
 * actions to these flows or to an AlarmManager token check. onCreate must run first, since it
 * creates the core service and the Handler that the other methods use.
 */
package cn.lorbevio.locker.old.ble;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.lorbevio.locker.ble.BleDevice;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.ble.BleInterface;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.BleGetLockPowerAck;
import cn.lorbevio.locker.ble.cmd.ack.BleUnlockAck;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.old.AppSettingConstant;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.callback.BleScanCallback;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.utils.LockHelper;
import cn.lorbevio.locker.utils.log.Logger;
import cn.lorbevio.locker.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

/**
 * 蓝牙服务：扫描附近的锁、自动开锁、断开连接、定时校验token
 */

public class BleService extends Service {
    /**
     * Returned from onBind so a bound client can call this service's public methods directly.
     */
    public class BleBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    /**
     * Created and initialized in onCreate; every BLE operation below delegates to it, so none of
     * them may run before onCreate.
     */
    private BleCoreService mBleCoreService = null;

    // 令牌校验能广播
    private AccountReceiver mAccountReceiver = new AccountReceiver();

    // 服务绑定
    private BleBinder mBinder = new BleBinder();

    /**
     * Created in onCreate with no looper argument, so it posts cancelScan and
     * mReceiveHandlerRunnable to the looper of the thread that ran onCreate.
     */
    private Handler mHandler;
    /**
     * True between a core startScan and the next stopScan; it decides whether startScan starts a
     * new scan or only switches callbacks.
     */
    private boolean mScanning = false;
    /**
     * The callback of the current scan, kept so cancelScan can restart the scan with it after each
     * pause.
     */
    private BleScanCallback mScanCallback;

    /**
     * Scans run in windows of this many milliseconds; cancelScan stops and restarts the scan at
     * the end of each window.
     */
    private static final int SCAN_PERIOD = 2000;

    /**
     * Intent actions handled by onStartCommand; each is compared ignoring case.
     */
    public static final String ACTION_START_SCAN_LOCK = "ACTION_START_SCAN_LOCK";
    public static final String ACTION_MANUAL_UNLOCK = "ACTION_MANUAL_UNLOCK";
    public static final String ACTION_AUTO_UNLOCK = "BleService.ACTION_AUTO_UNLOCK";
    public static final String ACTION_SCHEDULE_TOKEN = "BleService.ACTION_SCHEDULE_TOKEN";
    /**
     * Extra read by ACTION_SCHEDULE_TOKEN, taken as seconds by scheduleCheckToken.
     */
    public static final String PARAM_TOKEN_INTERVAL_TIME = "BleService.PARAM_TOKEN_INTERVAL_TIME";

    /**
     * Set only by stopScan(false) and cleared by startScan, always under the service monitor;
     * cancelScan reads it to decide whether to restart.
     */
    private boolean _realStopScan = false;
    /**
     * Pauses and restarts the running scan every SCAN_PERIOD until a real stopScan. stopScan(true)
     * keeps mScanCallback and leaves _realStopScan as it is, so the callback survives the pause.
     */
    Runnable cancelScan = new Runnable() {
        @Override
        public void run() {
            stopScan(true);

            try {
                // Blocks the Handler's thread for 200 ms between stopping and restarting the scan.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Holds the same lock as stopScan, so a real stop made during the sleep sets
            // _realStopScan first and the scan is not restarted.
            synchronized (BleService.this) {
                if (!_realStopScan) {
                    startScan(mScanCallback);
                    mHandler.postDelayed(cancelScan, SCAN_PERIOD);
                }
            }
        }
    };

    /**
     * Registered with the core service in onCreate and never replaced; it forwards each event to
     * mBleCallback when one is set, so changing mBleCallback changes the receiver without touching
     * the core.
     */
    private BleCallback mDefaultCallback = new BleCallback() {
        @Override
        public void onInited(String address, boolean success) {
            Logger.debug("onInited:" + address + ", " + success + ", " + System.currentTimeMillis());
            if (mBleCallback != null) {
                mBleCallback.onInited(address, success);
            }
        }

        @Override
        public void onConnectFailed(String address) {
            Logger.debug("onConnectFailed:" + address);
            if (mBleCallback != null) {
                mBleCallback.onConnectFailed(address);
            }
        }

        @Override
        public void onConnectTimeout(String address) {
            Logger.debug("onConnectTimeout:" + address);
            if (mBleCallback != null) {
                mBleCallback.onConnectTimeout(address);
            }
        }

        @Override
        public void onDisconnected(String address) {
            Logger.debug("onDisconnected:" + address);
            if (mBleCallback != null) {
                mBleCallback.onDisconnected(address);
            }
        }

        @Override
        public void onConnected(String address) {
            Logger.debug("onConnected:" + address);
            if (mBleCallback != null) {
                mBleCallback.onConnected(address);
            }
        }

        @Override
        public void onSendFinish(int state) {
            Logger.debug("onSendFinish:" + state + ", " + System.currentTimeMillis());
            if (mBleCallback != null) {
                mBleCallback.onSendFinish(state);
            }
        }

        @Override
        public void onDataReceived(String address, byte[] data) {
            Logger.debug("onDataReceived:" + address);

            // Chunks from any address other than the current device are dropped; mBleLockDevice
            // must be set by connect before notifications arrive.
            if (address.equalsIgnoreCase(mBleLockDevice.getMac())) {
                // 收到新数据，取消超时处理并拼接到缓存中
                mHandler.removeCallbacks(mReceiveHandlerRunnable);

                // Appends the chunk to the buffer; for example, a 4-byte buffer and a 6-byte chunk
                // become one 10-byte buffer.
                if (mReceivedData == null) {
                    mReceivedData = new byte[data.length];
                    System.arraycopy(data, 0, mReceivedData, 0, data.length);
                } else {
                    byte[] _newData = new byte[data.length + mReceivedData.length];
                    System.arraycopy(mReceivedData, 0, _newData, 0, mReceivedData.length);
                    System.arraycopy(data, 0, _newData, mReceivedData.length, data.length);
                    mReceivedData = _newData;
                }

                // Tries to parse a whole ack from the start of the buffer. On success its
                // getCmdSize bytes are cut out and forwarded, and the rest is kept: with a 10-byte
                // buffer and a 7-byte ack, 7 bytes go out and 3 stay. At most one ack is taken per
                // notification.
                BleCmdAck cmdAck = BleCmd.parseAck(BleInterface.mType, mReceivedData);
                if (cmdAck != null) {
                    int ackSize = cmdAck.getCmdSize();
                    byte[] ackByte = new byte[ackSize];
                    System.arraycopy(mReceivedData, 0, ackByte, 0, ackSize);

                    if (ackSize < mReceivedData.length) {
                        mReceivedData = Arrays.copyOfRange(mReceivedData, ackSize, mReceivedData.length);
                    } else {
                        mReceivedData = null;
                    }

                    if (mBleCallback != null) {
                        mBleCallback.onDataReceived(mBleLockDevice.getMac(), ackByte);
                    }
                }

                // Leftover bytes that do not yet form an ack are handed over as they are if no
                // further chunk arrives within RECEIVE_DATA_TIMEOUT.
                if (mReceivedData != null) {
                    //有剩余数据，继续延时处理
                    mHandler.postDelayed(mReceiveHandlerRunnable, RECEIVE_DATA_TIMEOUT);
                }
            }
        }
    };

    /**
     * The device of the current session: set by connect and cleared by mAutoUnlockBleCallback when
     * that device disconnects.
     */
    private BleDevice mBleLockDevice;

    /**
     * Passed to the core connect call; the command parse and decorate calls use BleInterface.mType
     * instead.
     */
    private int mType;

    /**
     * Values of mUnlockStatus; _startAutoUnlock and _startManualUnlock return at once unless it is
     * STATUS_IDLE.
     */
    private final static int STATUS_IDLE = 0;
    private final static int STATUS_AUTO_UNLOCK = 1;
    private final static int STATUS_MANUAL_UNLOCK = 2;
    private final static int STATUS_ADD_LOCKER = 3;

    private int mUnlockStatus = BleService.STATUS_IDLE;

    /**
     * Milliseconds of silence after which buffered partial data is flushed to mBleCallback.
     */
    private final static int RECEIVE_DATA_TIMEOUT = 1000;

    private byte[] mReceivedData = null;
    // 如果在一段时间内没有接收到数据，则将之前缓存的数据交给回调函数
    private Runnable mReceiveHandlerRunnable = new Runnable() {
        @Override
        public void run() {
            // Forwards the whole buffer, parsed or not, then clears it, so the next chunk starts a
            // fresh buffer.
            if (mBleLockDevice != null) {
                Logger.debug("Receive a package!");
                if (mBleCallback != null) {
                    if (mReceivedData != null) {
                        mBleCallback.onDataReceived(mBleLockDevice.getMac(), mReceivedData);
                    }
                }
                mReceivedData = null;
            }
        }
    };

    /**
     * Stages the flows assign to mLockerStatus as they go from scanning to connecting to
     * initializing.
     */
    private final static int LOCKER_STATUS_IDLE = 0;
    private final static int LOCKER_STATUS_SCANNING = 1;
    private final static int LOCKER_STATUS_CONNECTING = 2;
    private final static int LOCKER_STATUS_INITING = 3;
    private final static int LOCKER_STATUS_INITED = 3;

    private int mLockerStatus = BleService.LOCKER_STATUS_IDLE;

    /**
     * Receiver of the events mDefaultCallback forwards; the flows set it to mAutoUnlockBleCallback
     * and disconnect sets it back to null.
     */
    private BleCallback mBleCallback = null;

    /**
     * MACs already seen during the current scan, so each lock is added to mNearbyDevices once
     * however many advertisements it sends.
     */
    private HashSet<String> mNearbyLockerIds = new HashSet<>();
    /**
     * Wrapped as synchronized because the scan callback adds devices while the flow thread reads
     * and removes them.
     */
    private Collection<BleDevice> mNearbyDevices = Collections.synchronizedCollection(new ArrayList<BleDevice>());

    /**
     * Keeps only locks whose number LockHelper.isWithinAuthTime accepts, adds each new MAC once
     * and signals _scanWait, so the scan wait ends on the first accepted lock.
     */
    private BleScanCallback mNearbyScanCallback = new BleScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, BleDevice bleScanData) {

            String _lockerNo = bleScanData.getLockNo();
            if (!LockHelper.isWithinAuthTime(_lockerNo)) {
                return;
            }

            String mac = device.getAddress();
            if (!mNearbyLockerIds.contains(mac)) {
                BleDevice _bleLockDevice = new BleDevice(device, rssi, _lockerNo);

                mNearbyLockerIds.add(mac);
                mNearbyDevices.add(_bleLockDevice);

                _scanWait.setSignal(true);
            }
        }
    };

    /**
     * Turns events for the current device into signals for the flow's SyncWaiters; events from
     * other addresses are ignored.
     */
    private BleCallback mAutoUnlockBleCallback = new BleCallback() {
        @Override
        public void onConnected(String address) {
            Logger.debug("Auto connect to:" + address);

            if (address.equalsIgnoreCase(mBleLockDevice.getMac())) {
                _connectWait.setSignal(true);
            }
        }

        @Override
        public void onDisconnected(String address) {
            super.onDisconnected(address);

            Logger.debug("断开连接:" + address);

            if (address.equalsIgnoreCase(mBleLockDevice.getMac())) {
                _disconnectWait.setSignal(true);
                // Clearing the device after its disconnect lets _startAutoUnlock's final wait on
                // _disconnectWait return.
                mBleLockDevice = null;
            }
        }

        @Override
        public void onInited(String address, boolean success) {
            if (address == null || mBleLockDevice == null || !address.equalsIgnoreCase(mBleLockDevice.getMac())) {
                return;
            }

            // Signals with the init result; the flows treat a wait result of 0 as success and
            // anything else as failure.
            _initWait.setSignal(success);
        }

        @Override
        public void onDataReceived(String address, byte[] data) {
            BleCmdAck cmdAck = BleCmd.parseAck(BleInterface.mType, data);
            if (cmdAck != null) {
                cmdAck.print();

                if (cmdAck instanceof BleUnlockAck) {
                    // A status of 0 means the lock reports the unlock as done.
                    boolean isReceivedAck = cmdAck.getStatus() == 0;

                    if (address != null && address.equalsIgnoreCase(mBleLockDevice.getMac())) {
                        // The confirm command is sent back to the lock whatever the status, before
                        // the waiting flow is released.
                        send(BleCmd.confirmUnlock());

                        _ackWait.setSignal(isReceivedAck);
                        // Reports the outcome to listeners as a broadcast carrying the device and
                        // the success flag.
                        BleService.this.sendBroadcast("BleConstants.BC_DEVICE_UNLOCK", mBleLockDevice, isReceivedAck);
                    }
                } else if (cmdAck instanceof BleGetLockPowerAck) {
                    // Only releases the extra wait that _startAutoUnlock makes after a successful
                    // unlock.
                    _getPowerWait.setSignal(true);
                }
            }
        }
    };

    /**
     * One waiter per step of a flow: each is reset with init() just before the step whose callback
     * signals it, then waited on with a timeout.
     */
    private SyncWaiter _scanWait = new SyncWaiter();
    private SyncWaiter _connectWait = new SyncWaiter();
    private SyncWaiter _initWait = new SyncWaiter();
    private SyncWaiter _ackWait = new SyncWaiter();
    private SyncWaiter _getPowerWait = new SyncWaiter();
    private SyncWaiter _disconnectWait = new SyncWaiter();

    /**
     * 开始自动开锁
     */
    private void _startAutoUnlock() {
        // Only one flow runs at a time; a second request while one is active is ignored.
        if (mUnlockStatus != BleService.STATUS_IDLE) {
            return;
        }

        Logger.debug("开始自动开锁！");
        mUnlockStatus = BleService.STATUS_AUTO_UNLOCK;

        // Cleared before scanning so locks found by an earlier scan are neither reused nor skipped
        // as duplicates.
        mNearbyDevices.clear();
        mNearbyLockerIds.clear();
        BleDevice _bleLockerDevice = null;

        _scanWait.init();
        startScan(mNearbyScanCallback);

        mLockerStatus = BleService.LOCKER_STATUS_SCANNING;
        // A result of 0 means the scan callback found at least one lock; the first device in
        // collection order is then taken.
        if (_scanWait.waitSignal(10000) != 0) {
            Logger.debug("没有扫描到门锁！");
        } else {
            Logger.debug("找到门锁数量：" + mNearbyDevices.size());
            if (mNearbyDevices.size() > 0) {
                Iterator<BleDevice> _iterator = mNearbyDevices.iterator();
                if (_iterator.hasNext()) {
                    _bleLockerDevice = _iterator.next();
                    // 取得一个门锁之后，将其从集合中删除
                    mNearbyDevices.remove(_bleLockerDevice);
                }
            }
        }

        if (_bleLockerDevice != null) {
            Logger.debug("开始连接：" + _bleLockerDevice);
            // Installed before connect so the connected and init events reach this flow's waiters.
            mBleCallback = mAutoUnlockBleCallback;
            _connectWait.init();
            connect(_bleLockerDevice);

            mLockerStatus = BleService.LOCKER_STATUS_CONNECTING;
            if (_connectWait.waitSignal(4000) != 0) {
                Logger.debug("连接失败！");
            } else {
                Logger.debug("连接成功！");
                _initWait.init();

                mLockerStatus = BleService.LOCKER_STATUS_INITING;
                if (_initWait.waitSignal(2000) != 0) {
                    Logger.debug("设置广播失败！");
                } else {
                    Logger.debug("设置广播成功！");

                    _ackWait.init();
                    // The unlock command is the lock's server command cached by LockManager.
                    Lock lock = LockManager.getLockByNo(mBleLockDevice.getLockNo());
                    // When no lock or no unlock data is cached nothing is sent, so the ack wait
                    // below has no request to answer.
                    if (lock != null && lock.getUnlockData() != null) {
                        send(lock.getUnlockData());
                    }
                    Logger.debug("发送开门指令！");

                    // 0 means the lock accepted the unlock, 1 is treated as a timeout, and any
                    // other value as a refused unlock.
                    switch (_ackWait.waitSignal(2000)) {
                        case 0:
                            Logger.debug("开锁成功！");
                            ToastUtils.show(R.string.unlock_succeed);

                            // After a successful unlock the connection is held up to 2 s more so a
                            // BleGetLockPowerAck can arrive before the disconnect below.
                            _getPowerWait.init();
                            _getPowerWait.waitSignal(2000);
                            break;
                        case 1:
                            Logger.debug("等待门锁响应超时！");
                            break;
                        default:
                            Logger.debug("开锁失败！");
                            ToastUtils.show(R.string.unlock_failed);
                            break;
                    }
                }
            }
        }

        // Cleanup runs on every path, including a failed scan, connect or init: the scan is
        // stopped, the device disconnected and the callback removed.
        Logger.debug("断开连接！");
        stopScan();
        Logger.debug("停止扫描！");
        _disconnectWait.init();
        // Also calls stopScan and sets the status to idle; the wait that follows gives the
        // disconnect event time to arrive.
        disconectDevice();
        _disconnectWait.waitSignal(2000);
        mBleCallback = null;

        mUnlockStatus = BleService.STATUS_IDLE;
    }

    /**
     * 开始手动开锁
     */
    private void _startManualUnlock(BleDevice bleLockDevice) {
        if (mUnlockStatus != BleService.STATUS_IDLE) {
            return;
        }

        // Holds the result of the last step reached; a nonzero value at the end causes the
        // disconnect.
        int _waitResult = 0;

        // 如果没有传入参数，先进行扫描
        // 如果找到门锁，则打开手动开锁页面
        if (bleLockDevice == null) {
            Logger.debug("开始手动开锁！");
            mUnlockStatus = BleService.STATUS_MANUAL_UNLOCK;

            mNearbyDevices.clear();
            mNearbyLockerIds.clear();

            _scanWait.init();
            startScan(mNearbyScanCallback);
            Logger.debug("开始扫描门锁");
            mLockerStatus = BleService.LOCKER_STATUS_SCANNING;
            _waitResult = _scanWait.waitSignal(10000);
            if (_waitResult != 0) {
                Logger.debug("没有扫描到门锁！");
            } else {
                Logger.debug("找到门锁数量：" + mNearbyDevices.size());
                if (mNearbyDevices.size() > 0) {
                    Iterator<BleDevice> _iterator = mNearbyDevices.iterator();
                    if (_iterator.hasNext()) {
                        BleDevice _bleDevice = _iterator.next();
                        // 取得一个门锁之后，将其从集合中删除
                        mNearbyDevices.remove(_bleDevice);
                        bleLockDevice = _bleDevice;
                    }
                }
            }
        }

        if (bleLockDevice != null) {
            Logger.debug("打开解锁页面！");
            launchUnlockActivity(bleLockDevice);
            stopScan();

            Logger.debug("开始连接：" + bleLockDevice);
            mBleCallback = mAutoUnlockBleCallback;
            _connectWait.init();
            connect(bleLockDevice);

            mLockerStatus = BleService.LOCKER_STATUS_CONNECTING;
            _waitResult = _connectWait.waitSignal(4000);
            if (_waitResult != 0) {
                Logger.debug("连接失败！");
                // Listeners learn the connect outcome as a broadcast carrying the device and a
                // success flag.
                sendBroadcast("BleConstants.BC_DEVICE_CONNECTED", bleLockDevice, false);
            } else {
                Logger.debug("连接成功！");
                sendBroadcast("BleConstants.BC_DEVICE_CONNECTED", bleLockDevice, true);

                _initWait.init();

                mLockerStatus = BleService.LOCKER_STATUS_INITING;
                _waitResult = _initWait.waitSignal(2000);
                if (_waitResult != 0) {
                    Logger.debug("设置广播失败！");
                    sendBroadcast("BleConstants.BC_DEVICE_INITED", bleLockDevice, false);
                } else {
                    Logger.debug("设置广播成功！");
                    mLockerStatus = BleService.LOCKER_STATUS_INITED;
                    sendBroadcast("BleConstants.BC_DEVICE_INITED", bleLockDevice, true);
                }
            }
        }

        stopScan();
        // A connection that got through init is left open; only a failed last step tears it down.
        if (_waitResult != 0) {
            //最后一步失败时断开连接
            disconnect();
        }
        Logger.debug("停止扫描！");
    }

    /**
     * 根据锁的key来开锁
     */
    private void _startManualUnlockByKey(Lock key) {
        // Any current scan and connection are torn down first; disconnect also resets the status
        // and clears mBleCallback.
        stopScan();
        disconnect();

        Logger.debug("开始手动开锁key！" + key.getLockNo());
        mUnlockStatus = BleService.STATUS_MANUAL_UNLOCK;

        // Starts with no BluetoothDevice; the stored MAC is set directly, or init fills in the
        // device when a scan finds the matching lock number.
        BleDevice device = new BleDevice(null, 0, key.getLockNo());
        int _waitResult = 0;

        // The MAC stored for the lock is used; a scan by lock number happens only when none is
        // stored.
        String deviceMac = key.getMac();
        device.setMac(deviceMac);
        // With a stored MAC, _waitResult stays 0 and the flow goes straight to connecting.
        if (TextUtils.isEmpty(deviceMac)) {
            // 如果在本地找不到蓝牙Mac地址，就扫描该锁
            // 通过LockNo来找到蓝牙Mac
            _scanWait.init();
            startScan(new BleScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, BleDevice bleScanData) {
                    String _lockNo = bleScanData.getLockNo();
                    // Matches the lock number ignoring case and stops the scan from inside its own
                    // callback once the lock is found.
                    if (key.getLockNo().equalsIgnoreCase(_lockNo)) {
                        device.init(bluetoothDevice, rssi, _lockNo);
                        _scanWait.setSignal(true);
                        stopScan();

                        Logger.debug("找到门锁！" + key.getLockNo());
                    }
                }
            });

            Logger.debug("开始扫描门锁");
            mLockerStatus = BleService.LOCKER_STATUS_SCANNING;
            _waitResult = _scanWait.waitSignal(10000);
            if (_waitResult != 0) {
                Logger.debug("没有扫描到门锁！");
                sendBroadcast("BleConstants.BC_DEVICE_NOT_FOUND", null, false);
            } else {
                // 更新lockNo的蓝牙Mac地址信息
                LockManager.updateLockMac(device.getLockNo(), device.getMac());
            }
        }

        if (_waitResult == 0) {
            Logger.debug("开始连接：" + key);
            mBleCallback = mAutoUnlockBleCallback;
            _connectWait.init();
            connect(device);

            mLockerStatus = BleService.LOCKER_STATUS_CONNECTING;
            _waitResult = _connectWait.waitSignal(4000);
            if (_waitResult != 0) {
                Logger.debug("连接失败！");
                sendBroadcast("BleConstants.BC_DEVICE_CONNECTED", device, false);
            } else {
                Logger.debug("连接成功！");
                sendBroadcast("BleConstants.BC_DEVICE_CONNECTED", device, true);

                _initWait.init();

                mLockerStatus = BleService.LOCKER_STATUS_INITING;
                _waitResult = _initWait.waitSignal(2000);
                if (_waitResult != 0) {
                    Logger.debug("设置广播失败！");
                    sendBroadcast("BleConstants.BC_DEVICE_INITED", device, false);
                } else {
                    Logger.debug("设置广播成功！");
                    mLockerStatus = BleService.LOCKER_STATUS_INITED;
                    sendBroadcast("BleConstants.BC_DEVICE_INITED", device, true);

                    _ackWait.init();
                    // Uses the unlock data cached for this lock number; an empty or missing
                    // command skips the send and leaves the connection open.
                    byte[] _unlockBytes = LockManager.getLock(device.getLockNo()).getUnlockData();
                    if (_unlockBytes == null || _unlockBytes.length == 0) {
                        Logger.debug("无法获取开门指令！");
                    } else {
                        // unlock sends the decorated command and resets mUnlockStatus to idle
                        // before the ack arrives.
                        unlock(_unlockBytes);
                        Logger.debug("发送开门指令！");
                        // As in the auto flow, 1 is treated as a timeout and any other nonzero
                        // value as failure; both end in the disconnect below.
                        _waitResult = _ackWait.waitSignal(2000);
                        if (_waitResult == 1) {
                            Logger.debug("等待门锁响应超时！");
                        } else if (_waitResult != 0) {
                            Logger.debug("开锁失败！");
                            ToastUtils.show(R.string.unlock_failed);
                        }
                    }
                }
            }
        }

        stopScan();
        if (_waitResult != 0) {
            //最后一步失败时断开连接
            disconnect();
        }
    }

    /**
     * Sets a one-shot alarm that fires the token-check broadcast after the given number of
     * seconds; nothing is scheduled when no token is stored.
     */
    private void scheduleCheckToken(int seconds) {
        if (TextUtils.isEmpty(LockManager.getToken())) {
            // 没有设置token，不校验
            return;
        }

        Intent _intent = new Intent();
        _intent.setAction("AccountReceiver.ACTION_CHECK_TOKEN");

        // Request code 0 and the same action give the same PendingIntent each time, so cancel
        // removes any earlier alarm and only one stays pending.
        PendingIntent _pendingIntent = PendingIntent.getBroadcast(this, 0, _intent, 0);
        AlarmManager _alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (_alarmManager != null) {
            _alarmManager.cancel(_pendingIntent);
            // AlarmManager.RTC does not wake the device. seconds * 1000 is int arithmetic, so it
            // is correct only up to 2147483 seconds; 300 seconds gives now + 300000 ms.
            _alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + (seconds * 1000), _pendingIntent);
        }
    }

    /**
     * Broadcasts an action with the device and a boolean status as extras; the device may be null,
     * as in the not-found case.
     */
    private void sendBroadcast(String action, BleDevice device, boolean isReceivedAck) {
        Intent _intent = new Intent();
        _intent.setAction(action);
        _intent.putExtra("BleConstants.BC_PARAM_DEVICE", device);
        _intent.putExtra("BleConstants.BC_PARAM_STATUS", isReceivedAck);
        sendBroadcast(_intent);
    }

    private void launchUnlockActivity(BleDevice bleLockDevice) {

    }

    /**
     * If locks from an earlier scan are still cached, the first one is passed to
     * launchUnlockActivity and no flow runs; otherwise a scan-and-connect flow starts on a new
     * thread.
     */
    private void startManualUnlock() {
        if (mNearbyDevices.size() > 0) {
            launchUnlockActivity((BleDevice) (mNearbyDevices.toArray()[0]));
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    _startManualUnlock(null);
                }
            }).start();
        }
    }

    /**
     * 检查蓝牙状态是否可用
     */
    public boolean checkStatus() {
        return mBleCoreService.checkBleStatus();
    }

    /**
     * 连接指定设备
     */
    @NonNull
    public boolean connect(BleDevice bleLockerDevice) {
        // The device is stored before connecting so callbacks can match its MAC; the core's result
        // is returned.
        mBleLockDevice = bleLockerDevice;

        return mBleCoreService.connect(mBleLockDevice.getMac(), mType);
    }

    /**
     * 断开当前设备
     */
    public void disconectDevice() {
        // Resets the status and stops any scan before asking the core to disconnect; mBleCallback
        // is kept.
        mUnlockStatus = BleService.STATUS_IDLE;
        stopScan();

        mBleCoreService.disconnect();
    }

    /**
     * 断开连接并清除回调
     */
    public void disconnect() {
        // Unlike disconectDevice, also removes the event receiver, so later core events go
        // nowhere.
        disconectDevice();
        mBleCallback = null;
    }

    /**
     * 判定当前是否已连接设备
     */
    public int isConnected(String address) {
        // Returns whatever int status the core reports for that address.
        return mBleCoreService.isConnected(address);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The core service must be initialized and given the default callback before any scan or
        // connect.
        mBleCoreService = new BleCoreService();
        mBleCoreService.initialize(this);
        mBleCoreService.setBleCallback(mDefaultCallback);
        mHandler = new Handler();

        // Bluetooth state changes only reach mBluetoothReceiver, which logs them.
        this.registerReceiver(mBluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        IntentFilter intentFilter = new IntentFilter();
        // The same action scheduleCheckToken puts in its alarm intent, so the alarm's broadcast
        // reaches mAccountReceiver.
        intentFilter.addAction("AccountReceiver.ACTION_CHECK_TOKEN");
        this.registerReceiver(mAccountReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.debug("BleService: onDestroy!");
        // Drops any connection and callback, then unregisters both receivers registered in
        // onCreate.
        disconnect();
        BleService.this.unregisterReceiver(mBluetoothReceiver);
        BleService.this.unregisterReceiver(mAccountReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String _action = intent.getAction();

            Logger.debug("onStartCommand:" + flags + ", " + startId + ", " + _action);

            // ACTION_START_SCAN_LOCK is accepted but starts nothing.
            if (ACTION_START_SCAN_LOCK.equalsIgnoreCase(_action)) {
                //启动时不扫描
            } else if (ACTION_MANUAL_UNLOCK.equalsIgnoreCase(_action)) {
                // A manual unlock request is ignored unless this setting is on.
                if (AppSettingConstant.ENABLE_AUTO_SHOW_UNLOCK_PAGE) {
                    startManualUnlock();
                }
            } else if (ACTION_AUTO_UNLOCK.equalsIgnoreCase(_action)) {
                startAutoUnlock();
            } else if (ACTION_SCHEDULE_TOKEN.equalsIgnoreCase(_action)) {
                // Falls back to the configured default interval when the intent carries no value.
                scheduleCheckToken(intent.getIntExtra(PARAM_TOKEN_INTERVAL_TIME, AppSettingConstant.CHECK_TOKEN_INTERVAL));
            }
        }

        // START_NOT_STICKY: if the system kills the service it is not recreated just to get a null
        // intent.
        return Service.START_NOT_STICKY;
    }

    /**
     * 封装后发送指令
     */
    public void send(byte[] data) {
        // Wraps the payload using BleInterface.mType before handing it to the core.
        byte[] sendData = BleCmd.decorate(BleInterface.mType, data);
        mBleCoreService.send(sendData);
    }

    /**
     * 不经封装直接发送数据
     */
    public void sendWithoutDecorator(byte[] data) {
        // Sends the bytes to the core exactly as given.
        mBleCoreService.send(data);
    }

    /**
     * 设置接收结果回调
     */
    public void setBleCallback(BleCallback bleCallback) {
        // Replaces the receiver of forwarded events; the flows overwrite it while they run.
        mBleCallback = bleCallback;
    }

    public void setType(int type) {
        mType = type;
    }

    /**
     * 开始自动开锁
     */
    public void startAutoUnlock() {
        // The flow blocks on its waiters for several seconds, so it runs on a new thread rather
        // than the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                _startAutoUnlock();
            }
        }).start();
    }

    /**
     * 开始手动开锁
     */
    public void startManualUnlock(final BleDevice bleLockerDevice) {
        // A null device starts nothing; the flow then connects to the given device without
        // scanning.
        if (bleLockerDevice != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    _startManualUnlock(bleLockerDevice);
                }
            }).start();
        }
    }

    /**
     * 开始手动开锁
     */
    public void startManualUnlockByKey(final Lock key) {
        // A null lock starts nothing; the flow runs on a new thread because it blocks.
        if (key != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    _startManualUnlockByKey(key);
                }
            }).start();
        }
    }

    /**
     * 启动扫描
     */
    public void startScan(BleScanCallback bleLockScanCallback) {
        // A first call starts the core scan and schedules the first cancelScan pause. While
        // already scanning, a different callback replaces the current one and cancelScan is posted
        // at once to restart with it; the same callback changes nothing.
        if (!mScanning) {
            mBleCoreService.startScan(bleLockScanCallback);
            mScanCallback = bleLockScanCallback;

            mHandler.postDelayed(cancelScan, SCAN_PERIOD);
            mScanning = true;
        } else {
            if (mScanCallback != bleLockScanCallback) {
                mScanCallback = bleLockScanCallback;
                mHandler.postDelayed(cancelScan, 0);
            }
        }

        // Any startScan clears a pending real stop, so cancelScan keeps restarting after this
        // call.
        synchronized (this) {
            _realStopScan = false;
        }
    }

    /**
     * 停止扫描
     */
    public void stopScan() {
        stopScan(false);
    }

    /**
     * With true it is the pause cancelScan uses and keeps the callback and restart permission;
     * with false it is a real stop that clears both. Either way pending cancelScan posts are
     * removed first.
     */
    public void stopScan(boolean notChangeCallback) {
        synchronized (this) {
            mHandler.removeCallbacks(cancelScan);

            if (!notChangeCallback) {
                mScanCallback = null;
                _realStopScan = true;
            }
        }

        mBleCoreService.stopScan();
        mScanning = false;
    }

    /**
     * 本地已经获取过开门指令
     */
    public void unlock(byte[] data) {
        // Sends the command decorated like send and resets mUnlockStatus to idle without waiting
        // for an ack.
        send(data);
        mUnlockStatus = BleService.STATUS_IDLE;
    }

    /**
     * Logs Bluetooth adapter state changes and does nothing else. A missing state extra counts as
     * STATE_OFF, which is logged as a warning; unknown states are ignored.
     */
    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equalsIgnoreCase(action)) {
                String _message;
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.STATE_OFF);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        _message = "蓝牙处于关闭！";
                        Logger.warn(_message);
                        return;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        _message = "正在关闭蓝牙！";
                        break;
                    case BluetoothAdapter.STATE_ON:
                        _message = "蓝牙已打开！";
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        _message = "正在打开蓝牙！";
                        break;
                    default:
                        return;
                }
                Logger.verbose(_message);
            }
        }
    };
}
