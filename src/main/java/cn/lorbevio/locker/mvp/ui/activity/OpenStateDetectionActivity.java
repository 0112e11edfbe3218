/*
 * Shows a static screen: initParams only inflates the open-state detection layout, initViews does
 * nothing and getTitleText supplies no title.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.os.Bundle;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;

public class OpenStateDetectionActivity extends BaseActivity {
    @Override
    public void initViews() {
    }

    @Override
    public void initParams(Bundle bundle) {
        setContentView(R.layout.activity_open_state_detection);
    }

    @Override
    public String getTitleText() {
        return null;
    }
}
