/*
 * A fragment that shows a page in a WebView and keeps it working as a small in-app browser. The
 * view is inflated and set up only once and then reused, and init reads the URL and title from the
 * arguments. Links to http or https pages open inside the view with headers from onGetHeader,
 * which subclasses can override, while other schemes go to an external activity. Page alert and
 * confirm calls are shown as DialogBuilder dialogs that report the user's choice back to the page.
 * A progress bar in the host activity's toolbar is shown while a page loads.
 */
package cn.lorbevio.base;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.lorbevio.base.utils.DialogBuilder;
import cn.lorbevio.base.utils.LogUtils;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.HashMap;

public class WebViewFragment extends BaseFragment {

    public static final String DATA_URL = "DATA_URL";
    public static final String DATA_TITLE = "DATA_TITLE";

    private View mRootView;
    private WebView mWebView = null;
    private View mLoadingProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is cached on the fragment, so later calls return the same view without
        // inflating it or running init again.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.activity_webview, null);
            getArguments();
            init();

        }
        return mRootView;
    }

    public void init() {
        mWebView = (WebView) mRootView.findViewById(R.id.webview);
        WebSettings settings = mWebView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        // 设置DOM的存储功能
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);

        // 设置js能否打开新窗口
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        // 开启数据库存储API功能
        settings.setDatabaseEnabled(true);

        // 设置 WebChromeClient
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                LogUtils.d("onProgressChanged:" + newProgress);

                // Progress of 100 and onPageFinished both hide the bar, so the bar goes away even
                // if only one of them fires.
                if (newProgress == 100 && mLoadingProgressBar != null) {
                    mLoadingProgressBar.setVisibility(View.GONE);
                    mLoadingProgressBar.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                            R.anim.abc_fade_out));
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // The alert dialog can't be cancelled and has only a confirm button, so the page's
                // pending alert is always released through result.confirm().
                DialogBuilder dialogBuilder = new DialogBuilder(getActivity());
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
                // Returning true tells the WebView the app shows the dialog itself, so it draws
                // none of its own.
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                DialogBuilder dialogBuilder = new DialogBuilder(getActivity());
                dialogBuilder.content(message);
                dialogBuilder.positiveText(R.string.confirm);
                // Cancel maps to result.cancel(), so the page's confirm() call returns false;
                // confirm makes it return true.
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
        });

        // 设置 WebViewClient
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both branches return true, so the WebView never loads a clicked URL by itself;
                // network URLs are reloaded here with the extra headers.
                if (URLUtil.isNetworkUrl(url)) {
                    if (mLoadingProgressBar != null) {
                        mLoadingProgressBar.setVisibility(View.VISIBLE);
                        mLoadingProgressBar.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                                R.anim.abc_fade_in));
                    }
                    view.loadUrl(url, onGetHeader());
                } else {
                    // Any other scheme, for example tel: or mailto:, is sent as a browsable VIEW
                    // intent; if no app can handle it, the failure is only logged and the page
                    // stays put.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        LogUtils.d("no activity for url:" + url);
                    }
                }
                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                LogUtils.d("onLoadResource:" + url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                LogUtils.d("onReceivedError:" + errorCode + " " + failingUrl + ", " + description);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mLoadingProgressBar != null) {
                    mLoadingProgressBar.setVisibility(View.GONE);
                    mLoadingProgressBar.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                            R.anim.abc_fade_out));
                }
            }
        });

        Bundle extra = getArguments();
        String url = extra != null ? extra.getString(DATA_URL) : null;
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        if (extra != null) {
            // Only network or asset URLs are loaded; a missing URL or one with another scheme
            // leaves the view blank, though the title is still applied.
            if (URLUtil.isNetworkUrl(url) || URLUtil.isAssetUrl(url)) {
                mWebView.loadUrl(url, onGetHeader());
            }
            String title = extra.getString(DATA_TITLE);
            if (!TextUtils.isEmpty(title)) {
                getActivity().setTitle(title);
            }
        }

        // The bar is looked up in the host activity, so that activity's layout must contain
        // toolbar_progress_bar. It is assigned after loading starts, which is why the callbacks
        // check it for null.
        mLoadingProgressBar = getActivity().findViewById(R.id.toolbar_progress_bar);
        mLoadingProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Not a framework callback: the host activity must call it. It steps back through the page
     * history first and hands the press to the activity only when there is no earlier page.
     */
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            getActivity().onBackPressed();
        }
    }

    /**
     * Extra headers for every load made here; null means none. Subclasses override this to add
     * headers.
     */
    protected HashMap<String, String> onGetHeader() {
        return null;
    }

}
