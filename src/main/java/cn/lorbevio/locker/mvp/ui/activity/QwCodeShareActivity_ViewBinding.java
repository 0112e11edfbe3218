/*
 * Binds QwCodeShareActivity's code image view from the inflated layout, failing at once if the id
 * is missing or the view is not an ImageView.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;

public class QwCodeShareActivity_ViewBinding extends BaseActivity_ViewBinding {
  private QwCodeShareActivity target;

  @UiThread
  public QwCodeShareActivity_ViewBinding(QwCodeShareActivity target, View source) {
    super(target, source);

    this.target = target;

    target.mCode = Utils.findRequiredViewAsType(source, R.id.code, "field 'mCode'", ImageView.class);
  }

  @Override
  public void unbind() {
    QwCodeShareActivity target = this.target;
    // unbind clears the bound field and may run only once; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCode = null;

    super.unbind();
  }
}
