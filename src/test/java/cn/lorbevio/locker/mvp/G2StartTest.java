/*
 * Exercises the mvp entry flow under Robolectric with a fresh LockServer per test, started in
 * setUp and stopped in tearDown. LockManager is reset and cleared so no token or lock survives
 * between tests. Tests deliver push notifications through JPushService, or build SplashActivity,
 * LoginActivity or MainActivity, then read the intents Robolectric recorded to see which screen
 * opened next. waitFor and explicit looper idles advance the app's main-thread work and timers
 * while server calls complete. signIn seeds a user and stores its token the way a finished login
 * would, and the last test pairs a SimulatedLock with the server to follow what happens after
 * installation.
 */
package cn.lorbevio.locker.mvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushService;
import cn.lorbevio.base.AppContext;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.mvp.ui.activity.LockInstallCodeActivity;
import cn.lorbevio.locker.mvp.ui.activity.LoginActivity;
import cn.lorbevio.locker.mvp.ui.activity.MainActivity;
import cn.lorbevio.locker.mvp.ui.activity.SplashActivity;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.service.AfterInstallService;
import cn.lorbevio.stub.device.LockFrame;
import cn.lorbevio.stub.device.SimulatedLock;
import cn.lorbevio.stub.server.LockServer;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * G2 START: push → mvp splash → login → devices, against the lock-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class G2StartTest {

    /**
     * Tests read its state() to seed users, locks and tokens, and its calls() log to see which
     * endpoints the app requested.
     */
    private LockServer server;

    @Before
    public void setUp() {
        server = LockServer.start();
        // Both calls run so that no login or lock cached by an earlier test is seen here.
        LockManager.reset();
        LockManager.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls done until it returns true, failing with AssertionError after 10 seconds of wall time.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling runs callbacks posted to the main thread, and the 10 ms sleep gives network
            // threads time to deliver before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Pops the next activity intent the application recorded as started; it returns null once the
     * queue is empty, which the drain loops rely on.
     */
    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void openedPushOpensHome() {
        // Action "07" opened with no process list set goes straight to MainActivity, and the
        // message id must be recorded as opened.
        JPushService.deliverNotificationOpened(RuntimeEnvironment.getApplication(), "m1", "门锁消息", "{\"action\":\"07\"}");
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = nextStarted();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(JPushService.getOpenedMessageIds().contains("m1"));
    }

    @Test
    public void openedPushInTheBackgroundOpensSplash() {
        // A single process entry for the app's package with IMPORTANCE_CACHED makes the app look
        // backgrounded, so the opened push starts SplashActivity instead.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("cn.lorbevio.locker", 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        JPushService.deliverNotificationOpened(RuntimeEnvironment.getApplication(), "m5", "门锁消息", "{\"action\":\"01\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(JPushService.getOpenedMessageIds().contains("m5"));
    }

    @Test
    public void splashWithoutTokenOpensLogin() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // 2.6 s of looper time lets Splash's delayed navigation run; without a token it must
        // choose LoginActivity.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2600));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void loginWithPasswordOpensHome() throws Exception {
        // Registers the user on the server only; LockManager stays empty until the login response
        // stores a token.
        server.state().registerUser("13800138000", "abc123");
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        ((EditText) login.findViewById(R.id.cet_new_login_phone)).setText("13800138000");
        ((EditText) login.findViewById(R.id.cet_pwd)).setText("abc123");
        login.findViewById(R.id.tv_login).performClick();
        waitFor(() -> !LockManager.getToken().isEmpty());
        // The token arrives from the network callback; a further 100 ms of looper time lets the
        // navigation that follows it run before the intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("13800138000", LockManager.getPhone());
    }

    /**
     * Seeds a logged-in state without the login screen. It registers the number with password
     * abc123, asks the server for a token tied to device "phone1", and saves phone, token and user
     * id in LockManager. It returns the user id so tests can add locks to that user.
     */
    private String signIn(String mobile) {
        String userId = server.state().registerUser(mobile, "abc123");
        String token = server.state().signIn(userId, "phone1");
        LockManager.saveLoginInfo(mobile, token, userId);
        return userId;
    }

    @Test
    public void homeListsMyLocksAndOpensTheOnlyOne() throws Exception {
        String userId = signIn("13800138001");
        // A single type-22 lock; with only one, the home is expected to open it straight away.
        server.state().addLock(userId, "L0001", 22, "2", null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        android.support.v7.widget.RecyclerView list = controller.get().findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("L0001", LockManager.getLockByNo("L0001").getLockNo());
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = nextStarted();
        // Skips other started screens, such as the home itself, until LockHomeActivity is found.
        while (opened != null && !opened.getComponent().getClassName().endsWith("LockHomeActivity")) {
            opened = nextStarted();
        }
        assertEquals(cn.lorbevio.locker.mvp.ui.activity.LockHomeActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void expiredTokenLogsOutToLogin() throws Exception {
        signIn("13800138002");
        // Expiring the token on the server makes MainActivity's first request fail. The app must
        // then clear the token locally and route to LoginActivity.
        server.state().expireToken(LockManager.getToken());
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> LockManager.getToken().isEmpty());
        Intent intent = nextStarted();
        while (intent != null && !intent.getComponent().getClassName().equals(LoginActivity.class.getName())) {
            intent = nextStarted();
        }
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void loginAfterWrongPasswordsDemandsTheImageCode() throws Exception {
        server.state().registerUser("13800138003", "abc123");
        // Three stored failures make the server demand an image code even with the right password.
        // The first click gets no token but shows rl_ver_code and fetches system/code_image.
        server.state().failedLogins.put("13800138003", 3);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.cet_new_login_phone)).setText("13800138003");
        ((EditText) login.findViewById(R.id.cet_pwd)).setText("abc123");
        login.findViewById(R.id.tv_login).performClick();
        waitFor(() -> login.findViewById(R.id.rl_ver_code).getVisibility() == View.VISIBLE
                && server.calls().contains("system/code_image"));
        assertTrue(LockManager.getToken().isEmpty());
        // The code the server generated last is typed back, and the second click must then log in.
        String code = server.state().lastImageCode();
        ((EditText) login.findViewById(R.id.et_ver_code)).setText(code);
        login.findViewById(R.id.tv_login).performClick();
        waitFor(() -> !LockManager.getToken().isEmpty());
    }

    @Test
    public void splashChecksTheTokenThenOpensHome() throws Exception {
        signIn("13800138004");
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Waiting for token_check.do first shows Splash checked the stored token with the server
        // before its delayed start of MainActivity.
        waitFor(() -> server.calls().contains("common/user/token_check.do"));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2600));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void receivedLogoutPushSignsOut() throws Exception {
        signIn("13800138005");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Action "17" received, not opened, while MainActivity runs must sign out: token cleared,
        // push alias removed, and LoginActivity started with the notification text as logout_msg.
        JPushService.deliverNotificationReceived(RuntimeEnvironment.getApplication(), "m2", "你的帐户在其他设备上登录", "{\"action\":\"17\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LockManager.getToken().isEmpty());
        assertNull(JPushService.getAlias());
        Intent intent = nextStarted();
        while (intent != null && !intent.getComponent().getClassName().equals(LoginActivity.class.getName())) {
            intent = nextStarted();
        }
        assertEquals("你的帐户在其他设备上登录", intent.getStringExtra("logout_msg"));
    }

    @Test
    public void tokenIsPolledEveryThirtySeconds() throws Exception {
        signIn("13800138006");
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Splash with a token starts CommonService, but Robolectric only records the start, so the
        // test creates the service and posts LoginChangeEvent(true) itself.
        assertEquals(cn.lorbevio.locker.service.CommonService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        Robolectric.buildService(cn.lorbevio.locker.service.CommonService.class).create();
        org.greenrobot.eventbus.EventBus.getDefault().post(new cn.lorbevio.locker.event.LoginChangeEvent(true));
        // Counts token checks before advancing 30 s of looper time; exactly one more must arrive,
        // so a count of 1 must become 2.
        int before = java.util.Collections.frequency(server.calls(), "common/user/token_check.do");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        waitFor(() -> java.util.Collections.frequency(server.calls(), "common/user/token_check.do") == before + 1);
    }

    /**
     * Drains started intents until one names className and returns it, or null once the queue runs
     * out; intents passed over are discarded.
     */
    private Intent nextStartedOf(String className) {
        Intent intent = nextStarted();
        while (intent != null && !intent.getComponent().getClassName().equals(className)) {
            intent = nextStarted();
        }
        return intent;
    }

    @Test
    public void homeOpensTheDefaultOfSeveralLocks() throws Exception {
        String userId = signIn("13800138007");
        server.state().addLock(userId, "L0010", 22, "2", null);
        // Of two locks, only the second is marked default in its server auth record. MainActivity
        // must open LockHomeActivity with L0011 as the current lock, though L0010 was added first.
        String defaultId = server.state().addLock(userId, "L0011", 22, "2", null);
        server.state().auth(defaultId, userId).put("default_flag", "Y");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        android.support.v7.widget.RecyclerView list = controller.get().findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertTrue(nextStartedOf(cn.lorbevio.locker.mvp.ui.activity.LockHomeActivity.class.getName()) != null);
        assertEquals("L0011", LockManager.getCurrentLock().getLockNo());
    }

    @Test
    public void homePollsTheLockListEveryThirtySeconds() throws Exception {
        String userId = signIn("13800138008");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        android.support.v7.widget.RecyclerView list = controller.get().findViewById(R.id.recycler_view);
        // The first lock/list.do returns no locks. The lock added afterwards can only appear after
        // 30 s of looper time triggers the next poll.
        waitFor(() -> server.calls().contains("lock/list.do"));
        server.state().addLock(userId, "L0020", 22, "2", null);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void openedMemberPushShowsTheLockMembers() throws Exception {
        String userId = signIn("13800138009");
        String lockId = server.state().addLock(userId, "L0030", 22, "2", null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> LockManager.getLockByNo("L0030") != null);
        // Action "10" carries the lock id in locker_index. Waiting until the lock is in
        // LockManager first lets the push resolve it, which must make it the current lock before
        // LockMemberActivity opens.
        JPushService.deliverNotificationOpened(RuntimeEnvironment.getApplication(), "m3", "新成员", "{\"action\":\"10\",\"locker_index\":\"" + lockId + "\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(nextStartedOf(cn.lorbevio.locker.mvp.ui.activity.LockMemberActivity.class.getName()) != null);
        assertEquals(lockId, LockManager.getCurrentLock().getLockId());
    }

    @Test
    public void receivedPushForTheCurrentLockAsksThenGoesHome() throws Exception {
        signIn("13800138010");
        Robolectric.buildActivity(MainActivity.class).setup();
        // A bare Lock with only id 77 is made current, so the push's locker_index matches the
        // current lock.
        Lock lock = new Lock();
        lock.setLock_id("77");
        LockManager.setCurrentLock(lock);
        JPushService.deliverNotificationReceived(RuntimeEnvironment.getApplication(), "m4", "门已打开", "{\"action\":\"07\",\"locker_index\":\"77\"}");
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("门已打开", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // Drains intents queued so far, so the one read after the OK click is the screen that
        // click started.
        while (nextStarted() != null) {
        }
        dialog.findViewById(R.id.btnOK).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void afterInstallTheLockGetsItsClockAndFunctionPassword() throws Exception {
        String userId = signIn("13800138011");
        // A bound device whose clock runs an hour behind (-3600000 ms). The test passes when the
        // offset comes back under 5 s and the function password is set.
        SimulatedLock device = new SimulatedLock("10.9.9.1", "AA:BB:CC:DD:EE:F1", 22);
        device.bound = true;
        device.clockOffsetMillis = -3600000L;
        Lock lock = new Lock();
        lock.setLock_no(device.lockNo);
        // The lock is registered on the server with the device's key and saved in LockManager with
        // MAC and type before the device attaches, so the app can find and address it.
        lock.setLock_id(server.state().addLock(userId, device.lockNo, 22, device.key));
        lock.setMac(device.mac);
        lock.setType((short) 22);
        LockManager.saveLock(lock);
        device.attach();
        try {
            // func_pwd_command as lock/add.do hands it over: the lock's SET_FUNCTION_PWD command, signed with its key
            String command = java.util.Base64.getEncoder().encodeToString(LockFrame.command(device.lockNo, device.key,
                    LockFrame.SET_FUNCTION_PWD, LockFrame.concat(new byte[]{6}, "246810".getBytes())));
            Intent install = new Intent(RuntimeEnvironment.getApplication(), LockInstallCodeActivity.class)
                    .putExtra("lock_no", device.lockNo).putExtra("type", 22).putExtra("mac", device.mac);
            LockInstallCodeActivity code = Robolectric.buildActivity(LockInstallCodeActivity.class, install).setup().get();
            // The install screen gets number, type and MAC as plain extras. Clicking done with no
            // project password only shows the hint toast, so onKeyReady then hands over the lock
            // and encoded command directly.
            assertEquals(code.getString(R.string.install_code_title), ((TextView) code.findViewById(R.id.tv_title)).getText().toString());
            code.findViewById(R.id.iv_done).performClick();
            assertEquals(code.getString(R.string.input_project_pwd_hint), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            code.onKeyReady(lock, command);
            // AfterInstallService is built from the intent the install screen started and given
            // start id 1.
            Robolectric.buildService(AfterInstallService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                    .create().startCommand(0, 1);
            // the lock advertises every 200 ms of looper time
            for (int i = 0; i < 400 && !server.calls().contains("lock/power_his_upload.do"); i++) {
                // At most 400 steps of 50 ms looper time (20 s in all), with short real sleeps,
                // stopping once power_his_upload.do reaches the server.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
                Thread.sleep(5);
            }
            assertTrue(server.calls().contains("lock/power_his_upload.do"));
            assertEquals("246810", device.functionPassword);
            assertTrue(Math.abs(device.clockOffsetMillis) < 5000);
        } finally {
            // Detaching in finally keeps the device from staying attached after a failed
            // assertion.
            device.detach();
        }
    }
}
