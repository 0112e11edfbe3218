/*
 * Generated ButterKnife binding that fills ChangePasswordActivity's four view fields from the
 * inflated layout and routes clicks on the next_step view to submit(). unbind reverses both,
 * clearing this class's state before the base binding releases its own.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;

public class ChangePasswordActivity_ViewBinding extends BaseActivity_ViewBinding {

    private ChangePasswordActivity target;
    private View submitView;

    @UiThread
    public ChangePasswordActivity_ViewBinding(ChangePasswordActivity target, View view) {
        super(target, view);
        this.target = target;
        // Each required lookup throws if the id is absent, with the quoted description in the
        // message, so a layout lacking any of these views fails at bind time; the typed variant
        // also checks the view's class.
        target.mInputPwChecked = Utils.findRequiredView(view, R.id.imageview_input_pw_checked, "field 'mInputPwChecked'");
        target.mPasswd = Utils.findRequiredViewAsType(view, R.id.et_change_passwd, "field 'mPasswd'", EditText.class);
        target.mNewPasswd = Utils.findRequiredViewAsType(view, R.id.et_change_new_passwd, "field 'mNewPasswd'", EditText.class);
        target.mNewConfirmPasswd = Utils.findRequiredViewAsType(view, R.id.et_change_new_confirm_passwd, "field 'mNewConfirmPasswd'", EditText.class);

        submitView = Utils.findRequiredView(view, R.id.next_step, "method 'submit'");
        // DebouncingOnClickListener drops repeat clicks that arrive before the first has been
        // handled, so a quick double tap does not call submit twice.
        submitView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.submit();
            }
        });
    }

    @Override
    public void unbind() {
        ChangePasswordActivity target = this.target;
        // A second unbind throws instead of clearing the fields again.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mInputPwChecked = null;
        target.mPasswd = null;
        target.mNewPasswd = null;
        target.mNewConfirmPasswd = null;

        // The listener is removed before the reference is dropped, so the view no longer calls
        // into the unbound activity.
        submitView.setOnClickListener(null);
        submitView = null;

        super.unbind();
    }

}
