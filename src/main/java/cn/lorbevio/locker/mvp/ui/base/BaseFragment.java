/*
 * Base for the app's fragments. onCreateView runs beforeViewCreated, createView, view binding
 * through a new LoadingHelper, and then afterViewCreated, and onDestroyView releases that helper.
 * It also forwards the BaseView loading and disposable calls to the helper, and reports page start
 * and end to MobclickAgent under the fragment's class name.
 */
package cn.lorbevio.locker.mvp.ui.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.lorbevio.locker.interfaces.BaseView;

import com.umeng.analytics.MobclickAgent;

import io.reactivex.disposables.Disposable;

public abstract class BaseFragment extends Fragment implements BaseView {
    protected View rootView;
    private LoadingHelper loadingHelper;

    @Override
    public String getPageName() {
        // Uses the host activity's class name, or a single space while the fragment has no
        // activity.
        return getActivity()!=null ? getActivity().getClass().getSimpleName() : " ";
    }

    @Override
    public boolean isClosed() {
        // Counts as closed once detached, or whenever it is not added to an activity.
        return isDetached() || !isAdded();
    }

    @Override
    public void addDisposable(Disposable disposable) {
        loadingHelper.addDisposable(disposable);
    }

    @Override
    public void dismissLoading() {
        hideLoading();
    }

    public void afterViewCreated() {

    }

    public void beforeViewCreated() {

    }

    public void hideLoading() {
        loadingHelper.dismissDialog();
    }

    public abstract View createView(LayoutInflater inflater);

    public void showLoading(String msg) {
        loadingHelper.showLoadingDialog(true, msg);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.getClass().getSimpleName();
        this.beforeViewCreated();
        this.rootView = this.createView(inflater);
        // Binding happens here against rootView, so bound fields can be used in afterViewCreated
        // but not in beforeViewCreated.
        this.loadingHelper = new LoadingHelper(this, this.rootView);
        this.afterViewCreated();
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Every onCreateView makes a new helper, so each release here pairs with one view
        // creation.
        loadingHelper.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
    }
}
