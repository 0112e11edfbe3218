// Stand-in for a smart lock (a device): it takes the bytes the app writes over BLE and answers with
// the frames a lock sends, from its own state. attach() puts it on the air through Robolectric's
// Bluetooth shadows, which carry both the app's android.bluetooth code and the FastBle stand-in.
package cn.lorbevio.stub.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SimulatedLock {

    public static final UUID SERVICE_UUID = UUID.fromString("00006958-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00006959-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The cards the lock can hold. */
    public static final int CARD_SLOTS = 10;
    /** Replies go out in notifications of this many bytes, as over a default-MTU link. */
    private static final int NOTIFY_SIZE = 20;
    /** Real time between two connection events of the link. */
    private static final long CONNECTION_INTERVAL_MILLIS = 50;
    /**
     * Per lock type, the newest firmware that runs a new image by itself once its last packet is in;
     * later firmware waits for the check code (the versions the app's update screens tell apart).
     */
    private static final Map<Integer, Integer> SELF_APPLYING = Map.of(1, 0x185, 3, 0x185, 16, 0x106, 21, 0x144, 64, 0x123);

    /** One entry of the lock's log: way (0 app, 1 password, 2 card, 3 finger), slot, time (s). */
    public static class Record {
        public final int way;
        public final int slot;
        public final int time;

        Record(int way, int slot, int time) {
            this.way = way;
            this.slot = slot;
            this.time = time;
        }
    }

    // ---- state ----
    public final String lockNo;
    public final String mac;
    public final int type;
    public int softwareVersion = 0x0102;
    public int hardwareVersion = 0x0100;
    /** The firmware image the lock took in its last update. */
    public byte[] image;
    public byte[] key = new byte[16];
    public boolean bound;
    public String installCode;
    public boolean installCodeAccepted;
    public String functionPassword;
    public long clockOffsetMillis;
    public int power = 87;
    public int audioMode;
    public int volume = 5;
    public final Map<String, String> networks = new LinkedHashMap<>();
    public String wifiSsid;
    public boolean wifiLinked;
    public final Map<Integer, String> passwords = new LinkedHashMap<>();
    public final Map<Integer, Integer> cards = new LinkedHashMap<>();
    public final List<Integer> fingers = new ArrayList<>();
    public final List<Record> history = new ArrayList<>();
    public int unlockCount;
    public boolean inRange = true;
    /** A lock that takes commands but never answers. */
    public boolean silent;
    /**
     * GATT events on a thread of their own, as the platform delivers them to a connectGatt without
     * a Handler (a binder thread), instead of later on the main thread: for the app code that waits
     * for the lock inside a callback that runs on the main thread.
     */
    public boolean binderThread;
    private final java.util.concurrent.ExecutorService binder = java.util.concurrent.Executors.newSingleThreadExecutor();
    /** Frames lost on the air before they reach the lock: how many more of each command code. */
    public final Map<Integer, Integer> lost = new ConcurrentHashMap<>();
    /** Every command code received, in order. */
    public final List<Integer> received = new ArrayList<>();

    private boolean cardSwipeMode;
    private Integer swipedCard;
    private int enrolSteps = -1;
    private int sentRecords;
    private ByteArrayOutputStream firmware;
    private int pendingVersion;
    private byte[] inBuffer = new byte[0];
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothDevice device;

    public SimulatedLock(String lockNo, String mac, int type) {
        this.lockNo = lockNo;
        this.mac = mac;
        this.type = type;
        new SecureRandom().nextBytes(key);
    }

    /** The time on the lock's clock, in seconds. */
    public int now() {
        return (int) ((System.currentTimeMillis() + clockOffsetMillis) / 1000);
    }

    /** A user swipes a card at the lock while it waits for one. */
    public void swipeCard(int cardKey) {
        swipedCard = cardKey;
    }

    /** A user opens the door from the keypad, a card or a finger. */
    public void openBy(int way, int slot) {
        history.add(new Record(way, slot, now()));
    }

    /** The lock loses power and starts again: an update under way is gone. */
    public void restart() {
        firmware = null;
    }

    // ---- the radio ----

    /** The advert: flags, the 0x6958 service, maker data with lock number, versions and type. */
    public byte[] advert() {
        byte[] no = LockFrame.lockNo(lockNo);
        return new byte[]{0x02, 0x01, 0x06, 0x03, 0x03, 0x58, 0x69, 0x0E, (byte) 0xFF,
                no[0], no[1], no[2], no[3], (byte) softwareVersion, (byte) (softwareVersion >> 8),
                (byte) hardwareVersion, (byte) (hardwareVersion >> 8), (byte) type, 0, 0, 0, 0};
    }

    /**
     * Starts advertising, every 200 ms while attached, to the scans running (either API). A
     * connection to the lock's address reaches this lock.
     */
    public SimulatedLock attach() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        shadowAdapter.setEnabled(true);
        // The app starts and stops scans from its worker threads too, which the platform's adapter
        // takes; the shadow keeps them in a plain set, so it gets a concurrent one.
        if (!(ReflectionHelpers.getField(shadowAdapter, "leScanCallbacks") instanceof ConcurrentHashMap.KeySetView)) {
            Set<BluetoothAdapter.LeScanCallback> scans = ConcurrentHashMap.newKeySet();
            scans.addAll(shadowAdapter.getLeScanCallbacks());
            ReflectionHelpers.setField(shadowAdapter, "leScanCallbacks", scans);
        }
        // The phone talks BLE: its radio is on and has the feature.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        device = adapter.getRemoteDevice(mac);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName("LOCK-" + lockNo);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                serve(gatt);
            }
        });
        attached = true;
        advertise.run();
        return this;
    }

    /** Stops advertising and answering: the lock is out of reach. */
    public void detach() {
        attached = false;
        handler.removeCallbacks(advertise);
    }

    private boolean attached;

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!attached) {
                return;
            }
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advert()), -60, SystemClock.elapsedRealtimeNanos());
            ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
            for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
                callback.onScanResult(1, result);
            }
            ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowAdapter.getLeScanCallbacks())) {
                callback.onLeScan(device, -60, advert());
            }
            handler.postDelayed(this, 200);
        }
    };

    public BluetoothDevice getDevice() {
        return device;
    }

    private BluetoothGatt link;

    /** Whether the phone holds a link to the lock (G1 path): connected and not closed since. */
    public boolean linked() {
        ShadowBluetoothGatt shadowGatt = link == null ? null : (ShadowBluetoothGatt) Shadow.extract(link);
        return shadowGatt != null && shadowGatt.isConnected() && !shadowGatt.isClosed();
    }

    private void serve(final BluetoothGatt gatt) {
        link = gatt;
        final ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(characteristic);
        final BluetoothGattCallback app = shadowGatt.getGattCallback();
        // Every event reaches the app later on the main thread, as the platform delivers them.
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
                later(g, new Runnable() {
                    @Override
                    public void run() {
                        app.onConnectionStateChange(g, status, newState);
                    }
                });
            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt g, final int status) {
                later(g, new Runnable() {
                    @Override
                    public void run() {
                        app.onServicesDiscovered(g, status);
                    }
                });
            }

            @Override
            public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
                later(g, new Runnable() {
                    @Override
                    public void run() {
                        app.onDescriptorWrite(g, descriptor, status);
                    }
                });
            }

            @Override
            public void onMtuChanged(final BluetoothGatt g, final int mtu, final int status) {
                later(g, new Runnable() {
                    @Override
                    public void run() {
                        app.onMtuChanged(g, mtu, status);
                    }
                });
            }

            @Override
            public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
                final byte[] reply = receive(c.getValue());
                final Thread writer = Thread.currentThread();
                later(g, new Runnable() {
                    @Override
                    public void run() {
                        app.onCharacteristicWrite(g, c, status);
                    }
                });
                for (int i = 0; i < reply.length; i += NOTIFY_SIZE) {
                    final byte[] part = Arrays.copyOfRange(reply, i, Math.min(reply.length, i + NOTIFY_SIZE));
                    final boolean first = i == 0;
                    later(g, new Runnable() {
                        @Override
                        public void run() {
                            if (first) {
                                afterWrite(writer);
                            }
                            c.setValue(part);
                            app.onCharacteristicChanged(g, c);
                        }
                    });
                }
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (attached && inRange) {
                    inBuffer = new byte[0];
                    shadowGatt.notifyConnection(mac);
                } else {
                    shadowGatt.notifyDisconnection(mac);
                }
            }
        });
    }

    /** Delivers a GATT event, unless the app has closed that connection by then (Android delivers none after close). */
    private void later(final BluetoothGatt gatt, final Runnable event) {
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                if (!((ShadowBluetoothGatt) Shadow.extract(gatt)).isClosed()) {
                    event.run();
                }
            }
        };
        if (binderThread) {
            binder.execute(delivery);
        } else {
            handler.post(delivery);
        }
    }

    /**
     * A lock answers in a later connection event than the one that confirmed the write. An app
     * that writes from a thread of its own has that thread take the confirmation (delivered just
     * before) before the answer comes: it is given up to one connection interval to do so.
     */
    private static void afterWrite(Thread writer) {
        if (writer != Looper.getMainLooper().getThread()) {
            try {
                writer.join(CONNECTION_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // ---- the protocol ----

    /** Takes written bytes; returns the reply frames for every whole command frame now buffered. */
    public byte[] receive(byte[] data) {
        inBuffer = LockFrame.concat(inBuffer, data);
        ByteArrayOutputStream replies = new ByteArrayOutputStream();
        while (true) {
            int start = 0;
            while (start + 1 < inBuffer.length && !((inBuffer[start] & 0xFF) == 0xAA && (inBuffer[start + 1] & 0xFF) == 0x55)) {
                start++;
            }
            if (start + 4 > inBuffer.length) {
                break;
            }
            int length = LockFrame.u16(inBuffer, start + 2);
            int end = start + 4 + length + 1;
            if (end > inBuffer.length) {
                break;
            }
            byte[] body = Arrays.copyOfRange(inBuffer, start + 4, start + 4 + length);
            boolean intact = LockFrame.xor(body) == inBuffer[end - 1];
            inBuffer = Arrays.copyOfRange(inBuffer, end, inBuffer.length);
            if (intact && body.length >= 27) {
                byte[] reply = handle(body);
                if (reply != null && !silent) {
                    byte[] frame = LockFrame.frame(reply);
                    replies.write(frame, 0, frame.length);
                }
            }
        }
        return replies.toByteArray();
    }

    private static byte[] reply(int code, int status, byte... extra) {
        return LockFrame.concat(LockFrame.le16(code ^ 0x4000), LockFrame.le16(status), extra);
    }

    private byte[] handle(byte[] body) {
        int code = LockFrame.u16(body, 25);
        byte[] p = Arrays.copyOfRange(body, 27, body.length);
        if (lost.getOrDefault(code, 0) > 0) {
            lost.merge(code, -1, Integer::sum);
            return null;
        }
        received.add(code);
        if (code == 0xFE11 || code == 0xFE12) {
            return reply(code, 0);
        }
        byte[] no = Arrays.copyOfRange(body, 0, 4);
        if (!Arrays.equals(no, LockFrame.lockNo(lockNo))) {
            // For another lock: a lock answers only commands with its own number.
            return null;
        }
        boolean signed = Arrays.equals(Arrays.copyOfRange(body, 8, 24), LockFrame.token(key, body));
        switch (code) {
            case 0x6001: // fetch key
                if (bound) {
                    return reply(code, 0x8002, new byte[16]);
                }
                return reply(code, 0, key);
            case 0x6002: // fetch key done
                bound = p.length > 0 && p[0] == 0;
                if (!bound) {
                    new SecureRandom().nextBytes(key);
                }
                return reply(code, 0);
            case LockFrame.UNLOCK:
                if (!signed) {
                    return reply(code, 1);
                }
                unlockCount++;
                history.add(new Record(0, 0xFF, now()));
                return reply(code, power < 10 ? 0x8006 : 0);
            case 0x6004: // set time
                clockOffsetMillis = LockFrame.u32(p, 0) * 1000L - System.currentTimeMillis();
                return reply(code, 0);
            case LockFrame.AUTH:
                return reply(code, signed ? auth(p) : 1);
            case 0x6006: // history
            case 0x600B:
                return historyReply(code);
            case 0x6007: // power
                return reply(code, 0, LockFrame.concat(new byte[]{(byte) power}, LockFrame.le32(now())));
            case LockFrame.RESET_KEY:
                if (!signed) {
                    return reply(code, 1);
                }
                bound = false;
                new SecureRandom().nextBytes(key);
                passwords.clear();
                cards.clear();
                fingers.clear();
                return reply(code, 0);
            case 0x6009: // history stored by the app
                history.subList(0, Math.min(sentRecords, history.size())).clear();
                sentRecords = 0;
                return reply(code, 0);
            case 0x600A: // unlock confirmed
                return reply(code, 0, ("lock_no=" + lockNo + "\npower=" + power + "\nsw=" + softwareVersion).getBytes());
            case 0x600C: // begin update
                if (LockFrame.u16(p, 2) != hardwareVersion) {
                    return reply(code, 3);
                }
                if (LockFrame.u16(p, 0) <= softwareVersion) {
                    return reply(code, 4);
                }
                pendingVersion = LockFrame.u16(p, 0);
                firmware = new ByteArrayOutputStream();
                return reply(code, 0);
            case 0x600D: { // update packet
                int seq = LockFrame.u16(p, 2);
                int length = LockFrame.u16(p, 6);
                if (firmware == null) {
                    return reply(code, 0xA0, LockFrame.le16(seq));
                }
                firmware.write(p, 8, length);
                Integer selfApplying = SELF_APPLYING.get(type);
                if (LockFrame.u16(p, 4) == 1 && selfApplying != null && softwareVersion <= selfApplying) {
                    // the last packet: firmware this old restarts on the whole image by itself
                    softwareVersion = pendingVersion;
                    image = firmware.toByteArray();
                }
                return reply(code, 0, LockFrame.le16(seq));
            }
            case LockFrame.DELETE_PWD:
                if (!signed) {
                    return reply(code, 1);
                }
                passwords.remove(p[0] & 0xFF);
                return reply(code, 0);
            case 0x600F: // check code: the new firmware runs
                if (firmware == null) {
                    return reply(code, 1);
                }
                softwareVersion = pendingVersion;
                image = firmware.toByteArray();
                firmware = null;
                return reply(code, 0);
            case 0x6010: { // Wi-Fi list
                StringBuilder text = new StringBuilder("OK\n\r" + networks.size() + "\n\r");
                for (String ssid : networks.keySet()) {
                    text.append(ssid).append(",1,WPA2,80\n\r");
                }
                return reply(code, 0, text.toString().getBytes());
            }
            case 0x6011: { // Wi-Fi password "ssid,pwd\r\n"
                String text = new String(p, 1, Math.min(p[0] & 0xFF, p.length - 1)).trim();
                int comma = text.indexOf(',');
                String ssid = comma < 0 ? text : text.substring(0, comma);
                String password = comma < 0 ? "" : text.substring(comma + 1);
                if (!networks.containsKey(ssid)) {
                    return reply(code, 2);
                }
                if (!networks.get(ssid).equals(password)) {
                    return reply(code, 1);
                }
                wifiSsid = ssid;
                wifiLinked = true;
                return reply(code, 0);
            }
            case 0x6013: // Wi-Fi link status
                return reply(code, 0, (byte) (wifiLinked ? 0 : 2));
            case 0x6014: // Wi-Fi result
                if (p.length > 0 && p[0] != 0) {
                    wifiLinked = false;
                    wifiSsid = null;
                }
                return reply(code, 0);
            case 0x6015: // card swipe status
                if (cardSwipeMode && cards.size() >= CARD_SLOTS) {
                    return reply(code, 0, LockFrame.concat(new byte[]{2}, new byte[13]));
                }
                if (cardSwipeMode && swipedCard != null) {
                    int slot = cards.size() + 1;
                    return reply(code, 0, LockFrame.concat(new byte[]{0, (byte) slot}, LockFrame.le32(swipedCard),
                            LockFrame.le32(now()), LockFrame.le32(now() + 365 * 24 * 3600)));
                }
                // Result 1: no card read yet (0 is a card read, 2 the lock's card store is full).
                return reply(code, 0, LockFrame.concat(new byte[]{1}, new byte[13]));
            case 0x6016: // card result
                if (p.length > 0 && p[0] == 0 && swipedCard != null) {
                    cards.put(cards.size() + 1, swipedCard);
                }
                cardSwipeMode = false;
                swipedCard = null;
                return reply(code, 0);
            case 0x6017: // finger enrolment status
                if (enrolSteps < 0) {
                    return reply(code, 0, (byte) 4, (byte) 0);
                }
                if (enrolSteps < 3) {
                    enrolSteps++;
                    return reply(code, 0, (byte) 2, (byte) enrolSteps);
                }
                return reply(code, 0, (byte) 0, (byte) enrolSteps);
            case LockFrame.SET_FUNCTION_PWD:
                if (!signed) {
                    return reply(code, 1);
                }
                functionPassword = new String(p, 1, Math.min(p[0] & 0xFF, p.length - 1));
                return reply(code, 0);
            case 0x6019:
                return reply(code, 0, LockFrame.concat(LockFrame.le32(audioMode), new byte[]{(byte) volume}));
            case 0x601A:
                audioMode = p[0];
                return reply(code, 0, LockFrame.le32(audioMode));
            case 0x601B: // the network it is on; the app reads status 0 and 1 as one, so 2 when none is set
                return reply(code, wifiSsid == null ? 2 : wifiLinked ? 0 : 1, ("OK" + (wifiSsid == null ? "" : wifiSsid + ",1,WPA2,80")).getBytes());
            case LockFrame.ADD_FINGER:
                if (!signed) {
                    return reply(code, 1);
                }
                enrolSteps = 0;
                return reply(code, 0);
            case 0x601D:
                volume = p[0];
                return reply(code, 0);
            case 0x601E: // install code needed?
                return reply(code, installCode != null && !installCodeAccepted ? 1 : 0);
            case 0x601F:
                wifiLinked = false;
                wifiSsid = null;
                return reply(code, 0);
            case 0x6020: { // install code
                String text = new String(p, 1, Math.min(p[0] & 0xFF, p.length - 1));
                installCodeAccepted = text.equals(installCode);
                return reply(code, installCodeAccepted ? 0 : 1);
            }
            case LockFrame.DELETE_CARD:
                if (!signed) {
                    return reply(code, 1);
                }
                cards.remove(p[0] & 0xFF);
                return reply(code, 0);
            case LockFrame.FINGER:
                if (!signed) {
                    return reply(code, 1);
                }
                if (p[0] == 0) {
                    fingers.add(p[1] & 0xFF);
                    enrolSteps = -1;
                } else {
                    fingers.remove(Integer.valueOf(p[1] & 0xFF));
                }
                return reply(code, 0);
            case 0x608F: { // delete the listed records: count, then marker(2) time(4) tail(4) each
                int count = p.length > 3 ? p[3] & 0xFF : 0;
                for (int i = 0; i < count && 4 + i * 10 + 6 <= p.length; i++) {
                    int time = LockFrame.u32(p, 4 + i * 10 + 2);
                    for (int j = history.size() - 1; j >= 0; j--) {
                        if (history.get(j).time == time) {
                            history.remove(j);
                        }
                    }
                }
                return reply(code, 0);
            }
            default:
                return reply(code, 0xFF);
        }
    }

    private int auth(byte[] p) {
        int kind = p[0];
        int slot = p[1] & 0xFF;
        int length = p[10] & 0xFF;
        byte[] data = Arrays.copyOfRange(p, 11, 11 + length);
        switch (kind) {
            case LockFrame.AUTH_PASSWORD:
                passwords.put(slot, new String(data));
                return 0;
            case LockFrame.AUTH_CARD:
                cards.put(slot, LockFrame.u32(data, 0));
                return 0;
            case LockFrame.AUTH_CARD_SWIPE:
                cardSwipeMode = true;
                swipedCard = null;
                return 0;
            case LockFrame.AUTH_CARD_DELETE:
                return cards.remove(slot) != null ? 0 : 2;
            default:
                return 2;
        }
    }

    private byte[] historyReply(int code) {
        int count = Math.min(history.size(), 30);
        ByteArrayOutputStream extra = new ByteArrayOutputStream();
        extra.write(count);
        for (int i = 0; i < count; i++) {
            Record record = history.get(i);
            extra.write(record.way);
            extra.write(LockFrame.le16(record.slot), 0, 2);
            extra.write(LockFrame.le32(record.time), 0, 4);
        }
        sentRecords = count;
        return reply(code, 0, extra.toByteArray());
    }
}
