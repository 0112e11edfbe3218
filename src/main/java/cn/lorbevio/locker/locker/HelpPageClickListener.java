/*
 * On click, starts WebViewActivity from this activity with a title extra and the URL from
 * ApiUrls.HELP_URL_16.
 */
package cn.lorbevio.locker.locker;

import android.content.Intent;
import android.view.View;

import cn.lorbevio.base.WebViewActivity;
import cn.lorbevio.locker.api.ApiUrls;

/**
 * Opens the help page in the web view.
 */
class HelpPageClickListener implements View.OnClickListener {
    private final HomeLockerHelpActivity activity;

    HelpPageClickListener(HomeLockerHelpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        intent.setClass(activity, WebViewActivity.class);
        // The title is a fixed Chinese string here, not a string resource.
        intent.putExtra("DATA_TITLE", "帮助");
        intent.putExtra("DATA_URL", ApiUrls.HELP_URL_16);
        activity.startActivity(intent);
    }
}
