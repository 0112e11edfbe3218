package cn.lorbevio.locker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.setting.AddressData;
import cn.lorbevio.stub.server.LockServer;

import com.alibaba.fastjson.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * What the G1 start tests share: one lock-server stand-in for the whole run, waiting for replies,
 * and opening the screen the app asked for. The app reads the host setting once, when its URL
 * tables (BuildConfig, network/Urls, api/ApiUrls) load; so the G1 test classes run in a sandbox
 * of their own (@Config(instrumentedPackages = G1Start.SANDBOX), a package no class is in, so that
 * nothing more is instrumented: the server keeps the real clock) and load the tables right after
 * starting the server.
 */
public class G1Start {

    public static final String SANDBOX = "cn.lorbevio.locker.g1.sandbox";

    public static final LockServer SERVER = startServer();

    private static LockServer startServer() {
        LockServer server = LockServer.start();
        if (!ApiUrls.HOST.equals(server.baseUrl()) || !Urls.LOGIN.startsWith(server.baseUrl())) {
            throw new IllegalStateException("the app read another lock.server before: " + ApiUrls.HOST);
        }
        return server;
    }

    private static int nextPhone = (int) (System.nanoTime() % 90000000L);

    /** A new registered user's phone (password "123456"). */
    public static synchronized String newUser() {
        String phone = "139" + String.format("%08d", ++nextPhone);
        SERVER.state().registerUser(phone, "123456");
        return phone;
    }

    public static String userId(String phone) {
        return SERVER.state().userByMobile(phone).getString("user_id");
    }

    /** Logs the user in as the login screen would, and waits for the reply. */
    public static void logIn(String phone) throws Exception {
        final boolean[] done = new boolean[1];
        AccountManager.login(phone, "123456", new AccountManager.LoginCallback() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFailure(String msg) {
                throw new AssertionError(msg);
            }
        });
        waitFor(() -> done[0]);
    }

    /**
     * A new app for the region tables: the sandbox keeps AddressData's statics from earlier tests,
     * while each test has a new cache dir, into which AddressData's first load copies address.sqlite.
     */
    public static void newAddressData() throws Exception {
        Field inited = AddressData.class.getDeclaredField("inited");
        inited.setAccessible(true);
        inited.set(null, false);
    }

    /** Gives the user a key to a new lock of that type, valid from start to end. */
    public static JSONObject addKey(String phone, String lockNo, int type, long start, long end) {
        String lockId = SERVER.state().addLock(userId(phone), lockNo, type, null);
        for (JSONObject auth : SERVER.state().auths) {
            if (lockId.equals(auth.getString("lock_id"))) {
                auth.put("auth_time_start", start);
                auth.put("auth_time_end", end);
                return auth;
            }
        }
        throw new IllegalStateException();
    }

    public static JSONObject addValidKey(String phone, String lockNo, int type) {
        long now = System.currentTimeMillis();
        return addKey(phone, lockNo, type, now - 3600000L, now + 30L * 24 * 3600000L);
    }

    /** Runs the main looper (and the clock, by step) until done holds, for at most 10 s. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!settled(done)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The server's threads write its state while a test reads it: a read that meets a write retries. */
    private static boolean settled(Callable<Boolean> done) throws Exception {
        try {
            return done.call();
        } catch (java.util.ConcurrentModificationException e) {
            return false;
        }
    }

    /** The activity the app started last-but-unopened, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the app to start an activity of that class and opens it. */
    public static <T extends Activity> T open(final Class<T> cls) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent intent;
                while ((intent = nextStarted()) != null) {
                    if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                        found[0] = intent;
                    }
                }
                return found[0] != null;
            }
        });
        return Robolectric.buildActivity(cls, found[0]).setup().get();
    }

    /** Lets the screens' bindService reach a BleService, as the app's own service would answer. */
    public static void bindBleService() {
        Application app = RuntimeEnvironment.getApplication();
        BleService service = Robolectric.buildService(BleService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), service.onBind(new Intent()));
    }
}
