/*
 * Binds ResetPwdPwdActivity's password field, eye icon, login button and underline from the given
 * root. Two debouncing click listeners forward to turnPwdMode and login. The eye and login views
 * are kept so unbind can detach their listeners. unbind may run only once: it nulls the target's
 * fields, removes both listeners, then delegates to the parent's unbind.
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

public class ResetPwdPwdActivity_ViewBinding extends BaseActivity_ViewBinding {
    private ResetPwdPwdActivity target;

    /**
     * Kept only so unbind can clear these two click listeners.
     */
    private View viewEye;
    private View viewLogin;

    @UiThread
    public ResetPwdPwdActivity_ViewBinding(final ResetPwdPwdActivity target, View source) {
        super(target, source);

        this.target = target;

        View view;
        target.mPwdEdTv = Utils.findRequiredViewAsType(source, R.id.et_pwd, "field 'mPwdEdTv'", EditText.class);
        view = Utils.findRequiredView(source, R.id.iv_eye, "field 'mEyeIv' and method 'turnPwdMode'");
        target.mEyeIv = Utils.castView(view, R.id.iv_eye, "field 'mEyeIv'", ImageView.class);
        viewEye = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.turnPwdMode();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_login, "field 'mLoginBtn' and method 'login'");
        target.mLoginBtn = Utils.castView(view, R.id.btn_login, "field 'mLoginBtn'", Button.class);
        viewLogin = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.login();
            }
        });
        target.mPwdLine = Utils.findRequiredView(source, R.id.v_pwd_line, "field 'mPwdLine'");
    }

    @Override
    public void unbind() {
        ResetPwdPwdActivity target = this.target;
        if (target == null) {
            // A repeated unbind call fails here, because target was cleared on the first call.
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mPwdEdTv = null;
        target.mEyeIv = null;
        target.mLoginBtn = null;
        target.mPwdLine = null;

        viewEye.setOnClickListener(null);
        viewEye = null;
        viewLogin.setOnClickListener(null);
        viewLogin = null;

        // Parent bindings are released after this class's own fields and listeners.
        super.unbind();
    }
}
