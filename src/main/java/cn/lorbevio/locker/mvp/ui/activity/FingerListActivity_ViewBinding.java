/*
 * Binds FingerListActivity's fingerprint RecyclerView and routes taps on the floating add button
 * to addFinger(). unbind clears the field and the listener, and it may run only once.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;

public class FingerListActivity_ViewBinding extends BaseActivity_ViewBinding {
  private FingerListActivity target;

  private View addFingerView;

  @UiThread
  public FingerListActivity_ViewBinding(final FingerListActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // Fails with an error naming the field when the id is missing or the view is not a
    // RecyclerView.
    target.recyclerFinger = Utils.findRequiredViewAsType(source, R.id.recycler_finger, "field 'recyclerFinger'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.fab_add, "method 'addFinger'");
    addFingerView = view;
    // Debounced, so a rapid double tap does not open the guide screen twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.addFinger();
      }
    });
  }

  @Override
  public void unbind() {
    FingerListActivity target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerFinger = null;

    // Detaching the listener keeps a late tap from reaching the released activity.
    addFingerView.setOnClickListener(null);
    addFingerView = null;

    super.unbind();
  }
}
