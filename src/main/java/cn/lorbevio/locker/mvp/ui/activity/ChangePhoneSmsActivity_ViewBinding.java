/*
 * Binds the views of ChangePhoneSmsActivity's layout into that activity's fields using Butter
 * Knife lookups on the source view, and unbind releases them again. Each lookup is required, so
 * the layout must already hold every id when the constructor runs on the UI thread.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.internal.Utils;

import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;
import cn.lorbevio.locker.R;

public class ChangePhoneSmsActivity_ViewBinding extends BaseActivity_ViewBinding {
    private ChangePhoneSmsActivity target;

    @UiThread
    public ChangePhoneSmsActivity_ViewBinding(ChangePhoneSmsActivity target, View source) {
        // The base binding is built first, so whatever it binds is in place before these
        // screen-specific lookups run.
        super(target, source);
        this.target = target;
        // The quoted text names the field in the error Butter Knife raises when the id is missing
        // or the view has the wrong type.
        target.mPhoneTV = Utils.findRequiredViewAsType(source, R.id.textview_phone_hint, "field 'mPhoneTV'", TextView.class);
        target.mSmsCodeET = Utils.findRequiredViewAsType(source, R.id.editext_sms_code_old, "field 'mSmsCodeET'", EditText.class);
        target.mGetSMSCodeTV = Utils.findRequiredViewAsType(source, R.id.textview_get_smscode, "field 'mGetSMSCodeTV'", TextView.class);
        target.mNextStepBtn = Utils.findRequiredViewAsType(source, R.id.button_next_step, "field 'mNextStepBtn'", Button.class);
        // The divider under the code field is bound as a plain View, so no type cast is checked
        // for it.
        target.mSMSCodeLine = Utils.findRequiredView(source, R.id.line_sms_code, "field 'mSMSCodeLine'");
    }

    @Override
    public void unbind() {
        ChangePhoneSmsActivity target = this.target;
        // Clearing target before anything else makes a second unbind throw instead of nulling
        // fields twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fields drops the activity's references to its views, so they can be
        // collected with the old layout.
        target.mPhoneTV = null;
        target.mSmsCodeET = null;
        target.mGetSMSCodeTV = null;
        target.mNextStepBtn = null;
        target.mSMSCodeLine = null;

        // The base class releases its own bindings last, after this class has cleared the fields
        // it set.
        super.unbind();
    }
}
