/*
 * Binds the iv_show image into LockInstallGuideActivity's ivShow field and clears it on unbind; a
 * missing iv_show id makes the constructor throw IllegalStateException.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;

public class LockInstallGuideActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Null after unbind, which is how the guard below detects a repeat call.
   */
  private LockInstallGuideActivity target;

  @UiThread
  public LockInstallGuideActivity_ViewBinding(LockInstallGuideActivity target, View source) {
    super(target, source);

    this.target = target;

    target.ivShow = Utils.findRequiredViewAsType(source, R.id.iv_show, "field 'ivShow'", ImageView.class);
  }

  @Override
  public void unbind() {
    LockInstallGuideActivity target = this.target;
    // Throws if unbind runs a second time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivShow = null;

    super.unbind();
  }
}
