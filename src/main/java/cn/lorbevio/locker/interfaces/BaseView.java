package cn.lorbevio.locker.interfaces;

import io.reactivex.disposables.Disposable;

/**
 * A screen that HTTP requests report to: its loading dialog, its pending requests, and whether it
 * is closed.
 */
public interface BaseView {

    boolean isClosed();

    String getPageName();

    void addDisposable(Disposable disposable);

    void showLoading(String msg);

    void dismissLoading();
}
