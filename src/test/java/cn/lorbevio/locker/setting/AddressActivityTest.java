/*
 * Checks the lock address screen against the server state in G1Start.SERVER. A new user gets a
 * valid key for a lock, and the key list is refreshed until KeyManager holds that lock.
 * AddressActivity is then opened with the lock id inside a nested Bundle. The region is picked
 * from three WheelView columns in a popup and the street is typed into a field. Saving writes both
 * into the server's lock record and closes the screen. The other cases show the saved region again
 * after the key list reloads, and show the cached address unchanged when the server no longer
 * knows the lock.
 */
package cn.lorbevio.locker.setting;

import static cn.lorbevio.locker.G1Start.SERVER;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.widget.WheelViewWidget.WheelView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A lock's region (from address.sqlite) and street, saved on the server. */
@RunWith(RobolectricTestRunner.class)
public class AddressActivityTest {

    @Test
    public void savesRegionAndStreet() throws Exception {
        String phone = G1Start.newUser();
        // The returned auth JSON carries the lock_id that every later lookup, on the device and on
        // the server, is keyed by.
        JSONObject auth = G1Start.addValidKey(phone, "10.6.1.1", 1);
        G1Start.logIn(phone);
        String lockId = auth.getString("lock_id");
        KeyManager.getInstance().refreshKeys();
        // The screen is only built once KeyManager holds a key for this lock, so the address
        // screen has a key to work on.
        G1Start.waitFor(() -> KeyManager.getInstance().getKey(lockId) != null);

        // The lock id goes into its own Bundle under LOCKER_ID, and that Bundle is put into the
        // intent under the extra named "extra", not as a top-level extra.
        Bundle extra = new Bundle();
        extra.putString("LOCKER_ID", lockId);
        AddressActivity screen = Robolectric.buildActivity(AddressActivity.class,
                new Intent().putExtra("extra", extra)).setup().get();
        screen.findViewById(R.id.address_select).performClick();
        // The picker is the PopupWindow the application shadow recorded last, which is the one the
        // tap on address_select opened.
        View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((WheelView) picker.findViewById(R.id.country)).setCurrentItem(2);   // 广东省
        ((WheelView) picker.findViewById(R.id.city)).setCurrentItem(1);      // 深圳市
        ((WheelView) picker.findViewById(R.id.ccity)).setCurrentItem(2);     // 南山区
        // Confirming joins the three chosen names with single spaces and writes them into
        // address_select's text.
        picker.findViewById(R.id.button_ok).performClick();
        assertEquals("广东省 深圳市 南山区", ((TextView) screen.findViewById(R.id.address_select)).getText().toString());

        ((EditText) screen.findViewById(R.id.address_et_detailed)).setText("科技园1号");
        screen.findViewById(R.id.address_ok).performClick();
        // The record is fetched once and then re-read inside the wait, so the save must update
        // this same JSONObject in place for the wait to end.
        JSONObject lock = SERVER.state().locks.get(lockId);
        // The region is stored on the server as a code, not as the names shown on screen, and the
        // street goes in a separate address field.
        G1Start.waitFor(() -> "440305".equals(lock.getString("region_code")));
        assertEquals("科技园1号", lock.getString("address"));
        // A successful save also finishes the screen, which this last wait confirms.
        G1Start.waitFor(screen::isFinishing);
    }

    @Test
    public void showsSavedRegionAfterKeyListReloads() throws Exception {
        G1Start.newAddressData();
        Application app = RuntimeEnvironment.getApplication();
        String phone = G1Start.newUser();
        String lockId = G1Start.addValidKey(phone, "10.6.1.2", 1).getString("lock_id");
        G1Start.logIn(phone);
        KeyManager.getInstance().refreshKeys();
        G1Start.waitFor(() -> KeyManager.getInstance().getKey(lockId) != null);

        Bundle extra = new Bundle();
        extra.putString("LOCKER_ID", lockId);
        // The same intent is reused for the second screen, so both screens open on the same lock.
        Intent intent = new Intent().putExtra("extra", extra);
        AddressActivity screen = Robolectric.buildActivity(AddressActivity.class, intent).setup().get();
        screen.findViewById(R.id.address_select).performClick();
        View picker = shadowOf(app).getLatestPopupWindow().getContentView();
        ((WheelView) picker.findViewById(R.id.country)).setCurrentItem(2);   // 广东省
        ((WheelView) picker.findViewById(R.id.city)).setCurrentItem(1);      // 深圳市
        ((WheelView) picker.findViewById(R.id.ccity)).setCurrentItem(2);     // 南山区
        picker.findViewById(R.id.button_ok).performClick();
        screen.findViewById(R.id.address_ok).performClick();
        G1Start.waitFor(screen::isFinishing);

        // The old Key instance is kept so the wait can tell when the refresh has swapped in a
        // newly built key for this lock.
        Key before = KeyManager.getInstance().getKey(lockId);
        KeyManager.getInstance().refreshKeys();
        G1Start.waitFor(() -> KeyManager.getInstance().getKey(lockId) != before);

        // Nothing is picked on this fresh activity, so the region text it shows must come from the
        // reloaded key alone.
        screen = Robolectric.buildActivity(AddressActivity.class, intent).setup().get();
        screen.findViewById(R.id.address_select).performClick();
        assertEquals("广东省 深圳市 南山区", ((TextView) screen.findViewById(R.id.address_select)).getText().toString());
    }

    @Test
    public void refusedSaveKeepsTheOldAddress() throws Exception {
        String phone = G1Start.newUser();
        String lockId = G1Start.addValidKey(phone, "10.6.1.3", 1).getString("lock_id");
        G1Start.logIn(phone);
        KeyManager.getInstance().refreshKeys();
        G1Start.waitFor(() -> KeyManager.getInstance().getKey(lockId) != null);
        Key key = KeyManager.getInstance().getKey(lockId);
        String before = key.getAddress();
        // Removing the lock from the server state makes the save fail, and the screen reports that
        // with the communication_exception toast.
        SERVER.state().locks.remove(lockId);

        Bundle extra = new Bundle();
        extra.putString("LOCKER_ID", lockId);
        AddressActivity screen = Robolectric.buildActivity(AddressActivity.class,
                new Intent().putExtra("extra", extra)).setup().get();
        ((EditText) screen.findViewById(R.id.address_et_detailed)).setText("科技园2号");
        screen.findViewById(R.id.address_ok).performClick();
        G1Start.waitFor(() -> screen.getString(R.string.communication_exception).equals(ShadowToast.getTextOfLatestToast()));
        // The check runs on the same cached Key object, so a failed save must not copy the typed
        // street into it.
        assertEquals(before, key.getAddress());
    }
}
