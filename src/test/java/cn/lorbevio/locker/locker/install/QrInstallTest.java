/*
 * Runs the QR install path with simulated locks attached, starting at InstallLockerHintActivity's
 * add-lock button and passing through the QR scanner screen. It checks the stub server's lock
 * records and each device's bound flag. openScanner grants location permissions, turns location on
 * and binds the BLE service before opening the scanner. scan then hands the scanner's capture
 * manager a decoded QR result by reflection, as if the camera had read it. Depending on the code,
 * the flow ends in the naming dialog and Wi-Fi page, an install-code error dialog, or the
 * InstallLockerActivity scan list. tearDown detaches the devices.
 */
package cn.lorbevio.locker.locker.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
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

/** Adding a lock by its QR code from the lock list's "add lock": status 00, BLE match, installed, named, then Wi-Fi setup; else the 30 s scan list. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = G1Start.SANDBOX)
public class QrInstallTest {
    /**
     * The lock that a test installs or scans near; every test sets it, and tearDown detaches it.
     */
    private SimulatedLock device;
    /**
     * A lock already registered on the server, set only by the scan-list test and null otherwise,
     * hence the null check in tearDown.
     */
    private SimulatedLock installed;

    @After
    public void tearDown() {
        device.detach();
        if (installed != null) {
            installed.detach();
        }
    }

    /** The hint screen's "add lock", as the lock list's menu opens it, up to the QR scanner. */
    private static QrCodeScanningInstallLockerActivity openScanner() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        G1Start.bindBleService();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // Tapping the hint screen's add-lock button starts the scanner, which G1Start.open then
        // returns.
        InstallLockerHintActivity hint = Robolectric.buildActivity(InstallLockerHintActivity.class).setup().get();
        hint.findViewById(R.id.btn_add_lock).performClick();
        return G1Start.open(QrCodeScanningInstallLockerActivity.class);
    }

    /**
     * The QR text is a URL whose part after "?&" is a JSON object with lock_id and lock_type
     * "0x10"; 0x10 is 16, matching the type-16 simulated locks.
     */
    private static String qr(String lockNo) {
        JSONObject qr = new JSONObject();
        qr.put("lock_id", lockNo);
        qr.put("lock_type", "0x10");
        return "https://lock.example/install?&" + qr.toJSONString();
    }

    /**
     * Finds the server's lock record whose lock_no matches, or returns null when none does.
     */
    private static JSONObject storedLock(String lockNo) {
        for (JSONObject candidate : G1Start.SERVER.state().locks.values()) {
            if (lockNo.equals(candidate.getString("lock_no"))) {
                return candidate;
            }
        }
        return null;
    }

    /** What the scanner's capture manager gets from zxing when it reads a code (the beep left out). */
    private static void scan(QrCodeScanningInstallLockerActivity screen, String text) throws Exception {
        // Both the captureManager field and its returnResult method are private, so both are made
        // accessible first.
        Field field = QrCodeScanningInstallLockerActivity.class.getDeclaredField("captureManager");
        field.setAccessible(true);
        Method returnResult = CaptureManager.class.getDeclaredMethod("returnResult", BarcodeResult.class);
        returnResult.setAccessible(true);
        // The Result carries only the text and the QR_CODE format, with no raw bytes or result
        // points.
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
        scan(openScanner(), qr(lockNo));

        // Waits with waitForLock until the naming dialog with its locker_comment field is the
        // latest dialog.
        cn.lorbevio.locker.first.F1Fixture.waitForLock(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.locker_comment) != null);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.locker_comment)).setText("Back door");
        // Confirming the name leads on to the Wi-Fi page, picked up by G1Start.open.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();

        LockerWifiPageActivity wifi = G1Start.open(LockerWifiPageActivity.class);
        JSONObject lock = storedLock(lockNo);
        assertEquals("Back door", lock.getString("remark_name"));
        assertTrue(device.bound);
        // The Wi-Fi page receives the server-assigned lock_id as its key id, and the name typed is
        // stored as remark_name.
        assertEquals(lock.getString("lock_id"), wifi.getExtra().getString("LockerWifiPageActivity.PARAM_KEY_ID"));
    }

    /** A type-21 lock refuses the install code of the QR code: the screen says so and nothing is installed. */
    @Test
    public void refusedInstallCodeIsTold() throws Exception {
        G1Start.logIn(G1Start.newUser());
        long n = System.nanoTime() % 200;
        // lock_type "0x15" is 21, matching the type-21 device, but the QR's install code differs
        // from the one the device holds.
        String lockNo = "10.21." + n + ".252";
        device = new SimulatedLock(lockNo, String.format("AA:BB:CC:21:01:%02X", n), 21);
        device.installCode = "135790";
        device.binderThread = true;
        device.attach();
        scan(openScanner(), "https://lock.example/install?&{\"lock_id\":\"" + lockNo + "\",\"lock_type\":\"0x15\",\"installCode\":\"000000\"}");

        cn.lorbevio.locker.first.F1Fixture.waitForLock(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_content) != null
                && "安装码错误（6位数字）".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_content)).getText().toString()));
        // After the error dialog the device is still unbound, so nothing was installed.
        assertFalse(device.bound);
    }

    /** A QR code of an installed lock leads to the 30 s scan list: nearby uninstalled locks first, installed ones after; a tap installs. */
    @Test
    public void scanListOffersNearbyUninstalledLockFirstAndInstallsTheTappedOne() throws Exception {
        String phone = G1Start.newUser();
        G1Start.logIn(phone);
        long n = System.nanoTime() % 200;
        String lockNo = "10.16." + n + ".253", installedNo = "10.16." + n + ".254";
        // The second lock is registered on the server under another new user, so its QR code names
        // an installed lock.
        G1Start.SERVER.state().addLock(G1Start.userId(G1Start.newUser()), installedNo, 16, null);
        installed = new SimulatedLock(installedNo, String.format("AA:BB:CC:16:02:%02X", n), 16).attach();
        device = new SimulatedLock(lockNo, String.format("AA:BB:CC:16:03:%02X", n), 16);
        device.binderThread = true;
        device.attach();
        // Scanning the installed lock's code leads to the scan list instead of installing.
        scan(openScanner(), qr(installedNo));

        InstallLockerActivity screen = G1Start.open(InstallLockerActivity.class);
        ListView list = screen.findViewById(R.id.locker_list);
        // Polls until both nearby locks are listed; the uninstalled lockNo must be row 0 and the
        // installed one row 1, marked as installed.
        G1Start.waitFor(() -> list.getAdapter().getCount() == 2);
        View first = list.getAdapter().getView(0, null, list), second = list.getAdapter().getView(1, null, list);
        assertEquals(lockNo, ((TextView) first.findViewById(R.id.locker_no)).getText().toString());
        assertEquals(installedNo, ((TextView) second.findViewById(R.id.locker_no)).getText().toString());
        assertEquals("已安装", ((TextView) second.findViewById(R.id.installed_status)).getText().toString());

        // Tapping the first row installs that lock; waitForLock polls until the server stores it
        // and the device is bound, with the logged-in user as owner_id.
        list.performItemClick(first, 0, 0);
        cn.lorbevio.locker.first.F1Fixture.waitForLock(() -> storedLock(lockNo) != null && device.bound);
        assertEquals(G1Start.userId(phone), storedLock(lockNo).getString("owner_id"));
    }

    /** A QR code that is no lock's (a shop link) is not recognised, and the scan list opens instead. */
    @Test
    public void otherQrCodeOpensTheScanList() throws Exception {
        G1Start.logIn(G1Start.newUser());
        // One nearby lock is attached while a shop link is scanned; the only check is that
        // G1Start.open finds InstallLockerActivity started.
        device = new SimulatedLock("10.16.1.250", "AA:BB:CC:16:04:01", 16).attach();
        scan(openScanner(), "https://shop.example/item?id=7&from=app");
        G1Start.open(InstallLockerActivity.class);
    }
}
