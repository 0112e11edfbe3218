/*
 * Runs the fingerprint screens against the fixture's server and the lock device, whose fingers set
 * holds the slot numbers in use. Seeded fingerprints go into both that set and the server's
 * devices list. Tests open the list, wait for the expected row count, and drive rename, enrolment,
 * the owner's limit and deletion, checking server records by id and the device's set. One test
 * enrols from a member's edit page instead, to check that the new fingerprint is recorded for that
 * member rather than for the signed-in owner.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import static cn.lorbevio.locker.mvp.ui.activity.AccessFixture.await;
import static cn.lorbevio.locker.mvp.ui.activity.AccessFixture.follow;
import static cn.lorbevio.locker.mvp.ui.activity.AccessFixture.open;
import static cn.lorbevio.locker.mvp.ui.activity.AccessFixture.tapInDialog;
import static cn.lorbevio.locker.mvp.ui.activity.AccountFixture.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.locker.R;
import cn.lorbevio.stub.server.ServerState;

/** The lock's fingerprints, from the lock home's fingerprint tile. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class FingersTest {

    private AccessFixture fixture;

    @After
    public void tearDown() {
        fixture.stop();
    }

    /**
     * Looks the record up by server id; it is null once deleted, which the delete test awaits.
     */
    private JSONObject finger(String id) {
        return ServerState.first(fixture.account.server.state().devices, "id", id);
    }

    /**
     * Adds the slot to the device's set and a matching server record with no key, returning the
     * server's id.
     */
    private String seedFinger(int pwdNo, String name) {
        fixture.device.fingers.add(pwdNo);
        return fixture.account.server.state().addDevice(fixture.lockId, "finger", null, pwdNo, name, fixture.account.userId).getString("id");
    }

    private FingerListActivity openList(int rows) {
        FingerListActivity list = open(FingerListActivity.class);
        RecyclerView recycler = list.findViewById(R.id.recycler_finger);
        // The adapter fills from the server's answer, so the count is awaited before layout
        // creates the first row's view holder.
        await(() -> recycler.getAdapter().getItemCount() == rows);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        return list;
    }

    @Test
    public void listedFingerprintIsRenamed() {
        fixture = new AccessFixture(22);
        String id = seedFinger(3, "指纹1");
        FingerListActivity list = openList(1);
        ((RecyclerView) list.findViewById(R.id.recycler_finger)).findViewHolderForAdapterPosition(0).itemView.performClick();
        FingerDeleteActivity details = follow(list, FingerDeleteActivity.class);
        tap(details.findViewById(R.id.civ_finger_name));
        FingerEditNameActivity edit = follow(details, FingerEditNameActivity.class);
        EditText name = edit.findViewById(R.id.et_finger_name);
        name.setText("右手食指");
        tap(edit.findViewById(R.id.btn_confirm));
        await(() -> "右手食指".equals(finger(id).getString("name")));
    }

    @Test
    public void fingerprintIsEnrolledStepByStepAndNamed() {
        fixture = new AccessFixture(22);
        // With slot 1 already taken, the enrolled fingerprint is the second one, so the suggested
        // name is 指纹2 and the device set grows to 2.
        seedFinger(1, "指纹1");
        FingerListActivity list = openList(1);
        tap(list.findViewById(R.id.fab_add));
        FingerGuideActivity guide = follow(list, FingerGuideActivity.class);
        tap(guide.findViewById(R.id.tv_guide_start));
        FingerAddActivity add = follow(guide, FingerAddActivity.class);
        // There are no taps between the add screen and the success screen: the device answers the
        // enrolment steps on its own, and follow waits up to about 20 s.
        FingerAddSuccessActivity done = follow(add, FingerAddSuccessActivity.class);
        assertEquals(2, fixture.device.fingers.size());
        // The success screen carries the new server id in its finger_id extra.
        String id = done.getIntent().getStringExtra("finger_id");
        assertEquals(fixture.account.userId, finger(id).getString("device_user_id"));
        EditText name = done.findViewById(R.id.et_finger_name);
        assertEquals("指纹2", name.getText().toString());
        tap(done.findViewById(R.id.tv_my_right));
        // Saving finishes the screen, and only after that is the name checked on the server.
        await(done::isFinishing);
        assertEquals("指纹2", finger(id).getString("name"));
    }

    @Test
    public void adminEnrolsAMembersFingerprintFromTheirPage() {
        fixture = new AccessFixture(22);
        String memberId = fixture.member("13900000021", 0, 0);
        // The page is opened with the member's id and is_admin set to true, so it acts for that
        // member.
        LockMemberEditActivity member = open(LockMemberEditActivity.class, new android.content.Intent(
                org.robolectric.RuntimeEnvironment.getApplication(), LockMemberEditActivity.class)
                .putExtra("member_id", memberId).putExtra("is_admin", true));
        android.widget.TextView tvFinger = member.findViewById(R.id.tv_finger);
        // The test waits until the page has loaded the member's fingerprints, which are none yet,
        // before tapping the row.
        await(() -> member.getString(R.string.finger_none).equals(tvFinger.getText().toString()));
        tap(tvFinger);
        FingerGuideActivity guide = follow(member, FingerGuideActivity.class);
        tap(guide.findViewById(R.id.tv_guide_start));
        FingerAddActivity add = follow(guide, FingerAddActivity.class);
        FingerAddSuccessActivity done = follow(add, FingerAddSuccessActivity.class);
        // The new record belongs to the member, not to the owner who is signed in.
        assertEquals(memberId, finger(done.getIntent().getStringExtra("finger_id")).getString("device_user_id"));
        assertEquals(1, fixture.device.fingers.size());
    }

    @Test
    public void ownerMayHoldAtMostThirtyFingerprints() {
        fixture = new AccessFixture(22);
        // Thirty seeded fingerprints fill the owner's allowance, so the add button must refuse.
        for (int i = 1; i <= 30; i++) {
            seedFinger(i, "指纹" + i);
        }
        FingerListActivity list = openList(30);
        tap(list.findViewById(R.id.fab_add));
        assertEquals(list.getString(R.string.lock_low_power_warning), ShadowToast.getTextOfLatestToast());
        // The refusal shows as a toast and starts no screen.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void fingerprintIsDeletedFromTheLockAndTheServer() {
        fixture = new AccessFixture(22);
        String id = seedFinger(4, "指纹1");
        FingerListActivity list = openList(1);
        ((RecyclerView) list.findViewById(R.id.recycler_finger)).findViewHolderForAdapterPosition(0).itemView.performClick();
        FingerDeleteActivity details = follow(list, FingerDeleteActivity.class);
        // The left title-bar button starts the deletion; OK in the confirm dialog then removes the
        // fingerprint from the server and from the device.
        tap(details.findViewById(R.id.tv_my_left));
        tapInDialog(R.id.btnOK);
        await(() -> finger(id) == null);
        assertTrue(fixture.device.fingers.isEmpty());
    }
}
