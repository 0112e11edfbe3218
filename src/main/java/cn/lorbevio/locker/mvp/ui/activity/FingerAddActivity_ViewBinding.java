/*
 * Connects FingerAddActivity to its layout. The constructor looks up the two text views and the
 * two image views by id and assigns them to the activity's fields, failing if any is missing or
 * has the wrong type. unbind nulls all four fields and then lets the base binding release its own.
 * Because target is cleared first, a second call to unbind throws IllegalStateException instead of
 * clearing again.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;

public class FingerAddActivity_ViewBinding extends BaseActivity_ViewBinding {
  private FingerAddActivity target;

  @UiThread
  public FingerAddActivity_ViewBinding(FingerAddActivity target, View source) {
    super(target, source);
    this.target = target;

    target.tvChange = Utils.findRequiredViewAsType(source, R.id.tv_change, "field 'tvChange'", TextView.class);
    target.tvHint = Utils.findRequiredViewAsType(source, R.id.tv_hint, "field 'tvHint'", TextView.class);
    target.ivStatic = Utils.findRequiredViewAsType(source, R.id.iv_static, "field 'ivStatic'", ImageView.class);
    target.ivInput = Utils.findRequiredViewAsType(source, R.id.iv_input, "field 'ivInput'", ImageView.class);
  }

  @Override
  public void unbind() {
    FingerAddActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvChange = null;
    target.tvHint = null;
    target.ivStatic = null;
    target.ivInput = null;

    super.unbind();
  }
}
