/*
 * Loads a fixed about page into a WebView each time the screen is built. initViews needs mWebView
 * already bound from the layout that initParams sets. It turns JavaScript on and caching off, pins
 * the text zoom and clears old history and form data before loading. The title comes from a string
 * resource.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.BindView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;

public class AboutGoPlusActivity extends BaseActivity {
    @BindView(R.id.web_view)
    WebView mWebView;

    @Override
    public void initViews() {
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);   //设置不缓存html网页
        mWebView.getSettings().setAppCacheEnabled(false);                 //设置没有apphtml缓存
        mWebView.getSettings().setTextZoom(100);                           //设置不随系统字体大小改变
        mWebView.clearHistory();
        mWebView.clearFormData();
        // A plain WebViewClient keeps link clicks loading inside this WebView instead of handing
        // them to another app.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl("http://app.example/qa/about_us.html");
    }

    @Override
    public void initParams(Bundle bundle) {
        setContentView(R.layout.activity_goplus_about);
    }

    @Override
    public String getTitleText() {
        return getString(R.string.app_about_goplus);
    }
}
