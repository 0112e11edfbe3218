package cn.lorbevio.locker.mvp.ui.activity;

import static cn.lorbevio.locker.mvp.ui.activity.AccountFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushService;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.utils.log.model.LogBean;

import java.time.Duration;
import java.util.Collections;

/**
 * What the main screen sets up when it opens: G2A-19 push resumed if it was stopped, under the
 * signed-in user's id as alias, and G2A-20 the log-store credentials asked for, then the logs a
 * failed upload stored sent 5 s later.
 */
@RunWith(RobolectricTestRunner.class)
public class MainStartTest {
    private AccountFixture fixture;

    @Before
    public void setUp() {
        fixture = AccountFixture.signedIn();
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    @Test
    public void mainScreenResumesPushAndSendsStoredLogs() throws InterruptedException {
        JPushInterface.stopPush(RuntimeEnvironment.getApplication());
        LockManager.clearLogs();
        LockManager.saveLogs(Collections.singletonList(new LogBean("BLE_LOCK", "12:00:00.000", "unlock failed: timeout", true)));
        Robolectric.setupActivity(MainActivity.class);

        assertFalse(JPushInterface.isPushStopped(RuntimeEnvironment.getApplication()));
        assertEquals(fixture.userId, JPushService.getAlias());
        await(() -> fixture.server.calls().contains("common/log/sts_credentials.do"));
        // The credentials come back on the main thread in real time, the upload is posted 5 s on.
        for (int second = 0; second < 5; second++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        await(() -> !fixture.server.state().logs.isEmpty());
        assertTrue(String.valueOf(fixture.server.state().logs.get(0)).contains("unlock failed: timeout"));
        await(() -> LockManager.getLogsFromDb().isEmpty());
    }
}
