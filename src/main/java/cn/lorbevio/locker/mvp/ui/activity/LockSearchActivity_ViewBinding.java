/*
 * Binds LockSearchActivity's annotated fields to views found by id in the given source view, and
 * routes clicks on the cancel view to target.cancel() through a debouncing listener. The
 * constructor runs the base binding first; unbind undoes the work in reverse: it nulls the
 * activity's fields, removes the click listener, then calls the base unbind. Each lookup is
 * required, so a missing id fails with a message naming the field.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;
import cn.lorbevio.locker.mvp.widget.EmptyLayout;
import cn.lorbevio.locker.mvp.widget.SearchView;

public class LockSearchActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Held until unbind; null means the bindings are already cleared.
   */
  private LockSearchActivity target;

  /**
   * Kept separately so its click listener can still be removed after the activity's fields are
   * nulled.
   */
  private View cancelView;

  @UiThread
  public LockSearchActivity_ViewBinding(LockSearchActivity target, View source) {
    super(target, source);
    this.target = target;

    target.mSearchView = Utils.findRequiredViewAsType(source, R.id.searchView, "field 'mSearchView'", SearchView.class);
    View view = Utils.findRequiredView(source, R.id.tv_cancel, "field 'mCancelView' and method 'cancel'");
    target.mCancelView = view;
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.cancel();
      }
    });
    target.mLoadingView = Utils.findRequiredView(source, R.id.loading_layout, "field 'mLoadingView'");
    target.mTvSearch = Utils.findRequiredViewAsType(source, R.id.tv_searching, "field 'mTvSearch'", TextView.class);
    target.mIvProgress = Utils.findRequiredViewAsType(source, R.id.iv_loading, "field 'mIvProgress'", ImageView.class);
    target.mEmptyLayout = Utils.findRequiredViewAsType(source, R.id.empty_layout, "field 'mEmptyLayout'", EmptyLayout.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    LockSearchActivity target = this.target;
    // A second unbind throws here instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSearchView = null;
    target.mCancelView = null;
    target.mLoadingView = null;
    target.mTvSearch = null;
    target.mIvProgress = null;
    target.mEmptyLayout = null;
    target.mRecyclerView = null;

    // Detaching the listener stops further clicks from calling into the unbound activity.
    cancelView.setOnClickListener(null);
    cancelView = null;

    super.unbind();
  }
}
