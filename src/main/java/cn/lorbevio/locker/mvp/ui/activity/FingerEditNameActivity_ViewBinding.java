/*
 * Connects FingerEditNameActivity to its layout with ButterKnife. The constructor finds the name
 * field and the confirm button by id and sends confirm taps to editName. unbind reverses each
 * step, so the activity keeps no view references afterwards.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;
import cn.lorbevio.locker.mvp.widget.ClearEditText;

public class FingerEditNameActivity_ViewBinding extends BaseActivity_ViewBinding {
  private FingerEditNameActivity target;

  private View editNameView;

  @UiThread
  public FingerEditNameActivity_ViewBinding(final FingerEditNameActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // Fails with an error naming the field if the layout lacks this id or the view has another
    // type.
    target.etFingerName = Utils.findRequiredViewAsType(source, R.id.et_finger_name, "field 'etFingerName'", ClearEditText.class);
    view = Utils.findRequiredView(source, R.id.btn_confirm, "method 'editName'");
    editNameView = view;
    // The debouncing listener drops a repeat tap that arrives before the previous one is handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.editName();
      }
    });
  }

  @Override
  public void unbind() {
    FingerEditNameActivity target = this.target;
    // Calling unbind a second time is an error, not a silent no-op.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etFingerName = null;

    // Detaching the listener stops a late tap from calling into the released activity.
    editNameView.setOnClickListener(null);
    editNameView = null;

    super.unbind();
  }
}
