/*
 * Checks how the F1 lock's Wi-Fi is set up from the Wi-Fi page, the install flow and the settings
 * screen. The simulated lock lists networks from f1.device.networks. The user picks one, types its
 * password into a dialog, and the test waits until the lock has received command 0x6014 and
 * reports itself linked to that SSID. Two tests first disconnect the screen's bound BleService and
 * show that the list still arrives once the screen rebinds.
 */
package cn.lorbevio.locker.first.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.first.F1Fixture;
import cn.lorbevio.locker.first.locker.setting.FirstLockerSettingActivity;
import cn.lorbevio.locker.first.locker.setting.LockerAddWifiSettingActivity;
import cn.lorbevio.locker.key.KeyManager;

/** The F1 lock's Wi-Fi, as the install opens it: lead page, the lock's network list, password sent, link checked. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = G1Start.SANDBOX)
public class LockWifiSetupTest {
    @Rule
    public final F1Fixture f1 = new F1Fixture();

    @Test
    public void chosenNetworkAndPasswordReachTheLock() throws Exception {
        // Two networks, so the list holds more than the chosen one.
        f1.device.networks.put("Home", "secret88");
        f1.device.networks.put("Guest", "guest123");
        Bundle extra = new Bundle();
        // This page reads its extras under keys prefixed with its class name, with type 16.
        extra.putString("LockerWifiPageActivity.PARAM_KEY_ID", f1.lockId);
        extra.putInt("LockerWifiPageActivity.PARAM_KEY_TYPE", 16);
        LockerWifiPageActivity page = Robolectric.buildActivity(LockerWifiPageActivity.class, new Intent().putExtra("extra", extra)).setup().get();

        page.findViewById(R.id.add_wifi).performClick();
        // The lead page's confirm button leads on to the install's Wi-Fi screen.
        G1Start.open(WifilLeadPageActivity.class).findViewById(R.id.confirm).performClick();
        InstallWifiActivity setup = G1Start.open(InstallWifiActivity.class);
        ListView list = (ListView) setup.findViewById(R.id.wifi_list);
        // The network list comes from the lock, hence the lock-side wait.
        F1Fixture.waitForLock(() -> list.getAdapter().getCount() >= 2);
        // Searches the list for "Home" because the test does not rely on the order of the lock's
        // list.
        int home = 0;
        while (!"Home".equals(((WifiAdapter) list.getAdapter()).getWifiInfo(home).getSsId())) {
            home++;
        }
        list.performItemClick(null, home, home);
        // The password dialog is recognized by its "see" view.
        G1Start.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.see) != null);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.locker_comment)).setText("secret88");
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();

        F1Fixture.waitForLock(() -> f1.device.received.contains(0x6014));
        assertTrue(f1.device.wifiLinked);
        assertEquals("Home", f1.device.wifiSsid);
    }

    /** The settings' Wi-Fi screen, on a network with a Chinese name: the lock reads the whole text. */
    @Test
    public void networkWithAChineseNameReachesTheLock() throws Exception {
        // A network name in Chinese characters, checked below to arrive whole.
        f1.device.networks.put("家里", "secret88");
        LockerAddWifiSettingActivity setup = Robolectric.buildActivity(LockerAddWifiSettingActivity.class, f1.withKey("PARAM_KEY_ID")).setup().get();
        ListView list = (ListView) setup.findViewById(R.id.wifi_list);
        F1Fixture.waitForLock(() -> list.getAdapter().getCount() >= 1);
        list.performItemClick(null, 0, 0);
        G1Start.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.see) != null);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.locker_comment)).setText("secret88");
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();

        F1Fixture.waitForLock(() -> f1.device.received.contains(0x6014));
        assertTrue(f1.device.wifiLinked);
        // The lock must read the full name, not a cut-down one.
        assertEquals("家里", f1.device.wifiSsid);
    }

    /** The settings' Wi-Fi screen whose service is not connected when the list is asked for: the list comes once it connects. */
    @Test
    public void listAskedForBeforeTheServiceConnectsComesOnceItDoes() throws Exception {
        listComesOnceTheServiceConnects(LockerAddWifiSettingActivity.class);
    }

    /** The install's Wi-Fi screen whose service is not connected when the list is asked for: the list comes once it connects. */
    @Test
    public void installListAskedForBeforeTheServiceConnectsComesOnceItDoes() throws Exception {
        listComesOnceTheServiceConnects(InstallWifiActivity.class);
    }

    /** Disconnects the screen's service, asks for the list (submit, then the 1 s query), binds again and reads the list. */
    private void listComesOnceTheServiceConnects(Class<? extends android.app.Activity> screen) throws Exception {
        f1.device.networks.put("Home", "secret88");
        // After setup the screen holds a service connection, and the first bound connection is
        // then told the service went away.
        ActivityController<? extends android.app.Activity> setup = Robolectric.buildActivity(screen, f1.withKey("PARAM_KEY_ID")).setup();
        ComponentName service = new ComponentName(RuntimeEnvironment.getApplication(), BleService.class);
        shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0).onServiceDisconnected(service);
        // Submitting while disconnected asks for the list, and idling the main looper for 1 s lets
        // the delayed query run without a service.
        setup.get().findViewById(R.id.wifi_submit).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        // Pausing and resuming makes the screen connect again.
        setup.pause().resume();
        ListView list = (ListView) setup.get().findViewById(R.id.wifi_list);
        F1Fixture.waitForLock(() -> list.getAdapter().getCount() >= 1);
        // The list appears only after the new connection, and it holds the lock's single network.
        assertEquals("Home", ((WifiAdapter) list.getAdapter()).getWifiInfo(0).getSsId());
    }

    /** From the Wi-Fi page: "Lock setting" opens the F1 settings host with the lock's rows. */
    @Test
    public void lockSettingOpensTheF1Settings() throws Exception {
        Bundle extra = new Bundle();
        extra.putString("LockerWifiPageActivity.PARAM_KEY_ID", f1.lockId);
        extra.putInt("LockerWifiPageActivity.PARAM_KEY_TYPE", 16);
        LockerWifiPageActivity page = Robolectric.buildActivity(LockerWifiPageActivity.class, new Intent().putExtra("extra", extra)).setup().get();

        // The settings button starts FirstLockerSettingActivity, which shows the key's remark
        // name.
        page.findViewById(R.id.locker_list_setting).performClick();
        FirstLockerSettingActivity settings = G1Start.open(FirstLockerSettingActivity.class);
        G1Start.waitFor(() -> settings.findViewById(R.id.locker_comment) != null);
        assertEquals(KeyManager.getInstance().getKey(f1.lockId).getLockerComment(),
                ((TextView) settings.findViewById(R.id.locker_comment)).getText().toString());
    }
}
