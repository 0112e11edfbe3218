/*
 * Exercises the checks the lock screens rely on by calling their callbacks directly instead of
 * going through the network. timeReply builds a server reply with a chosen sys_time for
 * SyncCallback, and FirmwareDownloadCallback gets a written temp file and an expected digest. A
 * third test tries an expired key on UnlockActivity. The F1Fixture rule supplies a logged-in user,
 * a key and a simulated device whose received commands, clock and unlock count show whether the
 * lock was touched. Dialog text is read through F1Fixture.dialogText after the main looper has
 * run.
 */
package cn.lorbevio.locker.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.first.F1Fixture;

/** The rules the lock screens rest on: key validity window, ±5 min clock check, firmware MD5. */
@RunWith(RobolectricTestRunner.class)
public class LockerRulesTest {
    @Rule
    public final F1Fixture f1 = new F1Fixture();

    /**
     * Builds the reply body with rlt_code "HH0000", which these tests use as a successful reply,
     * and the server time under data.sys_time.
     */
    private static String timeReply(long serverTime) {
        JSONObject data = new JSONObject();
        data.put("sys_time", serverTime);
        JSONObject reply = new JSONObject();
        reply.put("rlt_code", "HH0000");
        reply.put("data", data);
        return reply.toJSONString();
    }

    private SyncTimeActivity clockScreen() {
        Bundle extra = new Bundle();
        // The sync screen reads the fixture's key id under SyncTimeActivity.PARAM_KEY_ID.
        extra.putString("SyncTimeActivity.PARAM_KEY_ID", f1.lockId);
        return Robolectric.buildActivity(SyncTimeActivity.class, new Intent().putExtra("extra", extra)).setup().get();
    }

    @Test
    public void clockMoreThanFiveMinutesOffIsRefused() throws Exception {
        SyncTimeActivity screen = clockScreen();

        // A server time six minutes behind the phone is past the five-minute limit; idleMainLooper
        // runs the posted work so the dialog exists before it is read.
        new SyncCallback(screen).onSuccess(timeReply(System.currentTimeMillis() - 6 * 60 * 1000L));
        ShadowLooper.idleMainLooper();

        assertEquals("请设置正确的时间", F1Fixture.dialogText());
        // The device's received list is checked to show that command 0x6004 never arrived.
        assertFalse(f1.device.received.contains(0x6004));
    }

    @Test
    public void clockWithinFiveMinutesSetsTheLock() throws Exception {
        SyncTimeActivity screen = clockScreen();
        // The reply is only fed in once the screen's BLE service is bound.
        G1Start.waitFor(() -> screen.bleService != null);
        // The device clock is set an hour off so that a successful sync is visible as a change.
        f1.device.clockOffsetMillis = 3600000L;

        // Four minutes behind is within the five-minute limit.
        new SyncCallback(screen).onSuccess(timeReply(System.currentTimeMillis() - 4 * 60 * 1000L));

        G1Start.waitFor(() -> screen.getString(R.string.sync_time_handle_succ).equals(F1Fixture.dialogText()));
        // The device clock is in seconds, so it is compared with currentTimeMillis() / 1000,
        // allowing less than 5 s of difference.
        assertTrue(Math.abs(f1.device.now() - System.currentTimeMillis() / 1000) < 5);
    }

    @Test
    public void firmwareWithAnotherMd5IsNotInstalled() throws Exception {
        // The lock number is "0A" followed by six hex digits of nanoTime % 0xFFFFFF; for example,
        // 43981 gives 0A00ABCD.
        String hexLock = G1Start.addValidKey(f1.phone, String.format("0A%06X", System.nanoTime() % 0xFFFFFF), 16).getString("lock_id");
        cn.lorbevio.locker.key.KeyManager.getInstance().refreshKeys();
        G1Start.waitFor(() -> cn.lorbevio.locker.key.KeyManager.getInstance().getKey(hexLock) != null);
        Bundle extra = new Bundle();
        extra.putString("UpgradeFirmwareActivity.PARAM_KEY_ID", hexLock);
        UpgradeFirmwareActivity screen = Robolectric.buildActivity(UpgradeFirmwareActivity.class, new Intent().putExtra("extra", extra)).setup().get();
        File file = File.createTempFile("firmware", ".bin");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[]{1, 2, 3});
        out.close();
        // The screen's firmwarePath points at the three-byte file the callbacks are given.
        screen.firmwarePath = file.getAbsolutePath();

        // With this expected digest the test requires the MD5 mismatch error dialog.
        new FirmwareDownloadCallback(screen, "00000000000000000000000000000000").onSuccess(file.getAbsolutePath());
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.download_firmware_failed_md5_error), F1Fixture.dialogText());

        // With the second digest the check is expected to pass, so the latest dialog, if any, must
        // not be the MD5 error.
        new FirmwareDownloadCallback(screen, "5289df737df57326fcdd22597afb1fac").onSuccess(file.getAbsolutePath());
        ShadowLooper.idleMainLooper();
        assertTrue(F1Fixture.dialogText() == null || !F1Fixture.dialogText().equals(screen.getString(R.string.download_firmware_failed_md5_error)));
    }

    @Test
    public void expiredKeyDoesNotUnlock() throws Exception {
        // Every server authorization on the fixture lock is made to end a second ago; the refresh
        // below is then polled until the stored key's end time is in the past.
        for (JSONObject auth : G1Start.SERVER.state().authsOf(f1.lockId)) {
            auth.put("auth_time_end", System.currentTimeMillis() - 1000L);
        }
        cn.lorbevio.locker.key.KeyManager.getInstance().refreshKeys();
        G1Start.waitFor(() -> cn.lorbevio.locker.key.KeyManager.getInstance().getKey(f1.lockId).getEndTime() < System.currentTimeMillis());
        Bundle extra = new Bundle();
        extra.putString("PARAM_KEY_ID", f1.lockId);
        UnlockActivity screen = Robolectric.buildActivity(UnlockActivity.class,
                new Intent("UnlockActivity.ACTION_MANUAL_UNLOCK").putExtra("extra", extra)).setup().get();
        G1Start.waitFor(() -> screen.bleService != null);

        // The tap has the screen check the key; idleMainLooper runs what the tap posted.
        screen.findViewById(R.id.unlock).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(screen.getString(R.string.unlock_activity_no_auth_to_unlock), F1Fixture.dialogText());
        // The no-auth dialog is shown, and the simulated device's unlock count stays 0.
        assertEquals(0, f1.device.unlockCount);
    }
}
