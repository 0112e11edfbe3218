/*
 * Binds RegisterPwdActivity's password field, eye icon, login button and underline view. It
 * attaches debounced click listeners that call turnPwdMode and completeAndLogin. unbind clears
 * those fields and listeners before the base binding releases its own.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;

public class RegisterPwdActivity_ViewBinding extends BaseActivity_ViewBinding {
  private RegisterPwdActivity target;

  /**
   * Kept so unbind can detach the eye icon's listener.
   */
  private View view2131231137;

  /**
   * Kept so unbind can detach the login button's listener.
   */
  private View view2131230805;

  @UiThread
  public RegisterPwdActivity_ViewBinding(final RegisterPwdActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.mPwdEdTv = Utils.findRequiredViewAsType(source, R.id.pwd_ed_tv, "field 'mPwdEdTv'", EditText.class);
    view = Utils.findRequiredView(source, R.id.eye_iv, "field 'mEyeIv' and method 'turnPwdMode'");
    target.mEyeIv = Utils.castView(view, R.id.eye_iv, "field 'mEyeIv'", ImageView.class);
    view2131231137 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.turnPwdMode();
      }
    });
    view = Utils.findRequiredView(source, R.id.login_btn, "field 'mLoginBtn' and method 'completeAndLogin'");
    target.mLoginBtn = Utils.castView(view, R.id.login_btn, "field 'mLoginBtn'", Button.class);
    view2131230805 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.completeAndLogin();
      }
    });
    target.mPwdLine = Utils.findRequiredView(source, R.id.pwd_line, "field 'mPwdLine'");
  }

  @Override
  public void unbind() {
    RegisterPwdActivity target = this.target;
    // Throws on a second call, since the first call sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPwdEdTv = null;
    target.mEyeIv = null;
    target.mLoginBtn = null;
    target.mPwdLine = null;

    view2131231137.setOnClickListener(null);
    view2131231137 = null;
    view2131230805.setOnClickListener(null);
    view2131230805 = null;

    super.unbind();
  }
}
