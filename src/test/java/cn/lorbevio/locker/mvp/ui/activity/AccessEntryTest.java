/*
 * Drives the lock home screen under Robolectric with an AccessFixture that makes the signed-in
 * user owner of one lock of a given type. Each test builds its own fixture, opens LockHomeActivity
 * and taps its tiles. As owner, each tile must start its list screen. As a member, the card tile
 * is hidden, and a member whose validity window has passed gets a dialog instead of a new screen.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import static cn.lorbevio.locker.mvp.ui.activity.AccessFixture.open;
import static cn.lorbevio.locker.mvp.ui.activity.AccessFixture.started;
import static cn.lorbevio.locker.mvp.ui.activity.AccountFixture.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.locker.R;

/** The lock home's tiles that open the G2 ACCESS screens: who sees them, and the member's validity window. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class AccessEntryTest {

    /**
     * Each test assigns this with the lock type it needs, before anything else, because tearDown
     * calls stop on it.
     */
    private AccessFixture fixture;

    @After
    public void tearDown() {
        fixture.stop();
    }

    @Test
    public void ownerTilesOpenMembersPasswordsFingerprintsAndCards() {
        fixture = new AccessFixture(22);
        LockHomeActivity home = open(LockHomeActivity.class);
        tap(home.mTvMember);
        // started idles the looper and drains the home's started intents until one for this class
        // appears, so each tile is checked before the next tap.
        started(home, LockMemberActivity.class);
        tap(home.mTvPwd);
        started(home, PwdListActivity.class);
        tap(home.mTvFinger);
        started(home, FingerListActivity.class);
        tap(home.mTvCard);
        started(home, DoorCardListActivity.class);
    }

    @Test
    public void memberSeesNoCardTile() {
        fixture = new AccessFixture(22);
        fixture.member("13900000011", 0, 0);
        // signInAs switches the signed-in user and rewrites the saved current lock's auth fields
        // to a member's, so the home reads the lock as a member's.
        fixture.signInAs("13900000011");
        LockHomeActivity home = open(LockHomeActivity.class);
        assertEquals(View.GONE, home.mTvCard.getVisibility());
    }

    @Test
    public void memberOutsideTheValidityWindowOfAType64LockIsStopped() {
        fixture = new AccessFixture(64);
        long now = System.currentTimeMillis();
        // The window runs from two hours ago (now minus 7,200,000 ms) to one hour ago (now minus
        // 3,600,000 ms), so now falls after its end. The server's member record and the locally
        // saved lock get the same window.
        fixture.member("13900000012", now - 7200000, now - 3600000);
        fixture.signInAs("13900000012");
        fixture.lock.setAuth_time_start(now - 7200000);
        fixture.lock.setAuth_time_end(now - 3600000);
        // The lock's clock is in step: the home asks for no time sync over the expiry notice.
        fixture.account.server.state().locks.get(fixture.lockId).put("aline_time_status", "Y");
        LockHomeActivity home = open(LockHomeActivity.class);
        tap(home.mTvPwd);
        // No screen is started, so the latest dialog must be the expiry notice; its message view
        // is found by id to compare the text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(home.getString(R.string.auth_time_invalid), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // Null from the started-activity queue shows that the password list never opened.
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
