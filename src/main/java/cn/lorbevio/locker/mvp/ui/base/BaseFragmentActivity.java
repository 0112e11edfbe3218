/*
 * Base for FragmentActivity screens, with the same header hooks as BaseActivity. Here the header
 * views are found with findViewById and the activity itself is their click listener. onCreate runs
 * initParams, creates the LoadingHelper, looks up the header only when getTitleText is non-null,
 * sets the title and then calls initViews. onDestroy releases the helper after super.onDestroy.
 */
package cn.lorbevio.locker.mvp.ui.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.interfaces.BaseView;

import io.reactivex.disposables.Disposable;

/**
 * 支持Fragment的Activity
 */

public abstract class BaseFragmentActivity extends FragmentActivity implements View.OnClickListener, BaseView {
    /**
     * Filled by bindViews, which onCreate calls only when getTitleText returns non-null; otherwise
     * all four stay null and header clicks are never routed.
     */
    protected ImageView ivBack;
    protected TextView tvTitle;
    protected TextView tvMenu;
    protected ImageView ivMenu;

    private LoadingHelper loadingHelper;

    @Override
    public boolean isClosed() {
        return isFinishing() || isDestroyed();
    }

    @Override
    public void showLoading(String msg) {
        // Goes through showLoadingDialog(String), so a dialog shown this way is always cancelable.
        showLoadingDialog(msg);
    }

    @Override
    public void addDisposable(Disposable disposable) {
        loadingHelper.addDisposable(disposable);
    }

    @Override
    public void dismissLoading() {
        hideLoading();
    }

    @Override
    public String getPageName() {
        return getClass().getSimpleName();
    }

    public void onMenuIconClick(ImageView iv) {

    }

    public void onMenuTextClick(TextView tv) {

    }

    public abstract String getTitleText();

    public abstract void initParams(Bundle params);

    public abstract void initViews();

    public void hideLoading() {
        loadingHelper.dismissDialog();
    }

    protected void bindViews() {
        // A layout missing one of these ids leaves that field null. That view is skipped and the
        // others still get their listeners.
        try {
            // If a view with one of these ids has a different class, the cast throws and is caught
            // below; fields assigned before it keep their values, and no listeners are set.
            this.ivBack = (ImageView) findViewById(R.id.iv_back);
            this.tvTitle = (TextView) findViewById(R.id.tv_title);
            this.tvMenu = (TextView) findViewById(R.id.tv_menu);
            this.ivMenu = (ImageView) findViewById(R.id.iv_menu);

            if (this.ivBack != null) this.ivBack.setOnClickListener(this);
            if (this.tvTitle != null) this.tvTitle.setOnClickListener(this);
            if (this.tvMenu != null) this.tvMenu.setOnClickListener(this);
            if (this.ivMenu != null) this.ivMenu.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onBackClicked() {
        this.finish();
    }

    public void onBackPressed() {
        this.onBackClicked();
    }

    /**
     * Views are compared by identity. tvTitle is registered but has no branch, so a title tap does
     * nothing.
     */
    public void onClick(View v) {
        if (v == this.ivBack) {
            this.onBackClicked();
        } else if (v == this.tvMenu) {
            this.onMenuTextClick(this.tvMenu);
        } else if (v == this.ivMenu) {
            this.onMenuIconClick(this.ivMenu);
        }
    }

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getClass().getSimpleName();
        this.initParams(savedInstanceState);
        // The helper constructor also runs ButterKnife binding for this activity, so a subclass's
        // bound fields are ready before initViews.
        loadingHelper = new LoadingHelper(this);
        String title = this.getTitleText();
        if (title != null) {
            this.bindViews();
            if (this.tvTitle != null) this.tvTitle.setText(title);
        }

        this.initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog, cancels the tracked disposables and unbinds the views.
        loadingHelper.release();
    }

    public void showLoadingDialog(String msg) {
        loadingHelper.showLoadingDialog(msg);
    }
}
