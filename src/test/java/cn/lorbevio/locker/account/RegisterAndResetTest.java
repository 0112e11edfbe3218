/*
 * Walks the two-step registration and password-reset flows opened from LoginActivity's links, and
 * checks phone validation and the SMS resend countdown. Both flows share phoneStep: it reads a
 * fresh image code and the SMS code from the shared server's maps, types them in, and moves on to
 * the password step, which G1Start.open waits for. An empty value in the image-code map marks a
 * sign without a picture. freshImageCode therefore waits until none is empty, then for a new key
 * that has a value. Clearing the map before each test keeps that wait from hanging on other tests'
 * entries.
 */
package cn.lorbevio.locker.account;

import static cn.lorbevio.locker.G1Start.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.inputs.AppConstants;
import cn.lorbevio.locker.locker.manager.LockerListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Register and reset a forgotten password, from the login screen's links. */
@RunWith(RobolectricTestRunner.class)
public class RegisterAndResetTest {

    /**
     * Seeded from the clock modulo 10,000,000 so separate runs differ; newPhone increments it
     * before each use.
     */
    private static int next = (int) (System.nanoTime() % 10000000L);

    private static synchronized String newPhone() {
        // Example: with next at 42 the call yields "136" + "00000043" = 13600000043, eleven digits
        // starting with 1.
        return "136" + String.format("%08d", ++next);
    }

    /** Signs other tests left without a picture would hold up the wait for this test's own. */
    @Before
    public void forgetOtherTestsSigns() {
        // Clears while holding the state's monitor, the same lock the other readers of the state
        // take.
        synchronized (SERVER.state()) {
            SERVER.state().imageCodes.clear();
        }
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the image code, waits for the new sign's picture and returns the code it shows. */
    private static String freshImageCode(Activity activity, int imageId) throws Exception {
        // Once no sign is empty, the only entry that can appear after the tap is the one the tap
        // creates.
        G1Start.waitFor(() -> !SERVER.state().imageCodes.containsValue(""));
        // Snapshot of the known sign keys; the new code is the non-empty entry whose key is absent
        // from it.
        final Set<String> before = new HashSet<>(SERVER.state().imageCodes.keySet());
        activity.findViewById(imageId).performClick();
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

    /** Fills phone, image code and the SMS code the server sent, then goes to the password step. */
    private static void phoneStep(Activity step, String phone, int phoneId, int imageId, int imageCodeId,
                                  int smsButtonId, int smsId, int nextId) throws Exception {
        type(step, phoneId, phone);
        type(step, imageCodeId, freshImageCode(step, imageId));
        step.findViewById(smsButtonId).performClick();
        // The SMS code is read from the server's map, keyed by phone, once the send has been
        // recorded.
        G1Start.waitFor(() -> SERVER.state().smsCodes.containsKey(phone));
        type(step, smsId, SERVER.state().smsCodes.get(phone));
        step.findViewById(nextId).performClick();
    }

    private static LoginActivity login() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void registersAndLogsIn() throws Exception {
        String phone = newPhone();
        // The register link on a fresh login screen starts RegisterPhoneActivity, which
        // G1Start.open waits for and returns.
        login().findViewById(R.id.tv_new_login_register).performClick();
        RegisterPhoneActivity step1 = G1Start.open(RegisterPhoneActivity.class);
        phoneStep(step1, phone, R.id.et_new_register_phone, R.id.iv_new_register_picture, R.id.et_new_register_picture,
                R.id.tv_new_register_sms, R.id.et_new_register_sms, R.id.btn_new_register_phone_next);
        RegisterPwdActivity step2 = G1Start.open(RegisterPwdActivity.class);
        type(step2, R.id.et_new_register_password, "abc123");
        step2.findViewById(R.id.btn_new_register_login).performClick();
        G1Start.open(LockerListActivity.class);
        // Registration must have created the user on the server with the typed password, and the
        // app must be signed in as that user.
        String userId = SERVER.state().userByMobile(phone).getString("user_id");
        assertEquals("abc123", SERVER.state().passwords.get(userId));
        assertEquals(userId, AccountManager.currentUserId());
    }

    @Test
    public void resetsPasswordAndLogsIn() throws Exception {
        // The reset starts from a user made by G1Start.newUser, whose password the second step
        // replaces.
        String phone = G1Start.newUser();
        login().findViewById(R.id.tv_new_login_forget_password).performClick();
        RetrievePwdPhoneActivity step1 = G1Start.open(RetrievePwdPhoneActivity.class);
        phoneStep(step1, phone, R.id.et_new_retrieve_phone, R.id.iv_new_retrieve_picture, R.id.et_new_retrieve_picture,
                R.id.tv_new_retrieve_sms, R.id.et_new_retrieve_sms, R.id.btn_new_retrieve_phone_next);
        RetrievePwdPwdActivity step2 = G1Start.open(RetrievePwdPwdActivity.class);
        type(step2, R.id.et_new_retrieve_password, "654321");
        step2.findViewById(R.id.btn_new_retrieve_login).performClick();
        G1Start.open(LockerListActivity.class);
        assertEquals("654321", SERVER.state().passwords.get(G1Start.userId(phone)));
        // The phone step must be finishing once the flow reaches the lock list.
        assertTrue(step1.isFinishing());
    }

    /** A number that is not 11 digits from 1 is refused before any code is sent. */
    @Test
    public void badPhoneFormatSendsNoCode() throws Exception {
        RegisterPhoneActivity step = Robolectric.buildActivity(RegisterPhoneActivity.class).setup().get();
        // 2345 breaks the rule of 11 digits starting with 1. An image code is typed so that only
        // the phone check can refuse the request.
        type(step, R.id.et_new_register_phone, "2345");
        type(step, R.id.et_new_register_picture, "1234");
        step.findViewById(R.id.tv_new_register_sms).performClick();
        assertEquals(step.getString(R.string.phone_error), ShadowToast.getTextOfLatestToast());
        // No SMS code may be recorded for the refused number.
        assertFalse(SERVER.state().smsCodes.containsKey("2345"));
    }

    /** A code sent less than the valid time ago keeps the resend button waiting; an older one frees it. */
    @Test
    public void sentCodeHoldsResendUntilItExpires() {
        long now = System.currentTimeMillis();
        // Records a code as sent 15000 ms ago, so with the valid time the countdown comment below
        // relies on, 45 s remain.
        PreferenceUtils.put(AppConstants.REGISTER_SMS_SENT_TIME, now - 15000L);
        RegisterPhoneActivity waiting = Robolectric.buildActivity(RegisterPhoneActivity.class).setup().get();
        TextView smsButton = waiting.findViewById(R.id.tv_new_register_sms);
        assertFalse(smsButton.isEnabled());
        // 45 s left, less the moment the screen took to open
        assertTrue(smsButton.getText().toString().matches("4[45]s"));

        // One second past the valid duration, so the button must start enabled.
        PreferenceUtils.put(AppConstants.REGISTER_SMS_SENT_TIME, now - AppConstants.SMS_VALID_DURATION - 1000L);
        RegisterPhoneActivity expired = Robolectric.buildActivity(RegisterPhoneActivity.class).setup().get();
        assertTrue(((TextView) expired.findViewById(R.id.tv_new_register_sms)).isEnabled());
        assertNotNull(expired);
    }
}
