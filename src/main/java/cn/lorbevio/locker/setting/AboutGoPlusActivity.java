/*
 * Shows a fixed about page from a remote address in a WebView, with JavaScript enabled and caching
 * turned off.
 */
package cn.lorbevio.locker.setting;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;

public class AboutGoPlusActivity extends BaseActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_go_plus);
        initWebView();
    }

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }

    private void initWebView() {
        webView = (WebView) findViewById(R.id.wb_about_go_plus);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);// 支持js
        // No-cache mode, together with the cleared history and form data, makes each opening fetch
        // the page again with no prior state.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAppCacheEnabled(false);
        webView.clearHistory();
        webView.clearFormData();
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("http://flm.lockvendor.example/flm/qa/about_us.html");
    }
}
