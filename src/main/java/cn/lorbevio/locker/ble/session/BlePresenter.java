/*
 * Runs BLE commands for one device address one at a time. execute queues a BleCommand, and
 * processNextRequest copies its callback, protocol version, payload and timeout into fields, then
 * connects or reuses an existing link. After a new connection, notification is enabled and
 * MtuHelper sets the packet size. Then the command is either written at once or a two-step key
 * exchange runs first, driven by notification replies. Notification chunks are joined in
 * receiveBuffer until BleCmd.parseAck sees a full frame, and the result or failure goes to the
 * callback before the next command starts. Three main-thread handler messages drive the timing:
 * packet flush, response timeout and idle disconnect.
 */
package cn.lorbevio.locker.ble.session;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.lorbevio.locker.bluetooth.BleErrors;
import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.ble.callback.BleCommandCallback;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.contants.BleUuids;
import cn.lorbevio.locker.ble.contants.ErrorType;
import cn.lorbevio.locker.ble.exception.DisconnectException;
import cn.lorbevio.locker.utils.log.Logger;

import com.clj.fastble.bluetooth.BleBluetooth;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.exception.OtherException;
import com.clj.fastble.exception.TimeoutException;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * BLE 终端对象。 用于管理同一个终端发送的命令。
 */
public class BlePresenter extends BleGattCallback {

    private static final String LOG_TAG = Logger.appTag;
    private String mac;
    private BleCommandCallback callback;
    /**
     * Idle time in milliseconds before message 3 disconnects the device; each command replaces it
     * with its own timeout in processNextRequest.
     */
    private long timeoutMs = 20 * 1000;
    private short protocolVersion;
    /**
     * Raw payload of the command in flight; BleCmd.buildCommand wraps it for protocolVersion
     * before each write.
     */
    private byte[] commandData;
    /**
     * Commands waiting for this device; execute starts one directly only while executing is false,
     * and scheduleNext runs the rest.
     */
    private ConcurrentLinkedQueue<BleCommand> requestQueue = new ConcurrentLinkedQueue<>();
    private long lastReconnectTime = 0;
    /**
     * Retries used for the current connection attempt; scheduleNext resets it to 0, so each
     * command gets at most two retries.
     */
    private int reconnectCount = 0;
    private BleNotifyCallback mCallback;
    private boolean destroyed = false;
    private BluetoothGatt gatt = null;
    private boolean executing = false;
    /**
     * Notification bytes received since the last complete frame, or null when nothing is pending.
     */
    private byte[] receiveBuffer = null;
    /**
     * Runs on the main looper, so timers and posted reconnects run on the main thread: what 1
     * flushes buffered bytes, 2 is the device response timeout and 3 is the idle disconnect.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    Logger.debug("Receive a package!");
                    // Message 1 only fires after one second with no new chunk; whatever is still
                    // buffered is delivered raw with a null ack, which also ends the current
                    // command.
                    if (receiveBuffer != null) {
                        deliverResult(mac, receiveBuffer, null);
                    }
                    receiveBuffer = null;
                    break;
                case 2:
                    Logger.reportError("设备响应超时！");
                    // deliverFailure clears the callback and moves on to the next queued command.
                    deliverFailure(ErrorType.SendDataError, new TimeoutException());
                    break;
                case 3:
                    //空闲超时，断开当前连接
                    handler.removeMessages(3);
                    disconnectDevice();
                    break;
            }
        }
    };

    /**
     * A null or empty address throws, because every request and connection is matched against it.
     */
    public BlePresenter(String mac) {
        if(TextUtils.isEmpty(mac)){
            throw new RuntimeException("mac is empty!!");
        }
        this.mac = mac;
        mCallback = new NotifyCallback();
    }

