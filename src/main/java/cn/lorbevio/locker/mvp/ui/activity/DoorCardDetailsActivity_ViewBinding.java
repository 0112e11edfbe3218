/*
 * Finds the name text, the name row and the delete text of DoorCardDetailsActivity inside the
 * source view and stores them in its fields. Taps on the name row go to editPwdName and taps on
 * the delete text go to deleteCard. unbind clears those fields and both listeners, then releases
 * the base binding.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;

public class DoorCardDetailsActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Set to null by unbind, which also marks the binding as already cleared.
   */
  private DoorCardDetailsActivity target;

  /**
   * Kept only so unbind can remove the name row's click listener.
   */
  private View cardNameLayoutView;

  private View deleteCardView;

  @UiThread
  public DoorCardDetailsActivity_ViewBinding(final DoorCardDetailsActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.mCardNameTv = Utils.findRequiredViewAsType(source, R.id.tv_card_name, "field 'mCardNameTv'", TextView.class);
    // Throws if the id is missing; the string names the field and method for that error.
    view = Utils.findRequiredView(source, R.id.layout_card_name, "field 'mCardNameLayout' and method 'editPwdName'");
    target.mCardNameLayout = Utils.castView(view, R.id.layout_card_name, "field 'mCardNameLayout'", LinearLayout.class);
    cardNameLayoutView = view;
    // Debounced, so a quick double tap opens the edit screen only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.editPwdName();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_delete_card, "field 'mDeleteCardTv' and method 'deleteCard'");
    target.mDeleteCardTv = Utils.castView(view, R.id.tv_delete_card, "field 'mDeleteCardTv'", TextView.class);
    deleteCardView = view;
    // Debounced as well, so repeated taps do not stack up delete dialogs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.deleteCard();
      }
    });
  }

  @Override
  public void unbind() {
    DoorCardDetailsActivity target = this.target;
    // Calling unbind twice throws instead of failing on released views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCardNameTv = null;
    target.mCardNameLayout = null;
    target.mDeleteCardTv = null;

    cardNameLayoutView.setOnClickListener(null);
    cardNameLayoutView = null;
    deleteCardView.setOnClickListener(null);
    deleteCardView = null;

    // The base binding is released last.
    super.unbind();
  }
}
