/*
 * Shows the work tools screen: onCreate sets activity_work_tools as the content view and then
 * calls initView, so lookups there find the inflated views.
 */
package cn.lorbevio.locker.setting;

import android.os.Bundle;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;

/**
 * 工具列表
 */
public class WorkToolsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_tools);
        initView();
    }

    public void initView( ) {
    }
}
