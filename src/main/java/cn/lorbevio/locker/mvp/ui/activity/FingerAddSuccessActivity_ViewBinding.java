/*
 * Connects FingerAddSuccessActivity to its layout. It binds the name field and routes clicks on
 * the title-bar right button to saveName. unbind clears the field, removes the click listener and
 * drops the stored button view before the base binding unbinds, and a second call throws.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;
import cn.lorbevio.locker.mvp.widget.ClearEditText;

public class FingerAddSuccessActivity_ViewBinding extends BaseActivity_ViewBinding {
  private FingerAddSuccessActivity target;

  /**
   * Kept only so that unbind can remove the click listener installed here.
   */
  private View saveNameView;

  @UiThread
  public FingerAddSuccessActivity_ViewBinding(FingerAddSuccessActivity target, View source) {
    super(target, source);
    this.target = target;

    View view;
    target.etFingerName = Utils.findRequiredViewAsType(source, R.id.et_finger_name, "field 'etFingerName'", ClearEditText.class);
    view = Utils.findRequiredView(source, R.id.tv_my_right, "method 'saveName'");
    saveNameView = view;
    // Butter Knife's debouncing listener drops clicks that arrive before its re-enable is posted
    // to the main thread, so a quick double tap calls saveName once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.saveName();
      }
    });
  }

  @Override
  public void unbind() {
    FingerAddSuccessActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etFingerName = null;

    saveNameView.setOnClickListener(null);
    saveNameView = null;

    super.unbind();
  }
}
