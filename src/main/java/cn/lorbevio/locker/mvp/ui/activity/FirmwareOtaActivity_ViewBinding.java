/*
 * Binds FirmwareOtaActivity's progress bar, percent text, upgrade and result layouts, status icon
 * and text, tip layout and back arrow. It wires two click targets: the back arrow calls back() and
 * the result button calls updateFirmwareStatusBt(). unbind nulls every field, detaches both
 * listeners, and throws if called twice.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;
import cn.lorbevio.locker.widget.RoundProgressBar;

public class FirmwareOtaActivity_ViewBinding extends BaseActivity_ViewBinding {
  private FirmwareOtaActivity target;

  private View backView;

  private View updateStatusView;

  @UiThread
  public FirmwareOtaActivity_ViewBinding(final FirmwareOtaActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // Type-checked lookups fail with an error naming the field when the id is missing or the view
    // class differs.
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.pb_firmware_update, "field 'mProgressBar'", RoundProgressBar.class);
    target.mTvProgressPercent = Utils.findRequiredViewAsType(source, R.id.tv_upgrade_progress, "field 'mTvProgressPercent'", TextView.class);
    // Untyped lookups, because these fields are declared as plain View.
    target.mLLUpgrade = Utils.findRequiredView(source, R.id.layout_upgrade, "field 'mLLUpgrade'");
    target.mResultView = Utils.findRequiredView(source, R.id.layout_result, "field 'mResultView'");
    target.mIvStatus = Utils.findRequiredViewAsType(source, R.id.iv_update_status, "field 'mIvStatus'", ImageView.class);
    target.mTvStatus = Utils.findRequiredViewAsType(source, R.id.tv_update_status, "field 'mTvStatus'", TextView.class);
    target.mUnder21ApiTipsView = Utils.findRequiredView(source, R.id.layout_card_tips, "field 'mUnder21ApiTipsView'");
    // One view is both a bound field and a click target, so it is stored in mBackView and also in
    // backView for unbinding.
    view = Utils.findRequiredView(source, R.id.iv_back, "field 'mBackView' and method 'back'");
    target.mBackView = view;
    backView = view;
    // Debounced, so a quick double tap does not open two exit dialogs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.back();
      }
    });
    // The result layout's button is bound only for its click, so no activity field receives it.
    view = Utils.findRequiredView(source, R.id.bt_update_back, "method 'updateFirmwareStatusBt'");
    updateStatusView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.updateFirmwareStatusBt();
      }
    });
  }

  @Override
  public void unbind() {
    FirmwareOtaActivity target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mProgressBar = null;
    target.mTvProgressPercent = null;
    target.mLLUpgrade = null;
    target.mResultView = null;
    target.mIvStatus = null;
    target.mTvStatus = null;
    target.mUnder21ApiTipsView = null;
    target.mBackView = null;

    // Both listeners are removed before their references are dropped, so a late tap cannot reach
    // the released activity.
    backView.setOnClickListener(null);
    backView = null;
    updateStatusView.setOnClickListener(null);
    updateStatusView = null;

    super.unbind();
  }
}
