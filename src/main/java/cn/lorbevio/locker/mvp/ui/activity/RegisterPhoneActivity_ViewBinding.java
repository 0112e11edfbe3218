/*
 * Binds RegisterPhoneActivity's view fields to views found in the source layout. It wires
 * debounced click listeners on the captcha image, the SMS request link and the next-step button to
 * getPictureCode, getSmsCode and goToSetPwd. unbind reverses this: it clears the fields, removes
 * the three listeners and then lets the base binding release its own.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;

public class RegisterPhoneActivity_ViewBinding extends BaseActivity_ViewBinding {
  private RegisterPhoneActivity target;

  /**
   * Keeps the captcha image view so unbind can remove its click listener.
   */
  private View view2131231138;

  /**
   * Keeps the SMS request view for the same reason.
   */
  private View view2131231750;

  /**
   * Keeps the next-step button for the same reason.
   */
  private View view2131230806;

  @UiThread
  public RegisterPhoneActivity_ViewBinding(final RegisterPhoneActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // findRequiredViewAsType throws when the view is missing or of the wrong type; the quoted text
    // names the field in that error.
    target.mPhoneEdTv = Utils.findRequiredViewAsType(source, R.id.phone_ed_tv, "field 'mPhoneEdTv'", EditText.class);
    target.mPictureCodeEdTv = Utils.findRequiredViewAsType(source, R.id.picture_code_ed_tv, "field 'mPictureCodeEdTv'", EditText.class);
    target.mSmsCodeEdTv = Utils.findRequiredViewAsType(source, R.id.sms_code_ed_tv, "field 'mSmsCodeEdTv'", EditText.class);
    // A view that carries both a field and a click handler is fetched once, cast, stored for
    // unbind and given its listener.
    view = Utils.findRequiredView(source, R.id.picture_code_iv, "field 'mPictureCodeIv' and method 'getPictureCode'");
    target.mPictureCodeIv = Utils.castView(view, R.id.picture_code_iv, "field 'mPictureCodeIv'", ImageView.class);
    view2131231138 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.getPictureCode();
      }
    });
    view = Utils.findRequiredView(source, R.id.get_sms_code_tv, "field 'mGetSMSCodeTv' and method 'getSmsCode'");
    target.mGetSMSCodeTv = Utils.castView(view, R.id.get_sms_code_tv, "field 'mGetSMSCodeTv'", TextView.class);
    view2131231750 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.getSmsCode();
      }
    });
    view = Utils.findRequiredView(source, R.id.next_step_btn, "field 'mNextStepBtn' and method 'goToSetPwd'");
    target.mNextStepBtn = Utils.castView(view, R.id.next_step_btn, "field 'mNextStepBtn'", Button.class);
    view2131230806 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goToSetPwd();
      }
    });
    target.mPhoneLine = Utils.findRequiredView(source, R.id.phone_line, "field 'mPhoneLine'");
    target.mPictureCodeLine = Utils.findRequiredView(source, R.id.picture_code_line, "field 'mPictureCodeLine'");
    target.mSMSCodeLine = Utils.findRequiredView(source, R.id.sms_code_line, "field 'mSMSCodeLine'");
  }

  @Override
  public void unbind() {
    RegisterPhoneActivity target = this.target;
    // A second unbind throws, because the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPhoneEdTv = null;
    target.mPictureCodeEdTv = null;
    target.mSmsCodeEdTv = null;
    target.mPictureCodeIv = null;
    target.mGetSMSCodeTv = null;
    target.mNextStepBtn = null;
    target.mPhoneLine = null;
    target.mPictureCodeLine = null;
    target.mSMSCodeLine = null;

    // Removing the listeners drops their captured references to the activity.
    view2131231138.setOnClickListener(null);
    view2131231138 = null;
    view2131231750.setOnClickListener(null);
    view2131231750 = null;
    view2131230806.setOnClickListener(null);
    view2131230806 = null;

    // Base bindings are released last, after this class's own.
    super.unbind();
  }
}
