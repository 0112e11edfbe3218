package cn.lorbevio.locker.mvp.ui.activity;

import static cn.lorbevio.locker.mvp.ui.activity.AccountFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.blankj.utilcode.util.SPUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.config.UpdateConfig;
import cn.lorbevio.locker.event.BooleanEvent;
import cn.lorbevio.locker.event.StopEvent;
import cn.lorbevio.locker.mvp.ui.fragment.MineFragment;
import cn.lorbevio.locker.utils.log.AliLogUploader;
import cn.lorbevio.locker.utils.log.Logger;

/**
 * G2A-18 the update prompt where the program checks: H forced over the main screen, M on the login
 * screen at most every 3 days, S only as a red dot on Mine (the manual check: AppScreensTest); the
 * APK download and install
 * and G2A-20 the diagnostic log upload to the log store with the server's STS credentials.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateAndLogsTest {
    private AccountFixture fixture;
    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void onStop(StopEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onRemind(BooleanEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        fixture = AccountFixture.signedIn();
        UpdateConfig.updateIgnored = false;
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        fixture.stop();
    }

    private int versionChecks() {
        return Collections.frequency(fixture.server.calls(), "system/app/latest_version");
    }

    /** Lets the answers that are back be handled on the main thread (about 1 s). */
    private static void settle() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Opens the screen, which checks for a new version, and waits for the answer. */
    private <T extends Activity> T open(Class<T> screen) {
        int checks = versionChecks();
        T activity = Robolectric.setupActivity(screen);
        await(() -> versionChecks() > checks);
        settle();
        return activity;
    }

    private static boolean updateDialogShown(Activity screen) {
        View now = screen.findViewById(R.id.tv_update_now);
        return now != null && now.isShown();
    }

    @Test
    public void forcedUpdateIsShownOverTheMainScreenAndCannotBePutOff() {
        fixture.server.state().publishAppVersion(9999, "9.9.9", "必须升级", "H");
        MainActivity main = open(MainActivity.class);
        assertTrue(events.stream().anyMatch(e -> e instanceof StopEvent));
        assertTrue(updateDialogShown(main));
        assertEquals(View.GONE, main.findViewById(R.id.tv_update_later).getVisibility());

        // "Update now" downloads the published APK and hands it to the installer.
        main.findViewById(R.id.tv_update_now).performClick();
        Intent[] install = new Intent[1];
        await(() -> {
            for (Intent next = shadowOf(main).getNextStartedActivity(); next != null; next = shadowOf(main).getNextStartedActivity()) {
                if (Intent.ACTION_VIEW.equals(next.getAction())) {
                    install[0] = next;
                }
            }
            return install[0] != null;
        });
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertTrue(fixture.server.calls().contains("files/app/app-9.9.9.apk"));
    }

    @Test
    public void moderateUpdateIsOfferedOnTheLoginScreenAtMostEveryThreeDays() {
        fixture.server.state().publishAppVersion(9999, "9.9.9", "建议升级", "M");
        SPUtils.getInstance().put("UPDATE_MANAGER_IGNORE_TIME", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        LoginActivity login = open(LoginActivity.class);
        assertTrue(events.isEmpty());
        assertFalse(updateDialogShown(login));
        com.blankj.utilcode.util.ActivityUtils.finishAllActivities();

        SPUtils.getInstance().put("UPDATE_MANAGER_IGNORE_TIME", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
        login = open(LoginActivity.class);
        assertTrue(events.get(0) instanceof StopEvent);
        assertTrue(updateDialogShown(login));
        login.findViewById(R.id.tv_update_later).performClick();
        assertTrue(SPUtils.getInstance().getLong("UPDATE_MANAGER_IGNORE_TIME", 0L) >= System.currentTimeMillis() - 1000);
    }

    @Test
    public void lightUpdateOnlyMarksTheVersionRowOfMine() {
        fixture.server.state().publishAppVersion(9999, "9.9.9", "小优化", "S");
        LoginActivity login = open(LoginActivity.class);
        assertTrue(events.isEmpty());
        assertFalse(updateDialogShown(login));

        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        MineFragment mine = new MineFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mine).commitNow();
        View remindDot = ((ViewGroup) mine.getView().findViewById(R.id.csivAboutVersion)).getChildAt(2);
        await(() -> remindDot.getVisibility() == View.VISIBLE);
        assertTrue(((BooleanEvent) events.get(0)).isEnabled());
        assertFalse(updateDialogShown(host));
    }

    @Test
    public void errorLogsAreSentSignedToTheLogStore() {
        AliLogUploader.requestKey();
        await(() -> fixture.server.calls().contains("common/log/sts_credentials.do"));
        shadowOf(Looper.getMainLooper()).idle();

        Logger.reportInfo("screen opened");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertTrue(fixture.server.state().logs.isEmpty());

        Logger.reportError("unlock failed: ", "timeout");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        await(() -> !fixture.server.state().logs.isEmpty());
        String batch = String.valueOf(fixture.server.state().logs.get(0));
        assertTrue(batch.contains("unlock failed: timeout"));
        assertTrue(batch.contains("locker_info"));
    }
}
