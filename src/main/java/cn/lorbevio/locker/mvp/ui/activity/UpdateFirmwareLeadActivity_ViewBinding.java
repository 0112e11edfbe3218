/*
 * Butter Knife binding for UpdateFirmwareLeadActivity. The constructor finds six views by id,
 * failing if any is missing, assigns them to the activity's fields and wires the submit view to
 * startUpdateMethod. Unbind reverses this, clearing the fields and that click listener before the
 * base binding unbinds.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;
import cn.lorbevio.locker.mvp.widget.MyTextView;

import cn.lorbevio.locker.R;

public class UpdateFirmwareLeadActivity_ViewBinding extends BaseActivity_ViewBinding {
  private UpdateFirmwareLeadActivity target;

  /**
   * Kept so that unbind can remove the click listener after the activity's own reference has been
   * cleared.
   */
  private View submitView;

  @UiThread
  public UpdateFirmwareLeadActivity_ViewBinding(UpdateFirmwareLeadActivity target, View source) {
    super(target, source);

    this.target = target;

    target.mNewVersion = Utils.findRequiredViewAsType(source, R.id.update_lead_new_version, "field 'mNewVersion'", TextView.class);
    target.mNowVersion = Utils.findRequiredViewAsType(source, R.id.update_lead_now_version, "field 'mNowVersion'", TextView.class);
    target.mDescription = Utils.findRequiredViewAsType(source, R.id.update_lead_description, "field 'mDescription'", MyTextView.class);
    View view = Utils.findRequiredView(source, R.id.update_lead_submit, "field 'mSubmit' and method 'startUpdateMethod'");
    target.mSubmit = view;
    submitView = view;
    // DebouncingOnClickListener ignores repeated clicks in quick succession, so a double tap calls
    // startUpdateMethod only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.startUpdateMethod();
      }
    });
    target.mDescriptionTitle = Utils.findRequiredView(source, R.id.update_lead_description_title, "field 'mDescriptionTitle'");
    target.viewAlpha = Utils.findRequiredView(source, R.id.view_alpha, "field 'viewAlpha'");
  }

  @Override
  public void unbind() {
    UpdateFirmwareLeadActivity target = this.target;
    // Calling unbind twice throws, because the first call sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mNewVersion = null;
    target.mNowVersion = null;
    target.mDescription = null;
    target.mSubmit = null;
    target.mDescriptionTitle = null;
    target.viewAlpha = null;

    // Removing the listener drops the anonymous class's reference to the captured activity.
    submitView.setOnClickListener(null);
    submitView = null;

    super.unbind();
  }
}
