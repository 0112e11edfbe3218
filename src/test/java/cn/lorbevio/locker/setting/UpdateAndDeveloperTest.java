/*
 * Covers the update screen against a server-published version, and the developer switches of
 * SettingMoreActivity. The update case publishes a version code one above the installed one and
 * waits for the MaterialDialog showing its notes. It then follows the positive button to a
 * WebViewActivity whose DATA_URL ends with the published path. The developer cases flip
 * SwitchButtons and check that each change lands in both the static SettingConfig fields and
 * PreferenceUtils, and that the UI switch restarts the app at SplashActivity.
 */
package cn.lorbevio.locker.setting;

import static cn.lorbevio.locker.G1Start.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import cn.lorbevio.base.WebViewActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.widget.SwitchButton;
import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.main.SplashActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The app-update check and the developer switches. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAndDeveloperTest {

    @Test
    public void newerVersionOffersTheDownload() throws Exception {
        // The published code is current + 1, so with an installed code of 40 the server offers 41,
        // which is newer than the installed build.
        int current = ActivityUtils.getVersionCode(RuntimeEnvironment.getApplication());
        SERVER.state().publishAppVersion(current + 1, "9.9.4", "Faster unlocking");
        UpdateVersionActivity screen = Robolectric.buildActivity(UpdateVersionActivity.class).setup().get();
        // The label ends with a dot and the version code, for example ".40", so this suffix check
        // ties the label to the installed build.
        assertTrue(((TextView) screen.findViewById(R.id.now_version)).getText().toString().endsWith("." + current));
        screen.findViewById(R.id.submit).performClick();
        // The condition is built in three steps because, while it is being checked, the latest
        // dialog may not be a MaterialDialog yet or may have no content view yet.
        G1Start.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView() != null
                && "Faster unlocking".equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString()));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Intent download = G1Start.nextStarted();
        assertEquals(WebViewActivity.class.getName(), download.getComponent().getClassName());
        // Only the end of the URL is compared, since the screen puts something in front of the
        // published path.
        assertTrue(download.getStringExtra("DATA_URL").endsWith(SERVER.state().appVersion.getString("path")));
    }

    @Test
    public void testUnlockSwitchAndCountAreKept() {
        SettingMoreActivity screen = Robolectric.buildActivity(SettingMoreActivity.class).setup().get();
        ((SwitchButton) screen.findViewById(R.id.test_unlock_switch)).setChecked(true);
        // Switching on sets the in-memory flag and also stores it under PARAM_TEST_UNLOCK_STATUS;
        // the default of false means a value that was never stored fails the check.
        assertTrue(SettingConfig.ENABLE_REDO_TEST);
        assertTrue(PreferenceUtils.get(SettingConfig.PARAM_TEST_UNLOCK_STATUS, false));
        screen.findViewById(R.id.test_unlock).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // 25 typed into the dialog's input becomes REDO_TEST_UNLOCK_COUNT and is also formatted
        // into the setting_test_unlock_count label.
        dialog.getInputEditText().setText("25");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(25, SettingConfig.REDO_TEST_UNLOCK_COUNT);
        assertEquals(screen.getString(R.string.setting_test_unlock_count, 25),
                ((TextView) screen.findViewById(R.id.test_unlock_count)).getText().toString());
    }

    @Test
    public void uiSwitchRestartsFromTheSplash() {
        SettingMoreActivity screen = Robolectric.buildActivity(SettingMoreActivity.class).setup().get();
        // Flips whatever the current value is, so the test works from either starting state.
        boolean wanted = !SettingConfig.USE_GOPLUS_FIRST_UI;
        ((SwitchButton) screen.findViewById(R.id.use_first_ui_switch)).setChecked(wanted);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(wanted, SettingConfig.USE_GOPLUS_FIRST_UI);
        // The default passed to get is !wanted, so a value that was never saved fails the
        // assertion.
        assertEquals(wanted, PreferenceUtils.get(SettingConfig.PARAM_USE_GOPLUS_FIRST_UI_SETTING, !wanted));
        // Confirming the dialog starts SplashActivity, and the start is recorded on the
        // application shadow rather than on the activity.
        Intent splash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
    }
}
