/*
 * Connects the activity's two SwitchButton fields to the views with ids btn_voice and btn_unlock
 * inside the given source view, failing if either is missing or of another type, and clears them
 * again on unbind.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;

import com.kyleduo.switchbutton.SwitchButton;

public class F1sRemindSettingActivity_ViewBinding extends BaseActivity_ViewBinding {
  private F1sRemindSettingActivity target;

  @UiThread
  public F1sRemindSettingActivity_ViewBinding(F1sRemindSettingActivity target, View source) {
    super(target, source);
    this.target = target;

    target.mVoiceSwitch = Utils.findRequiredViewAsType(source, R.id.btn_voice, "field 'mVoiceSwitch'", SwitchButton.class);
    target.mUnlockRemind = Utils.findRequiredViewAsType(source, R.id.btn_unlock, "field 'mUnlockRemind'", SwitchButton.class);
  }

  @Override
  public void unbind() {
    F1sRemindSettingActivity target = this.target;
    // A second unbind throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mVoiceSwitch = null;
    target.mUnlockRemind = null;

    super.unbind();
  }
}
