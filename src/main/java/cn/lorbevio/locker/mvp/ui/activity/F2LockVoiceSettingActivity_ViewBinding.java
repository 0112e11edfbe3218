/*
 * Connects the activity's mVoiceSb field to the SeekBar with id sb_voice in the source view,
 * failing if it is absent or not a SeekBar, and clears the field on unbind.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.SeekBar;

import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;

public class F2LockVoiceSettingActivity_ViewBinding extends BaseActivity_ViewBinding {
  private F2LockVoiceSettingActivity target;

  @UiThread
  public F2LockVoiceSettingActivity_ViewBinding(F2LockVoiceSettingActivity target, View source) {
    super(target, source);
    this.target = target;

    target.mVoiceSb = Utils.findRequiredViewAsType(source, R.id.sb_voice, "field 'mVoiceSb'", SeekBar.class);
  }

  @Override
  public void unbind() {
    F2LockVoiceSettingActivity target = this.target;
    // Calling unbind twice throws, because the first call nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mVoiceSb = null;

    super.unbind();
  }
}
