/*
 * Opens WebViewActivity with its URL, title, force-update and refresh-function extras, then checks
 * the results through Robolectric's WebView shadow. It checks what the page loads, which links
 * stay in the page and which go to another app, and when refresh appears. It also checks that a
 * page's confirm prompt becomes a MaterialDialog that answers the page, and that a force-update
 * page ignores back and disables swipe-back.
 */
package cn.lorbevio.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The in-app web page, opened the way the splash advert and the settings rows open it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Every test opens this page, and refresh must reload it rather than the last link followed.
     */
    private static final String PAGE = "https://help.vendor.example/flm/qa/about_us.html";

    /**
     * All four extras are set each time; only the force-update flag differs between tests.
     */
    private ActivityController<WebViewActivity> open(boolean forceUpdate) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        intent.putExtra("DATA_URL", PAGE);
        intent.putExtra("DATA_TITLE", "关于我们");
        intent.putExtra("DATA_FORCE_UPDATE", forceUpdate);
        intent.putExtra("DATA_REFRESH_FUNCTION", true);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup();
    }

    @Test
    public void showsThePageWithItsTitleAndHandsOtherLinksToTheSystem() {
        WebViewActivity activity = open(false).get();
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        ShadowWebView shadowWebView = shadowOf(webView);

        // Loading starts during setup, so the URL is already recorded.
        assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
        assertEquals("关于我们", activity.getToolbar().getTitle().toString());

        // Refresh is offered once the page has loaded, and loads the page again.
        MenuItem refresh = activity.getToolbar().getMenu().findItem(R.id.menu_go_refresh);
        // Before any progress is reported, the refresh item stays hidden.
        assertFalse(refresh.isVisible());
        // Reporting 100 percent marks the page as loaded; idling the main looper then runs
        // whatever the activity queued in response before the item is read again.
        shadowWebView.getWebChromeClient().onProgressChanged(webView, 100);
        shadowOf(Looper.getMainLooper()).idle();
        refresh = activity.getToolbar().getMenu().findItem(R.id.menu_go_refresh);
        assertTrue(refresh.isVisible());

        // An http link stays in the page, any other scheme opens in another app.
        shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, "https://help.vendor.example/2.html");
        // An https link loads in place and starts no activity.
        assertEquals("https://help.vendor.example/2.html", shadowWebView.getLastLoadedUrl());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // Refresh returns to the opened page even after a link was followed.
        activity.onOptionsItemSelected(refresh);
        assertEquals(PAGE, shadowWebView.getLastLoadedUrl());

        // A non-http scheme is not loaded in the page; it is sent as an ACTION_VIEW intent
        // carrying the same URI.
        shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, "tel:4008001234");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("tel:4008001234"), started.getData());

        // Without force update, back closes the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageConfirmBecomesADialogThatAnswersThePage() {
        WebViewActivity activity = open(false).get();
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        // Robolectric creates the JsResult, and its shadow records whether the page's prompt was
        // cancelled or confirmed.
        JsResult result = Shadow.newInstanceOf(JsResult.class);

        // Returning true tells the WebView that the client answers the prompt itself.
        assertTrue(shadowOf(webView).getWebChromeClient()
                .onJsConfirm(webView, PAGE, "删除记录？", result));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("删除记录？", dialog.getContentView().getText().toString());
        // The negative button answers the page with cancel.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();

        assertTrue(shadowOf(result).wasCancelled());
    }

    @Test
    public void forcedUpdatePageCannotBeLeft() {
        WebViewActivity activity = open(true).get();

        activity.onBackPressed();

        // With force update, back leaves the screen open and the swipe-back gesture is switched
        // off as well.
        assertFalse(activity.isFinishing());
        assertFalse(activity.getSwipeBackLayout().isEnableGesture());
    }
}
