package org.litepal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.LitePalSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The LitePal stand-in keeps the resend countdowns the SMS screens store (TimerCounterBean). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LitePalTest {

    public static class Timer extends LitePalSupport {
        private long id;
        private String tag;
        private int desCount;
    }

    private static Timer timer(String tag, int count) {
        Timer t = new Timer();
        t.tag = tag;
        t.desCount = count;
        return t;
    }

    @Test
    public void savesFindsAndDeletesById() {
        LitePal.initialize(RuntimeEnvironment.getApplication());
        Timer first = timer("LoginByShortMsgActivity", 60);
        assertTrue(first.save());
        assertTrue(timer("SafetyVerificationActivity", 120).save());
        assertTrue(first.id > 0);

        Timer found = LitePal.where("tag = ?", "SafetyVerificationActivity").findFirst(Timer.class);
        assertEquals(120, found.desCount);
        found.desCount = 90;
        found.save();
        assertEquals(90, LitePal.where("tag = ?", "SafetyVerificationActivity").findFirst(Timer.class).desCount);
        assertEquals(2, LitePal.where("desCount > ?", "0").find(Timer.class).size());

        assertEquals(1, LitePal.delete(Timer.class, first.id));
        assertNull(LitePal.where("tag = ?", "LoginByShortMsgActivity").findFirst(Timer.class));
    }
}
