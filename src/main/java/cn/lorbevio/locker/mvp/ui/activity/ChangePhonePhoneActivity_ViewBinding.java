/*
 * Generated ButterKnife binding that looks up ChangePhonePhoneActivity's nine view fields in the
 * inflated layout and clears them again on unbind. It attaches no listeners; the activity wires
 * its own click listener and text watchers in initView, so nothing here has to be detached.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;

public class ChangePhonePhoneActivity_ViewBinding extends BaseActivity_ViewBinding {
    private ChangePhonePhoneActivity target;

    @UiThread
    public ChangePhonePhoneActivity_ViewBinding(ChangePhonePhoneActivity target, View view) {
        super(target, view);
        this.target = target;

        // Every lookup is required, so a missing id throws at bind time with the quoted field name
        // in the message. The typed variant also checks that the view has the expected class.
        target.mNewPhoneET = Utils.findRequiredViewAsType(view, R.id.editext_phone, "field 'mNewPhoneET'", EditText.class);
        target.mNewPhoneLine = Utils.findRequiredView(view, R.id.line_phone, "field 'mNewPhoneLine'");
        target.mPictureCodeET = Utils.findRequiredViewAsType(view, R.id.editext_picture_code, "field 'mPictureCodeET'", EditText.class);
        target.mPictureCodeLine = Utils.findRequiredView(view, R.id.line_picture_code, "field 'mPictureCodeLine'");
        target.mSMSCodeET = Utils.findRequiredViewAsType(view, R.id.editext_sms_code, "field 'mSMSCodeET'", EditText.class);
        target.mSMSCodeLine = Utils.findRequiredView(view, R.id.line_sms_code, "field 'mSMSCodeLine'");
        target.mGetSMSCodeTV = Utils.findRequiredViewAsType(view, R.id.textview_send_smscode, "field 'mGetSMSCodeTV'", TextView.class);
        target.mConfirmBtn = Utils.findRequiredViewAsType(view, R.id.button_confirm, "field 'mConfirmBtn'", Button.class);
        target.mDisplayPwdIV = Utils.findRequiredViewAsType(view, R.id.display_pwd_iv, "field 'mDisplayPwdIV'", ImageView.class);
    }

    @Override
    public void unbind() {
        ChangePhonePhoneActivity target = this.target;
        // Calling unbind twice throws rather than clearing the fields again.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Clearing target first lets the check above catch a second call. The fields are then
        // nulled through the local copy before the base binding releases its own state.
        this.target = null;

        target.mNewPhoneET = null;
        target.mNewPhoneLine = null;
        target.mPictureCodeET = null;
        target.mPictureCodeLine = null;
        target.mSMSCodeET = null;
        target.mSMSCodeLine = null;
        target.mGetSMSCodeTV = null;
        target.mConfirmBtn = null;
        target.mDisplayPwdIV = null;

        super.unbind();
    }
}
