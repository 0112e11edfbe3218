package cn.lorbevio.locker.f2;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.f2.homepage.F2MainActivity;
import cn.lorbevio.locker.f2.setting.F2SettingActivity;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** G1N-17: the F2 home opens the lock's settings. */
@RunWith(RobolectricTestRunner.class)
public class F2HomeTest {

    @Test
    public void homeOpensTheSettings() throws Exception {
        String phone = G1Start.newUser();
        String lockId = G1Start.addValidKey(phone, "10.22." + (System.nanoTime() % 200) + ".4", 22).getString("lock_id");
        G1Start.logIn(phone);
        KeyManager.getInstance().refreshKeys();
        G1Start.waitFor(() -> KeyManager.getInstance().getKey(lockId) != null);
        Key key = KeyManager.getInstance().getKey(lockId);
        Bundle extra = new Bundle();
        extra.putString("PARAM_KEY_ID", key.getKeyId());
        extra.putBoolean("PARAM_NORMAL_MODE", true);
        F2MainActivity home = Robolectric.buildActivity(F2MainActivity.class, new Intent().putExtra("extra", extra)).setup().get();
        home.findViewById(R.id.f2_home_setting).performClick();
        F2SettingActivity settings = G1Start.open(F2SettingActivity.class);
        assertEquals(lockId, settings.getIntent().getBundleExtra("extra").getString("PARAM_KEY_ID"));
    }
}
