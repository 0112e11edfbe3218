/*
 * Tests the account settings reached from the lock list: logout, password change, name change,
 * phone change and the app update check. Before each test a new user is registered and logged in,
 * and its phone is kept in a field. userId() resolves the user from that phone. Each test fills
 * the screen's fields, submits, and waits until the stub server state shows the change.
 */
package cn.lorbevio.locker.first.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.account.AccountManager;

/** The app settings reached from the second lock list: logout, password, name, phone, update check. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = G1Start.SANDBOX)
public class F1AppSettingsTest {
    /**
     * Phone of the user created for the current test.
     */
    private String phone;

    @Before
    public void signedIn() throws Exception {
        phone = G1Start.newUser();
        G1Start.logIn(phone);
    }

    private String userId() {
        return G1Start.userId(phone);
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        // The token is captured before logout so its server status can be read afterwards.
        String token = AccountManager.token();
        SystemSettingActivity screen = Robolectric.buildActivity(SystemSettingActivity.class).setup().get();

        screen.findViewById(R.id.logout_setting).performClick();
        // Logout needs the confirm button of the dialog it opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();

        G1Start.waitFor(screen::isFinishing);
        // The server marks the token logged out and the app's stored token ends empty.
        assertEquals("logged_out", G1Start.SERVER.state().tokens.get(token).getString("status"));
        assertTrue(android.text.TextUtils.isEmpty(AccountManager.token()));
    }

    @Test
    public void passwordIsChanged() throws Exception {
        ChangePWActivity screen = Robolectric.buildActivity(ChangePWActivity.class).setup().get();
        // The old password is given as "123456".
        screen.oldPasswordInput.setText("123456");
        screen.newPasswordInput.setText("abc12345");
        screen.confirmPasswordInput.setText("abc12345");

        screen.submitButton.performClick();

        G1Start.waitFor(() -> "abc12345".equals(G1Start.SERVER.state().passwords.get(userId())));
        G1Start.waitFor(screen::isFinishing);
    }

    @Test
    public void nameIsSaved() throws Exception {
        ChangeUserNameActivity screen = Robolectric.buildActivity(ChangeUserNameActivity.class).setup().get();
        screen.userNameInput.setText("Alice");

        screen.findViewById(R.id.submit).performClick();

        G1Start.waitFor(() -> "Alice".equals(G1Start.SERVER.state().users.get(userId()).getString("name")));
        G1Start.waitFor(screen::isFinishing);
    }

    /** The new-phone screen, reached with the old phone's code, once a code is sent to newPhone. */
    private ChangeNewPhoneActivity newPhoneWithCodeSent(String newPhone) throws Exception {
        ChangeUserPhoneActivity old = Robolectric.buildActivity(ChangeUserPhoneActivity.class).setup().get();
        // Asks for an SMS code on the old phone, then types the code the stub server recorded.
        old.fetchSmsButton.performClick();
        G1Start.waitFor(() -> G1Start.SERVER.state().smsCode(phone) != null);
        old.smsCodeInput.setText(G1Start.SERVER.state().smsCode(phone));
        old.submitButton.performClick();
        // Submitting the old phone's code starts the new-phone screen.
        ChangeNewPhoneActivity next = G1Start.open(ChangeNewPhoneActivity.class);
        // The new-phone screen needs the image code before it will send an SMS, so the test waits
        // for the server to issue one.
        G1Start.waitFor(() -> G1Start.SERVER.state().lastImageCode() != null);
        next.phoneView.setText(newPhone);
        next.imageCodeInput.setText(G1Start.SERVER.state().lastImageCode());
        next.fetchSmsButton.performClick();
        G1Start.waitFor(() -> G1Start.SERVER.state().smsCode(newPhone) != null);
        return next;
    }

    @Test
    public void phoneIsChangedWithBothCodes() throws Exception {
        // Swaps the first three digits for "137", so "13812345678" becomes "13712345678".
        String newPhone = "137" + phone.substring(3);
        // The user id is taken while the account still has the old phone.
        String userId = userId();
        ChangeNewPhoneActivity next = newPhoneWithCodeSent(newPhone);
        next.smsCodeInput.setText(G1Start.SERVER.state().smsCode(newPhone));
        next.findViewById(R.id.submit).performClick();

        G1Start.waitFor(() -> newPhone.equals(G1Start.SERVER.state().users.get(userId).getString("mobile")));
    }

    /** A new-phone code the server rejects can be corrected and sent again on the same screen. */
    @Test
    public void newPhoneIsChangedAfterAWrongCode() throws Exception {
        String newPhone = "137" + phone.substring(3);
        String userId = userId();
        ChangeNewPhoneActivity next = newPhoneWithCodeSent(newPhone);
        String code = G1Start.SERVER.state().smsCode(newPhone);

        // Changes only the first digit, so "123456" becomes "223456" and "523456" becomes
        // "123456", which always differs from the real code.
        next.smsCodeInput.setText((code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        next.findViewById(R.id.submit).performClick();
        // The rejection shows as a toast and the screen stays open for a second try.
        G1Start.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        next.smsCodeInput.setText(code);
        next.findViewById(R.id.submit).performClick();

        G1Start.waitFor(() -> newPhone.equals(G1Start.SERVER.state().users.get(userId).getString("mobile")));
    }

    @Test
    public void updateCheckShowsTheNewVersion() throws Exception {
        // Publishes app version 99999, named "9.9.9".
        G1Start.SERVER.state().publishAppVersion(99999, "9.9.9", "fixes", "1");

        UpdateVersionActivity screen = Robolectric.buildActivity(UpdateVersionActivity.class).setup().get();

        // The new-version text must mention 99999.
        G1Start.waitFor(() -> ((TextView) screen.findViewById(R.id.new_version)).getText().toString().contains("99999"));
    }
}
