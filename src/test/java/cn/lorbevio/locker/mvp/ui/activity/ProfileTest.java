/*
 * Exercises the signed-in user's profile screens under Robolectric against the fake server that an
 * AccountFixture runs. Each test gets a new signed-in fixture in setUp and stops it in tearDown.
 * Tests drive activities directly through their fields and methods. They then poll with await, or
 * with awaitStarted for a launched screen, until the server state or the started intent shows the
 * outcome, because answers arrive off the main thread. Robolectric only records started
 * activities, so a test that crosses screens builds each next activity itself from the intent it
 * captured.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import static cn.lorbevio.locker.mvp.ui.activity.AccountFixture.PASSWORD;
import static cn.lorbevio.locker.mvp.ui.activity.AccountFixture.PHONE;
import static cn.lorbevio.locker.mvp.ui.activity.AccountFixture.await;
import static cn.lorbevio.locker.mvp.ui.activity.AccountFixture.awaitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.TransitionDrawable;
import android.support.v7.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.PathUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.widget.MessageDialog;
import cn.lorbevio.locker.net.cache.LockManager;

/**
 * The profile screens reached from Mine: profile, log out, nickname, avatar, login password
 * (and its 6–16 letters-or-digits rule), bound phone, the factory screen behind nine quick taps.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private AccountFixture fixture;
    /**
     * A live record from the server's users map: puts made before a screen opens change what the
     * server answers, and reads made afterwards show what the server stored.
     */
    private JSONObject user;

    @Before
    public void setUp() {
        fixture = AccountFixture.signedIn();
        // Looked up by the fixture's user id, so every test edits the same account the app is
        // signed in as.
        user = fixture.server.state().users.get(fixture.userId);
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    /** The head portrait comes through Glide, cached where GlideConfig puts Glide's disk cache. */
    @Test
    public void profileShowsNameMaskedPhoneAndHeadPortrait() {
        user.put("name", "老王");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes an 8×8 PNG. It is stored in the server's files map under the same path that
        // header_img points to, so Glide downloads it through the fake server.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        fixture.server.state().files.put("files/header/head.png", png.toByteArray());
        user.put("header_img", fixture.server.baseUrl() + "files/header/head.png");
        // Glide is the process's: one an earlier test set up keeps that test's cache folder.
        ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
        UserInfoActivity activity = Robolectric.setupActivity(UserInfoActivity.class);
        await(() -> "老王".equals(activity.csivName.getTvShowContent().getText().toString()));
        // The phone is shown with only its first three and last four digits visible.
        assertEquals("138****5678", activity.csivPhoneNumber.getTvShowContent().getText().toString());
        // The await below passes only once a file ending in ".0" exists in this folder. That shows
        // the download went through Glide's disk cache here and not only into memory.
        File cache = new File(PathUtils.getAppDataPathExternalFirst(), "image");
        // the picture fades in over the placeholder
        await(() -> activity.ivHeadPortrait.getDrawable() instanceof TransitionDrawable
                && ((TransitionDrawable) activity.ivHeadPortrait.getDrawable()).getDrawable(1) instanceof GlideDrawable
                && cache.list() != null && Arrays.stream(cache.list()).anyMatch(name -> name.endsWith(".0")));
    }

    @Test
    public void logoutEndsTheSessionAndOpensLogin() {
        UserInfoActivity activity = Robolectric.setupActivity(UserInfoActivity.class);
        // exitLogin only opens a confirmation dialog. Nothing is logged out until the dialog's
        // confirm button is clicked.
        activity.exitLogin();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btnConfirm).performClick();

        assertNotNull(awaitStarted(activity, LoginActivity.class));
        // Logout is checked on both sides: the server marks the token "logged_out", and the
        // locally stored token becomes empty.
        assertEquals("logged_out", fixture.server.state().tokens.get(fixture.token).getString("status"));
        assertTrue(LockManager.getToken().isEmpty());
    }

    @Test
    public void nicknameIsSavedOnTheServer() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NameModifyActivity.class);
        // PHONE is used here as the current nickname. The next assertion shows that the edit field
        // is prefilled from the "name" extra.
        intent.putExtra("name", PHONE);
        NameModifyActivity activity = Robolectric.buildActivity(NameModifyActivity.class, intent).setup().get();
        assertEquals(PHONE, activity.cetName.getText().toString());
        activity.cetName.setText("小李");
        activity.tvSave.performClick();

        // Waits for the screen to finish before reading the stored name, so the assertion does not
        // race the save request.
        await(activity::isFinishing);
        assertEquals("小李", user.getString("name"));
    }

    @Test
    public void takenPhotoBecomesTheAvatar() throws Exception {
        PersonHeadPortraitActivity activity = Robolectric.setupActivity(PersonHeadPortraitActivity.class);
        File photo = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Calls the photo-library callback directly with the file just written, as if a capture
        // had succeeded, so the upload starts without a camera.
        activity.takeSuccess(TResult.of(TImage.of(photo.getAbsolutePath())));

        await(() -> !user.getString("header_img").isEmpty());
        // The stored URL must sit under files/header/ followed by the user's id, which ties the
        // upload to this account.
        assertTrue(user.getString("header_img").contains("files/header/" + fixture.userId));
    }

    @Test
    public void newPasswordMustBe6To16LettersOrDigits() {
        // Boundary table: 6 and 16 characters pass, and 5 and 17 fail. A space fails. "密码abc123"
        // is 8 characters long, which is in range, yet it fails, so only ASCII letters and digits
        // are accepted.
        assertTrue(ChangePasswordActivity.isValidPassword("abc123"));
        assertTrue(ChangePasswordActivity.isValidPassword("abcdefgh12345678"));
        assertFalse(ChangePasswordActivity.isValidPassword("abc12"));
        assertFalse(ChangePasswordActivity.isValidPassword("abcdefgh123456789"));
        assertFalse(ChangePasswordActivity.isValidPassword("abc 123"));
        assertFalse(ChangePasswordActivity.isValidPassword("密码abc123"));
    }

    @Test
    public void changedPasswordIsStoredThenTheUserSignsInAgain() {
        ChangePasswordActivity activity = Robolectric.setupActivity(ChangePasswordActivity.class);
        // The old password must match the fixture's PASSWORD for the server to accept the change.
        activity.mPasswd.setText(PASSWORD);
        activity.mNewPasswd.setText("xyz789");
        activity.mNewConfirmPasswd.setText("xyz789");
        activity.submit();

        await(() -> "xyz789".equals(fixture.server.state().passwords.get(fixture.userId)));
        // The close button exists only once the success view is shown. Clicking it is what leads
        // back to the login screen.
        await(() -> activity.findViewById(R.id.close_btn) != null);
        activity.findViewById(R.id.close_btn).performClick();
        assertNotNull(awaitStarted(activity, LoginActivity.class));
    }

    @Test
    public void boundPhoneChangesAfterBothCodes() {
        BindPhoneActivity bind = Robolectric.setupActivity(BindPhoneActivity.class);
        assertEquals("138****5678", bind.tvPhoneNumber.getText().toString());
        // Only records the start of ChangePhoneSmsActivity. The next screen is built by hand
        // below.
        bind.changePhoneNumber();
        awaitStarted(bind, ChangePhoneSmsActivity.class);

        ChangePhoneSmsActivity oldPhone = Robolectric.setupActivity(ChangePhoneSmsActivity.class);
        oldPhone.mGetSMSCodeTV.performClick();
        // smsCode reads the code the fake server issued for that number. It stays null until the
        // request arrives.
        await(() -> fixture.smsCode(PHONE) != null);
        oldPhone.mSmsCodeET.setText(fixture.smsCode(PHONE));
        oldPhone.mNextStepBtn.performClick();
        // The intent from the old-phone step is kept so that the new-phone screen is built with
        // whatever extras that step passed on.
        Intent next = awaitStarted(oldPhone, ChangePhonePhoneActivity.class);

        String newPhone = "13700002222";
        ChangePhonePhoneActivity newPhoneStep = Robolectric.buildActivity(ChangePhonePhoneActivity.class, next).setup().get();
        // The image code is requested when the new-phone screen opens, so the test waits for it
        // before typing.
        await(() -> fixture.lastImageCode() != null);
        newPhoneStep.mNewPhoneET.setText(newPhone);
        newPhoneStep.mPictureCodeET.setText(fixture.lastImageCode());
        newPhoneStep.mGetSMSCodeTV.performClick();
        await(() -> fixture.smsCode(newPhone) != null);
        newPhoneStep.mSMSCodeET.setText(fixture.smsCode(newPhone));
        newPhoneStep.mConfirmBtn.performClick();

        // Success is first seen on the server: the user's mobile becomes the new number.
        await(() -> newPhone.equals(user.getString("mobile")));
        // The loading dialog of the request shows first; the success message follows the answer.
        await(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        assertNotNull(awaitStarted(newPhoneStep, LoginActivity.class, oldPhone, bind));
    }

    @Test
    public void clearedOldPhoneCodeDisablesNext() {
        ChangePhoneSmsActivity oldPhone = Robolectric.setupActivity(ChangePhoneSmsActivity.class);
        // The code is set and then cleared so that the text watcher sees a change to empty.
        // Starting from an empty field would prove nothing.
        oldPhone.mSmsCodeET.setText("123456");
        oldPhone.mSmsCodeET.setText("");
        assertFalse(oldPhone.mNextStepBtn.isEnabled());
    }

    @Test
    public void nineQuickTapsOpenTheFactoryScreen() {
        UserInfoActivity activity = Robolectric.setupActivity(UserInfoActivity.class);
        // Nine calls in a row with no time passing in between, so every tap falls inside the
        // "quick" window.
        for (int i = 0; i < 9; i++) {
            activity.factoryMode();
        }
        Intent factory = awaitStarted(activity, FactoryModeActivity.class);

        FactoryModeActivity screen = Robolectric.buildActivity(FactoryModeActivity.class, factory).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // The factory screen's list must hold more than 20 items.
        assertTrue(list.getAdapter().getItemCount() > 20);
    }
}
