/*
 * Connects FingerDeleteActivity to its layout. The finger-name item is bound both as a field and
 * as the trigger for editFingerName, and the title-bar left button triggers deleteFinger. Both
 * click listeners use Butter Knife's debouncing listener, so a quick double tap runs the handler
 * once. unbind clears the field, removes both listeners and their stored views, then unbinds the
 * base; a second call throws.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;
import cn.lorbevio.locker.mvp.widget.CommonItemView;

public class FingerDeleteActivity_ViewBinding extends BaseActivity_ViewBinding {
  private FingerDeleteActivity target;

  private View fingerNameView;

  private View deleteView;

  @UiThread
  public FingerDeleteActivity_ViewBinding(FingerDeleteActivity target, View source) {
    super(target, source);
    this.target = target;

    View view;
    // One lookup serves both the field and the click handler; castView then checks that the view
    // it found is a CommonItemView.
    view = Utils.findRequiredView(source, R.id.civ_finger_name, "field 'civFingerName' and method 'editFingerName'");
    target.civFingerName = Utils.castView(view, R.id.civ_finger_name, "field 'civFingerName'", CommonItemView.class);
    fingerNameView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.editFingerName();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_my_left, "method 'deleteFinger'");
    deleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.deleteFinger();
      }
    });
  }

  @Override
  public void unbind() {
    FingerDeleteActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.civFingerName = null;

    fingerNameView.setOnClickListener(null);
    fingerNameView = null;
    deleteView.setOnClickListener(null);
    deleteView = null;

    super.unbind();
  }
}
