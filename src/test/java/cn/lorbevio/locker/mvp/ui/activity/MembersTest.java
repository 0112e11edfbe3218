/*
 * Robolectric tests of the lock member screens, each creating an AccessFixture for a type-22 or
 * type-64 lock inside the test and stopping it in tearDown. Tests open a screen with open, follow
 * started activities with follow, and answer dialogs with tapInDialog or pickInDialog. They then
 * check the server state's auth and pwds rows and the simulated lock's passwords map. contact
 * plays the phone book, registering a content provider that the member-add screen reads a picked
 * contact from.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import static cn.lorbevio.locker.mvp.ui.activity.AccessFixture.follow;
import static cn.lorbevio.locker.mvp.ui.activity.AccessFixture.open;
import static cn.lorbevio.locker.mvp.ui.activity.AccessFixture.tapInDialog;
import static cn.lorbevio.locker.mvp.ui.activity.AccessFixture.await;
import static cn.lorbevio.locker.mvp.ui.activity.AccountFixture.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.locker.R;
import cn.lorbevio.stub.server.ServerState;

/** The lock's members, from the lock home's member tile (mobile numbers from the phone book). */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class MembersTest {

    private AccessFixture fixture;

    @After
    public void tearDown() {
        fixture.stop();
    }

    @Test
    public void listShowsTheAdminAndTheOthers() {
        fixture = new AccessFixture(22);
        // Adds one member with this mobile to the fixture's lock. The fixture's own user sees the
        // add menu, unlike the member signed in by memberWithoutAdminRightsGetsNoAddMenu.
        fixture.member("13900000001", 0, 0);
        LockMemberActivity members = open(LockMemberActivity.class);
        RecyclerView list = members.findViewById(R.id.recycler_view);
        await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, members.findViewById(R.id.iv_menu).getVisibility());
    }

    @Test
    public void adminAddsAMemberThenEditsIt() {
        fixture = new AccessFixture(22);
        // The user must exist on the server before being added. The returned id is what the edit
        // screen is later expected to receive as member_id.
        String memberId = fixture.account.server.state().registerUser("13900000002", "abc123");
        LockMemberActivity members = open(LockMemberActivity.class);
        await(() -> members.findViewById(R.id.iv_menu).getVisibility() == View.VISIBLE);
        tap(members.findViewById(R.id.iv_menu));
        LockMemberAddActivity add = follow(members, LockMemberAddActivity.class);
        tap(add.findViewById(R.id.iv_phone));
        // The add screen asks for a contact with ACTION_PICK, and the test hands back a contact
        // Uri as the picker would. The screen is expected to read the number through the content
        // resolver and drop its spaces, turning "139 0000 0002" into "13900000002".
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact("小王", "139 0000 0002")));
        assertEquals("13900000002", ((EditText) add.findViewById(R.id.et_mobile)).getText().toString());
        ((EditText) add.findViewById(R.id.et_name)).setText("小王");
        tap(add.findViewById(R.id.tv_confirm));
        // Confirming the dialog creates the member. The add screen then opens that member's edit
        // page, and the server holds the typed name as remark_user_name.
        tapInDialog(R.id.btn_ok);
        Intent edit = AccessFixture.started(add, LockMemberEditActivity.class);
        assertEquals(memberId, edit.getStringExtra("member_id"));
        assertEquals("小王", fixture.account.server.state().auth(fixture.lockId, memberId).getString("remark_user_name"));
    }

    /** A contact the phone book holds, as the picker hands it back. */
    private static Uri contact(String name, String number) {
        // The provider answers every query with one row, name then number, whatever the Uri.
        // MatrixCursor.addRow throws if the array length differs from the projection, so the
        // caller must ask for exactly two columns in that order.
        ContentProvider book = new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(projection);
                cursor.addRow(new Object[]{name, number});
                return cursor;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        };
        // Registering under ContactsContract.AUTHORITY sends this Robolectric run's resolver
        // queries for contacts Uris to the provider above. The row id 1 in the returned Uri is
        // arbitrary because query ignores the Uri.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, book);
        return Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1");
    }

    @Test
    public void memberWithoutAdminRightsGetsNoAddMenu() {
        fixture = new AccessFixture(22);
        fixture.member("13900000003", 0, 0);
        // Signing in as the member just added, who has no admin rights, hides the add menu once
        // the list has loaded.
        fixture.signInAs("13900000003");
        LockMemberActivity members = open(LockMemberActivity.class);
        RecyclerView list = members.findViewById(R.id.recycler_view);
        await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, members.findViewById(R.id.iv_menu).getVisibility());
    }

    @Test
    public void adminRenamesAMember() {
        fixture = new AccessFixture(22);
        String memberId = fixture.member("13900000004", 0, 0);
        LockMemberEditActivity edit = open(LockMemberEditActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                LockMemberEditActivity.class).putExtra("member_id", memberId).putExtra("is_admin", true));
        TextView mobile = edit.findViewById(R.id.tv_mobile);
        // Waiting for the mobile to appear ensures the member has loaded before the name row is
        // tapped.
        await(() -> "13900000004".equals(mobile.getText().toString()));
        tap(edit.findViewById(R.id.rl_name));
        LockMemberEditNameActivity name = follow(edit, LockMemberEditNameActivity.class);
        EditText text = name.findViewById(R.id.et_name);
        text.setText("老李");
        tap(name.findViewById(R.id.tv_done));
        await(() -> "老李".equals(fixture.account.server.state().auth(fixture.lockId, memberId).getString("remark_user_name")));
    }

    @Test
    public void adminChangesTheValidityOnAType64Lock() {
        fixture = new AccessFixture(64);
        // The third argument is the value checked at the end. The await passes as soon as the
        // server's auth_time_end for the member differs from it, whatever new value the picked
        // option gives.
        String memberId = fixture.member("13900000005", 1000, 4102416000000L);
        LockMemberEditActivity edit = open(LockMemberEditActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                LockMemberEditActivity.class).putExtra("member_id", memberId).putExtra("is_admin", true));
        // On a type-64 lock the validity row is shown and the fingerprint row is hidden. The test
        // then picks the second entry of the validity list.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.rl_auth_time).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.rl_finger).getVisibility());
        tap(edit.findViewById(R.id.rl_auth_time));
        AccessFixture.pickInDialog(R.id.validities, 1);
        await(() -> fixture.account.server.state().auth(fixture.lockId, memberId).getLongValue("auth_time_end") != 4102416000000L);
    }

    @Test
    public void adminSetsAMembersPasswordFromTheirPage() {
        fixture = new AccessFixture(22);
        String memberId = fixture.member("13900000007", 0, 0);
        LockMemberEditActivity edit = open(LockMemberEditActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                LockMemberEditActivity.class).putExtra("member_id", memberId).putExtra("is_admin", true));
        TextView pwd = edit.findViewById(R.id.tv_pwd);
        // The password row shows the pwd_none text once a member without a password has loaded.
        // Tapping it opens the common-password add screen for that member.
        await(() -> edit.getString(R.string.pwd_none).equals(pwd.getText().toString()));
        tap(pwd);
        PwdAddCommonActivity add = AccessFixture.follow(edit, PwdAddCommonActivity.class);
        ((EditText) add.findViewById(R.id.common_pwd_ed_tv)).setText("864209");
        ((EditText) add.findViewById(R.id.common_name_ed_tv)).setText("小李的密码");
        tap(add.findViewById(R.id.confirm_tv));
        await(add::isFinishing);
        // The password is checked on both sides: the text reached the simulated lock, and the
        // server row holding that text names the member in pwd_user_id.
        assertTrue(fixture.device.passwords.containsValue("864209"));
        assertEquals(memberId, cn.lorbevio.stub.server.ServerState.first(fixture.account.server.state().pwds, "pwd_text", "864209").getString("pwd_user_id"));
    }

    @Test
    public void adminRemovesAMemberAndTheirPasswordFromTheLock() {
        fixture = new AccessFixture(22);
        String memberId = fixture.member("13900000006", 0, 0);
        // Seeds a type-3 password in slot 5 for the member on the server and the same text on the
        // lock. Deleting the member then has a password to remove from both.
        fixture.account.server.state().addPassword(fixture.lockId, memberId, 5, "135790", 3, 0, 0);
        fixture.device.passwords.put(5, "135790");
        LockMemberEditActivity edit = open(LockMemberEditActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                LockMemberEditActivity.class).putExtra("member_id", memberId).putExtra("is_admin", true));
        TextView mobile = edit.findViewById(R.id.tv_mobile);
        await(() -> "13900000006".equals(mobile.getText().toString()));
        // Deleting the member should clear both the server's auth row and the lock's copy of their
        // password. Both are polled with await rather than checked at once.
        tap(edit.findViewById(R.id.tv_done));
        tapInDialog(R.id.btnOK);
        await(() -> fixture.account.server.state().auth(fixture.lockId, memberId) == null);
        await(() -> fixture.device.passwords.isEmpty());
        assertNull(fixture.account.server.state().auth(fixture.lockId, memberId));
    }

    /** A password the lock does not delete stays the member's, on the lock and on the server. */
    @Test
    public void memberStaysWhenTheLockKeepsTheirPassword() {
        fixture = new AccessFixture(22);
        String memberId = fixture.member("13900000009", 0, 0);
        fixture.account.server.state().addPassword(fixture.lockId, memberId, 5, "135790", 3, 0, 0);
        fixture.device.passwords.put(5, "135790");
        // This test differs from the previous one only by storing a key for this lock in the
        // server state. With it the lock is expected to keep slot 5, and the member then stays as
        // well.
        fixture.account.server.state().lockKeys.put(fixture.lockId, new byte[16]);
        LockMemberEditActivity edit = open(LockMemberEditActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                LockMemberEditActivity.class).putExtra("member_id", memberId).putExtra("is_admin", true));
        TextView mobile = edit.findViewById(R.id.tv_mobile);
        await(() -> "13900000009".equals(mobile.getText().toString()));
        tap(edit.findViewById(R.id.tv_done));
        tapInDialog(R.id.btnOK);
        // With no state change to wait for, the test waits for the dialog to close. It then checks
        // that the lock, the server's password row and the member's auth row are unchanged.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("135790", fixture.device.passwords.get(5));
        // pwd_no is matched as the string "5", after narrowing pwds to this lock's rows.
        assertNotNull(ServerState.first(ServerState.where(fixture.account.server.state().pwds, "lock_id", fixture.lockId), "pwd_no", "5"));
        assertNotNull(fixture.account.server.state().auth(fixture.lockId, memberId));
    }
}
