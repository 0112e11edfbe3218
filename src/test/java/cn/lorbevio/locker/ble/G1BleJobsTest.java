/*
 * Exercises the app's G1 BLE paths against a type 16 SimulatedLock and the stub server shared
 * through G1Start. userWithLock prepares each test: a new user, a lock on the server with
 * authorisations covering the present, a login, a KeyManager refresh, then the attached device.
 * The tests start BleService with Robolectric and trigger it in one of four ways: the unlock
 * screen, a direct connect on a worker thread, a shake after screen-on, or the pre-connect
 * setting. They then wait with the local waitFor for the device's counters, the server's history
 * or a broadcast. tearDown detaches the device and turns both static switches back off.
 */
package cn.lorbevio.locker.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.cmd.BleCmd;
import cn.lorbevio.locker.first.locker.LockerUtils;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.locker.ShakeUnlock;
import cn.lorbevio.locker.locker.UnlockActivity;
import cn.lorbevio.locker.setting.AppSettingConstant;
import cn.lorbevio.locker.setting.SettingConfig;
import cn.lorbevio.locker.utils.DataUtils;
import cn.lorbevio.stub.device.SimulatedLock;
import cn.lorbevio.stub.server.ServerState;

/** The G1 BLE jobs: unlock from the unlock screen, shake, pre-connect, battery upload. */
@RunWith(RobolectricTestRunner.class)
public class G1BleJobsTest {

    /**
     * Shared server state, captured when the test instance is created.
     */
    private final ServerState server = G1Start.SERVER.state();
    private SimulatedLock device;
    private Key key;

    /** A signed-in user holding a key to a bound lock of that number, which is in range. */
    private void userWithLock(String lockNo, String mac) throws Exception {
        String phone = G1Start.newUser();
        device = new SimulatedLock(lockNo, mac, 16);
        device.bound = true;
        String lockId = server.addLock(G1Start.userId(phone), lockNo, 16, device.key);
        long now = System.currentTimeMillis();
        // Widens each authorisation to run from an hour ago to 30 days ahead. 30 * 24 * 3600000 is
        // 2,592,000,000 ms, past the int range, hence the long literal 30L.
        for (JSONObject auth : server.authsOf(lockId)) {
            auth.put("auth_time_start", now - 3600000L);
            auth.put("auth_time_end", now + 30L * 24 * 3600000L);
        }
        G1Start.logIn(phone);
        // Keys are reloaded after the server change, and the wait ends once the key for this lock
        // number is found.
        KeyManager.getInstance().refreshKeys();
        G1Start.waitFor(() -> KeyManager.getInstance().findKeyId(lockNo) != null);
        key = KeyManager.getInstance().findKeyId(lockNo);
        device.attach();
    }

    /** As G1Start.waitFor, for up to 40 s: the G1 link waits on the radio in real time. */
    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 40000;
        while (!done.call()) {
            // Throws instead of returning, so a condition that never holds fails the test after 40
            // s of wall clock.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // Each round advances the main looper 100 ms so posted work runs, then sleeps 20 ms
            // for the radio threads.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private BleService startService(Intent intent) {
        // Runs onCreate, then onStartCommand with flags 0 and start id 1, and returns the live
        // service.
        return Robolectric.buildService(BleService.class, intent).create().startCommand(0, 1).get();
    }

    @After
    public void tearDown() {
        if (device != null) {
            device.detach();
        }
        // These static switches outlive the test, so they are reset whether or not it passed.
        AppSettingConstant.ENABLE_SHAKE_UNLOCK = false;
        SettingConfig.ENABLE_PRECONNECT = false;
    }

