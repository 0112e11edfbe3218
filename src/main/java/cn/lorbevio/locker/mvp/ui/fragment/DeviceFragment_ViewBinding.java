/*
 * Connects DeviceFragment's view fields and click handlers to views found by id in the given
 * layout, and undoes this on unbind. The constructor fills the eight view fields and routes four
 * views' clicks through debouncing listeners to gotoSearchActivity, reTryWhenError and
 * gotoAddLock. unbind nulls those fields, detaches the listeners, and throws if called a second
 * time.
 */
package cn.lorbevio.locker.mvp.ui.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

public class DeviceFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind. It is cleared first, so a repeated unbind is
   * detected.
   */
  private DeviceFragment target;

  /**
   * The clickable views are kept here so unbind can detach their listeners. The two add-lock views
   * have no field in the fragment.
   */
  private View searchView;

  private View errorView;

  private View addLockTextView;

  private View addLockFab;

  @UiThread
  public DeviceFragment_ViewBinding(final DeviceFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType fails if the id is missing or the view has another type, so a
    // mismatched layout shows up when binding.
    target.mRefreshLayout = Utils.findRequiredViewAsType(source, R.id.smart_refresh, "field 'mRefreshLayout'", SmartRefreshLayout.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    target.mCollapsingToolbarLayout = Utils.findRequiredViewAsType(source, R.id.collapsing_toolbar, "field 'mCollapsingToolbarLayout'", CollapsingToolbarLayout.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mAppBarLayout = Utils.findRequiredViewAsType(source, R.id.app_bar_layout, "field 'mAppBarLayout'", AppBarLayout.class);
    view = Utils.findRequiredView(source, R.id.tip_search, "field 'mSearchView' and method 'gotoSearchActivity'");
    target.mSearchView = view;
    searchView = view;
    // The debouncing listener drops taps that follow one another in quick succession, so a double
    // tap does not start two activities.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.gotoSearchActivity();
      }
    });
    target.mEmptyView = Utils.findRequiredView(source, R.id.empty_view, "field 'mEmptyView'");
    view = Utils.findRequiredView(source, R.id.error_view, "field 'mErrorView' and method 'reTryWhenError'");
    target.mErrorView = view;
    errorView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.reTryWhenError();
      }
    });
    view = Utils.findRequiredView(source, R.id.add_lock_tv, "method 'gotoAddLock'");
    addLockTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.gotoAddLock();
      }
    });
    // Both add-lock views call the same gotoAddLock.
    view = Utils.findRequiredView(source, R.id.add_lock_fab, "method 'gotoAddLock'");
    addLockFab = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.gotoAddLock();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    DeviceFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRefreshLayout = null;
    target.mRecyclerView = null;
    target.mCollapsingToolbarLayout = null;
    target.mToolbar = null;
    target.mAppBarLayout = null;
    target.mSearchView = null;
    target.mEmptyView = null;
    target.mErrorView = null;

    // Listeners are detached so the views no longer call into the fragment after unbinding.
    searchView.setOnClickListener(null);
    searchView = null;
    errorView.setOnClickListener(null);
    errorView = null;
    addLockTextView.setOnClickListener(null);
    addLockTextView = null;
    addLockFab.setOnClickListener(null);
    addLockFab = null;
  }
}