    /**
     * Builds a hex tag from payload byte 25 for logs and failure reports, or returns "0" when the
     * payload is null or shorter than 26 bytes. Example: byte 0x12 gives 24576 + 18 = 24594,
     * logged as "6012"; the byte is signed, so 0x80 gives 24448, logged as "5f80".
     */
    private String getCommandCode(boolean isFailure) {
        String sendCmd = "0";
        try {
            if (commandData != null && commandData.length > 25) {
                int pack = 24576 + commandData[25];
                sendCmd = Integer.toHexString(pack);
                if (isFailure) {
                    Logger.reportError("sendCmd = " + sendCmd);
                } else {
                    Logger.info(Logger.appTag, "sendCmd = " + sendCmd);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.info(Logger.appTag, "sendCmd = " + e.getMessage());
        }
        return sendCmd;
    }

    /**
     * Hands the reply to the callback once and clears it, so the same command can't be answered
     * twice, then advances the queue.
     */
    private void deliverResult(String mac, byte[] data, BleCmdAck ack) {
        if (callback != null) {
            callback.onDataReceived(mac, data, ack);
            callback = null;
        }
        scheduleNext();
    }

    private void deliverFailure(ErrorType errorType, BleException exception) {
        // Cancels any pending response timeout first, so it can't fire a second failure later.
        handler.removeMessages(2);
        if (callback != null) {
            callback.onFailure(errorType, exception, getCommandCode(true));
            callback = null;
        }
        scheduleNext();
    }

    /**
     * 重新开始空闲计时，超时后断开连接
     */
    private void restartIdleTimer(){
        // Removing first keeps a single idle message pending, so each call pushes the disconnect
        // back by a full timeoutMs.
        handler.removeMessages(3);
        handler.sendEmptyMessageDelayed(3, timeoutMs);
    }

    /**
     * 设备响应超时
     */
    private void startResponseTimer(){
        handler.removeMessages(2);
        // A fixed ten seconds, separate from timeoutMs; restarted after each fully written command
        // or key-exchange step.
        handler.sendEmptyMessageDelayed(2, 10000);
    }

    private void sendCommand() {
        // A null payload only logs and returns without writing.
        if (commandData == null) {
            Logger.error(LOG_TAG, "sendCommand datas is null!!");
            return;
        }
        getCommandCode(false);
        // The tag computed above is only logged here.
        final byte[] realCommand = BleCmd.buildCommand(protocolVersion, commandData);
        BleManager.write(BleManager.getBleDevice(mac), realCommand, new BleWriteCallback() {
            @Override
            public void onWriteFailure(BleException e) {
                Logger.reportError("sendCommand onWriteFailure exception = " + e);
                deliverFailure(ErrorType.SendDataError, e);
            }

            @Override
            public void onWriteSuccess(int current, int total, byte[] bytes) {
                Logger.reportInfo("sendCommand onWriteSuccess current = " + current + " total = " + total);
                // The write callback runs once per packet; timers start only once the last packet
                // is out, when current equals total.
                if (current == total) {
                    startResponseTimer();
                    restartIdleTimer();
                }
            }
        });
    }

    /**
     * Called once notification and MTU setup finish; for versions that need the exchange, the
     * command is sent later from NotifyCallback after both exchange replies arrive.
     */
    private void initProtocol() {
        //这些协议版本不需要密钥交换，直接发送命令
        if (protocolVersion == 0 ||
                protocolVersion == 1 ||
                protocolVersion == 3) {
            if (callback != null) {
                callback.onInitSuccess();
            }
            sendCommand();
        } else {
            startKeyExchange();
        }
    }

    /**
     * Second key-exchange step, sent when the reply to startKeyExchange arrives; a failed write
     * reports DhError.
     */
    private void sendPublicKey() {
        byte[] dataPack = BleCmd.sendPublicKey();
        BleManager.write(BleManager.getBleDevice(mac), dataPack, new BleWriteCallback() {
            @Override
            public void onWriteFailure(BleException e) {
                Logger.reportError("sendPublicKey onWriteFailure exception = " + e);
                deliverFailure(ErrorType.DhError, e);
            }

            @Override
            public void onWriteSuccess(int current, int total, byte[] bytes) {
                Logger.reportInfo("sendPublicKey onWriteSuccess current = " + current + " total = " + total);
                if (current == total) {
                    // Only the response timer starts here; during key exchange, incoming chunks
                    // push the idle timer back.
                    startResponseTimer();
                }
            }
        });
    }

    /**
     * First key-exchange step; NotifyCallback recognises its reply and calls sendPublicKey.
     */
    private void startKeyExchange() {
        byte[] dataPack = BleCmd.startSecretExchange();
        BleManager.write(BleManager.getBleDevice(mac), dataPack, new BleWriteCallback() {
            @Override
            public void onWriteFailure(BleException e) {
                Logger.reportError("startDHCommand onWriteFailure exception = " + e);
                deliverFailure(ErrorType.DhError, e);
            }

            @Override
            public void onWriteSuccess(int current, int total, byte[] bytes) {
                Logger.reportInfo("startDHCommand onWriteSuccess current = " + current + " total = " + total);
                if (current == total) {
                    startResponseTimer();
                }
            }
        });
    }

    /**
     * An existing link is reused by writing straight away, which skips notification and MTU setup.
     * Otherwise, any GATT kept from an earlier connection is closed before the library connects
     * with this object as its callback.
     */
    private void connect(String mMac) {
        this.mac = mMac;
        if (com.clj.fastble.BleManager.getInstance().isConnected(mMac)) {
            Logger.debug(LOG_TAG, "已经连接，直接发送数据");
            sendCommand();
        } else {
            if (this.gatt != null) {
                this.gatt.close();
            }
            com.clj.fastble.BleManager.getInstance().connect(mMac, this);
        }
    }

    /**
     * Joins notification chunks into frames and drives the key exchange and the command reply from
     * them.
     */
    private class NotifyCallback extends BleNotifyCallback {

        @Override
        public void onCharacteristicChanged(byte[] bytes) {
            Logger.reportInfo("收到数据，大小是：" + bytes.length);
            // A chunk means the device is answering, so the flush and response timeout are
            // cancelled; the flush is armed again below.
            handler.removeMessages(1);
            handler.removeMessages(2);
            restartIdleTimer();
            if (receiveBuffer == null) {
                receiveBuffer = new byte[bytes.length];
                System.arraycopy(bytes, 0, receiveBuffer, 0, bytes.length);
            } else {
                byte[] buffer = new byte[receiveBuffer.length + bytes.length];
                System.arraycopy(receiveBuffer, 0, buffer, 0, receiveBuffer.length);
                System.arraycopy(bytes, 0, buffer, receiveBuffer.length, bytes.length);
                receiveBuffer = buffer;
            }
            // parseAck returns null until a full frame is buffered; then cmdSize bytes are cut off
            // as the result and any extra bytes stay for the next frame. Example: 30 buffered
            // bytes with cmdSize 24 give a 24-byte result and a 6-byte remainder.
            BleCmdAck ack = BleCmd.parseAck(protocolVersion, receiveBuffer);
            if (ack != null) {
                int cmdSize = ack.getCmdSize();
                byte[] result = new byte[cmdSize];
                System.arraycopy(receiveBuffer, 0, result, 0, cmdSize);
                if (cmdSize < receiveBuffer.length) {
                    receiveBuffer = Arrays.copyOfRange(receiveBuffer, cmdSize, receiveBuffer.length);
                } else {
                    receiveBuffer = null;
                }
                Logger.reportInfo("cmd = " + BleErrors.describe(ack.getCmdType()));
                // Two reply types count as key-exchange steps, not results: the first triggers
                // sendPublicKey, and the second reports onInitSuccess and sends the queued
                // command. Any other frame completes the command.
                if (ack.getCmdType() == 48657) {
                    Logger.reportInfo("素数原根获取成功！");
                    sendPublicKey();
                } else if (ack.getCmdType() == 48658) {
                    Logger.reportInfo("初始化成功！");
                    if (callback != null) {
                        callback.onInitSuccess();
                    }
                    sendCommand();
                } else {
                    deliverResult(mac, result, ack);
                }
                handler.removeMessages(1);
            }
            // Armed again after every chunk, so the one-second flush always counts from the latest
            // data.
            handler.sendEmptyMessageDelayed(1, 1000);
        }

        @Override
        public void onNotifyFailure(BleException e) {
            Logger.reportError("设置广播失败:exception = ", e);
            deliverFailure(ErrorType.NotifyError, e);
        }

        @Override
        public void onNotifySuccess() {
            Logger.reportInfo("设置广播成功，请求设置MTU");
            // MtuHelper calls onFinished on success, on failure and when no MTU request is made,
            // so initProtocol follows in each of these cases.
            MtuHelper.configureMtu(protocolVersion, BleManager.getBleDevice(mac), new MtuHelper.MtuCallback() {
                @Override
                public void onFinished() {
                    initProtocol();
                }
            });

        }
    }

    @Override
    public void onConnectFail(BleDevice bleDevice, BleException e) {
        long mCurrentTime = System.currentTimeMillis();
        // Failures within 400 ms of the last one handled are ignored. Each counted failure either
        // retries or fails the command: counts 0 and 1 retry, and the next counted failure, at
        // count 2, reports ConnectError.
        if (mCurrentTime - lastReconnectTime > 400) {
            lastReconnectTime = mCurrentTime;
            if (reconnectCount < 2) {
                reconnectCount++;
                Logger.reportError("device:" + bleDevice.getName() + ",mMac=" + mac + ",连接失败,重试第" + reconnectCount + "次！\n exception = ", e);
                // Clears the library's GATT state for this device before the retry, which runs two
                // seconds later after pushing the idle timer back.
                BleBluetooth mBluetooth = com.clj.fastble.BleManager.getInstance().getBleBluetooth(bleDevice);
                if (mBluetooth != null) {
                    mBluetooth.disconnectGatt();
                    mBluetooth.refreshDeviceCache();
                    mBluetooth.closeBluetoothGatt();
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        restartIdleTimer();
                        connect(mac);
                    }
                }, 2000);
            } else {
                Logger.reportError("device:" + bleDevice.getName() + ",mMac=" + mac + ",连接失败: exception = ", e);
                deliverFailure(ErrorType.ConnectError, e);
            }
        }
    }

