/*
 * Binds LockMemberActivity's annotated fields to views found under the given source view. Clicks
 * on the admin row are routed to clickAdmin through a debouncing listener. The activity's fields
 * are usable only after the constructor runs. unbind reverses the binding once.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;
import cn.lorbevio.locker.mvp.widget.CommonItemView;
import cn.lorbevio.locker.mvp.widget.EmptyLayout;
import cn.lorbevio.locker.R;

public class LockMemberActivity_ViewBinding extends BaseActivity_ViewBinding {
  private LockMemberActivity target;

  /**
   * Kept so unbind can remove the click listener from the same view it was set on.
   */
  private View viewCommonItemAdmin;

  @UiThread
  public LockMemberActivity_ViewBinding(LockMemberActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.common_item_admin, "field 'commonItemAdmin' and method 'clickAdmin'");
    target.commonItemAdmin = Utils.castView(view, R.id.common_item_admin, "field 'commonItemAdmin'", CommonItemView.class);
    viewCommonItemAdmin = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickAdmin();
      }
    });
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.tvEmpty = Utils.findRequiredViewAsType(source, R.id.tv_empty, "field 'tvEmpty'", TextView.class);
    target.emptyLayout = Utils.findRequiredViewAsType(source, R.id.empty_layout, "field 'emptyLayout'", EmptyLayout.class);
  }

  @Override
  public void unbind() {
    LockMemberActivity target = this.target;
    // A second unbind finds target already null and throws instead of clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.commonItemAdmin = null;
    target.recyclerView = null;
    target.tvEmpty = null;
    target.emptyLayout = null;

    viewCommonItemAdmin.setOnClickListener(null);
    viewCommonItemAdmin = null;

    // The base binding is released last, after this class has cleared its own fields and listener.
    super.unbind();
  }
}
