/*
 * Finds the door card name field, the next-step button and the clear icon inside the source view,
 * stores them in the activity's fields, and routes taps on the button and icon to the activity's
 * setName and clearText. The constructor keeps both tappable views so that unbind can later null
 * the activity's fields, detach both listeners and then hand off to the base binding.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;

public class DoorCardAddSwipeSuccessActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Set to null by unbind, which also marks the binding as already cleared.
   */
  private DoorCardAddSwipeSuccessActivity target;

  /**
   * Kept only so unbind can remove the listener from the next-step button.
   */
  private View nextStepView;

  private View clearImgView;

  @UiThread
  public DoorCardAddSwipeSuccessActivity_ViewBinding(final DoorCardAddSwipeSuccessActivity target,
      View source) {
    super(target, source);

    this.target = target;

    View view;
    target.mNameEdTv = Utils.findRequiredViewAsType(source, R.id.et_door_card_name, "field 'mNameEdTv'", EditText.class);
    // Throws if the id is absent from the layout; the description string names the field and
    // method in that error.
    view = Utils.findRequiredView(source, R.id.next_step_btn, "field 'mNextStepBtn' and method 'setName'");
    target.mNextStepBtn = Utils.castView(view, R.id.next_step_btn, "field 'mNextStepBtn'", TextView.class);
    nextStepView = view;
    // A debounced listener, so rapid repeat taps do not run setName more than once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.setName();
      }
    });
    view = Utils.findRequiredView(source, R.id.name_clear_iv, "field 'mClearImg' and method 'clearText'");
    target.mClearImg = Utils.castView(view, R.id.name_clear_iv, "field 'mClearImg'", ImageView.class);
    clearImgView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clearText();
      }
    });
  }

  @Override
  public void unbind() {
    DoorCardAddSwipeSuccessActivity target = this.target;
    // A second unbind call fails here instead of touching views that are already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mNameEdTv = null;
    target.mNextStepBtn = null;
    target.mClearImg = null;

    nextStepView.setOnClickListener(null);
    nextStepView = null;
    clearImgView.setOnClickListener(null);
    clearImgView = null;

    // The base binding is released last, after this class has dropped its own fields and
    // listeners.
    super.unbind();
  }
}
