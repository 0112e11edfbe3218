/*
 * Opens UnlockActivity for the key set up by the F1Fixture rule and taps its lock details button.
 * It checks that LockHomeActivity starts with that key id as KEY_ID in its extra bundle and shows
 * LockHomeFragment in R.id.fragment. Tapping the settings tab then swaps in LockSettingFragment,
 * which is polled for because the swap need not happen during the click.
 */
package cn.lorbevio.locker.locker;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.first.F1Fixture;

/** The older per-key lock home, opened from the unlock screen's lock details. */
@RunWith(RobolectricTestRunner.class)
public class LockHomeTest {
    @Rule
    public final F1Fixture f1 = new F1Fixture();

    @Test
    public void lockDetailsOpenTheLockHomeWithItsSettingsTab() throws Exception {
        Bundle extra = new Bundle();
        extra.putString("PARAM_KEY_ID", f1.lockId);
        // The screen is opened with the manual-unlock action, and the key id is given as
        // PARAM_KEY_ID in the "extra" bundle.
        UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class,
                new Intent("UnlockActivity.ACTION_MANUAL_UNLOCK").putExtra("extra", extra)).setup().get();

        unlock.findViewById(R.id.locker_detail).performClick();

        // G1Start.open takes the activity that the details tap started.
        LockHomeActivity home = G1Start.open(LockHomeActivity.class);
        assertEquals(f1.lockId, home.getIntent().getBundleExtra("extra").getString("KEY_ID"));
        assertEquals(LockHomeFragment.class, home.getSupportFragmentManager().findFragmentById(R.id.fragment).getClass());
        home.findViewById(R.id.home_setting).performClick();
        G1Start.waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof LockSettingFragment);
    }
}
