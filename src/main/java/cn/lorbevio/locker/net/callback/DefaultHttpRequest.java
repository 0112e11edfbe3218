/*
 * Gives HttpRequest a UI-facing default: failures become a short toast, and the loading indicator
 * is shown at subscribe time and dismissed when the request ends. Both steps are skipped once the
 * view is null or closed.
 */
package cn.lorbevio.locker.net.callback;

import android.text.TextUtils;

import cn.lorbevio.locker.interfaces.BaseView;
import cn.lorbevio.locker.utils.ToastUtils2;
import cn.lorbevio.locker.utils.log.Logger;

import io.reactivex.disposables.Disposable;

public abstract class DefaultHttpRequest<T> extends HttpRequest<T> {

    public DefaultHttpRequest(Class cls, BaseView loadingView) {
        super(cls, loadingView);
    }

    @Override
    public void onError(String code, String message) {
        Logger.info(NET_TAG, "onError:" + message);
        // A closed view gets no toast, while with no view at all the toast always shows.
        if (mLoadingView != null && mLoadingView.isClosed()) {
            return;
        }

        if (mLoadingView != null) {
            // The toast is also dropped when another page is on top, judged by comparing the top
            // activity's simple class name with the view's page name. If that lookup throws, the
            // toast still shows.
            try {
                String simpleName = com.blankj.utilcode.util.ActivityUtils.getTopActivity().getClass().getSimpleName();
                if (!TextUtils.isEmpty(simpleName) && !simpleName.equals(mLoadingView.getPageName())) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ToastUtils2.showShortToast(message);
    }

    @Override
    public void onFinish() {
        Logger.info(NET_TAG, "onFinish");
        if (!isUIClosed()) {
            mLoadingView.dismissLoading();
        }
    }

    @Override
    public void onStart(Disposable disposable) {
        Logger.info(NET_TAG, "onStart");
        if (!isUIClosed()) {
            mLoadingView.showLoading("");
        }
    }
}
