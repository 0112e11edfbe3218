// Stand-in for FastBle (com.clj.fastble): the GATT link to one device; it runs connect, notify,
// write and MTU requests and hands the GATT events to the callbacks on the main thread.
package com.clj.fastble.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.GattException;
import com.clj.fastble.exception.OtherException;
import com.clj.fastble.exception.TimeoutException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleBluetooth {

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long CONNECT_TIMEOUT = 10000;

    private final BleDevice bleDevice;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt bluetoothGatt;
    private BleGattCallback gattCallback;
    private BleMtuChangedCallback mtuCallback;
    private final List<BleNotifyCallback> notifyCallbacks = new ArrayList<>();
    private final List<UUID> notifyUuids = new ArrayList<>();
    private BleNotifyCallback pendingNotify;
    private boolean connected;
    private boolean activeDisconnect;
    private Runnable pendingWrite;

    private final Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            disconnectGatt();
            closeBluetoothGatt();
            BleManager.getInstance().removeBleBluetooth(BleBluetooth.this);
            if (gattCallback != null) {
                gattCallback.onConnectFail(bleDevice, new TimeoutException());
            }
        }
    };

    public BleBluetooth(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public BleDevice getDevice() {
        return bleDevice;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect(Context context, BleGattCallback callback) {
        gattCallback = callback;
        activeDisconnect = false;
        if (callback != null) {
            callback.onStartConnect();
        }
        handler.postDelayed(connectTimeout, CONNECT_TIMEOUT);
        BluetoothDevice device = bleDevice.getDevice();
        bluetoothGatt = device.connectGatt(context, false, coreGattCallback, BluetoothDevice.TRANSPORT_LE);
        if (bluetoothGatt == null) {
            handler.removeCallbacks(connectTimeout);
            if (callback != null) {
                callback.onConnectFail(bleDevice, new OtherException("GATT connect exception occurred!"));
            }
        }
    }

    public void disconnect() {
        activeDisconnect = true;
        disconnectGatt();
    }

    public void disconnectGatt() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    /**
     * The body is empty, so nothing is cleared. FastBle instead calls the hidden BluetoothGatt
     * refresh method by reflection to drop the platform's cached services.
     */
    public void refreshDeviceCache() {
        // The platform keeps no service cache that an app may clear; services are discovered anew
        // on every connect.
    }

    public void closeBluetoothGatt() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
    }

    /**
     * No operation timeout runs for MTU, notify or write requests in this stub. FastBle fails such
     * a request with a TimeoutException once its operate timeout passes.
     */
    public void setMtu(int mtu, BleMtuChangedCallback callback) {
        mtuCallback = callback;
        if (bluetoothGatt == null || !bluetoothGatt.requestMtu(mtu)) {
            mtuCallback = null;
            callback.onSetMTUFailure(new OtherException("gatt requestMtu fail"));
        }
    }

    /**
     * Only the characteristic's presence and setCharacteristicNotification are checked, not
     * FastBle's notify-property check. Callbacks pile up in a list, so every callback registered
     * for a UUID gets each value; FastBle keeps one callback per UUID, and a new one replaces the
     * old.
     */
    public void enableNotify(String serviceUuid, String characteristicUuid, BleNotifyCallback callback) {
        BluetoothGattCharacteristic characteristic = characteristic(serviceUuid, characteristicUuid);
        if (characteristic == null || !bluetoothGatt.setCharacteristicNotification(characteristic, true)) {
            callback.onNotifyFailure(new OtherException("this characteristic not support notify!"));
            return;
        }
        notifyCallbacks.add(callback);
        notifyUuids.add(characteristic.getUuid());
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            callback.onNotifySuccess();
            return;
        }
        pendingNotify = callback;
        if (bluetoothGatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) != 0) {
            pendingNotify = null;
            callback.onNotifyFailure(new OtherException("gatt writeDescriptor fail"));
        }
    }

    /** Writes data in packets of packetSize bytes, each after the previous one was written. */
    public void write(String serviceUuid, String characteristicUuid, byte[] data, int packetSize, BleWriteCallback callback) {
        // Only the characteristic's presence is checked; FastBle also requires a write or
        // write-without-response property.
        BluetoothGattCharacteristic characteristic = characteristic(serviceUuid, characteristicUuid);
        if (characteristic == null) {
            callback.onWriteFailure(new OtherException("this characteristic not support write!"));
            return;
        }
        List<byte[]> packets = new ArrayList<>();
        for (int i = 0; i < data.length; i += packetSize) {
            byte[] packet = new byte[Math.min(packetSize, data.length - i)];
            System.arraycopy(data, i, packet, 0, packet.length);
            packets.add(packet);
        }
        writePacket(characteristic, packets, 0, callback);
    }

    private void writePacket(final BluetoothGattCharacteristic characteristic, final List<byte[]> packets, final int index, final BleWriteCallback callback) {
        final byte[] packet = packets.get(index);
        pendingWrite = new Runnable() {
            @Override
            public void run() {
                callback.onWriteSuccess(index + 1, packets.size(), packet);
                if (index + 1 < packets.size()) {
                    writePacket(characteristic, packets, index + 1, callback);
                }
            }
        };
        int writeType = characteristic.getWriteType();
        if (bluetoothGatt == null || bluetoothGatt.writeCharacteristic(characteristic, packet, writeType) != 0) {
            pendingWrite = null;
            callback.onWriteFailure(new OtherException("gatt writeCharacteristic fail"));
        }
    }

    private BluetoothGattCharacteristic characteristic(String serviceUuid, String characteristicUuid) {
        if (bluetoothGatt == null) {
            return null;
        }
        UUID charUuid = UUID.fromString(characteristicUuid);
        for (BluetoothGattService service : bluetoothGatt.getServices()) {
            if (serviceUuid != null && !service.getUuid().equals(UUID.fromString(serviceUuid))) {
                continue;
            }
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUuid);
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    private final BluetoothGattCallback coreGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        handler.removeCallbacks(connectTimeout);
                        boolean wasConnected = connected;
                        connected = false;
                        BleManager.getInstance().removeBleBluetooth(BleBluetooth.this);
                        closeBluetoothGatt();
                        if (gattCallback == null) {
                            return;
                        }
                        if (wasConnected) {
                            gattCallback.onDisConnected(activeDisconnect, bleDevice, gatt, status);
                        } else {
                            gattCallback.onConnectFail(bleDevice, new GattException(status));
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handler.removeCallbacks(connectTimeout);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        connected = true;
                        BleManager.getInstance().addBleBluetooth(BleBluetooth.this);
                        if (gattCallback != null) {
                            gattCallback.onConnectSuccess(bleDevice, gatt, status);
                        }
                    } else {
                        disconnectGatt();
                        if (gattCallback != null) {
                            gattCallback.onConnectFail(bleDevice, new GattException(status));
                        }
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final UUID uuid = characteristic.getUuid();
            final byte[] value = characteristic.getValue();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < notifyUuids.size(); i++) {
                        if (notifyUuids.get(i).equals(uuid)) {
                            notifyCallbacks.get(i).onCharacteristicChanged(value);
                        }
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            final Runnable next = pendingWrite;
            pendingWrite = null;
            // A write that ends with a non-success status just drops the next step, so the caller
            // gets neither the remaining packets nor onWriteFailure. FastBle reports that case
            // through onWriteFailure with a GattException.
            if (next != null && status == BluetoothGatt.GATT_SUCCESS) {
                handler.post(next);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            final BleNotifyCallback callback = pendingNotify;
            pendingNotify = null;
            if (callback == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        callback.onNotifySuccess();
                    } else {
                        callback.onNotifyFailure(new GattException(status));
                    }
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, final int mtu, final int status) {
            final BleMtuChangedCallback callback = mtuCallback;
            mtuCallback = null;
            if (callback == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        callback.onMtuChanged(mtu);
                    } else {
                        callback.onSetMTUFailure(new GattException(status));
                    }
                }
            });
        }
    };
}
