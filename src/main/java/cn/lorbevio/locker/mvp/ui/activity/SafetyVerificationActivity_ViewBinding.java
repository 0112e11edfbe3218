/*
 * Connects the SafetyVerificationActivity layout to the activity: the constructor looks up each
 * required view, stores it in the matching activity field and routes clicks on the code button,
 * submit button and back area to requestVerificationCode, tvSubmit and closeAct. unbind undoes all
 * of it and can run only once.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;
import cn.lorbevio.locker.mvp.widget.ClearEditText;

public class SafetyVerificationActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Non-null only between construction and unbind; unbind uses it as the already-cleared check.
   */
  private SafetyVerificationActivity target;

  /**
   * Kept so unbind can remove the click listener; rl_back has no activity field, so backView is
   * its only reference here.
   */
  private View getVerificationCodeView;

  private View submitView;

  private View backView;

  @UiThread
  public SafetyVerificationActivity_ViewBinding(final SafetyVerificationActivity target,
      View source) {
    super(target, source);

    this.target = target;

    View view;
    // findRequiredViewAsType fails when the id is missing or the view is of another type, and the
    // quoted text names the member in that error.
    target.cetVerificationCode = Utils.findRequiredViewAsType(source, R.id.cet_verification_code, "field 'cetVerificationCode'", ClearEditText.class);
    view = Utils.findRequiredView(source, R.id.tv_get_verification_code, "field 'tvGetVerificationCode' and method 'requestVerificationCode'");
    target.tvGetVerificationCode = Utils.castView(view, R.id.tv_get_verification_code, "field 'tvGetVerificationCode'", TextView.class);
    getVerificationCodeView = view;
    // Debounced listener, so a rapid double tap dispatches only one requestVerificationCode.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.requestVerificationCode();
      }
    });
    target.tvPhoneNumber = Utils.findRequiredViewAsType(source, R.id.tv_phone_number, "field 'tvPhoneNumber'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tv_submit, "field 'tvSubmit' and method 'tvSubmit'");
    target.tvSubmit = Utils.castView(view, R.id.tv_submit, "field 'tvSubmit'", TextView.class);
    submitView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.tvSubmit();
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_back, "method 'closeAct'");
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeAct();
      }
    });
  }

  @Override
  public void unbind() {
    SafetyVerificationActivity target = this.target;
    // A second unbind throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After these become null, a pending countdownTask tick finds tvGetVerificationCode null and
    // stops.
    target.cetVerificationCode = null;
    target.tvGetVerificationCode = null;
    target.tvPhoneNumber = null;
    target.tvSubmit = null;

    getVerificationCodeView.setOnClickListener(null);
    getVerificationCodeView = null;
    submitView.setOnClickListener(null);
    submitView = null;
    backView.setOnClickListener(null);
    backView = null;

    // Parent bindings are cleared last.
    super.unbind();
  }
}
