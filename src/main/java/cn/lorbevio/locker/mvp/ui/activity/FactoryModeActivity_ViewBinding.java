/*
 * Connects FactoryModeActivity to its layout. The constructor looks up recycler_view in the given
 * view tree and assigns it to the activity's field, failing if the view is missing or has another
 * type. unbind clears that field before the base binding clears its own, and because the target is
 * dropped on the first call, a second call throws.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;

public class FactoryModeActivity_ViewBinding extends BaseActivity_ViewBinding {
  private FactoryModeActivity target;

  @UiThread
  public FactoryModeActivity_ViewBinding(FactoryModeActivity target, View source) {
    super(target, source);
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    FactoryModeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;

    super.unbind();
  }
}
