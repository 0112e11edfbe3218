/*
 * Connects the password-with-validity form activity to its inflated layout. The constructor looks
 * up each required view by id and assigns it to the activity's field. For clickable views it also
 * installs a debouncing listener that forwards taps to the activity's handler. Those clickable
 * views are kept in this binding's own fields so that unbind can detach their listeners later.
 * unbind works once per binding: it clears the activity's fields and listeners, then delegates to
 * the base binding.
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
import cn.lorbevio.locker.R;

public class PwdAddValidityActivity_ViewBinding extends BaseActivity_ViewBinding {
    /**
     * Activity receiving the bindings; unbind sets it to null, which is how a second unbind call
     * is detected.
     */
    private PwdAddValidityActivity target;
    /**
     * Clickable views kept only so unbind can remove their click listeners; each is nulled once
     * its listener is detached.
     */
    private View clearPhoneView;
    private View getPhoneView;
    private View clearNameView;
    private View validityLayoutView;
    private View validityView;
    private View generatePwdView;

    @UiThread
    public PwdAddValidityActivity_ViewBinding(PwdAddValidityActivity target, View view) {
        // The base binding handles the views declared by the parent activity class before this
        // class binds its own.
        super(target, view);
        this.target = target;

        // findRequiredViewAsType fails with an error naming the field when the id is absent or the
        // view has another type, so a layout change surfaces at bind time rather than as a null
        // field later.
        target.mPhoneEdTv = Utils.findRequiredViewAsType(view, R.id.phone_ed_tv, "field 'mPhoneEdTv'", EditText.class);
        // The description string names both the field and the handler and is used in the error if
        // the view is missing; the same view then serves as the field value and as the click
        // source.
        View clearPhoneView = Utils.findRequiredView(view, R.id.clear_phone_text_iv, "field 'mClearPhoneTextIv' and method 'clearPhoneText'");
        target.mClearPhoneTextIv = Utils.castView(clearPhoneView, R.id.clear_phone_text_iv, "field 'mClearPhoneTextIv'", ImageView.class);
        this.clearPhoneView = clearPhoneView;
        // DebouncingOnClickListener collapses rapid repeated taps into one call, so a quick double
        // tap does not run the handler twice.
        clearPhoneView.setOnClickListener(new DebouncingOnClickListener() { 
            @Override
            public void doClick(View v) {
                target.clearPhoneText();
            }
        });
        View getPhoneView = Utils.findRequiredView(view, R.id.get_phone_iv, "field 'mGetPhoneIv' and method 'getPhoneBook'");
        target.mGetPhoneIv = Utils.castView(getPhoneView, R.id.get_phone_iv, "field 'mGetPhoneIv'", TextView.class);
        this.getPhoneView = getPhoneView;
        getPhoneView.setOnClickListener(new DebouncingOnClickListener() { 
            @Override
            public void doClick(View v) {
                target.getPhoneBook();
            }
        });
        target.mNameEdTv = Utils.findRequiredViewAsType(view, R.id.name_ed_tv, "field 'mNameEdTv'", EditText.class);
        View clearNameView = Utils.findRequiredView(view, R.id.clear_name_text_iv, "field 'mClearNameTextIv' and method 'clearNameText'");
        target.mClearNameTextIv = Utils.castView(clearNameView, R.id.clear_name_text_iv, "field 'mClearNameTextIv'", ImageView.class);
        this.clearNameView = clearNameView;
        clearNameView.setOnClickListener(new DebouncingOnClickListener() { 
            @Override
            public void doClick(View v) {
                target.clearNameText();
            }
        });
        // The whole validity row and the text view inside it (bound below) both call selectTime,
        // so a tap reaches the same handler wherever it lands.
        View validityLayoutView = Utils.findRequiredView(view, R.id.select_validity_layout, "field 'mSelectValidityLayout' and method 'selectTime'");
        target.mSelectValidityLayout = Utils.castView(validityLayoutView, R.id.select_validity_layout, "field 'mSelectValidityLayout'", RelativeLayout.class);
        this.validityLayoutView = validityLayoutView;
        validityLayoutView.setOnClickListener(new DebouncingOnClickListener() { 
            @Override
            public void doClick(View v) {
                target.selectTime();
            }
        });
        View validityView = Utils.findRequiredView(view, R.id.validity_tv, "field 'mValidityTv' and method 'selectTime'");
        target.mValidityTv = Utils.castView(validityView, R.id.validity_tv, "field 'mValidityTv'", TextView.class);
        this.validityView = validityView;
        validityView.setOnClickListener(new DebouncingOnClickListener() { 
            @Override
            public void doClick(View v) {
                target.selectTime();
            }
        });
        View generatePwdView = Utils.findRequiredView(view, R.id.generate_pwd_tv, "field 'mGeneratePwdTv' and method 'generatePwd'");
        target.mGeneratePwdTv = Utils.castView(generatePwdView, R.id.generate_pwd_tv, "field 'mGeneratePwdTv'", TextView.class);
        this.generatePwdView = generatePwdView;
        generatePwdView.setOnClickListener(new DebouncingOnClickListener() { 
            @Override
            public void doClick(View v) {
                target.generatePwd();
            }
        });
    }

    @Override
    public void unbind() {
        // Copying to a local lets the null check and the field clearing below work on one
        // reference after this.target is reset.
        PwdAddValidityActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Clearing target first marks the binding as spent, so any later unbind hits the exception
        // above.
        this.target = null;

        // Nulling the activity's view fields releases the layout's views and makes any later use
        // of them show up as a null reference.
        target.mPhoneEdTv = null;
        target.mClearPhoneTextIv = null;
        target.mGetPhoneIv = null;
        target.mNameEdTv = null;
        target.mClearNameTextIv = null;
        target.mSelectValidityLayout = null;
        target.mValidityTv = null;
        target.mGeneratePwdTv = null;

        // Removing each listener drops the anonymous listener, which holds the activity through
        // the captured target.
        clearPhoneView.setOnClickListener(null);
        clearPhoneView = null;
        getPhoneView.setOnClickListener(null);
        getPhoneView = null;
        clearNameView.setOnClickListener(null);
        clearNameView = null;
        validityLayoutView.setOnClickListener(null);
        validityLayoutView = null;
        validityView.setOnClickListener(null);
        validityView = null;
        generatePwdView.setOnClickListener(null);
        generatePwdView = null;

        // The base class clears its own bindings last, the reverse of the constructor, where it
        // bound first.
        super.unbind();
    }
}
