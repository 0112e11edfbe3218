/*
 * Robolectric tests of the F1 home tabs and the add-member screen, each opened with the fixture's
 * lock id in the intent's "extra" bundle. Server data is changed directly through the stub
 * server's state. Every check waits for the screen or the server to catch up, because loading and
 * posting finish later. The delete test first empties the queue of started intents, so the next
 * one it reads is the gesture check, and then hands that check a passing result.
 */
package cn.lorbevio.locker.first;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.first.locker.LockerSettingFragment;
import cn.lorbevio.locker.first.member.AddHomeMemeberActivity;
import cn.lorbevio.locker.first.member.LockerMemeberManagerFragment;
import cn.lorbevio.locker.setting.SecuritySetting;
import cn.lorbevio.locker.setting.gesture.GestureActivity;
import cn.lorbevio.stub.server.ServerState;

/** The F1 home and its tabs; a member added from the member tab's add screen. */
@RunWith(RobolectricTestRunner.class)
public class F1HomeTest {
    @Rule
    public final F1Fixture f1 = new F1Fixture();

    @Test
    public void homeTabsShowMembersAndSettings() throws Exception {
        // The nickname is expected to come from the server's user record, so this wait confirms
        // the home has fetched the profile.
        G1Start.SERVER.state().userByMobile(f1.phone).put("name", "Ann");
        MainActivity home = Robolectric.buildActivity(MainActivity.class, f1.withKey("PARAM_KEY_ID")).setup().get();
        G1Start.waitFor(() -> "Ann".equals(AccountManager.getNickname()));

        // Each tab button swaps the fragment in the shared container. The waits check for the new
        // fragment because the swap lands later.
        home.findViewById(R.id.locker_member_manager).performClick();
        G1Start.waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof LockerMemeberManagerFragment);
        home.findViewById(R.id.locker_setting).performClick();
        G1Start.waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof LockerSettingFragment);
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.fragment);
        // The settings tab must receive the same lock id, under the same key, that the activity
        // got.
        assertEquals(f1.lockId, shown.getArguments().getString("PARAM_KEY_ID"));
    }

    @Test
    public void memberGoneFromTheServerLeavesTheMemberList() throws Exception {
        long now = System.currentTimeMillis();
        // This adds a member whose key runs from an hour ago to an hour ahead, so it is valid when
        // the list loads.
        JSONObject member = G1Start.SERVER.state().addMember(f1.lockId, G1Start.userId(G1Start.newUser()), false, now - 3600000L, now + 3600000L);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, f1.withKey("PARAM_KEY_ID")).setup();
        controller.get().findViewById(R.id.locker_member_manager).performClick();
        // The member list exists only after the member fragment's view is built, so it is looked
        // up after this wait.
        G1Start.waitFor(() -> controller.get().findViewById(R.id.list_memeber) != null);
        ListView members = controller.get().findViewById(R.id.list_memeber);
        G1Start.waitFor(() -> members.getAdapter().getCount() == 1);

        // The auth is removed on the server only. The pause and resume make the screen reload its
        // members, and the list should then be empty.
        G1Start.SERVER.state().auths.remove(member);
        controller.pause().resume();

        G1Start.waitFor(() -> members.getAdapter().getCount() == 0);
    }

    /** With the gesture check on, a long press on "delete the lock" deletes it once the check passes. */
    @Test
    public void longPressDeleteDeletesTheLockAfterTheGestureCheck() throws Exception {
        SecuritySetting.setGesture("01258");
        SecuritySetting.enableGesture(true);
        MainActivity home = Robolectric.buildActivity(MainActivity.class, f1.withKey("PARAM_KEY_ID")).setup().get();
        home.findViewById(R.id.locker_setting).performClick();
        G1Start.waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof LockerSettingFragment);
        // This discards the intents started so far, so the next one read is the one the delete
        // confirmation starts.
        while (G1Start.nextStarted() != null) {
        }

        // The long press opens a confirm dialog whose positive button asks for the gesture check
        // instead of deleting at once.
        home.findViewById(R.id.locker_delete_locker).performLongClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Intent check = G1Start.nextStarted();
        assertEquals(GestureActivity.class.getName(), check.getComponent().getClassName());
        // This passes a successful check back under request code 260, and the test then expects
        // the lock to be deleted on the server.
        shadowOf(home).receiveResult(check, 260, new Intent().putExtra("GestureActivity.REQUEST_VERIFY_STATE", true));

        G1Start.waitFor(() -> !G1Start.SERVER.state().locks.containsKey(f1.lockId));
    }

    @Test
    public void addMemberGivesTheNumberAKey() throws Exception {
        String member = G1Start.newUser();
        AddHomeMemeberActivity add = Robolectric.buildActivity(AddHomeMemeberActivity.class, f1.withKey("PARAM_KEY_ID")).setup().get();
        ((TextView) add.findViewById(R.id.phone)).setText(member);
        ((TextView) add.findViewById(R.id.locker_comment)).setText("Bob");

        // The submit is expected to show the success message and to create exactly one auth for
        // the new member, with an end time still in the future.
        add.findViewById(R.id.submit).performClick();

        String memberId = G1Start.userId(member);
        G1Start.waitFor(() -> "添加成功".equals(F1Fixture.dialogText()));
        JSONObject auth = G1Start.SERVER.state().auth(f1.lockId, memberId);
        assertTrue(ServerState.where(G1Start.SERVER.state().authsOf(f1.lockId), "user_id", memberId).size() == 1);
        assertTrue(auth.getLongValue("auth_time_end") > System.currentTimeMillis());
    }
}
