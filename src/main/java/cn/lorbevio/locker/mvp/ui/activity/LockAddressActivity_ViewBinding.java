/*
 * Binds LockAddressActivity to its layout the ButterKnife way: the constructor finds each required
 * view by id, casts it into the activity's field, and attaches debounced click listeners that call
 * addressDetailed and submitEditAddress. unbind reverses this, clearing the fields and listeners,
 * and throws if called twice.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;

public class LockAddressActivity_ViewBinding extends BaseActivity_ViewBinding {
  private LockAddressActivity target;

  /**
   * Kept separately so unbind can detach the click listeners after the target's fields are nulled.
   */
  private View addressDetailedView;

  private View confirmBtnView;

  @UiThread
  public LockAddressActivity_ViewBinding(final LockAddressActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // Throws if the id is missing from the layout; the quoted text names the field in the error
    // message.
    target.mAddressLayout = Utils.findRequiredViewAsType(source, R.id.address_layout, "field 'mAddressLayout'", LinearLayout.class);
    target.mAddressTv = Utils.findRequiredViewAsType(source, R.id.address_tv, "field 'mAddressTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.address_detailed_text, "field 'mAddressDetailedText' and method 'addressDetailed'");
    target.mAddressDetailedText = Utils.castView(view, R.id.address_detailed_text, "field 'mAddressDetailedText'", EditText.class);
    addressDetailedView = view;
    // DebouncingOnClickListener drops rapid repeat clicks, so a double tap does not submit twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.addressDetailed();
      }
    });
    view = Utils.findRequiredView(source, R.id.confirm_btn, "field 'mConfirmBtn' and method 'submitEditAddress'");
    target.mConfirmBtn = Utils.castView(view, R.id.confirm_btn, "field 'mConfirmBtn'", TextView.class);
    confirmBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.submitEditAddress();
      }
    });
  }

  @Override
  public void unbind() {
    LockAddressActivity target = this.target;
    // A second unbind finds target already null and fails instead of dereferencing cleared views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAddressLayout = null;
    target.mAddressTv = null;
    target.mAddressDetailedText = null;
    target.mConfirmBtn = null;

    addressDetailedView.setOnClickListener(null);
    addressDetailedView = null;
    confirmBtnView.setOnClickListener(null);
    confirmBtnView = null;

    // The base binding is released last, after this class's own views.
    super.unbind();
  }
}
