/*
 * Wires ResetPwdPhoneActivity's annotated fields and click methods to views under the given root,
 * and undoes that wiring on unbind. The constructor looks up each required view by id, casts it
 * into the target's field, and for the three clickable views stores the view and installs a
 * debouncing listener. Those listeners forward to getPictureCode, getSmsCode and goToSetPwd.
 * unbind may run only once: it nulls the target's fields, detaches the listeners, then calls the
 * parent's unbind.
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

public class ResetPwdPhoneActivity_ViewBinding extends BaseActivity_ViewBinding {
    private ResetPwdPhoneActivity target;

    /**
     * These references are kept only so unbind can remove the click listeners.
     */
    private View viewPictureCode;
    private View viewGetSmsCode;
    private View viewNextStep;

    @UiThread
    public ResetPwdPhoneActivity_ViewBinding(final ResetPwdPhoneActivity target, View source) {
        super(target, source);

        this.target = target;

        View view;
        target.mPhoneEdTv = Utils.findRequiredViewAsType(source, R.id.et_phone, "field 'mPhoneEdTv'", EditText.class);
        target.mPictureCodeEdTv = Utils.findRequiredViewAsType(source, R.id.et_identifying_code, "field 'mPictureCodeEdTv'", EditText.class);
        target.mSmsCodeEdTv = Utils.findRequiredViewAsType(source, R.id.et_dynamic_code, "field 'mSmsCodeEdTv'", EditText.class);
        // One lookup serves both the field and the click binding, and the description names both
        // for the lookup's error message.
        view = Utils.findRequiredView(source, R.id.iv_identifying_code, "field 'mPictureCodeIv' and method 'getPictureCode'");
        target.mPictureCodeIv = Utils.castView(view, R.id.iv_identifying_code, "field 'mPictureCodeIv'", ImageView.class);
        viewPictureCode = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.getPictureCode();
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_get_dynamic_code, "field 'mGetSmsCodeTv' and method 'getSmsCode'");
        target.mGetSmsCodeTv = Utils.castView(view, R.id.tv_get_dynamic_code, "field 'mGetSmsCodeTv'", TextView.class);
        viewGetSmsCode = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.getSmsCode();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_next, "field 'mNextStepBtn' and method 'goToSetPwd'");
        target.mNextStepBtn = Utils.castView(view, R.id.btn_next, "field 'mNextStepBtn'", Button.class);
        viewNextStep = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.goToSetPwd();
            }
        });
        target.mPhoneLine = Utils.findRequiredView(source, R.id.v_phone_line, "field 'mPhoneLine'");
        target.mPictureCodeLine = Utils.findRequiredView(source, R.id.v_identifying_line, "field 'mPictureCodeLine'");
        target.mSmsCodeLine = Utils.findRequiredView(source, R.id.v_dynamic_line, "field 'mSmsCodeLine'");
    }

    @Override
    public void unbind() {
        ResetPwdPhoneActivity target = this.target;
        if (target == null) {
            // A second unbind fails here, because target was cleared by the first call.
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mPhoneEdTv = null;
        target.mPictureCodeEdTv = null;
        target.mSmsCodeEdTv = null;
        target.mPictureCodeIv = null;
        target.mGetSmsCodeTv = null;
        target.mNextStepBtn = null;
        target.mPhoneLine = null;
        target.mPictureCodeLine = null;
        target.mSmsCodeLine = null;

        viewPictureCode.setOnClickListener(null);
        viewPictureCode = null;
        viewGetSmsCode.setOnClickListener(null);
        viewGetSmsCode = null;
        viewNextStep.setOnClickListener(null);
        viewNextStep = null;

        // The parent's bindings are released last, after this class's own.
        super.unbind();
    }
}
