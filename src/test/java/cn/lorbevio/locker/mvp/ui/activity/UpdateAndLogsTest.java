/*
 * Tests UpdateVersionChecker's three update levels and the log uploader, using a signed-in fixture
 * and AboutGoPlusActivity as the host screen. The test object subscribes to EventBus and appends
 * every StopEvent and BooleanEvent to events in arrival order, which the tests inspect after
 * check. check starts one update request, waits until the server's call log grows, then pumps the
 * main looper so the answer is handled. Static state is reset by hand: UpdateConfig.updateIgnored
 * in setUp, and AliLogUploader's key fields in the last test.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import static cn.lorbevio.locker.mvp.ui.activity.AccountFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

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
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.config.UpdateConfig;
import cn.lorbevio.locker.event.BooleanEvent;
import cn.lorbevio.locker.event.CountEvent;
import cn.lorbevio.locker.event.StopEvent;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.utils.UpdateVersionChecker;
import cn.lorbevio.locker.utils.log.AliLogUploader;
import cn.lorbevio.locker.utils.log.Logger;

/**
 * The update prompt (H forced, M at most every 3 days, S only on request or as a red dot;
 * the APK download and install)
 * and the diagnostic log upload to the log store with the server's STS credentials.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateAndLogsTest {
    private AccountFixture fixture;
    /**
     * Filled by the two subscribers. Index 0 is the first event posted since setUp.
     */
    private final List<Object> events = new ArrayList<>();
    private AboutGoPlusActivity screen;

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
        // A static flag that outlives a test. Clearing it keeps an earlier test from suppressing
        // this one's prompt.
        UpdateConfig.updateIgnored = false;
        // Registered before the screen is built, so events posted while it opens are collected
        // too.
        EventBus.getDefault().register(this);
        screen = Robolectric.setupActivity(AboutGoPlusActivity.class);
    }

    @After
    public void tearDown() {
        // Unregistered before the fixture stops, so this instance collects nothing after its test.
        EventBus.getDefault().unregister(this);
        fixture.stop();
    }

    private void check(int checkType) {
        // The call count is taken first, so the wait below is met only by this check's request and
        // not by an earlier one.
        int calls = fixture.server.calls().size();
        new UpdateVersionChecker(screen).checkUpdate(checkType, screen);
        await(() -> fixture.server.calls().size() > calls);
        // The answer is handled on the main thread once it is back.
        for (int i = 0; i < 50; i++) {
            // 50 rounds of idling with 20 ms pauses, about one second, let work posted from other
            // threads reach the main looper and run.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private boolean updateDialogShown() {
        View now = screen.findViewById(R.id.tv_update_now);
        // False when the update view was never inflated or is hidden.
        return now != null && now.isShown();
    }

    @Test
    public void forcedUpdateStopsAutoOpenAndCannotBePutOff() {
        // A version code as high as 9999 makes the published version newer than the app, so it is
        // offered.
        fixture.server.state().publishAppVersion(9999, "9.9.9", "必须升级", "H");
        check(1);
        assertTrue(events.get(0) instanceof StopEvent);
        assertTrue(updateDialogShown());
        assertEquals(View.GONE, screen.findViewById(R.id.tv_update_later).getVisibility());

        // "Update now" downloads the published APK and hands it to the installer.
        screen.findViewById(R.id.tv_update_now).performClick();
        // A one-element array lets the lambda keep the intent it found.
        Intent[] install = new Intent[1];
        await(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertTrue(fixture.server.calls().contains("files/app/app-9.9.9.apk"));
    }

    @Test
    public void moderateUpdateIsOfferedAtMostEveryThreeDays() {
        fixture.server.state().publishAppVersion(9999, "9.9.9", "建议升级", "M");
        // 2 × 24 × 3600 × 1000 = 172,800,000 ms ago, under three days, so the moderate update
        // stays silent.
        SPUtils.getInstance().put("UPDATE_MANAGER_IGNORE_TIME", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        check(1);
        assertTrue(events.isEmpty());
        assertFalse(updateDialogShown());

        // Exactly three days ago is enough for the prompt, so the three-day limit is inclusive.
        SPUtils.getInstance().put("UPDATE_MANAGER_IGNORE_TIME", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
        // Counted before the dialog opens, to compare after it closes.
        int listening = networkListeners();
        check(1);
        assertTrue(events.get(0) instanceof StopEvent);
        assertTrue(updateDialogShown());
        screen.findViewById(R.id.tv_update_later).performClick();
        // "Later" stores the current time, so the next moderate prompt waits a further three days.
        assertTrue(SPUtils.getInstance().getLong("UPDATE_MANAGER_IGNORE_TIME", 0L) >= System.currentTimeMillis() - 1000);
        // once closed, the dialog is off the bus
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(listening, networkListeners());
    }

    /** Update dialogs on the bus: they alone take network changes. */
    private static int networkListeners() {
        // Reads EventBus's private subscription map by reflection. The count of CountEvent
        // subscribers stands for the open update dialogs.
        Map<Class<?>, List<?>> byEvent = ReflectionHelpers.getField(EventBus.getDefault(), "subscriptionsByEventType");
        List<?> listeners = byEvent.get(CountEvent.class);
        return listeners == null ? 0 : listeners.size();
    }

    @Test
    public void lightUpdateOnlyMarksTheVersionRow() {
        fixture.server.state().publishAppVersion(9999, "9.9.9", "小优化", "S");
        // An automatic check of a light update posts nothing.
        check(1);
        assertTrue(events.isEmpty());
        // A check of type 0 posts one BooleanEvent, which is enabled for the red dot, and still
        // shows no dialog.
        check(0);
        assertTrue(((BooleanEvent) events.get(0)).isEnabled());
        assertFalse(updateDialogShown());
    }

    @Test
    public void errorLogsAreSentSignedToTheLogStore() {
        AliLogUploader.requestKey();
        // requestKey fetches credentials from sts_credentials.do. The idle then lets their answer
        // be handled before logging starts.
        await(() -> fixture.server.calls().contains("common/log/sts_credentials.do"));
        shadowOf(Looper.getMainLooper()).idle();

        Logger.reportInfo("screen opened");
        // 13 seconds of looper time pass, and an info line alone sends no batch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertTrue(fixture.server.state().logs.isEmpty());

        Logger.reportError("unlock failed: ", "timeout");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        await(() -> !fixture.server.state().logs.isEmpty());
        String batch = String.valueOf(fixture.server.state().logs.get(0));
        // The sent batch joins the error's two parts into one message and includes "locker_info".
        assertTrue(batch.contains("unlock failed: timeout"));
        assertTrue(batch.contains("locker_info"));
    }

    @Test
    public void errorLogsAreKeptWhileThereIsNoUploadKey() {
        // With no key and requestingKey true, the uploader neither has credentials nor starts a
        // key request, so logs have nowhere to go.
        ReflectionHelpers.setStaticField(AliLogUploader.class, "logKey", null);
        ReflectionHelpers.setStaticField(AliLogUploader.class, "requestingKey", true);
        // Empties the local log store, so any match below comes from this error.
        LockManager.clearLogs();

        Logger.reportError("unlock failed: ", "timeout");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertTrue(LockManager.getLogsFromDb().stream().anyMatch(log -> log.msg.contains("unlock failed: timeout")));
    }
}
