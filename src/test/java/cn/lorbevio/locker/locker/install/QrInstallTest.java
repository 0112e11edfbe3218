package cn.lorbevio.locker.locker.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.first.wifi.LockerWifiPageActivity;
import cn.lorbevio.locker.widget.qrcode.CaptureManager;
import cn.lorbevio.stub.device.SimulatedLock;

/** G1L-01 adding a lock by its QR code from the lock list's "add lock": status 00, BLE match, installed, named, then Wi-Fi setup. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = G1Start.SANDBOX)
public class QrInstallTest {
    private SimulatedLock device;

    @After
    public void tearDown() {
        device.detach();
    }

    /** What the scanner's capture manager gets from zxing when it reads a code (the beep left out). */
    private static void scan(QrCodeScanningInstallLockerActivity screen, String text) throws Exception {
        Field field = QrCodeScanningInstallLockerActivity.class.getDeclaredField("captureManager");
        field.setAccessible(true);
        Method returnResult = CaptureManager.class.getDeclaredMethod("returnResult", BarcodeResult.class);
        returnResult.setAccessible(true);
        returnResult.invoke(field.get(screen), new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
    }

    @Test
    public void scannedLockIsInstalledNamedAndSentToWifiSetup() throws Exception {
        String phone = G1Start.newUser();
        G1Start.logIn(phone);
        String lockNo = "10.16." + (System.nanoTime() % 200) + "." + (201 + System.nanoTime() % 50); // not a number the F1 fixture gives
        device = new SimulatedLock(lockNo, "AA:BB:CC:16:01:" + String.format("%02X", System.nanoTime() % 200), 16);
        device.binderThread = true;
        device.attach();
        Application app = RuntimeEnvironment.getApplication();
        G1Start.bindBleService();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).setLocationEnabled(true);

        InstallLockerHintActivity hint = Robolectric.buildActivity(InstallLockerHintActivity.class).setup().get();
        hint.findViewById(R.id.btn_add_lock).performClick();
        QrCodeScanningInstallLockerActivity scanner = G1Start.open(QrCodeScanningInstallLockerActivity.class);
        JSONObject qr = new JSONObject();
        qr.put("lock_id", lockNo);
        qr.put("lock_type", "0x10");
        scan(scanner, "https://lock.example/install?&" + qr.toJSONString());

        cn.lorbevio.locker.first.F1Fixture.waitForLock(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.locker_comment) != null);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.locker_comment)).setText("Back door");
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();

        LockerWifiPageActivity wifi = G1Start.open(LockerWifiPageActivity.class);
        JSONObject lock = null;
        for (JSONObject candidate : G1Start.SERVER.state().locks.values()) {
            if (lockNo.equals(candidate.getString("lock_no"))) {
                lock = candidate;
            }
        }
        assertEquals("Back door", lock.getString("remark_name"));
        assertTrue(device.bound);
        assertEquals(lock.getString("lock_id"), wifi.getExtra().getString("LockerWifiPageActivity.PARAM_KEY_ID"));
    }
}
