package cn.lorbevio.locker.first;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.stub.device.SimulatedLock;

/**
 * What the G1 lock screen tests share: a signed-in owner of one F1 lock (type 16) whose key the
 * phone holds, the simulated lock in range, and the BLE service bound to the screens; a test's
 * rule, which detaches the lock after each test.
 */
public class F1Fixture extends ExternalResource {
    public String phone;
    public String lockNo;
    public SimulatedLock device;
    public String lockId;

    @Override
    protected void before() throws Exception {
        phone = G1Start.newUser();
        lockNo = "10.16." + (System.nanoTime() % 200) + "." + (1 + System.nanoTime() % 200);
        device = new SimulatedLock(lockNo, "AA:BB:CC:16:" + String.format("%02X:%02X", System.nanoTime() % 200, System.nanoTime() % 199), 16);
        device.bound = true;
        lockId = G1Start.SERVER.state().addLock(G1Start.userId(phone), lockNo, 16, device.key);
        long now = System.currentTimeMillis();
        for (JSONObject auth : G1Start.SERVER.state().authsOf(lockId)) {
            auth.put("auth_time_start", now - 3600000L);
            auth.put("auth_time_end", now + 30L * 24 * 3600000L);
        }
        G1Start.logIn(phone);
        KeyManager.getInstance().refreshKeys();
        G1Start.waitFor(() -> KeyManager.getInstance().getKey(lockId) != null);
        device.attach();
        Application app = RuntimeEnvironment.getApplication();
        BleService service = Robolectric.buildService(BleService.class, new Intent(app, BleService.class)).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), service.onBind(null));
    }

    @Override
    protected void after() {
        device.detach();
    }

    /** The intent a caller builds: extras in the "extra" bundle, the key under that name. */
    public Intent withKey(String name) {
        Bundle extra = new Bundle();
        extra.putString(name, lockId);
        return new Intent().putExtra("extra", extra);
    }

    public JSONObject lock() {
        return G1Start.SERVER.state().locks.get(lockId);
    }

    /**
     * Waits for a job that talks to the lock: its waits run in real time while the lock answers on
     * the main looper, so the looper's clock goes on at the pace of the real one (up to 40 s).
     */
    public static void waitForLock(java.util.concurrent.Callable<Boolean> done) throws Exception {
        long deadline = System.nanoTime() + 40_000_000_000L;
        while (true) {
            try {
                if (done.call()) {
                    return;
                }
            } catch (java.util.ConcurrentModificationException busy) {
                // the server's thread is writing: read again
            }
            if (System.nanoTime() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** The message of the dialog shown last, or null. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.dialog_text_content);
        return message == null ? null : message.getText().toString();
    }
}
