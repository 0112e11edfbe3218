/*
 * Robolectric tests drive the SMS sign-in screens against the server held by AccountFixture, which
 * each test starts signed out and stops afterwards. requestSmsCode is the shared step that gets a
 * real SMS code for PHONE through the image-code popup. Each test then types that code, or a
 * different one, and checks the LockManager token and which screen starts. The resend test
 * rewrites the stored TimerCounterBean row between openings of the screen to fake elapsed time.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import static cn.lorbevio.locker.mvp.ui.activity.AccountFixture.PHONE;
import static cn.lorbevio.locker.mvp.ui.activity.AccountFixture.await;
import static cn.lorbevio.locker.mvp.ui.activity.AccountFixture.awaitPopup;
import static cn.lorbevio.locker.mvp.ui.activity.AccountFixture.awaitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bean.TimerCounterBean;
import cn.lorbevio.locker.net.cache.LockManager;

/**
 * Signing in with an SMS code (image code first), from the login screen and
 * from the new-phone check; the 120 s resend rule.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginBySmsTest {
    private AccountFixture fixture;

    @Before
    public void setUp() {
        fixture = AccountFixture.signedOut();
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    /** Taps "get code", answers the image code popup with the code the server drew. */
    private void requestSmsCode(TextView getCode) {
        // Each wait gates the next step: the popup must exist before its field is used, and the
        // image code is known only once the server has drawn it. The last wait means the countdown
        // has started, which later checks of a disabled button rely on.
        getCode.performClick();
        View popup = awaitPopup();
        await(() -> fixture.lastImageCode() != null);
        ((EditText) popup.findViewById(R.id.codeInput)).setText(fixture.lastImageCode());
        await(() -> fixture.smsCode(PHONE) != null);
        await(() -> getCode.getText().toString().startsWith("重新发送"));
    }

    @Test
    public void smsLoginOpensTheMainScreen() {
        LoginByShortMsgActivity activity = Robolectric.setupActivity(LoginByShortMsgActivity.class);
        // The number is typed with spaces, yet the signed-in phone is expected to equal PHONE. The
        // get-code button should be usable as soon as a number is present.
        activity.cetMobile.setText("138 1234 5678");
        assertTrue(activity.tvGetVerificationCode.isEnabled());

        requestSmsCode(activity.tvGetVerificationCode);
        activity.cetVerificationCode.setText(fixture.smsCode(PHONE));
        activity.tvSubmit.performClick();

        assertNotNull(awaitStarted(activity, MainActivity.class));
        assertEquals(PHONE, LockManager.getPhone());
        assertFalse(LockManager.getToken().isEmpty());
    }

    @Test
    public void newPhoneCheckSignsInWithTheCodeSentToThatPhone() {
        // The user signed in before on another phone: the password sign-in asks for the SMS check.
        fixture.server.state().signIn(fixture.userId, "other-phone");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.cet_new_login_phone)).setText(PHONE);
        ((EditText) login.findViewById(R.id.cet_pwd)).setText(AccountFixture.PASSWORD);
        login.findViewById(R.id.tv_login).performClick();
        Intent intent = awaitStarted(login, SafetyVerificationActivity.class);
        assertTrue(LockManager.getToken().isEmpty());

        // The screen is built from the intent the login screen started, so it gets the same
        // extras. It shows the phone masked, keeping the first three and last four digits.
        SafetyVerificationActivity activity = Robolectric.buildActivity(SafetyVerificationActivity.class, intent).setup().get();
        assertEquals("138****5678", activity.tvPhoneNumber.getText().toString());

        requestSmsCode(activity.tvGetVerificationCode);
        activity.cetVerificationCode.setText(fixture.smsCode(PHONE));
        activity.tvSubmit.performClick();

        assertNotNull(awaitStarted(activity, MainActivity.class));
        assertFalse(LockManager.getToken().isEmpty());
    }

    @Test
    public void wrongSmsCodeStaysOnTheScreen() {
        LoginByShortMsgActivity activity = Robolectric.setupActivity(LoginByShortMsgActivity.class);
        activity.cetMobile.setText(PHONE);
        requestSmsCode(activity.tvGetVerificationCode);
        // The typed code always differs from the real one: if the server's code is 000000 the test
        // types 111111, otherwise 000000.
        activity.cetVerificationCode.setText("000000".equals(fixture.smsCode(PHONE)) ? "111111" : "000000");
        activity.tvSubmit.performClick();

        // The test waits until the login request has reached the server, then runs pending
        // main-looper work so the failure reply is handled. Only then does it check for no token
        // and an open screen.
        await(() -> fixture.server.calls().contains("common/user/login_with_mobile_code"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LockManager.getToken().isEmpty());
        assertFalse(activity.isFinishing());
    }

    /** Moves the stored countdown start back, as if the code had been sent that long ago. */
    private static void sentSecondsAgo(String tag, long seconds) {
        TimerCounterBean stored = LitePal.where("tag = ?", tag).findFirst(TimerCounterBean.class);
        stored.setSaveTimestamp(System.currentTimeMillis() / 1000 - seconds);
        stored.save();
    }

    @Test
    public void resendWaits120SecondsAcrossVisitsOfTheScreen() {
        LoginByShortMsgActivity activity = Robolectric.setupActivity(LoginByShortMsgActivity.class);
        activity.cetMobile.setText(PHONE);
        requestSmsCode(activity.tvGetVerificationCode);
        assertFalse(activity.tvGetVerificationCode.isEnabled());
        // The countdown row is keyed by the activity's local class name, so every new instance of
        // this screen finds the same row.
        String tag = activity.getLocalClassName();

        // Left and reopened 60 s later, the countdown carries on from the stored start.
        sentSecondsAgo(tag, 60);
        LoginByShortMsgActivity reopened = Robolectric.setupActivity(LoginByShortMsgActivity.class);
        reopened.cetMobile.setText(PHONE);
        // 120 − 60 leaves 60 s. The regex also accepts 59 in case a second passes between
        // rewriting the row and the screen reading it.
        assertTrue(reopened.tvGetVerificationCode.getText().toString().matches("重新发送(59|60)s"));
        assertFalse(reopened.tvGetVerificationCode.isEnabled());

        // After 120 s the stored countdown is dropped and a new code may be asked for.
        sentSecondsAgo(tag, 121);
        LoginByShortMsgActivity later = Robolectric.setupActivity(LoginByShortMsgActivity.class);
        assertEquals("获取验证码", later.tvGetVerificationCode.getText().toString());
        assertNull(LitePal.where("tag = ?", tag).findFirst(TimerCounterBean.class));
        later.cetMobile.setText(PHONE);
        assertTrue(later.tvGetVerificationCode.isEnabled());
    }
}
