/*
 * Binds LockInfoActivity's layout with ButterKnife. The constructor fills the seven view fields by
 * id and makes the set-address row call goToSetAddress. unbind reverses both, once.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;
import cn.lorbevio.locker.mvp.widget.CommonItemView;

public class LockInfoActivity_ViewBinding extends BaseActivity_ViewBinding {
  private LockInfoActivity target;

  /**
   * Kept only so unbind can remove the row's listener; the row has no field on the activity.
   */
  private View setAddressView;

  @UiThread
  public LockInfoActivity_ViewBinding(LockInfoActivity target, View source) {
    super(target, source);

    this.target = target;

    // A missing id, or a view of the wrong class, throws IllegalStateException here naming the
    // field, so layout mismatches surface when the screen is bound.
    target.mLockNo = Utils.findRequiredViewAsType(source, R.id.lock_number, "field 'mLockNo'", CommonItemView.class);
    target.mLockType = Utils.findRequiredViewAsType(source, R.id.lock_type, "field 'mLockType'", CommonItemView.class);
    target.mSoftwareVersion = Utils.findRequiredViewAsType(source, R.id.software_version, "field 'mSoftwareVersion'", CommonItemView.class);
    target.mHardwareVersion = Utils.findRequiredViewAsType(source, R.id.hardware_version, "field 'mHardwareVersion'", CommonItemView.class);
    target.mLockAddress = Utils.findRequiredViewAsType(source, R.id.tv_lock_address, "field 'mLockAddress'", TextView.class);
    target.mLine = Utils.findRequiredView(source, R.id.line, "field 'mLine'");
    target.mRightArrow = Utils.findRequiredView(source, R.id.arrow, "field 'mRightArrow'");
    View view;
    view = Utils.findRequiredView(source, R.id.rl_set_address, "method 'goToSetAddress'");
    setAddressView = view;
    // Debounced, so a quick second tap does not open the address screen twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.goToSetAddress();
      }
    });
  }

  @Override
  public void unbind() {
    LockInfoActivity target = this.target;
    // Calling unbind a second time fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLockNo = null;
    target.mLockType = null;
    target.mSoftwareVersion = null;
    target.mHardwareVersion = null;
    target.mLockAddress = null;
    target.mLine = null;
    target.mRightArrow = null;

    // Dropping the listener releases the anonymous class's reference to the activity.
    setAddressView.setOnClickListener(null);
    setAddressView = null;

    super.unbind();
  }
}
