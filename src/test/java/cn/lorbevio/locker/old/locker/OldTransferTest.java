/*
 * Hands a simple lock to another registered user through the home, settings, the remove hint and
 * the remove form, against the fixture's stub server. setUp makes a type-0 lock with
 * aline_time_status "Y". openRemove walks the screens and returns the form. Each test types the
 * receiver's phone twice, confirms with ok and polls the lock's owner_id until it names the
 * receiver. The second test first types a send_no that matches a seeded work order, then one that
 * matches none. It checks that the first lookup's region is not stored with the transfer.
 */
package cn.lorbevio.locker.old.locker;

import static cn.lorbevio.locker.old.OldFixture.await;
import static cn.lorbevio.locker.old.OldFixture.next;
import static cn.lorbevio.locker.old.OldFixture.tap;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.alibaba.fastjson.JSONObject;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.old.OldFixture;
import cn.lorbevio.locker.old.locker.setting.LockerRemoveActivity;
import cn.lorbevio.locker.old.locker.setting.LockerRemoveHintActivity;
import cn.lorbevio.locker.old.locker.setting.NewLockerSettingActivity;
import cn.lorbevio.locker.widget.CommonItemView;

/**
 * The owner hands a simple lock over to another user from its settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = OldFixture.SANDBOX)
public class OldTransferTest {
    private OldFixture fixture;

    @Before
    public void setUp() {
        fixture = new OldFixture(0, "1");
        // Set in setUp, before any test opens the home, so every home in this class loads the lock
        // with this flag.
        fixture.server.state().locks.get(fixture.lockId).put("aline_time_status", "Y");
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    /** The transfer form, reached from the home's settings through the hint. */
    private LockerRemoveActivity openRemove() {
        // The path runs home, then settings, then the remove hint, then the form; the form is
        // reached only after the hint's confirm.
        OldMainActivity home = fixture.openHome(OldMainActivity.class);
        tap(home.findViewById(R.id.locker_setting_grid_item));
        NewLockerSettingActivity settings = next(home, NewLockerSettingActivity.class);
        await(() -> settings.findViewById(R.id.nfragment_locker_setting_remove) != null);
        tap(settings.findViewById(R.id.nfragment_locker_setting_remove));
        LockerRemoveHintActivity hint = next(settings, LockerRemoveHintActivity.class);
        tap(hint.findViewById(R.id.confirm));
        return next(hint, LockerRemoveActivity.class);
    }

    @Test
    public void lockIsTransferredToTheNewOwner() {
        // The receiver must be registered, so that the phone typed twice resolves to the id
        // expected in owner_id.
        String receiverId = fixture.server.state().registerUser("13900000009", "abc123");
        LockerRemoveActivity remove = openRemove();
        ((CommonItemView) remove.findViewById(R.id.phoneNumber)).getmCenterEdit().setText("13900000009");
        ((CommonItemView) remove.findViewById(R.id.confirmPhoneNumber)).getmCenterEdit().setText("13900000009");
        tap(remove.findViewById(R.id.remove_locker));
        // The ok button of the confirmation dialog sends the transfer; the owner change is then
        // polled on the server.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.ok));
        await(() -> receiverId.equals(fixture.server.state().locks.get(fixture.lockId).getString("owner_id")));
    }

    @Test
    public void regionOfAWorkOrderLookedUpBeforeAFailedOneIsNotSent() {
        // The ordered fastjson object holds a work order with a send_no, a region_code and an
        // order_address, which the form looks up by number.
        fixture.server.state().works.add(new JSONObject(true).fluentPut("send_no", "1234567890")
                .fluentPut("region_code", "110101").fluentPut("order_address", "一号楼"));
        String receiverId = fixture.server.state().registerUser("13900000008", "abc123");
        LockerRemoveActivity remove = openRemove();
        android.widget.EditText detail = remove.findViewById(R.id.detail);
        ((CommonItemView) remove.findViewById(R.id.send_no)).getmCenterEdit().setText("1234567890");
        // Typing the matching send_no fills the detail field from the order's order_address.
        await(() -> "一号楼".equals(detail.getText().toString()));
        // a number with no work order: the form falls back to the lock's own data
        ((CommonItemView) remove.findViewById(R.id.send_no)).getmCenterEdit().setText("1234567899");
        // A send_no with no work order empties the detail field again.
        await(() -> detail.getText().length() == 0);
        ((CommonItemView) remove.findViewById(R.id.phoneNumber)).getmCenterEdit().setText("13900000008");
        ((CommonItemView) remove.findViewById(R.id.confirmPhoneNumber)).getmCenterEdit().setText("13900000008");
        tap(remove.findViewById(R.id.remove_locker));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.ok));
        await(() -> receiverId.equals(fixture.server.state().locks.get(fixture.lockId).getString("owner_id")));
        // region_code ends as the empty string, so the 110101 from the first lookup was not
        // carried into the transfer.
        assertEquals("", fixture.server.state().locks.get(fixture.lockId).getString("region_code"));
    }
}
