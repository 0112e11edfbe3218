/*
 * Connects the activity's mSwitch field to the SwitchButton with id btn_unlock in the source view,
 * failing if it is missing or of another type, and sets it back to null on unbind.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;

import com.kyleduo.switchbutton.SwitchButton;

public class F2RemindSettingActivity_ViewBinding extends BaseActivity_ViewBinding {
  private F2RemindSettingActivity target;

  @UiThread
  public F2RemindSettingActivity_ViewBinding(F2RemindSettingActivity target, View source) {
    super(target, source);
    this.target = target;

    target.mSwitch = Utils.findRequiredViewAsType(source, R.id.btn_unlock, "field 'mSwitch'", SwitchButton.class);
  }

  @Override
  public void unbind() {
    F2RemindSettingActivity target = this.target;
    // The first unbind nulls target, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSwitch = null;

    super.unbind();
  }
}
