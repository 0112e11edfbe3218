/*
 * Checks where the settings screens lead and what they send, using Robolectric shadows to read
 * started intents, the latest dialog, popup window and toast, and the WebView URL. Each case
 * starts logged in as a new user. The hub cases tap rows and compare the class of the next started
 * activity. The other cases check the feedback AVObject the screen saves, the share parameters
 * recorded by the Tencent SDK, a QR image file written to storage, and the page the about screen
 * loads.
 */
package cn.lorbevio.locker.setting;

import static cn.lorbevio.locker.G1Start.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.lorbevio.base.WebViewActivity;
import cn.lorbevio.locker.G1Start;
import cn.lorbevio.locker.R;

import com.avos.avoscloud.AVObject;
import com.tencent.tauth.Tencent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The settings hubs, feedback, sharing, the about page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHubTest {

    private String phone;

    @Before
    public void logIn() throws Exception {
        phone = G1Start.newUser();
        G1Start.logIn(phone);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees the following start.
     * The result is null when nothing was started or when the intent has no component.
     */
    private static String startedClass(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Same one-second tap guard as in ProfileTest, waited out by sleeping 1100 ms before each tap.
     */
    private static void tap(Activity activity, int id) throws Exception {
        Thread.sleep(1100);
        activity.findViewById(id).performClick();
    }

    @Test
    public void hubRowsOpenTheirScreensAndDialTheRepairLine() throws Exception {
        SystemSetActivity hub = Robolectric.buildActivity(SystemSetActivity.class).setup().get();
        // Rows are checked one at a time, and each startedClass call uses up one intent; one extra
        // start from any row would shift every check after it.
        tap(hub, R.id.rl_user_info);
        assertEquals(UserInfoActivity.class.getName(), startedClass(hub));
        tap(hub, R.id.rl_about_version);
        assertEquals(UpdateVersionActivity.class.getName(), startedClass(hub));
        tap(hub, R.id.rl_feed_back);
        assertEquals(FeedBackActivity.class.getName(), startedClass(hub));
        tap(hub, R.id.rl_lock_repairs);
        // The repair row shows a confirm dialog first, and the dial intent is read after its
        // confirm button is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        Intent dial = shadowOf(hub).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dialled number is the call_phone string resource with the tel: scheme in front of
        // it.
        assertEquals("tel:" + hub.getString(R.string.call_phone), dial.getDataString());
    }

    /** The hub of the BLE lock home shows the account from the server and reaches the gesture and developer rows. */
    @Test
    public void variantHubShowsTheAccount() throws Exception {
        SERVER.state().users.get(G1Start.userId(phone)).put("name", "Carol");
        SystemSettingActivity hub = Robolectric.buildActivity(SystemSettingActivity.class).setup().get();
        TextView name = hub.findViewById(R.id.username);
        // The name was set on the server before the hub opened, so it has to arrive through a
        // server fetch.
        G1Start.waitFor(() -> "Carol".equals(name.getText().toString()));
        assertEquals(phone, ((TextView) hub.findViewById(R.id.phone)).getText().toString());
        hub.findViewById(R.id.gesture_password_setting).performClick();
        assertEquals(cn.lorbevio.locker.setting.gesture.GestureSettingActivity.class.getName(), startedClass(hub));
        // Lets two seconds of main-looper time pass between the gesture row click and the debug
        // row click; these two rows are clicked directly, without the sleeping tap helper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        hub.findViewById(R.id.setting_debug).performClick();
        assertEquals(SettingMoreActivity.class.getName(), startedClass(hub));
    }

    @Test
    public void feedbackIsSaved() throws Exception {
        FeedBackActivity screen = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.et_feed_back)).setText("The door sticks");
        ((EditText) screen.findViewById(R.id.et_feed_back_phone)).setText(phone);
        // The list size is taken before the click, so the new save is found by its index whatever
        // earlier tests left in the list.
        int before = AVObject.getSavedObjects().size();
        screen.findViewById(R.id.btn_feed_back_submit).performClick();
        G1Start.waitFor(screen::isFinishing);
        // The feedback is expected to be the first object saved after the click.
        AVObject saved = AVObject.getSavedObjects().get(before);
        assertEquals("FeedBack", saved.getClassName());
        assertEquals("The door sticks", saved.get("feedBackContent"));
        assertEquals(phone, saved.get("feedBackContact"));
        assertEquals(screen.getString(R.string.submit_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheStoreLinkToQqAndAsQrCode() throws Exception {
        SystemSetActivity hub = Robolectric.buildActivity(SystemSetActivity.class).setup().get();
        tap(hub, R.id.rl_share);
        PopupWindow sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        sheet.getContentView().findViewById(R.id.qq_share).performClick();
        // The QQ row passes the app's store page as targetUrl, and getLastShareParams exposes the
        // parameters that were sent.
        assertEquals("http://a.app.qq.com/o/simple.jsp?pkgname=cn.lorbevio.locker", Tencent.getLastShareParams().getString("targetUrl"));

        QwCodeShare qr = Robolectric.buildActivity(QwCodeShare.class).setup().get();
        ImageView code = qr.findViewById(R.id.code_qw);
        // The QR bitmap shows up after setup, so the wait ends once the ImageView holds a
        // BitmapDrawable.
        G1Start.waitFor(() -> code.getDrawable() instanceof BitmapDrawable);
        // Looks in the external files dir when storage is mounted and that dir exists, and in the
        // internal files dir otherwise, so the check works with either kind of storage.
        File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && qr.getExternalFilesDir(null) != null
                ? qr.getExternalFilesDir(null) : qr.getFilesDir();
        // Only files named qr_ followed by anything and ending in .jpg are counted.
        File[] files = dir.listFiles((d, n) -> n.startsWith("qr_") && n.endsWith(".jpg"));
        assertNotNull(files);
        assertTrue(files.length > 0);
    }

    @Test
    public void aboutPageLoads() {
        AboutGoPlusActivity about = Robolectric.buildActivity(AboutGoPlusActivity.class).setup().get();
        WebView page = about.findViewById(R.id.wb_about_go_plus);
        // The shadow records the last URL handed to the WebView, so the page is checked without
        // loading anything over the network.
        assertEquals("http://flm.lockvendor.example/flm/qa/about_us.html", shadowOf(page).getLastLoadedUrl());
    }
}
