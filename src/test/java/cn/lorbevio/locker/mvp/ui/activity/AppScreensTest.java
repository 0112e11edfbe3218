/*
 * Exercises the Mine page and the screens it opens, against the fixture's server with one user
 * signed in. Mine is hosted in a bare FragmentActivity; the other screens are built with
 * Robolectric.setupActivity. Server answers come back from other threads, so each check on loaded
 * data waits in AccountFixture.await while the main looper runs. Feedback and sharing are checked
 * through the open counter and last-call records that FeedbackAPI and Tencent expose. The repair
 * report is checked by reading the last upload the server recorded.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import static cn.lorbevio.locker.mvp.ui.activity.AccountFixture.await;
import static cn.lorbevio.locker.mvp.ui.activity.AccountFixture.awaitPopup;
import static cn.lorbevio.locker.mvp.ui.activity.AccountFixture.awaitStarted;
import static cn.lorbevio.locker.mvp.ui.activity.AccountFixture.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;
import com.tencent.tauth.Tencent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.config.UpdateConfig;
import cn.lorbevio.locker.mvp.ui.fragment.MineFragment;

/**
 * The Mine page and the screens it opens: Mine shows the profile; about, version and feature
 * intro, share, feedback, lock repair report.
 */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {
    /**
     * Signed in anew before each test and stopped after it, so server state and open screens do
     * not carry into the next test.
     */
    private AccountFixture fixture;

    @Before
    public void setUp() {
        fixture = AccountFixture.signedIn();
        // A static flag outlives a test, so it is reset here so that a value left by another test
        // does not carry into this one.
        UpdateConfig.updateIgnored = false;
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    private View showMine() {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        MineFragment mine = new MineFragment();
        // commitNow attaches the fragment synchronously, so getView is non-null on return.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mine).commitNow();
        return mine.getView();
    }

    @Test
    public void mineShowsTheNameAndOpensFeedbackAndSharing() {
        // The name is changed on the server before the page opens, so the text view can only show
        // it after the page's profile request has come back.
        fixture.server.state().users.get(fixture.userId).put("name", "老王");
        View mine = showMine();
        TextView name = mine.findViewById(R.id.tv_name);
        await(() -> "老王".equals(name.getText().toString()));

        // The check compares against the count taken before the tap, so opens made by earlier
        // tests do not matter.
        int opened = FeedbackAPI.getOpenCount();
        tap(mine.findViewById(R.id.csivFeedback));
        assertEquals(opened + 1, FeedbackAPI.getOpenCount());

        tap(mine.findViewById(R.id.btnShared));
        tap(awaitPopup().findViewById(R.id.ivQQShare));
        assertTrue(Tencent.getLastShareParams().getString("targetUrl").contains("pkgname=cn.lorbevio.locker"));
        // Calls the captured listener's onComplete as the share app would, which makes the page
        // show its success toast.
        Tencent.getLastShareListener().onComplete(null);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

        // The popup is opened again for each share target; awaitPopup waits for the newest popup
        // window to be showing.
        tap(mine.findViewById(R.id.btnShared));
        tap(awaitPopup().findViewById(R.id.ivWechatShare));
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());

        tap(mine.findViewById(R.id.btnShared));
        tap(awaitPopup().findViewById(R.id.ivQRCodeShare));
        // The fragment's context is its host activity, and awaitStarted drains that activity's
        // started intents.
        assertNotNull(awaitStarted((android.app.Activity) mine.getContext(), QwCodeShareActivity.class));
    }

    /** Once the Mine page is removed, its requests' replies find it closed. */
    @Test
    public void removedMinePageCountsAsClosed() {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        MineFragment mine = new MineFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mine).commitNow();
        assertTrue(!mine.isClosed());
        host.getSupportFragmentManager().beginTransaction().remove(mine).commitNow();
        assertTrue(mine.isClosed());
    }

    @Test
    public void aboutPageLoadsTheAboutUsPage() {
        AboutGoPlusActivity activity = Robolectric.setupActivity(AboutGoPlusActivity.class);
        WebView page = activity.findViewById(R.id.web_view);
        // The shadow WebView records the last URL it was asked to load, so the check needs no
        // network.
        assertEquals("http://app.example/qa/about_us.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void versionPageMarksANewVersionAndOffersIt() {
        // The published version code 9999 is treated as newer than the app's own, which is why the
        // remind dot is expected to become visible.
        fixture.server.state().publishAppVersion(9999, "9.9.9", "更稳定", "S");
        AboutVersionActivity activity = Robolectric.setupActivity(AboutVersionActivity.class);
        assertTrue(activity.mNowVersion.getText().toString().startsWith("版本："));
        // The remind dot is taken as the third child of the update row's view group, so changing
        // that row's layout moves it.
        View remindDot = ((android.view.ViewGroup) activity.csivCheckToUpdate).getChildAt(2);
        await(() -> remindDot.getVisibility() == View.VISIBLE);

        activity.checkToUpdate();
        await(() -> activity.findViewById(R.id.tv_update_content) != null);
        // The update dialog is reached through its content text view; two parents up is the view
        // that also holds its title.
        View dialog = (View) activity.findViewById(R.id.tv_update_content).getParent().getParent();
        assertEquals("发现新版本 9.9.9", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("更稳定", ((TextView) dialog.findViewById(R.id.tv_update_content)).getText().toString());

        activity.functionIntroduction();
        assertNotNull(awaitStarted(activity, FunctionIntroductionActivity.class));
    }

    @Test
    public void repairReportIsUploadedWithItsPhoto() throws Exception {
        LockRepairReportActivity activity = Robolectric.setupActivity(LockRepairReportActivity.class);
        // The drop-down leaves out the type already shown (the first, 64): its first row is 16.
        activity.mSpinner.getListView().performItemClick(null, 0, 0);
        activity.mCEtLockNo.setText("10023");
        activity.mEtContents.setText("门锁按键失灵，无法输入密码");
        // The "add" tile offers the camera or the gallery; the picture comes back through TakePhoto.
        activity.mRecyclerView.measure(0, 0);
        activity.mRecyclerView.layout(0, 0, 480, 200);
        tap(activity.mRecyclerView.getChildAt(0));
        // The first photo-choice button showing proves the tap reached the add tile.
        assertNotNull(activity.findViewById(R.id.btn_photo_item1));
        File photo = new File(activity.getCacheDir(), "fault.png");
        // An 8x8 PNG written to the cache directory gives the upload a real file to send.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // takeSuccess is called directly with that file, as TakePhoto would call it on return.
        activity.takeSuccess(TResult.of(TImage.of(photo.getAbsolutePath())));
        activity.confirmFeedback();

        await(() -> activity.mViewFeedBackSuccess.getVisibility() == View.VISIBLE);
        // The last entry of the server's upload list is this report. lock_type 16 comes from the
        // drop-down pick, and the phone number comes from the signed-in account.
        JSONObject upload = fixture.server.state().uploads.get(fixture.server.state().uploads.size() - 1);
        assertEquals("16", upload.getJSONObject("params").getString("lock_type"));
        assertEquals("10023", upload.getJSONObject("params").getString("lock_number"));
        assertEquals(AccountFixture.PHONE, upload.getJSONObject("params").getString("phone_number"));
        assertEquals(1, upload.getJSONArray("files").size());
    }
}
