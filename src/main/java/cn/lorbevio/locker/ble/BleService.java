/*
 * Runs as an Android service that finds, connects to and unlocks nearby locks over Bluetooth LE,
 * leaving the radio work to a BleCoreService built in onCreate. Core events arrive in bleCallback,
 * which cuts incoming byte chunks into single acks and forwards every event to whatever
 * BleCallback is in connectCallback. Auto and manual unlock run on worker threads as blocking
 * sequences: scan with leScanCallback, connect, wait for init and, for auto unlock, send the key's
 * command. Each phase blocks on its own SyncWaiter, which autoConnectCallback notifies. The state
 * field keeps these sequences from overlapping, and release() sets it back to 0; separately, an
 * alarm broadcast is scheduled for token checks.
 */
package cn.lorbevio.locker.ble;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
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

import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.account.AccountReceiver;
import cn.lorbevio.locker.api.ApiService;
import cn.lorbevio.locker.ble.callback.BleCallback;
import cn.lorbevio.locker.ble.callback.BleScanCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.cmd.ack.LockInfoAck;
import cn.lorbevio.locker.ble.cmd.ack.BleUnlockAck;
import cn.lorbevio.locker.inputs.SoundPlayer;
import cn.lorbevio.locker.inputs.SyncWaiter;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.setting.SettingConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Clients either bind and call its public methods through the binder, or start it with action
 * intents that onStartCommand dispatches.
 */
public class BleService extends Service {

    /**
     * Created only in onCreate, so every public method that touches it needs the service to be
     * created first.
     */
    private BleCoreService bleManager = null;
    private AccountReceiver accountReceiver = new AccountReceiver();

    /**
     * Declared as LocalBinder but built as BleBinder, so a client may cast the binder to either
     * type.
     */
    private LocalBinder binder = new BleBinder();
    private Handler handler;

    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    /** The name the old/ screens cast the binder to. */
    public class BleBinder extends LocalBinder {
    }

    /**
     * Returns the BluetoothProfile state code the core reports for that address, the same value as
     * isConnected(String).
     */
    public int getState(String address) {
        return bleManager.isConnected(address);
    }

    public void setConnectTimeout(int timeout) {
        connectTimeout = timeout;
    }

    public void setConnectCallback(BleCallback callback) {
        connectCallback = callback;
    }

