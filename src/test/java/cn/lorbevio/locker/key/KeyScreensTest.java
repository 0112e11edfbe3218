/*
 * Tests the key list fragment, the key details screen with rename and delete, and the give-a-key
 * screen. Each test checks what a screen sent by reading the locks and auths records of the stub
 * SERVER. Before each test, ownerWithLock makes a new owner with one valid key, logs in and waits
 * until KeyManager holds that key, so every screen can look it up by lockId. Screens get their
 * arguments in a Bundle under "extra", built by withExtra. Most checks poll with G1Start.waitFor
 * because the screens talk to the server asynchronously.
 */
package cn.lorbevio.locker.key;

import static cn.lorbevio.locker.G1Start.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorbevio.base.widget.SwitchButton;
import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.locker.UnlockActivity;
import cn.lorbevio.locker.setting.AppSettingConstant;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** My keys, key details (rename, delete), give a key. */
@RunWith(RobolectricTestRunner.class)
public class KeyScreensTest {

    /**
     * Phone number of the fresh owner, also used to log in.
     */
    private String owner;
    /**
     * The lock_id the server assigned to the owner's key; KeyManager and the auth records are
     * looked up by it.
     */
    private String lockId;

    @Before
    public void ownerWithLock() throws Exception {
        owner = G1Start.newUser();
        lockId = G1Start.addValidKey(owner, "10.8." + (System.nanoTime() % 200) + ".1", 1).getString("lock_id");
        G1Start.logIn(owner);
        KeyManager.getInstance().refreshKeys();
        // The key list loads asynchronously, so this waits until the key for lockId is present.
        G1Start.waitFor(() -> KeyManager.getInstance().getKey(lockId) != null);
    }

    private static Intent withExtra(Bundle extra) {
        return new Intent().putExtra("extra", extra);
    }

    @Test
    public void keyListShowsMyLockAndOpensUnlock() throws Exception {
        // KeyFragment is hosted in the content view of a bare AppCompatActivity, and commitNow
        // attaches it synchronously so its list can be found at once.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new KeyFragment()).commitNow();
        ListView list = host.findViewById(R.id.list);
        // The list fills only after the keys load.
        G1Start.waitFor(() -> list.getAdapter().getCount() == 1);
        String name = SERVER.state().locks.get(lockId).getString("name");
        // Row 0 is built straight from the adapter, so no layout pass is needed.
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals(name, ((TextView) row.findViewById(R.id.locker_name)).getText().toString());
        // the key's type and how long it stays valid
        String type = ((TextView) row.findViewById(R.id.key_type)).getText().toString();
        // The displayed text is the assertion message, so a failure shows what was actually on the
        // row.
        assertTrue(type, type.startsWith("户主 ") && type.contains("剩余"));
        row.findViewById(R.id.key_ll).performClick();
        // Tapping the row's key area starts UnlockActivity, whose extra bundle carries the key's
        // id as PARAM_KEY_ID.
        Intent unlock = G1Start.nextStarted();
        assertEquals(UnlockActivity.class.getName(), unlock.getComponent().getClassName());
        assertEquals(KeyManager.getInstance().getKey(lockId).getKeyId(), unlock.getBundleExtra("extra").getString("PARAM_KEY_ID"));
    }

