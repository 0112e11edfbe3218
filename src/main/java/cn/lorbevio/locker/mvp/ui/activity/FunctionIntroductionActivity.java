/*
 * Shows the function introduction screen: initParams sets its layout, getTitleText supplies its
 * title, and initViews adds nothing more.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import butterknife.BindView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;

public class FunctionIntroductionActivity extends BaseActivity {

    /**
     * Filled by the view binding from the view with id RecyclerView in that layout.
     */
    @BindView(R.id.RecyclerView)
    RecyclerView recyclerView;

    @Override
    public void initViews() {
    }

    @Override
    public String getTitleText() {
        return getString(R.string.function_introduction);
    }

    @Override
    public void initParams(Bundle savedInstanceState) {
        setContentView(R.layout.activity_function_introduction);
    }

}