    /**
     * True once startScan has begun a scan; setScanLoop clears it, so the next startScan starts a
     * fresh scan instead of only swapping the callback.
     */
    private boolean bleStarted = false;
    private BleScanCallback scanCallback;
    /**
     * Set only by setScanLoop(false) and read by scanRunnable under the service lock, so a stop
     * that lands between restarts ends the loop.
     */
    private boolean scanStopped = false;
    // Restarts the scan every two seconds until the scan loop is stopped
    Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            // Each cycle stops the running scan but keeps the callback and the loop flag, pauses
            // 200 ms on the handler's thread, then restarts with the saved callback and re-posts
            // itself, so every scan lasts about two seconds.
            setScanLoop(true);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            synchronized (BleService.this) {
                if (!scanStopped) {
                    startScan(scanCallback);
                    handler.postDelayed(scanRunnable, 2000);
                }
            }
        }
    };

    /**
     * The first call starts the scan at once and schedules the first restart in 2 s. While a scan
     * is running, a different callback is stored and an immediate restart makes it take over;
     * passing the same callback again only clears scanStopped.
     */
    public void startScan(BleScanCallback callback) {
        if (!bleStarted) {
            bleManager.startScan(callback);
            scanCallback = callback;
            handler.postDelayed(scanRunnable, 2000);
            bleStarted = true;
        } else {
            if (scanCallback != callback) {
                scanCallback = callback;
                handler.postDelayed(scanRunnable, 0);
            }
        }
        // Clearing the flag re-arms the restart loop after an earlier stopScan.
        synchronized (this) {
            scanStopped = false;
        }
    }

    /**
     * Both modes cancel the pending restart, stop the current scan and clear bleStarted; true is
     * the pause scanRunnable uses between cycles, while false also drops the callback and marks
     * the loop stopped so a restart already running will not rescan.
     */
    public void setScanLoop(boolean enable) {
        synchronized (this) {
            handler.removeCallbacks(scanRunnable);
            if (!enable) {
                scanCallback = null;
                scanStopped = true;
            }
        }
        bleManager.stopScan();
        bleStarted = false;
    }

    /**
     * Wraps the payload with BleCmd.cmdDecorator for BleInterface.mType before sending, whereas
     * writeData sends its bytes unchanged.
     */
    public void sendCommand(byte[] cmdData) {
        byte[] cmd = BleCmd.cmdDecorator(BleInterface.mType, cmdData);
        bleManager.send(cmd);
    }

    /**
     * True only when connect() has recorded a device and the core reports STATE_CONNECTED for its
     * MAC; autoConnectCallback nulls lockDevice on disconnect.
     */
    public boolean isConnected() {
        return lockDevice != null && bleManager.isConnected(lockDevice.getMac()) == BluetoothProfile.STATE_CONNECTED;
    }

    /** The link state (a BluetoothProfile state) to the lock at that address. */
    public int isConnected(String mac) {
        return bleManager.isConnected(mac);
    }

    /**
     * The device is stored as lockDevice before connecting because incoming data and the
     * auto-connect callbacks are matched against its MAC; returns the core's answer.
     */
    @NonNull
    public boolean connect(BleDevice bleDevice) {
        lockDevice = bleDevice;
        return bleManager.connect(bleDevice.getMac());
    }

    public void stopScan() {
        setScanLoop(false);
    }

    public boolean checkStatus() {
        return bleManager.checkBleStatus();
    }

    public void writeData(byte[] data) {
        bleManager.send(data);
    }

    /**
     * Beyond release, detaches connectCallback, so later core events are only logged.
     */
    public void reset() {
        release();
        connectCallback = null;
    }

    /**
     * Setting state to 0 lets a new unlock sequence start; connectCallback is left in place.
     */
    public void release() {
        state = 0;
        stopScan();
        bleManager.disconnect();
    }

    /**
     * The only callback given to the core: it logs each event and forwards it to connectCallback
     * when one is set, so replacing connectCallback redirects all events.
     */
    private BleCallback bleCallback = new BleCallback() {
        @Override
        public void onInited(String address, boolean success) {
            LogUtils.debug("onInited:" + address + ", " + success + ", " + System.currentTimeMillis());
            if (connectCallback != null) {
                connectCallback.onInited(address, success);
            }
        }

        @Override
        public void onConnected(String address) {
            LogUtils.debug("onConnected:" + address);
            if (connectCallback != null) {
                connectCallback.onConnected(address);
            }
        }

        @Override
        public void onConnectTimeout(String address) {
            LogUtils.debug("onConnectTimeout:" + address);
            if (connectCallback != null) {
                connectCallback.onConnectTimeout(address);
            }
        }

        @Override
        public void onConnectFailed(String address) {
            LogUtils.debug("onConnectFailed:" + address);
            if (connectCallback != null) {
                connectCallback.onConnectFailed(address);
            }
        }

        @Override
        public void onSendFinish(int result) {
            LogUtils.debug("onSendFinish:" + result + ", " + System.currentTimeMillis());
            if (connectCallback != null) {
                connectCallback.onSendFinish(result);
            }
        }

        @Override
        public void onDataReceived(String address, byte[] data) {
            LogUtils.debug("onDataReceived:" + address);
            // Only chunks from lockDevice's MAC are buffered and other addresses are dropped; the
            // pending timeout is cancelled first because more bytes arrived.
            if (address.equalsIgnoreCase(lockDevice.getMac())) {
                handler.removeCallbacks(receiveTimeoutRunnable);
                // Chunks are appended: a 5-byte buffer plus a 7-byte chunk becomes a 12-byte
                // buffer.
                if (receiveBuffer == null) {
                    receiveBuffer = new byte[data.length];
                    System.arraycopy(data, 0, receiveBuffer, 0, data.length);
                } else {
                    byte[] temp = new byte[receiveBuffer.length + data.length];
                    System.arraycopy(receiveBuffer, 0, temp, 0, receiveBuffer.length);
                    System.arraycopy(data, 0, temp, receiveBuffer.length, data.length);
                    receiveBuffer = temp;
                }

                // The whole buffer is parsed; when an ack is recognised, its first cmdSize bytes
                // are forwarded as one packet and the rest kept. With 12 buffered bytes and
                // cmdSize 8, an 8-byte ack is delivered and 4 bytes stay. At most one ack is taken
                // per chunk.
                BleCmdAck bleCmdAck = BleCmd.parse(BleInterface.mType, receiveBuffer);
                if (bleCmdAck != null) {
                    int cmdSize = bleCmdAck.getCmdSize();
                    byte[] ack = new byte[cmdSize];
                    System.arraycopy(receiveBuffer, 0, ack, 0, cmdSize);
                    if (cmdSize < receiveBuffer.length) {
                        receiveBuffer = Arrays.copyOfRange(receiveBuffer, cmdSize, receiveBuffer.length);
                    } else {
                        receiveBuffer = null;
                    }
                    if (connectCallback != null) {
                        connectCallback.onDataReceived(lockDevice.getMac(), ack);
                    }
                }
                // Leftover bytes arm a 1-second timer; if no chunk follows, receiveTimeoutRunnable
                // delivers them unparsed.
                if (receiveBuffer != null) {
                    handler.postDelayed(receiveTimeoutRunnable, 1000);
                }
            }
        }

        @Override
        public void onDisconnected(String address) {
            LogUtils.debug("onDisconnected:" + address);
            if (connectCallback != null) {
                connectCallback.onDisconnected(address);
            }
        }
    };
    private int connectTimeout;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        bleManager = new BleCoreService();
        bleManager.initialize(this);
        bleManager.setBleCallback(bleCallback);

        // Bound to the thread running onCreate; the scan loop and the receive timeout both run on
        // it.
        handler = new Handler();
        // The account receiver listens for the same action string that scheduleTokenCheck's alarm
        // broadcasts.
        registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        IntentFilter filter = new IntentFilter();
        filter.addAction("AccountReceiver.ACTION_CHECK_TOKEN");
        registerReceiver(accountReceiver, filter);
    }

    /**
     * Pending delivery of partial data is cancelled before release disconnects.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.debug("BleService: onDestroy!");
        unregisterReceiver(bluetoothStateReceiver);
        unregisterReceiver(accountReceiver);
        handler.removeCallbacks(receiveTimeoutRunnable);
        release();
    }

    /**
     * Only logs adapter state changes; nothing else in the service reacts to them.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equalsIgnoreCase(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                String msg = null;
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        LogUtils.warn("蓝牙处于关闭！");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        msg = "正在打开蓝牙！";
                        break;
                    case BluetoothAdapter.STATE_ON:
                        msg = "蓝牙已打开！";
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        msg = "正在关闭蓝牙！";
                        break;
                    default:
                        break;
                }
                if (msg != null) {
                    LogUtils.info(msg);
                }
            }
        }
    };
    /**
     * Receives the events bleCallback forwards: set by clients through setConnectCallback,
     * replaced by autoConnectCallback during an unlock sequence, cleared by reset.
     */
    private BleCallback connectCallback = null;
    /**
     * MACs already reported in the current scan round, cleared at the start of each unlock
     * sequence so every lock enters scanResults once.
     */
    private HashSet<String> foundAddresses = new HashSet<String>();
    /**
     * Null intents, ACTION_START_SCAN_LOCK and unknown actions do nothing; manual unlock runs only
     * when SettingConfig.ENABLE_PRECONNECT is set, and the token interval extra is in seconds.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless it
     * is started again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            LogUtils.debug("onStartCommand:" + flags + ", " + startId + ", " + action);
            if (!"ACTION_START_SCAN_LOCK".equalsIgnoreCase(action)) {
                if ("ACTION_MANUAL_UNLOCK".equalsIgnoreCase(action)) {
                    if (SettingConfig.ENABLE_PRECONNECT) {
                        manualUnlock();
                    }
                } else if ("BleService.ACTION_AUTO_UNLOCK".equalsIgnoreCase(action)) {
                    startAutoUnlock();
                } else if ("BleService.ACTION_SCHEDULE_TOKEN".equalsIgnoreCase(action)) {
                    int intervalTime = intent.getIntExtra("BleService.PARAM_TOKEN_INTERVAL_TIME", SettingConfig.CHECK_TOKEN_INTERVAL);
                    scheduleTokenCheck(intervalTime);
                }
            }
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Skipped when there is no token. Request code 0 with the same action yields the same
     * PendingIntent, so cancel removes the previous alarm and only one stays pending; an interval
     * of 300 fires 300,000 ms later and wakes the device. The int product limits intervals to
     * 2,147,483 seconds.
     */
    private void scheduleTokenCheck(int intervalTime) {
        LogUtils.debug("检查token:" + intervalTime + ", " + System.currentTimeMillis());
        if (TextUtils.isEmpty(AccountManager.getToken())) {
            return;
        }
        Intent i = new Intent();
        i.setAction("AccountReceiver.ACTION_CHECK_TOKEN");
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, 0);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + intervalTime * 1000, pi);
    }

    /**
     * Synchronized because scan callbacks add to it while a worker thread reads and removes.
     */
    private Collection<BleDevice> scanResults = Collections.synchronizedCollection(new ArrayList<BleDevice>());

    /**
     * Keeps only adverts whose lock number has a key in KeyManager; the first sighting of each MAC
     * creates a BleDevice, stores it and wakes scanWaiter, and repeats are ignored. The foreground
     * flag is only logged.
     */
    private BleScanCallback leScanCallback = new BleScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, BleDevice bleAdv) {
            String serial = bleAdv.getLockNo();
            if (!KeyManager.getInstance().hasKey(serial)) {
                return;
            }
            boolean foreground = ActivityUtils.isAppForeground(BleService.this);
            String address = device.getAddress();
            if (foundAddresses.contains(address)) {
                return;
            }
            LogUtils.debug("找到门锁:" + address + ", " + foreground + ", " + serial);

            BleDevice newDevice = new BleDevice(device, rssi, serial);
            foundAddresses.add(address);
            scanResults.add(newDevice);
            scanWaiter.notifyResult(true);
        }
    };

    /**
     * Runs only while idle. A null device means a manual scan: state becomes 2, earlier results
     * are cleared and the first keyed lock found within 10 s is used. Connection and init outcomes
     * are broadcast as BC_DEVICE_CONNECTED and BC_DEVICE_INITED. It blocks up to 16 s, so callers
     * run it on a worker thread.
     */
    private void unlockDevice(BleDevice bleDevice) {
        if (state == 0) {
            boolean passVerified = false;
            int errorCode = 0;
            if (bleDevice == null) {
                LogUtils.debug("开始手动开锁！");
                BleService.this.state = 2;
                scanResults.clear();
                foundAddresses.clear();
                scanWaiter.reset();
                startScan(leScanCallback);
                LogUtils.debug("开始扫描门锁");
                step = 1;
                errorCode = scanWaiter.waitFor(10000);
                if (errorCode == 0) {
                    LogUtils.debug("找到门锁数量：" + scanResults.size());
                    if (scanResults.size() > 0) {
                        Iterator<BleDevice> iterator = scanResults.iterator();
                        if (iterator.hasNext()) {
                            bleDevice = iterator.next();
                            scanResults.remove(bleDevice);
                        }
                        if (bleDevice != null) {
                            passVerified = true;
                        }
                    }
                } else {
                    LogUtils.debug("没有扫描到门锁！");
                }
            } else {
                passVerified = true;
            }

            if (passVerified) {
                LogUtils.debug("打开解锁页面！");
                openUnlockPage(bleDevice);

                stopScan();

                LogUtils.debug("开始连接：" + bleDevice);
                // From here core events feed the waiters through autoConnectCallback; connecting
                // has 4 s, then init has 2 s.
                connectCallback = autoConnectCallback;
                connectWaiter.reset();
                connect(bleDevice);
                step = 2;
                errorCode = connectWaiter.waitFor(4000);
                if (errorCode != 0) {
                    LogUtils.debug("连接失败！");
                    broadcastDeviceState("BleConstants.BC_DEVICE_CONNECTED", bleDevice, false);
                } else {
                    LogUtils.debug("连接成功！");
                    broadcastDeviceState("BleConstants.BC_DEVICE_CONNECTED", bleDevice, true);

                    initWaiter.reset();
                    step = 3;
                    errorCode = initWaiter.waitFor(2000);
                    if (errorCode != 0) {
                        LogUtils.debug("设置广播失败！");
                        broadcastDeviceState("BleConstants.BC_DEVICE_INITED", bleDevice, false);
                    } else {
                        LogUtils.debug("设置广播成功！");
                        step = 3;
                        broadcastDeviceState("BleConstants.BC_DEVICE_INITED", bleDevice, true);
                    }
                }
            }
            // A failure resets everything and returns state to 0; on success the connection,
            // autoConnectCallback and the manual state 2 stay until release or reset runs.
            setScanLoop(false);
            if (errorCode != 0) {
                reset();
            }
            LogUtils.debug("停止扫描！");
        }
    }

    private void openUnlockPage(BleDevice bleDevice) {
    }

    /**
     * Reuses the first lock left by an earlier scan without scanning; otherwise starts a new
     * thread because unlockDevice blocks on its waiters.
     */
    private void manualUnlock() {
        if (scanResults.size() > 0) {
            openUnlockPage((BleDevice) scanResults.toArray()[0]);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    unlockDevice(null);
                }
            }).start();
        }
    }

    private void autoUnlock() {
        boolean start;
        // Checking and claiming state in one locked step means only one auto sequence runs, and a
        // call made while busy returns at once.
        synchronized (this) {
            start = state == 0;
            if (start) {
                state = 1;
            }
        }
        if (start) {
            LogUtils.debug("开始自动开锁！");
            BleDevice bleDevice = null;
            scanResults.clear();
            foundAddresses.clear();
            scanWaiter.reset();
            startScan(leScanCallback);

            boolean passVerified = false;
            step = 1;
            // Waits up to 10 s for the first keyed lock, which is then taken out of scanResults.
            int errorCode = scanWaiter.waitFor(10000);
            if (errorCode != 0) {
                LogUtils.debug("没有扫描到门锁！");
            } else {
                LogUtils.debug("找到门锁数量：" + scanResults.size());
                if (scanResults.size() > 0) {
                    Iterator<BleDevice> iterator = scanResults.iterator();
                    if (iterator.hasNext()) {
                        bleDevice = iterator.next();
                        scanResults.remove(bleDevice);
                    }
                    if (bleDevice != null) {
                        passVerified = true;
                    }
                }
            }

            if (passVerified) {
                LogUtils.debug("开始连接：" + bleDevice);
                // Each waiter is reset just before the action that can notify it, so only a result
                // for this phase counts.
                connectCallback = autoConnectCallback;
                connectWaiter.reset();
                connect(bleDevice);
                step = 2;
                errorCode = connectWaiter.waitFor(4000);
                if (errorCode != 0) {
                    LogUtils.debug("连接失败！");
                } else {
                    LogUtils.debug("连接成功！");

                    initWaiter.reset();
                    step = 3;
                    errorCode = initWaiter.waitFor(2000);
                    if (errorCode != 0) {
                        LogUtils.debug("设置广播失败！");
                    } else {
                        LogUtils.debug("设置广播成功！");
                        unlockWaiter.reset();
                        // The unlock command is the key's server command (command_val), fetched
                        // once and cached by KeyManager.
                        Key key = KeyManager.getInstance().findKeyId(lockDevice.getLockNo());
                        // The key is looked up by the lock number of the device connect() stored;
                        // with no key or no key data nothing is sent and the unlock wait runs to
                        // its 2-second limit.
                        byte[] command = key == null ? null : KeyManager.getInstance().getKeyData(key.getKeyId());
                        if (command != null) {
                            sendCommand(command);
                        }
                        LogUtils.debug("发送开门指令！");
                        // 0 counts as success (success sound, then up to 2 s for a LockInfoAck), 1
                        // is logged as a response timeout, and any other code as a failed unlock
                        // with the failure sound.
                        errorCode = unlockWaiter.waitFor(2000);
                        switch (errorCode) {
                            case 0:
                                LogUtils.debug("开锁成功！");
                                SoundPlayer.play(R.raw.shake_match);
                                unlockAckWaiter.reset();
                                unlockAckWaiter.waitFor(2000);
                                break;
                            case 1:
                                LogUtils.debug("等待门锁响应超时！");
                                break;
                            default:
                                LogUtils.debug("开锁失败！");
                                SoundPlayer.play(R.raw.shake_nomatch);
                                break;
                        }
                    }
                }
            }
            LogUtils.debug("断开连接！");
            setScanLoop(false);
            LogUtils.debug("停止扫描！");
            // Cleanup runs whatever the outcome: scanning stops, reset disconnects and clears
            // connectCallback, and up to 2 s pass before state returns to 0. The longest run is 10
            // + 4 + 2 + 2 + 2 + 2 = 22 s.
            disconnectWaiter.reset();
            reset();
            disconnectWaiter.waitFor(2000);
            state = 0;
        }
    }

    private BleDevice lockDevice;
    private byte[] receiveBuffer = null;
    // Delivers a partially received packet when no more data arrives in time
    private Runnable receiveTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Delivers the leftover bytes unparsed as one packet, then clears the buffer so the
            // next chunk starts fresh.
            if (lockDevice != null) {
                LogUtils.debug("Receive a package!");
                if (connectCallback != null && receiveBuffer != null) {
                    connectCallback.onDataReceived(lockDevice.getMac(), receiveBuffer);
                }
                receiveBuffer = null;
            }
        }
    };
    private int state = 0;  // 0 - nothing, 1 - auto unlock, 2 - manual unlock
    /**
     * Records the running phase: 1 scanning, 2 connecting, 3 waiting for init.
     */
    private int step = 0;
    /**
     * Turns core events for the current lockDevice into waiter results; connect timeouts and
     * failures are not handled here, so those phases end at their own time limits.
     */
    private BleCallback autoConnectCallback = new BleCallback() {
        @Override
        public void onInited(String address, boolean success) {
            if (address != null && lockDevice != null && address.equalsIgnoreCase(lockDevice.getMac())) {
                initWaiter.notifyResult(success);
            }
        }

        @Override
        public void onConnected(String address) {
            LogUtils.debug("Auto connect to:" + address);
            if (address.equalsIgnoreCase(lockDevice.getMac())) {
                connectWaiter.notifyResult(true);
            }
        }

        @Override
        public void onDataReceived(String address, byte[] data) {
            // The data is either one ack cut by bleCallback or raw leftover bytes, so it is parsed
            // again to learn its type.
            BleCmdAck cmdAck = BleCmd.parse(BleInterface.mType, data);
            if (cmdAck != null) {
                cmdAck.print();
                if (cmdAck instanceof BleUnlockAck) {
                    // Status 0 means unlocked; for the current lock the service answers with
                    // confirmUnlock, wakes unlockWaiter and broadcasts BC_DEVICE_UNLOCK with the
                    // outcome.
                    boolean success = cmdAck.getStatus() == 0;
                    if (address != null && address.equalsIgnoreCase(lockDevice.getMac())) {
                        sendCommand(BleCmd.confirmUnlock());
                        unlockWaiter.notifyResult(success);
                        broadcastDeviceState("BleConstants.BC_DEVICE_UNLOCK", lockDevice, success);
                    }
                } else if (cmdAck instanceof LockInfoAck) {
                    unlockAckWaiter.notifyResult(true);
                    ApiService.uploadLockInfo(KeyManager.getInstance().findKeyId(lockDevice.getLockNo()), ((LockInfoAck) cmdAck).getLockInfo());
                }
            }
        }

        @Override
        public void onDisconnected(String address) {
            super.onDisconnected(address);
            LogUtils.debug("断开连接:" + address);
            // Clearing lockDevice makes isConnected() false.
            if (address.equalsIgnoreCase(lockDevice.getMac())) {
                disconnectWaiter.notifyResult(true);
                lockDevice = null;
            }
        }
    };

    /**
     * One waiter per phase: scan, connect, init, unlock result, lock-info reply and disconnect.
     */
    private SyncWaiter scanWaiter = new SyncWaiter();
    private SyncWaiter connectWaiter = new SyncWaiter();
    private SyncWaiter initWaiter = new SyncWaiter();
    private SyncWaiter unlockWaiter = new SyncWaiter();
    private SyncWaiter unlockAckWaiter = new SyncWaiter();
    private SyncWaiter disconnectWaiter = new SyncWaiter();

    /**
     * Sends a broadcast whose action is the event name, carrying the device and the boolean
     * outcome as extras.
     */
    private void broadcastDeviceState(String event, BleDevice bleDevice, boolean success) {
        Intent intent = new Intent();
        intent.setAction(event);
        intent.putExtra("BleConstants.BC_PARAM_DEVICE", bleDevice);
        intent.putExtra("BleConstants.BC_PARAM_STATUS", success);
        BleService.this.sendBroadcast(intent);
    }

    /**
     * Each call starts a new thread; autoUnlock's state check makes threads started while a
     * sequence runs return without effect.
     */
    public void startAutoUnlock() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                autoUnlock();
            }
        }).start();
    }

}
