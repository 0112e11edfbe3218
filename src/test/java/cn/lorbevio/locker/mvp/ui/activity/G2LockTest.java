/*
 * Drives the lock screens end to end under Robolectric, against the account fixture's server and a
 * SimulatedLock. Before each test, setUp signs an account in, attaches a simulated lock with its
 * own addresses and registers it on the server with the device's key, so the account already owns
 * a bound lock; tearDown detaches that lock and stops the account. Tests build activities, tap
 * views and then poll with await, which advances the main looper's clock until a server record, a
 * device field or a dialog shows the expected result. Robolectric only records the intents a
 * screen starts, so the helpers take the recorded intent and build the next screen from it.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import static cn.lorbevio.locker.mvp.ui.activity.AccountFixture.awaitStarted;
import static cn.lorbevio.locker.mvp.ui.activity.AccountFixture.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import org.robolectric.shadows.ShadowDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.stub.device.SimulatedLock;

/** G2 LOCK: the lock screens, from the devices tab, against the server and the simulated lock. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class G2LockTest {

    private static int locks;
    /**
     * The signed-in account: its user id, and the server whose state the tests seed and read back.
     */
    private AccountFixture account;
    /**
     * The lock that is bound to the account in setUp; tests that need only an unbound device
     * detach it first.
     */
    private SimulatedLock device;
    /**
     * The server's id for device's record, used to reach and edit that record in the server state.
     */
    private String lockId;

    @Before
    public void setUp() {
        // Ends any scan left running and resets the static lock cache before a new account is
        // made, so no lock loaded by an earlier test is seen by this one.
        endScan();
        LockManager.reset();
        LockManager.clear();
        account = AccountFixture.signedIn();
        // Pre-increment, so the first test uses 1; %02X prints the count as two upper-case hex
        // digits, so 10 becomes 0A.
        int n = ++locks;
        device = new SimulatedLock("10.7.1." + n, String.format("AA:BB:CD:07:01:%02X", n), 22);
        // Starts bound because the server record below carries this device's key: the test begins
        // with a lock the account already owns.
        device.bound = true;
        // Registered as type 22 and kind "2" with the device's own key; the extra locks that tests
        // add pass no key.
        lockId = account.server.state().addLock(account.userId, device.lockNo, 22, "2", device.key);
        // Attached last, so the device only appears once its server record exists.
        device.attach();
    }

    /** A scan still open when a test ends never times out (the next test has a new looper): end it. */
    private static void endScan() {
        try {
            // Cancels any scan on the FastBle singleton. A RuntimeException is swallowed, since
            // the screens that scanned may already be gone.
            com.clj.fastble.BleManager.getInstance().cancelScan();
        } catch (RuntimeException e) {
            // the screens that scanned are gone
        }
    }

    @After
    public void tearDown() {
        // Undoes setUp in reverse: the scan ends, then the device detaches, then the account
        // stops.
        endScan();
        device.detach();
        account.stop();
    }

    /** Runs the main looper, its clock too (scans, advertising and timers), until the condition holds. */
    static void await(java.util.concurrent.Callable<Boolean> condition) {
        try {
            // The condition is checked before each step, so one that already holds costs no time.
            // Each failed check advances the main looper's clock by 50 ms and sleeps 10 ms of real
            // time, which lets work on other threads move on. After 2000 failed checks, which is
            // 100 seconds of looper time, the assertion fails with "timed out".
            for (int tries = 0; !condition.call(); tries++) {
                assertTrue("timed out", tries < 2000);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            // AssertionErrors, whether the timeout's or ones thrown inside the condition, pass
            // through unchanged, so JUnit reports them as failures. Any other exception, from the
            // condition or from the sleep, is wrapped as an IllegalStateException.
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The devices tab, as the program opens it; returns the lock home it opens for the only lock. */
    private LockHomeActivity openHome() {
        // With a single lock, the devices tab starts the lock home by itself. awaitStarted returns
        // that intent, which is then built into a real activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent home = awaitStarted(main, LockHomeActivity.class);
        assertNotNull(home);
        return Robolectric.buildActivity(LockHomeActivity.class, home).setup().get();
    }

    /**
     * Opens the devices tab and returns once its list shows exactly rows entries.
     */
    private MainActivity openDevices(int rows) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // The adapter may only be set once the server replies, so the test polls for both its
        // presence and its count.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        // A last idle runs any work posted alongside the list update before the caller reads rows
        // or taps.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static View row(RecyclerView list, int position) {
        // Measuring and laying out in a fixed 1000 by 2000 frame makes the RecyclerView bind its
        // view holders. Without a layout pass, findViewHolderForAdapterPosition has no holder to
        // return.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Adds a further lock owned by the account, with no device key, so that lists hold more than
     * one entry.
     */
    private String otherLock(String lockNo, int type, String kind) {
        return account.server.state().addLock(account.userId, lockNo, type, kind, null);
    }

    @Test
    public void searchFindsALockByNameAndOpensIt() {
        // A second lock, with no remark name, gives the search something to leave out: only the
        // renamed lock should match "Garden".
        otherLock("10.7.9.1", 22, "2");
        account.server.state().locks.get(lockId).put("remark_name", "Garden gate");
        LockSearchActivity search = Robolectric.buildActivity(LockSearchActivity.class).setup().get();
        EditText input = search.findViewById(R.id.input);
        input.setText("Garden");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The searching text is checked right after the editor action, before any reply can have
        // arrived.
        assertEquals("正在搜索Garden", search.mTvSearch.getText().toString());
        await(() -> search.mRecyclerView.getAdapter().getItemCount() == 1);
        // Tapping the single result makes it the current lock and starts its home; the assertions
        // check both.
        tap(row(search.mRecyclerView, 0));
        assertNotNull(awaitStarted(search, LockHomeActivity.class));
        assertEquals(lockId, LockManager.getCurrentLock().getLockId());
    }

    @Test
    public void longPressMakesALockTheDefault() {
        // The extra lock makes the list hold two rows, which openDevices(2) waits for.
        otherLock("10.7.9.2", 22, "2");
        MainActivity main = openDevices(2);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Row 0 gets the long press, and the await below checks lockId's record, so the test
        // relies on the account's own lock being listed first.
        row(list, 0).performLongClick();
        TextView action = AccountFixture.awaitPopup().findViewById(R.id.action_view);
        assertEquals(main.getString(R.string.device_set_default_tips), action.getText().toString());
        tap(action);
        // Polled on the server's authorisation record for this account and lock, where "Y" in
        // default_flag marks the default.
        await(() -> "Y".equals(account.server.state().auth(lockId, account.userId).getString("default_flag")));
    }

    @Test
    public void expiredMemberLeavesTheLockFromTheMenu() {
        String owner = account.server.state().registerUser("13900000009", "abc123");
        // Another user owns this lock, type 64; the account only joins it as a member.
        String shared = account.server.state().addLock(owner, "10.7.9.3", 64, "2", null);
        // The member window runs from 1000 to 2000 ms after the epoch, long past, so the account's
        // access has expired.
        account.server.state().addMember(shared, account.userId, false, 1000L, 2000L);
        MainActivity main = openDevices(2);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        View sharedRow = null;
        // The two rows are checked in turn, and the shared lock's row is picked by the text in its
        // tv_lock_name view rather than by its position.
        for (int i = 0; i < 2; i++) {
            View item = row(list, i);
            if (((TextView) item.findViewById(R.id.tv_lock_name)).getText().toString().equals("10.7.9.3")) {
                sharedRow = item;
            }
        }
        sharedRow.performLongClick();
        TextView action = AccountFixture.awaitPopup().findViewById(R.id.action_view);
        // For the expired member, the long press offers to leave the lock instead of making it the
        // default.
        assertEquals(main.getString(R.string.device_exit_lock), action.getText().toString());
        tap(action);
        // Leaving the lock removes the account's authorisation record from the server.
        await(() -> account.server.state().auth(shared, account.userId) == null);
    }

    @Test
    public void typeSixteenOpensTheF1HomeAndKindOneTheSimpleHome() {
        // The only lock becomes type 16. The devices tab opens it at once in the F1 home and
        // passes the lock id under PARAM_KEY_ID in the "extra" bundle.
        account.server.state().locks.get(lockId).put("type", 16);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent f1 = awaitStarted(main, cn.lorbevio.locker.old.locker.F1MainActivity.class);
        assertEquals(lockId, f1.getBundleExtra("extra").getString("PARAM_KEY_ID"));
        // With the type still 16, kind "1" now leads the tab to the simple home instead.
        account.server.state().locks.get(lockId).put("lock_kind", "1");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(awaitStarted(main, cn.lorbevio.locker.old.locker.OldMainActivity.class));
    }

    @Test
    public void lockOutsideTheAuthorisationWindowDoesNotOpen() {
        String owner = account.server.state().registerUser("13900000008", "abc123");
        String shared = account.server.state().addLock(owner, "10.7.9.4", 64, "2", null);
        // The member window opens an hour from now and closes an hour after that, so it has not
        // started yet.
        account.server.state().addMember(shared, account.userId, false, System.currentTimeMillis() + 3600000L, System.currentTimeMillis() + 7200000L);
        // Removing the account's own authorisation leaves the shared lock as its only lock, which
        // the tab then tries to open.
        account.server.state().auths.remove(account.server.state().auth(lockId, account.userId));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> main.getString(R.string.auth_time_invalid).equals(dialogMessage()));
        // The refusal dialog shows, and no screen is started.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void lockTheAppDoesNotSupportAsksForAnAppUpdate() {
        // The lock is marked unsupported and app version 99 ("9.9") is published, so the tab asks
        // for an update rather than opening the lock.
        account.server.state().locks.get(lockId).put("support", false);
        account.server.state().publishAppVersion(99, "9.9", "new", "S");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnOK));
        Intent update = awaitStarted(main, cn.lorbevio.base.WebViewActivity.class);
        // Confirming opens a web view whose URL ends in the apk name built from the published
        // version.
        assertTrue(update.getStringExtra("DATA_URL").endsWith("app-9.9.apk"));
    }

    @Test
    public void scanAddsANewLockThenOffersItsWiFi() {
        // The bound device leaves, so only the new, unbound one advertises. The server still lists
        // lockId, which is why the tab shows one row.
        device.detach();
        // Uses the current counter under another prefix, so these addresses differ from device's
        // and from other tests' devices.
        SimulatedLock fresh = new SimulatedLock("10.7.8." + locks, String.format("AA:BB:CD:07:08:%02X", locks), 22).attach();
        // Location permissions are granted up front so the Bluetooth scan can start without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = openDevices(1);
        tap(main.findViewById(R.id.add_lock_tv));
        LockInstallGuideActivity guide = Robolectric.buildActivity(LockInstallGuideActivity.class,
                awaitStarted(main, LockInstallGuideActivity.class)).setup().get();
        tap(guide.findViewById(R.id.blue_scan_install));
        BleScanInstallLockerActivity scan = Robolectric.buildActivity(BleScanInstallLockerActivity.class,
                awaitStarted(guide, BleScanInstallLockerActivity.class)).setup().get();
        android.widget.ListView devices = scan.findViewById(R.id.list_lock);
        await(() -> devices.getAdapter() != null && devices.getAdapter().getCount() == 1);
        // Tapping the only device found asks the user to confirm adding its lock number.
        tap(devices.getAdapter().getView(0, null, devices));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确定要添加" + fresh.lockNo + "吗?", ((TextView) confirm.findViewById(R.id.message)).getText().toString());
        tap(confirm.findViewById(R.id.btnOK));
        // fresh.bound turns true once the lock has been bound by the add flow.
        await(() -> fresh.bound);
        String added = null;
        // The new lock's server id is found by matching lock_no, iterating over a copy of the
        // server's lock records.
        for (com.alibaba.fastjson.JSONObject lock : new java.util.ArrayList<>(account.server.state().locks.values())) {
            if (fresh.lockNo.equals(lock.getString("lock_no"))) {
                added = lock.getString("lock_id");
            }
        }
        assertEquals(account.userId, account.server.state().locks.get(added).getString("owner_id"));
        // Once the lock is added, the screen offers to connect it to Wi-Fi, and confirming leads
        // to the Wi-Fi picker.
        await(() -> scan.getString(R.string.connect_wiif_right_now).equals(dialogMessage()));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnOK));
        assertNotNull(awaitStarted(scan, WiFiSelectActivity.class));
        // Detached here because tearDown only detaches device.
        fresh.detach();
    }

    /**
     * The camera's decoder hands text to the callback the screen registered with zxing; the phone
     * is silent first (this JVM can't play zxing's beep).
     */
    private static void scan(QrCodeInstallLockerActivity qr, String text) throws Exception {
        // Reflection reaches three private fields: the screen's scanHelper (a CaptureManager),
        // that manager's beepManager, and the barcode view's callback.
        Object capture = field(qr, QrCodeInstallLockerActivity.class, "scanHelper");
        ((com.google.zxing.client.android.BeepManager) field(capture, com.journeyapps.barcodescanner.CaptureManager.class, "beepManager")).setBeepEnabled(false);
        com.journeyapps.barcodescanner.BarcodeCallback decoded = (com.journeyapps.barcodescanner.BarcodeCallback) field(
                ((com.journeyapps.barcodescanner.DecoratedBarcodeView) qr.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView(),
                com.journeyapps.barcodescanner.BarcodeView.class, "callback");
        // The Result carries only the text and the QR format, with no raw bytes or result points,
        // and the BarcodeResult carries no source data.
        decoded.barcodeResult(new com.journeyapps.barcodescanner.BarcodeResult(new com.google.zxing.Result(
                text, null, null, com.google.zxing.BarcodeFormat.QR_CODE), null));
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        // The field is looked up on the given type rather than on owner.getClass(), so a field
        // declared on a superclass of the owner is still found; setAccessible then lifts the
        // private access.
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void qrCodeAddsTheLockWithItsInstallCode() throws Exception {
        device.detach();
        // Type 21, which matches the lock_type 0x15 in the scanned code below.
        SimulatedLock fresh = new SimulatedLock("10.7.6." + locks, String.format("AA:BB:CD:07:06:%02X", locks), 21);
        // The same install code that the scanned text carries, so the lock can check the code it
        // receives.
        fresh.installCode = "135790";
        fresh.attach();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.CAMERA);
        LockInstallGuideActivity guide = Robolectric.buildActivity(LockInstallGuideActivity.class).setup().get();
        tap(guide.findViewById(R.id.qr_code_install));
        QrCodeInstallLockerActivity qr = Robolectric.buildActivity(QrCodeInstallLockerActivity.class,
                awaitStarted(guide, QrCodeInstallLockerActivity.class)).setup().get();
        // The text is a URL, an ampersand, then JSON naming the lock number, the install code and
        // the lock type in hex.
        scan(qr, "http://lock.example/install&{\"lock_id\":\"" + fresh.lockNo + "\",\"installCode\":\"135790\",\"lock_type\":\"0x15\"}");
        await(() -> fresh.bound);
        // Besides binding, the device records that the install code it got matched its own.
        assertTrue(fresh.installCodeAccepted);
        await(() -> qr.getString(R.string.connect_wiif_right_now).equals(dialogMessage()));
        // tearDown detaches only device, so fresh is detached here.
        fresh.detach();
    }

    @Test
    public void qrCodeWithoutALockTypeShowsTheError() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        QrCodeInstallLockerActivity qr = Robolectric.buildActivity(QrCodeInstallLockerActivity.class).setup().get();
        // The same payload shape with lock_type left out; the screen answers with the QR error
        // dialog.
        scan(qr, "http://lock.example/install&{\"lock_id\":\"" + device.lockNo + "\",\"installCode\":\"135790\"}");
        await(() -> qr.getString(R.string.error_qr_code).equals(dialogMessage()));
    }

    /** The lock as the install flow hands it on: the one the list loaded. */
    private cn.lorbevio.locker.bean.Lock listedLock() {
        // Loading the devices tab fills LockManager's cache, so the bean returned is the one the
        // list built, as later screens receive it.
        openDevices(1);
        return LockManager.getLockById(lockId);
    }

    @Test
    public void installFlowJoinsTheLockToWiFiThenNamesIt() {
        // The device knows one network, HomeNet, with its password.
        device.networks.put("HomeNet", "pw123456");
        android.os.Bundle select = new android.os.Bundle();
        // The source key tells the picker it runs inside the install flow. The lock travels as a
        // serializable bean, and the whole bundle goes under "selectWiFi".
        select.putString("operateWiFiSource", "SET_WIFI_FROM_INSTALL_LOCK");
        select.putSerializable("lock", listedLock());
        WiFiSelectActivity wifi = Robolectric.buildActivity(WiFiSelectActivity.class,
                new Intent().putExtra("selectWiFi", select)).setup().get();
        TextView ssid = wifi.findViewById(R.id.et_ssid);
        // The SSID field fills with the network once it is found, before any password is typed.
        await(() -> "HomeNet".equals(ssid.getText().toString()));
        ((EditText) wifi.findViewById(R.id.et_pwd)).setText("pw123456");
        tap(wifi.findViewById(R.id.btn_set_wifi));
        WiFiSetActivity set = Robolectric.buildActivity(WiFiSetActivity.class, awaitStarted(wifi, WiFiSetActivity.class)).setup().get();
        // Setting Wi-Fi ends on the naming screen. By then the device has joined HomeNet and the
        // server stores the network name.
        Intent naming = awaitStarted(set, InstallLockSuccessActivity.class);
        assertEquals("HomeNet", device.wifiSsid);
        assertEquals("HomeNet", account.server.state().locks.get(lockId).getString("wifi_name"));

        InstallLockSuccessActivity name = Robolectric.buildActivity(InstallLockSuccessActivity.class, naming).setup().get();
        ((EditText) name.findViewById(R.id.lock_name_et)).setText("后门");
        // Saving the name returns to the main screen and stores it as the lock's remark name on
        // the server.
        tap(name.findViewById(R.id.next_step_btn));
        assertNotNull(awaitStarted(name, MainActivity.class));
        assertEquals("后门", account.server.state().locks.get(lockId).getString("remark_name"));
    }

    /** The lock's settings as the lock home opens them, for the lock the list loaded. */
    private LockSettingActivity openSettings() {
        // Makes the listed lock current, as the lock home would, so the settings screen finds it
        // without a home screen in front.
        LockManager.setCurrentLock(listedLock());
        return Robolectric.buildActivity(LockSettingActivity.class).setup().get();
    }

    /** The texts of the loading dialogs shown so far. */
    private static java.util.List<String> loadingTexts() {
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs that have a tv_message view count as loading dialogs; others are
            // skipped, and the texts keep the shown order.
            TextView message = dialog.findViewById(R.id.tv_message);
            if (message != null) {
                texts.add(message.getText().toString());
            }
        }
        return texts;
    }

    /** The message of the message dialog shown last, if one is. */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown, the latest one is hidden, or it has no message view, so
        // callers compare with a known string's equals and need no null check.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Taps a settings row and opens the screen it starts. */
    private static <T extends android.app.Activity> T open(android.app.Activity from, int row, Class<T> screen) {
        // Taps the row, then builds the screen from the intent that the tap started.
        tap(from.findViewById(row));
        return Robolectric.buildActivity(screen, awaitStarted(from, screen)).setup().get();
    }

    @Test
    public void renameTheLock() {
        SettingLockNameActivity rename = open(openSettings(), R.id.layout_lock_name, SettingLockNameActivity.class);
        rename.mLockName.setText("大门");
        tap(rename.findViewById(R.id.tv_save));
        // The new name reaches the server's record first, then the rename screen closes itself.
        await(() -> "大门".equals(account.server.state().locks.get(lockId).getString("remark_name")));
        await(rename::isFinishing);
    }

    @Test
    public void syncTimeSetsTheLockClock() {
        // The device's clock runs an hour behind the phone's.
        device.clockOffsetMillis = -3600000L;
        SyncTimeActivity sync = open(openSettings(), R.id.sync_time, SyncTimeActivity.class);
        // the first timestamp reply, which shows the clock, comes before the tap, as for a user
        await(() -> sync.tvCurrentTime.length() > 0);
        tap(sync.tvStartSync);
        await(() -> "Y".equals(account.server.state().locks.get(lockId).getString("aline_time_status")));
        // Syncing brings the device's clock to within 5 seconds of the phone's.
        assertTrue(Math.abs(device.clockOffsetMillis) < 5000);
    }

    @Test
    public void syncTimeIsRefusedWhenThePhoneClockIsOffByMoreThanFiveMinutes() {
        device.clockOffsetMillis = -3600000L;
        // The server's clock is 6 minutes off the phone's, more than the five-minute limit in the
        // test's name.
        account.server.state().clockOffsetMillis = 6 * 60 * 1000L;
        SyncTimeActivity sync = open(openSettings(), R.id.sync_time, SyncTimeActivity.class);
        tap(sync.tvStartSync);
        // Two timestamp requests are made: one when the screen opens and one for the tap.
        await(() -> java.util.Collections.frequency(account.server.calls(), "common/server/timestamp.do") == 2);
        // Forty idles of 50 ms, two seconds of looper time, give any late command the chance to
        // reach the device before the checks.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        // Command 0x6004 never reached the device; its clock keeps the hour's lag, and the
        // server's status stays "N".
        assertTrue(!device.received.contains(0x6004));
        assertEquals(-3600000L, device.clockOffsetMillis);
        assertEquals("N", account.server.state().locks.get(lockId).getString("aline_time_status"));
    }

    @Test
    public void lockInfoShowsTheLockThenSavesItsAddress() {
        LockInfoActivity info = open(openSettings(), R.id.user_lock_info, LockInfoActivity.class);
        // The texts are read only after the screen has requested lock/view.do.
        await(() -> account.server.calls().contains("lock/view.do"));
        assertEquals(info.getString(R.string.lock_info), text(info, R.id.tv_title));
        // With no address stored, the address field shows the not-set text.
        await(() -> info.getString(R.string.have_not_set).equals(text(info, R.id.tv_lock_address)));
        LockAddressActivity address = open(info, R.id.rl_set_address, LockAddressActivity.class);
        address.mAddressDetailedText.setText("幸福路8号");
        tap(address.findViewById(R.id.confirm_btn));
        await(() -> "幸福路8号".equals(account.server.state().locks.get(lockId).getString("address")));
    }

    @Test
    public void volumeIsSetOnTheLockThenSaved() {
        F2LockVoiceSettingActivity voice = open(openSettings(), R.id.voice_layout, F2LockVoiceSettingActivity.class);
        // After the config list request, an idle lets the screen apply its reply before the slider
        // moves.
        await(() -> account.server.calls().contains("lock/lock_voice_config_list.do"));
        shadowOf(Looper.getMainLooper()).idle();
        voice.mVoiceSb.setProgress(2);
        // setProgress does not end a touch, so the listener's onStopTrackingTouch is called
        // directly, standing in for the user lifting a finger.
        shadowOf(voice.mVoiceSb).getOnSeekBarChangeListener().onStopTrackingTouch(voice.mVoiceSb);
        await(() -> device.volume == 2);
        // String.valueOf lets a volume stored as either a number or a string compare with "2".
        await(() -> account.server.state().voiceConfigs.get(lockId) != null
                && "2".equals(String.valueOf(account.server.state().voiceConfigs.get(lockId).get("volume"))));
    }

    @Test
    public void openDoorReminderIsSwitchedOn() {
        F2RemindSettingActivity remind = open(openSettings(), R.id.remind_layout, F2RemindSettingActivity.class);
        await(() -> account.server.calls().contains("lock/get_push_switch.do"));
        shadowOf(Looper.getMainLooper()).idle();
        // Flips whatever state was loaded, then records the state the server should end up with.
        remind.mSwitch.setChecked(!remind.mSwitch.isChecked());
        boolean on = remind.mSwitch.isChecked();
        await(() -> account.server.calls().contains("lock/edit_push_switch.do"));
        // Push switches are kept by lock number, not lock id; open_door_switch is 1 for on and 0
        // for off.
        await(() -> (on ? 1 : 0) == account.server.state().pushSwitches.get(device.lockNo).getIntValue("open_door_switch"));
    }

    @Test
    public void deleteAllPasswordsReKeysTheLock() {
        // The lock becomes type 64, and the device holds one password under 3.
        account.server.state().locks.get(lockId).put("type", 64);
        device.passwords.put(3, "123456");
        // A copy of the current key, so the test can show that the key changes.
        byte[] before = device.key.clone();
        LockSettingActivity settings = openSettings();
        tap(settings.findViewById(R.id.delete_alldpwd_layout));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm));
        await(() -> org.robolectric.shadows.ShadowToast.showedToast("删除成功"));
        assertTrue(device.passwords.isEmpty());
        assertTrue(!java.util.Arrays.equals(before, device.key));
        // The device's new key equals the one the server now stores for the lock.
        assertTrue(java.util.Arrays.equals(device.key, account.server.state().lockKeys.get(lockId)));
    }

    @Test
    public void ownerDeletesTheLock() {
        LockSettingActivity settings = openSettings();
        tap(settings.findViewById(R.id.rl_delete));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm));
        // Deleting as owner removes the authorisation, unbinds the device and returns to the main
        // screen.
        await(() -> account.server.state().auth(lockId, account.userId) == null);
        assertTrue(!device.bound);
        assertNotNull(awaitStarted(settings, MainActivity.class));
    }

    @Test
    public void lockIsDisconnectedFromItsWiFi() {
        device.networks.put("HomeNet", "pw123456");
        device.wifiSsid = "HomeNet";
        device.wifiLinked = true;
        // Both the device and the server record start out linked to HomeNet.
        account.server.state().locks.get(lockId).put("wifi_name", "HomeNet");
        LockSettingActivity settings = openSettings();
        await(() -> "HomeNet".equals(((TextView) settings.findViewById(R.id.wifi_name)).getText().toString()));
        tap(settings.findViewById(R.id.layout_wifi_setting));
        // The row's dialog offers to disconnect, and a second dialog confirms it.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.txt_disconnect));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnOK));
        await(() -> !device.wifiLinked);
        // The device drops its link and the server clears wifi_name to an empty string.
        await(() -> "".equals(account.server.state().locks.get(lockId).getString("wifi_name")));
    }

    @Test
    public void memberLeavesTheLock() {
        String owner = account.server.state().registerUser("13900000006", "abc123");
        // Ownership moves to another user and the account's auth_type becomes "30", so the account
        // is now a member of someone else's lock.
        account.server.state().locks.get(lockId).put("owner_id", owner);
        account.server.state().auth(lockId, account.userId).put("auth_type", "30");
        LockSettingActivity settings = openSettings();
        // Waits for the auth_info.do request, then idles so the screen has applied the reply
        // before the quit row is tapped.
        await(() -> account.server.calls().contains("lock/auth_info.do"));
        shadowOf(Looper.getMainLooper()).idle();
        tap(settings.findViewById(R.id.rl_quit));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm));
        await(() -> account.server.state().auth(lockId, account.userId) == null);
        assertNotNull(awaitStarted(settings, MainActivity.class));
    }

    @Test
    public void lockIsTransferredToAnotherPhone() {
        // The target user is registered under the phone number typed below.
        String other = account.server.state().registerUser("13900000007", "abc123");
        LockTransferActivity transfer = open(openSettings(), R.id.transfer_lock, LockTransferActivity.class);
        ((EditText) transfer.findViewById(R.id.et_phone)).setText("13900000007");
        tap(transfer.findViewById(R.id.btn_transfer));
        // The owner changes to the other user, a success dialog shows, and its OK returns to the
        // main screen.
        await(() -> other.equals(account.server.state().locks.get(lockId).getString("owner_id")));
        await(() -> "移交成功".equals(dialogMessage()));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnOK));
        assertNotNull(awaitStarted(transfer, MainActivity.class));
    }

    @Test
    public void unlockRecordsAreListedThenPulledFromTheLock() {
        // The server holds one record from an hour ago.
        account.server.state().addOpenRecord(lockId, System.currentTimeMillis() - 3600000L, account.userId, 0, 0);
        // The device holds one more record, which only the update button can fetch.
        device.openBy(2, 5);
        OpenLockRecordActivity records = open(openSettings(), R.id.open_lock_history, OpenLockRecordActivity.class);
        await(() -> records.mRecyclerView.getAdapter().getItemCount() > 0);
        tap(records.mTvUpdateRecord);
        // The update pulls the device's history to the server and empties the device, leaving the
        // seeded record plus the pulled one, two in all.
        await(() -> device.history.isEmpty() && account.server.state().openHistory.size() == 2);
    }

    @Test
    public void unlockRecordsSearchTakesTheDefaultThirtyDays() throws Exception {
        account.server.state().addOpenRecord(lockId, System.currentTimeMillis() - 3600000L, account.userId, 0, 0);
        OpenLockRecordActivity records = open(openSettings(), R.id.open_lock_history, OpenLockRecordActivity.class);
        await(() -> records.mRecyclerView.getAdapter().getItemCount() > 0);
        // only the end date is picked, so the search starts at the default start
        records.mTvEndDate.setText(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()));
        // startSearch is private, so reflection invokes it as the search button would.
        java.lang.reflect.Method search = OpenLockRecordActivity.class.getDeclaredMethod("startSearch");
        search.setAccessible(true);
        search.invoke(records);
        // No range-error dialog appears, so an unset start is not treated as a bad range.
        assertTrue(!records.getString(R.string.error_record_range_tips).equals(dialogMessage()));
        await(() -> records.mRecyclerView.getAdapter().getItemCount() > 0);
    }

    @Test
    public void alarmsAreListed() {
        // One notification of type "03", from ten minutes ago.
        account.server.state().addNotification(lockId, "03", "门未关", System.currentTimeMillis() - 600000L);
        NotificationMsgActivity alarms = open(openSettings(), R.id.read_message, NotificationMsgActivity.class);
        android.support.v7.widget.RecyclerView list = alarms.findViewById(R.id.rv_records);
        await(() -> list.getAdapter().getItemCount() > 0);
    }

    @Test
    public void unlockReminderIsSwitchedOffOnTheLockThenSaved() {
        // Type 21 sends the remind row to the F1s reminder screen.
        account.server.state().locks.get(lockId).put("type", 21);
        F1sRemindSettingActivity remind = open(openSettings(), R.id.remind_layout, F1sRemindSettingActivity.class);
        // the lock's saved config (reminder on) reaches the switch once its reply is in
        await(remind.mUnlockRemind::isChecked);
        // Switching the reminder off sends it to the lock and then saves the config on the server.
        remind.mUnlockRemind.setChecked(false);
        await(() -> "N".equals(account.server.state().voiceConfigs.get(lockId).getString("lock_no_close")));
        // mode 2: the unlock reminder off; the voice stays on
        assertEquals(2, device.audioMode);
        // The voice setting stays on, as "Y".
        assertEquals("Y", account.server.state().voiceConfigs.get(lockId).getString("operation"));
    }

    @Test
    public void tenSecondPressOnDeleteRemovesTheLockFromTheServerOnly() {
        LockSettingActivity settings = openSettings();
        // no deletion runs yet: no deleting indicator
        assertTrue(!loadingTexts().contains("正在删除"));
        View delete = settings.findViewById(R.id.rl_delete);
        long now = android.os.SystemClock.uptimeMillis();
        // Only ACTION_DOWN is dispatched and no ACTION_UP follows, so the press is held while the
        // clock advances.
        delete.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        // At 9900 ms the long-press prompt has not appeared yet.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(9900));
        String prompt = settings.getString(R.string.gesture_dialog_long_press_delete_message);
        assertTrue(!prompt.equals(dialogMessage()));
        // 100 ms more makes 10000 ms, and now the prompt shows.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals(prompt, dialogMessage());
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnOK));
        // Confirming shows the deleting loading text before the server removes the authorisation.
        assertTrue(loadingTexts().contains("正在删除"));
        await(() -> account.server.state().auth(lockId, account.userId) == null);
        assertNotNull(awaitStarted(settings, MainActivity.class));
        // the lock was not asked: it keeps its key
        assertTrue(device.bound);
        assertTrue(!device.received.contains(0x6008));
    }

    /** The lock's firmware as the server lists it, and a newer image published for its hardware. */
    private com.alibaba.fastjson.JSONObject publishNewerFirmware() {
        // The server record copies the device's versions, so the update check compares against
        // what the device reports.
        account.server.state().locks.get(lockId).put("hardware_version", String.valueOf(device.hardwareVersion));
        account.server.state().locks.get(lockId).put("software_version", String.valueOf(device.softwareVersion));
        byte[] image = new byte[700];
        // The fixed seed 7 gives the same 700-byte image on every run.
        new java.util.Random(7).nextBytes(image);
        // Published for type 22 and the device's hardware version as version "300"; the returned
        // JSON's path is the key of the image in the server's files.
        com.alibaba.fastjson.JSONObject firmware = account.server.state().publishFirmware(22, String.valueOf(device.hardwareVersion), "300", image);
        firmware.put("upgrade_way", java.util.Arrays.asList("4", "5"));
        return firmware;
    }

    /** The update screen, as the firmware row of the lock settings leads to it. */
    private FirmwareOtaActivity startUpdate() {
        org.xutils.x.Ext.init(RuntimeEnvironment.getApplication()); // as GoPlusApplication does: the download runs on xUtils
        FirmwareOtaInfoActivity info = open(openSettings(), R.id.myotaview, FirmwareOtaInfoActivity.class);
        // offered once the server's check answers; tapped once the screen's scan for the lock is over
        await(() -> info.findViewById(R.id.rl_update).getVisibility() == View.VISIBLE
                && !cn.lorbevio.locker.bluetooth.BleManager.isScanning());
        // the lock's 0x0102 and the published 300 (0x012C), as the screen formats them
        assertEquals(info.getString(R.string.update_firmware_lead_now_version, "1.0.2"), text(info, R.id.tv_now_version));
        assertEquals(info.getString(R.string.update_firmware_lead_new_version, "1.2.12"), text(info, R.id.tv_new_version));
        // Opens the update screen from the rl_update row.
        return open(info, R.id.rl_update, FirmwareOtaActivity.class);
    }

    private static String text(android.app.Activity screen, int id) {
        // Reads the text of the TextView with that id on the given screen.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String updateStatus(FirmwareOtaActivity ota) {
        // The update screen's status line, compared against the success and failure strings.
        return ((TextView) ota.findViewById(R.id.tv_update_status)).getText().toString();
    }

    @Test
    public void firmwareIsUpdatedOverTheAir() {
        com.alibaba.fastjson.JSONObject firmware = publishNewerFirmware();
        FirmwareOtaActivity ota = startUpdate();
        // The device reports version 300 once the image is in.
        await(() -> device.softwareVersion == 300);
        // 700 bytes go in three packets, each sent once its predecessor is acknowledged
        assertEquals(3, java.util.Collections.frequency(device.received, 0x600D));
        // The device's image equals the server's published file byte for byte.
        org.junit.Assert.assertArrayEquals(account.server.state().files.get(firmware.getString("path")), device.image);
        // Afterwards the server stores "300" as the lock's version and the screen shows success.
        await(() -> "300".equals(account.server.state().locks.get(lockId).getString("software_version")));
        await(() -> ota.getString(R.string.page_update_firmware_status_success).equals(updateStatus(ota)));
    }

    @Test
    public void anUnacknowledgedPacketIsSentAgain() {
        com.alibaba.fastjson.JSONObject firmware = publishNewerFirmware();
        // The device drops the next two 0x600D packets; the count falls with each drop.
        device.lost.put(0x600D, 2);
        startUpdate();
        await(() -> device.softwareVersion == 300);
        // Both drops are used up, each lost packet was sent again, and the image still matches.
        assertEquals(0, (int) device.lost.get(0x600D));
        org.junit.Assert.assertArrayEquals(account.server.state().files.get(firmware.getString("path")), device.image);
    }

    @Test
    public void updateFailsWhenAPacketGoesUnacknowledgedThreeTimes() {
        publishNewerFirmware();
        // Three drops exhaust the resends: the status shows failure, the toast shows, and the
        // version stays at 0x0102.
        device.lost.put(0x600D, 3);
        FirmwareOtaActivity ota = startUpdate();
        await(() -> ota.getString(R.string.page_update_firmware_status_failed).equals(updateStatus(ota)));
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast("升级包发送失败"));
        assertEquals(0, (int) device.lost.get(0x600D));
        assertEquals(0x0102, device.softwareVersion);
    }

    @Test
    public void aFlashWriteErrorFailsTheUpdateWithoutRetrying() {
        publishNewerFirmware();
        // One packet is dropped, and the device is restarted once 0x600C has reached it.
        device.lost.put(0x600D, 1);
        FirmwareOtaActivity ota = startUpdate();
        await(() -> device.received.contains(0x600C));
        device.restart();
        await(() -> ota.getString(R.string.page_update_firmware_status_failed).equals(updateStatus(ota)));
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast("写入Flash出错"));
        // the packet sent again after the loss met the restarted lock, which could not write it
        assertEquals(1, java.util.Collections.frequency(device.received, 0x600D));
    }

    @Test
    public void firmwareFailingItsMd5IsNotSentToTheLock() {
        com.alibaba.fastjson.JSONObject firmware = publishNewerFirmware();
        // Replaces the stored file with a different 700-byte array, so the download no longer
        // matches the published image.
        account.server.state().files.put(firmware.getString("path"), new byte[700]);
        FirmwareOtaActivity ota = startUpdate();
        await(() -> ota.getString(R.string.page_update_firmware_status_failed).equals(updateStatus(ota)));
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast("升级文件错误"));
        // The failed check stops the update before command 0x600C is sent.
        assertTrue(!device.received.contains(0x600C));
    }

    @Test
    public void homeUnlocksTheLock() {
        LockHomeActivity home = openHome();
        // The home shows the door state and the Wi-Fi link once the device's status arrives.
        await(() -> home.getString(R.string.door_open).equals(home.mTvDoorStatus.getText().toString()));
        assertEquals(home.getString(R.string.wifi_lock_connect), home.mTvWifiStatus.getText().toString());
        // The clock-check dialog appears first; the unlock tap follows, and the device counts
        // exactly one unlock.
        await(() -> home.getString(R.string.check_lock_time).equals(dialogMessage()));
        tap(home.mUnlockView);
        await(() -> device.unlockCount == 1);
        // The unlock label changes to the unlocked text after the device answers.
        await(() -> "已开锁".equals(home.mTvUnlock.getText().toString()));
    }

    @Test
    public void homeShowsTheLockStatusWhenItsVersionIsEmpty() {
        // With an empty software version, the home still reaches the clock-check dialog.
        account.server.state().locks.get(lockId).put("software_version", "");
        LockHomeActivity home = openHome();
        await(() -> home.getString(R.string.check_lock_time).equals(dialogMessage()));
    }
}
