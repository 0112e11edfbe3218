/*
 * Binds LockInstallCodeActivity's code field and makes the done button call done(); unbind undoes
 * both. ButterKnife throws IllegalStateException at bind time if et_code or iv_done is missing.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;
import cn.lorbevio.locker.mvp.widget.ClearEditText;

public class LockInstallCodeActivity_ViewBinding extends BaseActivity_ViewBinding {
  private LockInstallCodeActivity target;

  /**
   * Held only so unbind can clear the done button's listener.
   */
  private View doneView;

  @UiThread
  public LockInstallCodeActivity_ViewBinding(LockInstallCodeActivity target, View source) {
    super(target, source);

    this.target = target;

    target.etCode = Utils.findRequiredViewAsType(source, R.id.et_code, "field 'etCode'", ClearEditText.class);
    View view;
    view = Utils.findRequiredView(source, R.id.iv_done, "method 'done'");
    doneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.done();
      }
    });
  }

  @Override
  public void unbind() {
    LockInstallCodeActivity target = this.target;
    // Guards against a second unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etCode = null;

    doneView.setOnClickListener(null);
    doneView = null;

    super.unbind();
  }
}
