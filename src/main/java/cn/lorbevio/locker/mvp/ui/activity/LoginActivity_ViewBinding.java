/*
 * Binds LoginActivity to its layout. The constructor looks up nine views into the activity's
 * fields and attaches debounced click listeners to five views, each calling one activity method.
 * Two of those five, the captcha image and the login button, are also stored in fields. unbind
 * clears all fields and listeners and drops the target, so a second call throws.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;
import cn.lorbevio.locker.mvp.widget.ClearEditText;
import cn.lorbevio.locker.R;

public class LoginActivity_ViewBinding extends BaseActivity_ViewBinding {
    /**
     * Kept so unbind can clear the activity's fields; it is null after unbind.
     */
    private LoginActivity target;

    /**
     * Each View field holds a clicked view so unbind can remove its listener.
     */
    private View ivVerCodeView;

    private View loginView;

    private View registerView;

    private View retrievePwdView;

    private View shortMsgView;

    @UiThread
    public LoginActivity_ViewBinding(LoginActivity target, View source) {
        super(target, source);
        this.target = target;
        // findRequiredViewAsType throws if the id is missing or the view has another type; the
        // description string names the field in that error.
        target.cetNewLoginPhone = Utils.findRequiredViewAsType(source, R.id.cet_new_login_phone, "field 'cetNewLoginPhone'", ClearEditText.class);
        target.cetPwd = Utils.findRequiredViewAsType(source, R.id.cet_pwd, "field 'cetPwd'", ClearEditText.class);
        target.etVerCode = Utils.findRequiredViewAsType(source, R.id.et_ver_code, "field 'etVerCode'", EditText.class);
        target.rlVerCode = Utils.findRequiredViewAsType(source, R.id.rl_ver_code, "field 'rlVerCode'", RelativeLayout.class);
        // One lookup serves both the ivVerCode field and the getVerCode click, so castView checks
        // the type of the view already found.
        View view = Utils.findRequiredView(source, R.id.iv_ver_code, "field 'ivVerCode' and method 'getVerCode'");
        target.ivVerCode = Utils.castView(view, R.id.iv_ver_code, "field 'ivVerCode'", ImageView.class);
        this.ivVerCodeView = view;
        // Debounced listener whose doClick calls the activity method.
        view.setOnClickListener(new DebouncingOnClickListener() {

            @Override // butterknife.internal.DebouncingOnClickListener
            public void doClick(View v) {
                target.getVerCode();
            }
        });
        View view2 = Utils.findRequiredView(source, R.id.tv_login, "field 'tvLogin' and method 'onLogin'");
        target.tvLogin = Utils.castView(view2, R.id.tv_login, "field 'tvLogin'", TextView.class);
        this.loginView = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {

            @Override // butterknife.internal.DebouncingOnClickListener
            public void doClick(View v) {
                target.onLogin();
            }
        });
        // The underline views are bound as plain View, with no cast.
        target.linePhone = Utils.findRequiredView(source, R.id.line_phone, "field 'linePhone'");
        target.linePwd = Utils.findRequiredView(source, R.id.line_pwd, "field 'linePwd'");
        target.lineVerCode = Utils.findRequiredView(source, R.id.line_ver_code, "field 'lineVerCode'");
        // Views bound only for clicks get no activity field, but the lookup still fails if the id
        // is missing.
        View view3 = Utils.findRequiredView(source, R.id.tv_register, "method 'goToRegister'");
        this.registerView = view3;
        view3.setOnClickListener(new DebouncingOnClickListener() {

            @Override // butterknife.internal.DebouncingOnClickListener
            public void doClick(View v) {
                target.goToRegister();
            }
        });
        View view4 = Utils.findRequiredView(source, R.id.tv_retrieve_pwd, "method 'goToRetrievePwd'");
        this.retrievePwdView = view4;
        view4.setOnClickListener(new DebouncingOnClickListener() {

            @Override // butterknife.internal.DebouncingOnClickListener
            public void doClick(View v) {
                target.goToRetrievePwd();
            }
        });
        View view5 = Utils.findRequiredView(source, R.id.tv_short_msg_login, "method 'signInByShortMsg'");
        this.shortMsgView = view5;
        view5.setOnClickListener(new DebouncingOnClickListener() {

            @Override // butterknife.internal.DebouncingOnClickListener
            public void doClick(View v) {
                target.signInByShortMsg();
            }
        });
    }

    @Override // cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding
    public void unbind() {
        LoginActivity target = this.target;
        if (target != null) {
            // target is cleared first, so a repeated call reaches the exception below.
            this.target = null;
            target.cetNewLoginPhone = null;
            target.cetPwd = null;
            target.etVerCode = null;
            target.rlVerCode = null;
            target.ivVerCode = null;
            target.tvLogin = null;
            target.linePhone = null;
            target.linePwd = null;
            target.lineVerCode = null;
            // Listeners are removed before the references are dropped, so the views no longer call
            // into the activity.
            this.ivVerCodeView.setOnClickListener(null);
            this.ivVerCodeView = null;
            this.loginView.setOnClickListener(null);
            this.loginView = null;
            this.registerView.setOnClickListener(null);
            this.registerView = null;
            this.retrievePwdView.setOnClickListener(null);
            this.retrievePwdView = null;
            this.shortMsgView.setOnClickListener(null);
            this.shortMsgView = null;
            // The base bindings are released last, after this class's own fields.
            super.unbind();
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
