package cn.lorbevio.locker.mvp.ui.activity;

import static cn.lorbevio.locker.mvp.ui.activity.AccountFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushService;

/**
 * What the main screen sets up when it opens: push resumed if it was stopped, under the
 * signed-in user's id as alias, and the log-store credentials asked for.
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
    public void mainScreenResumesPushAndAsksForLogCredentials() {
        JPushInterface.stopPush(RuntimeEnvironment.getApplication());
        Robolectric.setupActivity(MainActivity.class);

        assertFalse(JPushInterface.isPushStopped(RuntimeEnvironment.getApplication()));
        assertEquals(fixture.userId, JPushService.getAlias());
        await(() -> fixture.server.calls().contains("common/log/sts_credentials.do"));
    }
}