    @Override
    public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
        try {
            Logger.reportInfo("BLE连接成功! device: " + bleDevice.getName() + " mMac = " + mac);
            // Kept so connect can close it before a later reconnect.
            this.gatt = gatt;
            // requestConnectionPriority exists from API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            }
            // Any exception here, such as the service or characteristic not being found, fails
            // the current command, and notification is then never enabled.
            gatt.getService(BleUuids.SERVICE_UUID).getCharacteristic(BleUuids.CHARACTERISTIC_UUID).setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

            // The rest of setup continues from NotifyCallback.onNotifySuccess.
            BleManager.enableNotify(bleDevice, BleUuids.CHARACTERISTIC_UUID.toString(), mCallback);
            restartIdleTimer();
        } catch (Exception e) {
            e.printStackTrace();
            deliverFailure(ErrorType.NotifyError, new OtherException("connection setup failed: " + e));
        }
    }

    @Override
    public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
        Logger.reportInfo("BLE连接断开: isActiveDisConnected = ", isActiveDisConnected + " mMac = " + mac);
        this.gatt = gatt;
        // With no callback set, as after a finished command, the disconnect is not reported.
        if (callback != null) {
            callback.onDisConnected(isActiveDisConnected, bleDevice, gatt, status);
            deliverFailure(ErrorType.DisConnectError, new DisconnectException(isActiveDisConnected,"disconnected!"));
        }
    }

    @Override
    public void onStartConnect() {

    }

    /**
     * Copies the next request into the shared fields that every send and callback path reads. An
     * empty queue returns false and leaves executing unchanged.
     */
    private boolean processNextRequest() {
        BleCommand request = requestQueue.poll();
        if (request == null) {
            Logger.info(LOG_TAG, "mRequestQueue poll is null! ");
            return false;
        }
        executing = true;
        callback = request.getCallback();
        protocolVersion = request.getType();
        commandData = request.getData();
        timeoutMs = request.getTimeout();
        restartIdleTimer();
        connect(mac);
        return true;
    }

    /**
     * Called after each result or failure: unless destroyed, it marks the presenter idle, resets
     * retries, arms the idle disconnect and starts the next queued request if there is one.
     */
    private void scheduleNext() {
        if (destroyed) {
            return;
        }
        executing = false;
        reconnectCount = 0;
        handler.sendEmptyMessageDelayed(3, timeoutMs);
        processNextRequest();
    }

    /**
     * After this, scheduleNext does nothing, so queued commands never start; pending timers and
     * posted reconnects are dropped. The connection itself is not closed here.
     */
    public void destroy() {
        Logger.debug(LOG_TAG, "destory this = " + this);
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        callback = null;
        executing = false;
        reconnectCount = 0;
        requestQueue.clear();
    }

    /**
     * Matches the address with case-sensitive equals, while execute compares ignoring case.
     */
    public void disconnectDevice() {
        Logger.debug(LOG_TAG, "Time to disconect");
        List<BleDevice> connectedDevices = com.clj.fastble.BleManager.getInstance().getConnectedDevices();
        for (BleDevice device : connectedDevices) {
            if (device != null && device.getMac().equals(mac)) {
                Logger.debug(LOG_TAG, "主动断开连接 mac = " + mac);
                com.clj.fastble.BleManager.getInstance().disconnect(device);
            }
        }
    }

    /**
     * Requests for another address are logged and dropped; matching ones wait in the queue while a
     * command is executing.
     */
    public void execute(BleCommand request) {
        Logger.debug(LOG_TAG, "execute this = " + this + " isExecuting = " + executing);
        if (mac.equalsIgnoreCase(request.getName())) {
            requestQueue.offer(request);
            if (!executing) {
                processNextRequest();
            } else {
                Logger.info(LOG_TAG, "There is other task executing! Waiting for the task executed! ");
            }
        } else {
            Logger.error(LOG_TAG, "The MAC don't matching the Presenter!!");
        }
    }
}