    @Test
    public void unlockScreenOpensTheLockThenUploadsItsLogAndPower() throws Exception {
        userWithLock("10.16.0.1", "AA:BB:CC:16:00:01");
        // An earlier opening in the device's log and a power of 57, both expected on the server
        // after the unlock.
        device.openBy(1, 5);
        device.power = 57;
        Application app = RuntimeEnvironment.getApplication();
        BleService service = startService(new Intent(app, BleService.class));
        // Binding to BleService from the screen then yields this service's binder, so the screen
        // talks to the instance already started.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), service.onBind(null));
        Bundle extra = new Bundle();
        extra.putString("PARAM_KEY_ID", key.getKeyId());
        // The key id travels in a nested Bundle under "extra", together with the manual-unlock
        // action.
        Intent intent = new Intent("UnlockActivity.ACTION_MANUAL_UNLOCK").putExtra("extra", extra);
        UnlockActivity screen = Robolectric.buildActivity(UnlockActivity.class, intent).setup().get();

        screen.findViewById(R.id.unlock).performClick();

        waitFor(() -> device.unlockCount == 1);
        // The log and power uploads follow the unlock and are awaited in turn, filtered by this
        // lock's id because the server is shared.
        waitFor(() -> !ServerState.where(server.openHistory, "lock_id", key.getLockerId()).isEmpty());
        waitFor(() -> !ServerState.where(server.powerHistory, "lock_id", key.getLockerId()).isEmpty());
        assertEquals(57, ServerState.where(server.powerHistory, "lock_id", key.getLockerId()).get(0).getIntValue("power"));
    }

    @Test
    public void batteryReadAfterConnectIsUploaded() throws Exception {
        userWithLock("10.16.0.4", "AA:BB:CC:16:00:04");
        device.power = 41;
        final BleService service = startService(new Intent(RuntimeEnvironment.getApplication(), BleService.class));
        // The connect blocks on the radio, so it runs off the test thread while waitFor keeps the
        // main looper moving.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // As the F1 home does once its lock is known.
                BleCmd.defaultInit(DataUtils.ipToInt(key.getLockerNo()));
                // Power is uploaded only after a successful connect; otherwise nothing reaches the
                // server and waitFor times out.
                if (BleInterface.connect((short) 16, service, key) == BleInterface.CONNECT_STATUS_SUCC) {
                    LockerUtils.doUploadPower(key, service);
                }
            }
        }).start();

        waitFor(() -> !ServerState.where(server.powerHistory, "lock_id", key.getLockerId()).isEmpty());
        assertEquals(41, ServerState.where(server.powerHistory, "lock_id", key.getLockerId()).get(0).getIntValue("power"));
    }

    @Test
    public void shakeAfterScreenOnOpensTheLock() throws Exception {
        userWithLock("10.16.0.2", "AA:BB:CC:16:00:02");
        AppSettingConstant.ENABLE_SHAKE_UNLOCK = true;
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Adds an accelerometer before screen-on so shake detection has a sensor; the wait then
        // holds until ShakeUnlock reports it is running.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitFor(() -> ShakeUnlock.status());
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 0, 9.8f}).build());
        // The listener times samples by the wall clock.
        Thread.sleep(100);
        // A resting sample near gravity, then 100 ms later a strong sample on all three axes,
        // together make up the shake.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{15, 12, -9.8f}).build());

        // Skips other recorded service starts until the auto-unlock one; null means the shake
        // started none.
        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && !"BleService.ACTION_AUTO_UNLOCK".equals(started.getAction())) {
            started = shadowOf(app).getNextStartedService();
        }
        assertTrue(started != null);
        // Robolectric only records service starts, so the recorded intent is delivered to a new
        // BleService by hand.
        startService(started);
        waitFor(() -> device.unlockCount == 1);
    }

    @Test
    public void preConnectConnectsWithoutUnlocking() throws Exception {
        userWithLock("10.16.0.3", "AA:BB:CC:16:00:03");
        SettingConfig.ENABLE_PRECONNECT = true;
        final boolean[] inited = {false};
        RuntimeEnvironment.getApplication().registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the status extra of the device-initialised broadcast.
                inited[0] = intent.getBooleanExtra("BleConstants.BC_PARAM_STATUS", false);
            }
        }, new android.content.IntentFilter("BleConstants.BC_DEVICE_INITED"));

        // Started with the manual-unlock action while pre-connect is on; the service must connect
        // and initialise the lock without opening it.
        startService(new Intent("ACTION_MANUAL_UNLOCK"));

        waitFor(() -> inited[0]);
        // Initialisation must succeed without the device ever receiving 0x6003.
        assertFalse(device.received.contains(0x6003));
    }
}
