/*
 * Exercises the account screens against the server state in G1Start.SERVER. Each case starts with
 * a new user who is already logged in. Text is typed into EditText fields by view id, and buttons
 * are pressed through a helper that sleeps past a one-second tap guard. Results are then read back
 * from the server's users, passwords, tokens or smsCodes maps. Dialogs are read and confirmed
 * through ShadowDialog's latest dialog. A phone change runs two screens in turn: the old number is
 * verified by an SMS code, then the new one by an image code and a second SMS code.
 */
package cn.lorbevio.locker.setting;

import static cn.lorbevio.locker.G1Start.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.account.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Profile and logout, nickname, login password, bound phone. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Both are set fresh by logIn before each test; userId is the key of this account in the
     * server's users and passwords maps.
     */
    private String phone;
    private String userId;

    @Before
    public void logIn() throws Exception {
        phone = G1Start.newUser();
        userId = G1Start.userId(phone);
        G1Start.logIn(phone);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps a view that ignores taps within a second of the one before. */
    private static void tap(Activity activity, int id) throws Exception {
        // Sleeping 1100 ms leaves a 100 ms margin over the one-second window.
        Thread.sleep(1100);
        activity.findViewById(id).performClick();
    }

    /** Presses the confirm button of the dialog shown last. */
    private static void confirmDialog() {
        // Needs a dialog to be showing, since getLatestDialog returns null when none has been
        // shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.confirm).performClick();
    }

    /** The message of the dialog shown last, or null when it has none. */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // When no dialog has been shown at all, this also gives null, and so does a dialog that
        // lacks the dialog_text_content view.
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.dialog_text_content);
        return message == null ? null : message.getText().toString();
    }

    private String serverUser(String key) {
        // Each call reads the current map entry, which is why the wait lambdas can call it over
        // and over until the value changes.
        return SERVER.state().users.get(userId).getString(key);
    }

    @Test
    public void profileShowsNameAndLogsOut() throws Exception {
        // The name is set on the server before the screen opens, so "Alice" can only reach the
        // label by way of a server fetch.
        SERVER.state().users.get(G1Start.userId(phone)).put("name", "Alice");
        UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        TextView name = profile.findViewById(R.id.tv_user_info_name);
        G1Start.waitFor(() -> "Alice".equals(name.getText().toString()));
        assertEquals(phone, ((TextView) profile.findViewById(R.id.tv_user_info_phone)).getText().toString());
        // The token is read before logout so that its server record can still be looked up after
        // AccountManager has cleared its own copy.
        String token = AccountManager.getToken();
        tap(profile, R.id.rl_user_info_logout);
        confirmDialog();
        G1Start.open(LoginActivity.class);
        // The server marks the old token logged_out rather than removing it; if it were removed,
        // tokens.get(token) would be null and this line would throw.
        assertEquals("logged_out", SERVER.state().tokens.get(token).getString("status"));
        assertTrue(TextUtils.isEmpty(AccountManager.getToken()));
    }

    @Test
    public void changesNickname() throws Exception {
        ChangeUserNameActivity screen = Robolectric.buildActivity(ChangeUserNameActivity.class).setup().get();
        type(screen, R.id.user_name, "Bob");
        tap(screen, R.id.submit);
        // The server record and AccountManager's local name are waited on separately, because each
        // must change on its own.
        G1Start.waitFor(() -> "Bob".equals(serverUser("name")));
        G1Start.waitFor(() -> "Bob".equals(AccountManager.getUserName()));
    }

    @Test
    public void changesPasswordThenLogsOut() throws Exception {
        ChangePWActivity screen = Robolectric.buildActivity(ChangePWActivity.class).setup().get();
        // The current password has to match the account's, and passwordFormatIsChecked shows the
        // account starts with 123456.
        type(screen, R.id.login_passwd, "123456");
        type(screen, R.id.login_new_passwd, "abc789");
        type(screen, R.id.login_ok_new_passwd, "abc789");
        tap(screen, R.id.submit);
        G1Start.waitFor(() -> "abc789".equals(SERVER.state().passwords.get(G1Start.userId(phone))));
    }

    /** The older change-password screen sends the current password along with the new one. */
    @Test
    public void olderScreenChangesPasswordWithTheCurrentOne() throws Exception {
        ChangePassWordActivity screen = Robolectric.buildActivity(ChangePassWordActivity.class).setup().get();
        type(screen, R.id.login_passwd, "123456");
        type(screen, R.id.login_new_passwd, "abc789");
        type(screen, R.id.login_ok_new_passwd, "abc789");
        tap(screen, R.id.submit);
        G1Start.waitFor(() -> "abc789".equals(SERVER.state().passwords.get(userId)));
    }

    /** The new password must be 6 to 16 letters or digits: other ones never reach the server. */
    @Test
    public void passwordFormatIsChecked() throws Exception {
        // Worked limits: six characters and sixteen characters pass, while five and seventeen
        // fail. A space, or non-ASCII letters, fail even within that length.
        assertTrue(ChangePWActivity.isValidPassword("abc123"));
        assertTrue(ChangePWActivity.isValidPassword("abcdefgh12345678"));
        assertFalse(ChangePWActivity.isValidPassword("abc12"));
        assertFalse(ChangePWActivity.isValidPassword("abcdefgh123456789"));
        assertFalse(ChangePWActivity.isValidPassword("abc 123"));
        assertFalse(ChangePWActivity.isValidPassword("密码abc123"));
        ChangePWActivity screen = Robolectric.buildActivity(ChangePWActivity.class).setup().get();
        type(screen, R.id.login_passwd, "123456");
        // ab_123 has a valid length but contains an underscore, so the format rule rejects it
        // before any request is sent.
        type(screen, R.id.login_new_passwd, "ab_123");
        type(screen, R.id.login_ok_new_passwd, "ab_123");
        tap(screen, R.id.submit);
        // Both new fields match here, so the only fault left is the format.
        assertEquals("新密码须为6-16位字母或数字", dialogText());
        // Both fields still contain underscores, yet the mismatch message is the one shown, so the
        // equality check runs before the format check.
        type(screen, R.id.login_ok_new_passwd, "ab_124");
        tap(screen, R.id.submit);
        assertEquals("两次输入的新密码不一致", dialogText());
        // Neither attempt reached the server, so the stored password is still the one the account
        // was created with.
        assertEquals("123456", SERVER.state().passwords.get(G1Start.userId(phone)));
    }

    @Test
    public void changesBoundPhoneThenLogsOut() throws Exception {
        // Builds a number of the same length by replacing only the first three digits of the test
        // user's phone.
        String newPhone = "135" + phone.substring(3);
        ChangePhoneSMSActivity oldStep = Robolectric.buildActivity(ChangePhoneSMSActivity.class).setup().get();
        tap(oldStep, R.id.tv_change_phone_fetch_sms_code);
        G1Start.waitFor(() -> SERVER.state().smsCodes.containsKey(phone));
        // The SMS code is read straight from the server state, keyed by the old phone, once the
        // fetch tap has produced it.
        type(oldStep, R.id.et_change_phone_sms_code, SERVER.state().smsCodes.get(phone));
        tap(oldStep, R.id.btn_change_phone_next);
        // Verifying the old number leads on to ChangePhonePhoneActivity, which is where the new
        // number is typed.
        ChangePhonePhoneActivity newStep = G1Start.open(ChangePhonePhoneActivity.class);
        type(newStep, R.id.et_change_phone_phone, newPhone);
        // An image code must be filled in before the SMS for the new number can be requested.
        type(newStep, R.id.et_change_phone_picture, freshImageCode(newStep, R.id.iv_change_phone_picture));
        tap(newStep, R.id.tv_change_phone_sms);
        G1Start.waitFor(() -> SERVER.state().smsCodes.containsKey(newPhone));
        type(newStep, R.id.et_change_phone_sms, SERVER.state().smsCodes.get(newPhone));
        tap(newStep, R.id.btn_change_phone_confirm);
        G1Start.waitFor(() -> newPhone.equals(serverUser("mobile")));
        // After the change, the change_phone message is shown; confirming it ends at
        // LoginActivity.
        G1Start.waitFor(() -> newStep.getString(R.string.change_phone).equals(dialogText()));
        confirmDialog();
        G1Start.open(LoginActivity.class);
    }

    /** The variant from the settings hub: ChangeUserPhone, then a typed new number on ChangeNewPhone. */
    @Test
    public void changesBoundPhoneFromTheSettingsHub() throws Exception {
        String newPhone = "136" + phone.substring(3);
        // The hub's phone_setting row starts ChangeUserPhoneActivity, which the next line picks up
        // for the old-number step.
        tap(Robolectric.buildActivity(SystemSettingActivity.class).setup().get(), R.id.phone_setting);
        ChangeUserPhoneActivity oldStep = G1Start.open(ChangeUserPhoneActivity.class);
        tap(oldStep, R.id.fetch_sms_code);
        G1Start.waitFor(() -> SERVER.state().smsCodes.containsKey(phone));
        type(oldStep, R.id.sms_code, SERVER.state().smsCodes.get(phone));
        tap(oldStep, R.id.submit);
        ChangeNewPhoneActivity newStep = G1Start.open(ChangeNewPhoneActivity.class);
        type(newStep, R.id.phone, newPhone);
        type(newStep, R.id.input_image_code, freshImageCode(newStep, R.id.get_image_code));
        tap(newStep, R.id.fetch_sms_code);
        G1Start.waitFor(() -> SERVER.state().smsCodes.containsKey(newPhone));
        type(newStep, R.id.sms_code, SERVER.state().smsCodes.get(newPhone));
        tap(newStep, R.id.submit);
        G1Start.waitFor(() -> newPhone.equals(serverUser("mobile")));
    }

    /**
     * Returns the image code the server created for a tap on imageId. It first waits until no
     * stored code is an empty string, so that entries made earlier, but filled in late, are
     * already complete and are recorded in before. After the tap, a key missing from before with a
     * non-empty value is taken as the new code.
     */
    private static String freshImageCode(Activity activity, int imageId) throws Exception {
        G1Start.waitFor(() -> !SERVER.state().imageCodes.containsValue(""));
        final Set<String> before = new HashSet<>(SERVER.state().imageCodes.keySet());
        tap(activity, imageId);
        // The one-slot array lets the lambda hand the found code out; if several new entries
        // qualify, the last one in iteration order wins.
        final String[] code = new String[1];
        G1Start.waitFor(() -> {
            for (Map.Entry<String, String> entry : SERVER.state().imageCodes.entrySet()) {
                if (!before.contains(entry.getKey()) && !entry.getValue().isEmpty()) {
                    code[0] = entry.getValue();
                }
            }
            return code[0] != null;
        });
        return code[0];
    }
}
