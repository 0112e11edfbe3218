/*
 * Finds the recycler view, the empty layout and the error layout of DoorCardListActivity inside
 * the source view and stores them in its fields. Taps on the error layout go to reGetCardList and
 * taps on the add text go to addCard. unbind clears those fields and both listeners, then releases
 * the base binding.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;

public class DoorCardListActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Set to null by unbind, which also marks the binding as already cleared.
   */
  private DoorCardListActivity target;

  /**
   * Kept only so unbind can remove the retry listener from the error layout.
   */
  private View getCardFailView;

  /**
   * The add text has no field on the activity; this view is kept only for its listener.
   */
  private View addCardView;

  @UiThread
  public DoorCardListActivity_ViewBinding(final DoorCardListActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.doorCardRecyclerView = Utils.findRequiredViewAsType(source, R.id.rv_door_card_list, "field 'doorCardRecyclerView'", RecyclerView.class);
    target.mNoCardLayout = Utils.findRequiredViewAsType(source, R.id.layout_no_card, "field 'mNoCardLayout'", RelativeLayout.class);
    // Throws if the id is missing; the description names the field and method for that error.
    view = Utils.findRequiredView(source, R.id.layout_get_card_fail, "field 'mGetCardFailLayout' and method 'reGetCardList'");
    target.mGetCardFailLayout = Utils.castView(view, R.id.layout_get_card_fail, "field 'mGetCardFailLayout'", ConstraintLayout.class);
    getCardFailView = view;
    // Debounced, so a quick double tap on the error panel starts only one reload.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.reGetCardList();
      }
    });
    // Only a method is bound here, so the view is never cast or stored on the activity.
    view = Utils.findRequiredView(source, R.id.tv_add_card, "method 'addCard'");
    addCardView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.addCard();
      }
    });
  }

  @Override
  public void unbind() {
    DoorCardListActivity target = this.target;
    // Calling unbind twice throws instead of touching released views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.doorCardRecyclerView = null;
    target.mNoCardLayout = null;
    target.mGetCardFailLayout = null;

    getCardFailView.setOnClickListener(null);
    getCardFailView = null;
    addCardView.setOnClickListener(null);
    addCardView = null;

    // The base binding is released last.
    super.unbind();
  }
}
