/*
 * Walks the two signed-out account flows, register and password reset, against the
 * AccountFixture's fake server. Each flow runs a phone step and then a password step. The phone
 * step fetches an image code when it opens, requests an SMS code, and starts the password step.
 * The password step is built from the intent the phone step started. A flow is complete once
 * MainActivity has been started and the local LockManager state matches what the server now holds.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import static cn.lorbevio.locker.mvp.ui.activity.AccountFixture.PASSWORD;
import static cn.lorbevio.locker.mvp.ui.activity.AccountFixture.PHONE;
import static cn.lorbevio.locker.mvp.ui.activity.AccountFixture.await;
import static cn.lorbevio.locker.mvp.ui.activity.AccountFixture.awaitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.lorbevio.locker.net.cache.LockManager;

/**
 * Register and reset a forgotten password: image code, SMS code, the new password,
 * then the automatic sign-in that opens the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterResetTest {
    /**
     * A number other than the fixture's PHONE, used to register an account the server does not yet
     * know.
     */
    private static final String NEW_PHONE = "13900001111";
    private AccountFixture fixture;

    @Before
    public void setUp() {
        // Signed out, so the register and reset screens start with no token.
        fixture = AccountFixture.signedOut();
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    @Test
    public void registerSignsTheNewUserIn() {
        RegisterPhoneActivity phoneStep = Robolectric.setupActivity(RegisterPhoneActivity.class);
        // The image code is issued when the phone screen opens, so it must exist before it can be
        // typed in.
        await(() -> fixture.lastImageCode() != null);
        phoneStep.mPhoneEdTv.setText(NEW_PHONE);
        phoneStep.mPictureCodeEdTv.setText(fixture.lastImageCode());
        phoneStep.getSmsCode();
        await(() -> fixture.smsCode(NEW_PHONE) != null);
        phoneStep.mSmsCodeEdTv.setText(fixture.smsCode(NEW_PHONE));
        phoneStep.goToSetPwd();
        // The password step is built from this intent so that it receives the phone and codes
        // checked in the first step.
        Intent next = awaitStarted(phoneStep, RegisterPwdActivity.class);

        RegisterPwdActivity pwdStep = Robolectric.buildActivity(RegisterPwdActivity.class, next).setup().get();
        pwdStep.mPwdEdTv.setText("newpass1");
        pwdStep.completeAndLogin();

        assertNotNull(awaitStarted(pwdStep, MainActivity.class));
        assertNotNull(fixture.server.state().userByMobile(NEW_PHONE));
        // The user id saved on the phone must equal the id the server gave the new mobile. This
        // proves the automatic sign-in used the new account.
        assertEquals(fixture.server.state().userByMobile(NEW_PHONE).getString("user_id"), LockManager.getInstance().getUserId());
    }

    @Test
    public void resetSetsTheNewPasswordAndSignsIn() {
        ResetPwdPhoneActivity phoneStep = Robolectric.setupActivity(ResetPwdPhoneActivity.class);
        await(() -> fixture.lastImageCode() != null);
        // Reset uses the fixture's existing user, whose password starts as PASSWORD.
        phoneStep.mPhoneEdTv.setText(PHONE);
        phoneStep.mPictureCodeEdTv.setText(fixture.lastImageCode());
        phoneStep.getSmsCode();
        await(() -> fixture.smsCode(PHONE) != null);
        phoneStep.mSmsCodeEdTv.setText(fixture.smsCode(PHONE));
        phoneStep.goToSetPwd();
        Intent next = awaitStarted(phoneStep, ResetPwdPwdActivity.class);

        ResetPwdPwdActivity pwdStep = Robolectric.buildActivity(ResetPwdPwdActivity.class, next).setup().get();
        pwdStep.mPwdEdTv.setText("newpass1");
        pwdStep.login();

        assertNotNull(awaitStarted(pwdStep, MainActivity.class));
        // The stored password must differ from the original. The non-empty token then shows that
        // sign-in followed the reset.
        assertNotEquals(PASSWORD, fixture.server.state().passwords.get(fixture.userId));
        assertFalse(LockManager.getToken().isEmpty());
    }
}
