/*
 * Base for the app's AppCompat screens. It binds an optional shared header (back icon, title, menu
 * text and menu icon) and routes header clicks to hooks that subclasses can override. It also
 * gives each screen one LoadingHelper for dialogs and request cleanup. onCreate runs initParams,
 * builds the helper (which binds the views), sets the title and then calls initViews; onDestroy
 * detaches the keyboard listener and releases the helper.
 */
package cn.lorbevio.locker.mvp.ui.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.interfaces.BaseView;
import cn.lorbevio.locker.utils.KeyboardScrollHelper;

import io.reactivex.disposables.Disposable;

public abstract class BaseActivity extends AppCompatActivity implements BaseView {
    @Nullable @BindView(R.id.iv_back) protected ImageView ivBack;
    @Nullable @BindView(R.id.tv_title) protected TextView tvTitle;
    @Nullable @BindView(R.id.tv_menu) protected TextView tvMenu;
    @Nullable @BindView(R.id.iv_menu) protected ImageView ivMenu;
    protected String tag;

    private LoadingHelper loadingHelper;
    /**
     * Set by subclasses that attach a keyboard listener; when non-null it is detached in
     * onDestroy.
     */
    public ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    @Override
    public boolean isClosed() {
        return isFinishing() || isDestroyed();
    }

    @Override
    public void addDisposable(Disposable disposable) {
        // Works only after onCreate has built loadingHelper; an earlier call throws a
        // NullPointerException.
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

    public void setMenuIcon(int resourceId) {
        if (ivMenu != null) {
            ivMenu.setVisibility(View.VISIBLE);
            ivMenu.setImageResource(resourceId);
        }
    }

    public abstract String getTitleText();

    public abstract void initParams(Bundle params);

    public abstract void initViews();

    public void hideLoading() {
        loadingHelper.dismissDialog();
    }

    public void onBackClicked() {
        finish();
    }

    @Override
    public void onBackPressed() {
        onBackClicked();
    }

    @OnClick({R.id.iv_back, R.id.tv_title, R.id.tv_menu, R.id.iv_menu})
    @Optional
    public void onClick(View v) {
        // Views are compared by identity. The title is also wired to this handler but matches no
        // branch, so a title tap does nothing.
        if (v == ivBack)
            onBackClicked();
        else if (v == tvMenu)
            onMenuTextClick(tvMenu);
        else if (v == ivMenu)
            onMenuIconClick(ivMenu);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = getClass().getSimpleName();
        initParams(savedInstanceState);

        // Building the helper runs the ButterKnife binding, so tvTitle and the subclass's bound
        // fields are filled only from here on. The title must therefore be set after this line,
        // and initViews must come later still.
        loadingHelper = new LoadingHelper(this);
        String title = getTitleText();

        if(tvTitle!=null) {
            if(title!=null){
                tvTitle.setText(title);
            }
        }

        initViews();
    }

    @Override
    protected void onDestroy() {
        // Removes the keyboard listener first; it is attached only when a subclass has set this
        // field.
        if (globalLayoutListener != null)
            KeyboardScrollHelper.detachKeyboardListener(this, globalLayoutListener);

        super.onDestroy();
        // Dismisses any dialog, cancels the tracked disposables and unbinds the views, which
        // leaves the header fields null.
        loadingHelper.release();
    }

    public void showMessageDialog(boolean cancelable, String msg) {
        loadingHelper.showMessageDialog(cancelable, msg);
    }

    public void showLoading(String msg) {
        loadingHelper.showLoadingDialog(true, msg);
    }

    public void showLoading(boolean cancelable, String msg) {
        loadingHelper.showLoadingDialog(cancelable, msg);
    }
}
