/*
 * Finds the name field, the clear icon and the save text of DoorCardEditNameActivity inside the
 * source view and stores them in its fields. Taps on the icon go to cleatText and taps on the save
 * text go to saveName. unbind clears those fields and both listeners, then releases the base
 * binding.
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

public class DoorCardEditNameActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Set to null by unbind, which also marks the binding as already cleared.
   */
  private DoorCardEditNameActivity target;

  /**
   * Kept only so unbind can remove the clear icon's listener.
   */
  private View clearView;

  private View saveView;

  @UiThread
  public DoorCardEditNameActivity_ViewBinding(final DoorCardEditNameActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.mCardNameEdTv = Utils.findRequiredViewAsType(source, R.id.et_card_name, "field 'mCardNameEdTv'", EditText.class);
    // Throws if the id is missing from the layout, and the description names the field and method.
    view = Utils.findRequiredView(source, R.id.iv_clear_text, "field 'mClearTextIv' and method 'cleatText'");
    target.mClearTextIv = Utils.castView(view, R.id.iv_clear_text, "field 'mClearTextIv'", ImageView.class);
    clearView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.cleatText();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_save, "field 'mSaveTv' and method 'saveName'");
    target.mSaveTv = Utils.castView(view, R.id.tv_save, "field 'mSaveTv'", TextView.class);
    saveView = view;
    // Debounced, so rapid taps on save do not send several rename requests.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.saveName();
      }
    });
  }

  @Override
  public void unbind() {
    DoorCardEditNameActivity target = this.target;
    // Calling unbind twice throws instead of touching released views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCardNameEdTv = null;
    target.mClearTextIv = null;
    target.mSaveTv = null;

    clearView.setOnClickListener(null);
    clearView = null;
    saveView.setOnClickListener(null);
    saveView = null;

    // The base binding is released last.
    super.unbind();
  }
}