    @Test
    public void detailsRenameAndTakeBackAMembersKey() throws Exception {
        String member = G1Start.newUser();
        String memberId = G1Start.userId(member);
        long now = System.currentTimeMillis();
        // Gives the member a one-day authorization (86400000 ms) on the owner's lock, directly on
        // the server.
        SERVER.state().addMember(lockId, memberId, false, now, now + 86400000L);
        Bundle extra = new Bundle();
        extra.putString("LOCKER_ID", lockId);
        // KEY_ID and ID both carry the member's user id, and LOCK_MOBILE carries the phone number
        // that the details screen shows.
        extra.putString("KEY_ID", memberId);
        extra.putString("ID", memberId);
        extra.putString("LOCK_MOBILE", member);
        extra.putLong("KEY_TIME", now);
        extra.putLong("KEY_END_TIME", now + 86400000L);
        extra.putString("KeyDetailsActivity.SOURCE_KEY_ID", lockId);
        KeyDetailsActivity details = Robolectric.buildActivity(KeyDetailsActivity.class, withExtra(extra)).setup().get();
        assertEquals(member, ((TextView) details.findViewById(R.id.phone)).getText().toString());

        details.findViewById(R.id.name_key_details).performClick();
        // The name row opens the rename screen, which G1Start.open picks up as the next started
        // activity.
        KeyDetailsChangeNameActivity rename = G1Start.open(KeyDetailsChangeNameActivity.class);
        ((EditText) rename.findViewById(R.id.changename)).setText("Dave");
        rename.findViewById(R.id.submit).performClick();
        // The new name is stored as remark_user_name on the server authorization, and the rename
        // screen returns it as REMARK_USER_NAME in its result intent.
        G1Start.waitFor(() -> "Dave".equals(SERVER.state().auth(lockId, memberId).getString("remark_user_name")));
        G1Start.waitFor(rename::isFinishing);
        assertEquals("Dave", shadowOf(rename).getResultIntent().getStringExtra("REMARK_USER_NAME"));

        details.findViewById(R.id.delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        G1Start.waitFor(() -> SERVER.state().auth(lockId, memberId) == null);
    }

    @Test
    public void givesAOneDayManagerKey() throws Exception {
        String friend = G1Start.newUser();
        Bundle extra = new Bundle();
        extra.putString(KeyDistributeActivity.LOCKER_ID, lockId);
        extra.putInt(KeyDistributeActivity.TYPE, 1);
        extra.putString(KeyDistributeActivity.SOURCE_KEY_ID, lockId);
        KeyDistributeActivity give = Robolectric.buildActivity(KeyDistributeActivity.class, withExtra(extra)).setup().get();
        ((EditText) give.findViewById(R.id.phone)).setText(friend);
        // one_day selects a one-day window, and turning the manager switch on is recorded on the
        // server as allow_auth "Y".
        give.findViewById(R.id.one_day).performClick();
        ((SwitchButton) give.findViewById(R.id.enable_manager)).setChecked(true);
        // Read just before submit, so the start the screen sends must not be later than this.
        long before = System.currentTimeMillis();
        give.findViewById(R.id.submit).performClick();
        G1Start.waitFor(() -> SERVER.state().auth(lockId, G1Start.userId(friend)) != null);
        JSONObject auth = SERVER.state().auth(lockId, G1Start.userId(friend));
        // The length is in minutes despite the name: one day is 86400000 ms, and dividing by 60000
        // gives 1440, which is 24 * 60.
        long days = (auth.getLongValue("auth_time_end") - auth.getLongValue("auth_time_start")) / 60000L;
        assertEquals(24 * 60, days);
        assertTrue(auth.getLongValue("auth_time_start") <= before);
        assertEquals("Y", auth.getString("allow_auth"));
    }

    /** With the time limit switched off the key is given without an end date. */
    @Test
    public void givesAKeyWithoutTimeLimit() throws Exception {
        String friend = G1Start.newUser();
        Bundle extra = new Bundle();
        extra.putString(KeyDistributeActivity.LOCKER_ID, lockId);
        extra.putString(KeyDistributeActivity.SOURCE_KEY_ID, lockId);
        KeyDistributeActivity give = Robolectric.buildActivity(KeyDistributeActivity.class, withExtra(extra)).setup().get();
        ((EditText) give.findViewById(R.id.phone)).setText(friend);
        ((SwitchButton) give.findViewById(R.id.enable_time_limit)).setChecked(false);
        give.findViewById(R.id.submit).performClick();
        G1Start.waitFor(() -> SERVER.state().auth(lockId, G1Start.userId(friend)) != null);
        assertEquals(DateUtils.parse(AppSettingConstant.MAX_END_TIME, "yyyy-MM-dd HH:mm:ss"),
                SERVER.state().auth(lockId, G1Start.userId(friend)).getLongValue("auth_time_end"));
    }

    /** A window that ends before it starts is refused before the server is asked. */
    @Test
    public void windowMustEndAfterItStarts() throws Exception {
        String friend = G1Start.newUser();
        Bundle extra = new Bundle();
        extra.putString(KeyDistributeActivity.LOCKER_ID, lockId);
        extra.putString(KeyDistributeActivity.SOURCE_KEY_ID, lockId);
        KeyDistributeActivity give = Robolectric.buildActivity(KeyDistributeActivity.class, withExtra(extra)).setup().get();
        ((EditText) give.findViewById(R.id.phone)).setText(friend);
        ((TextView) give.findViewById(R.id.end_date)).setText("2000-01-01");
        give.findViewById(R.id.submit).performClick();
        // The time-limit error dialog is shown during the click itself, so it can be read without
        // waiting, and no authorization reaches the server.
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_content);
        assertNotNull(message);
        assertEquals(give.getString(R.string.key_distribute_error_time_limit), message.getText().toString());
        assertNull(SERVER.state().auth(lockId, G1Start.userId(friend)));
    }
}
