/*
 * Shows a web page inside the app, reading its address, title and two flags from the launching
 * Intent in onCreate. The WebView runs JavaScript, and its alert and confirm calls appear as
 * native dialogs that can't be dismissed and that complete the page's JsResult. Network links
 * followed inside the page load again in the same view with getExtraHeaders, while other schemes
 * are handed to the system as ACTION_VIEW intents. The web callbacks update shared state: the
 * progress bar, the title and the refresh menu item. refreshMenuVisible drives
 * onPrepareOptionsMenu, and picking a menu item reloads the stored url.
 */
package cn.lorbevio.base;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.afollestad.materialdialogs.MaterialDialog;

import cn.lorbevio.base.utils.DialogBuilder;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.StringUtils;

import java.util.HashMap;

public class WebViewActivity extends BaseActivity {

    private View progressBar;
    private String title;
    private String url;
    /**
     * Read by onPrepareOptionsMenu; it becomes true only when a load reaches 100% with
     * refreshEnabled set, and false when an item is tapped, so the refresh button hides while a
     * reload runs.
     */
    private boolean refreshMenuVisible = false;
    private boolean refreshEnabled = false;

    /**
     * Set from DATA_FORCE_UPDATE; when true, the back key can't leave the page once its history is
     * used up, and swipe-back is turned off.
     */
    private boolean forceUpdate;//是否强制更新

    /**
     * Hook for subclasses to add HTTP headers to every loadUrl made here; the null default sends
     * no extra headers.
     */
    protected HashMap<String, String> getExtraHeaders() {
        return null;
    }

    private WebView webView = null;
    /**
     * Always true here, so the WebViewClient below is always installed.
     */
    private boolean customWebClient = true;

    /**
     * Back first walks the WebView's history and closes the screen only when none is left and
     * forceUpdate is false; webView is assigned in onCreate.
     */
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            if (forceUpdate) {//强制更新时，退出不了页面
                return;
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        webView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDatabaseEnabled(true);

        // Each dialog can't be cancelled, so only its buttons resolve the JsResult; returning true
        // tells the WebView the dialog is handled here, and the page waits until confirm or cancel
        // is called.
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult result) {
                DialogBuilder dialogBuilder = new DialogBuilder(WebViewActivity.this);
                dialogBuilder.content(message);
                dialogBuilder.positiveText(R.string.confirm);
                dialogBuilder.cancelable(false);
                dialogBuilder.callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        result.confirm();
                    }
                });
                dialogBuilder.show();
                return true;
            }

            public boolean onJsConfirm(WebView view, String url, String message,
                                       final JsResult result) {
                DialogBuilder dialogBuilder = new DialogBuilder(WebViewActivity.this);
                dialogBuilder.content(message);
                dialogBuilder.positiveText(R.string.confirm);
                dialogBuilder.negativeText(R.string.cancel);
                dialogBuilder.cancelable(false);
                dialogBuilder.callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        result.confirm();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        result.cancel();
                    }
                });
                dialogBuilder.show();
                return true;

            }

            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // At 100% the page title replaces the screen title when it is non-empty, and the
                // bar fades out. When refreshing is enabled, the menu is also rebuilt so the
                // refresh item appears.
                if (newProgress == 100) {
                    if (!StringUtils.isEmpty(view.getTitle())) {
                        WebViewActivity.this.setTitle(view.getTitle());
                    }

                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                        progressBar.startAnimation(AnimationUtils.loadAnimation(
                                WebViewActivity.this, R.anim.abc_fade_out));
                    }
                    if (refreshEnabled) {
                        refreshMenuVisible = true;
                        invalidateOptionsMenu();//重绘菜单
                    }
                }
            }
        });

        if (customWebClient) {
            webView.setWebViewClient(new WebViewClient() {
                // Repeats the title and progress-bar handling of onProgressChanged, so whichever
                // callback comes first hides the bar.
                public void onPageFinished(WebView view, String url) {
                    if (!StringUtils.isEmpty(view.getTitle())) {
                        WebViewActivity.this.setTitle(view.getTitle());
                    }

                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                        progressBar.startAnimation(AnimationUtils.loadAnimation(
                                WebViewActivity.this, R.anim.abc_fade_out));
                    }
                }

                public void onLoadResource(WebView view, String url) {
                    super.onLoadResource(view, url);
                    LogUtils.log("onLoadResource:" + url);
                }

                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    LogUtils.log("onReceivedError:" + errorCode + " " + failingUrl + ", " + description);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (URLUtil.isNetworkUrl(url)) {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.startAnimation(AnimationUtils.loadAnimation(
                                    WebViewActivity.this, R.anim.abc_fade_in));
                        }
                        view.loadUrl(url, getExtraHeaders());
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            WebViewActivity.this.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            LogUtils.log("no activity for:" + url);
                        }
                    }
                    return true;
                }
            });
        }

        Intent intent = getIntent();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // SINGLE_COLUMN is added here; the wide viewport and overview mode were already set above.
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        if (null != intent) {
            url = intent.getStringExtra("DATA_URL");
            // Only network or asset URLs load at start; a null or other address leaves the view
            // blank, though url is still kept for the refresh action.
            if (URLUtil.isNetworkUrl(url) || URLUtil.isAssetUrl(url)) {
                webView.loadUrl(url, getExtraHeaders());
            }
            title = intent.getStringExtra("DATA_TITLE");
            if (!TextUtils.isEmpty(title)) {
                setTitle(title);
            }
            // Both flags default to false when their extra is absent.
            forceUpdate = intent.getBooleanExtra("DATA_FORCE_UPDATE", false);
            refreshEnabled = intent.getBooleanExtra("DATA_REFRESH_FUNCTION", false);
        }

        progressBar = findViewById(R.id.toolbar_progress_bar);
        // Shown at start and hidden by the first page-finished or 100%-progress callback.
        progressBar.setVisibility(View.VISIBLE);

        // Turned off together with the back-key guard, so a forced-update page can't be left by
        // swiping.
        if (forceUpdate) {
            setSwipeBackEnable(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_web_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Selecting any item hides the refresh button, redraws the menu, reloads url with the
        // extra headers and shows the bar. Exceptions are printed and swallowed, and the item
        // still goes to the superclass.
        try {
            refreshMenuVisible = false;
            invalidateOptionsMenu();//重绘菜单
            webView.loadUrl(url, getExtraHeaders());
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visibility follows refreshMenuVisible each time the menu is invalidated; findItem relies
        // on the inflated activity_web_view menu containing menu_go_refresh.
        menu.findItem(R.id.menu_go_refresh).setVisible(refreshMenuVisible);
        return super.onPrepareOptionsMenu(menu);
    }
}
