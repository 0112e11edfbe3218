/*
 * Connects InstallLockSuccessActivity's name field, next button and clear icon to its layout.
 * Clicks on the button go to installSuccess and clicks on the icon go to clearText. The
 * constructor finds and casts each view, and unbind, allowed once, sets the fields to null and
 * removes both click listeners.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;

public class InstallLockSuccessActivity_ViewBinding extends BaseActivity_ViewBinding {
    private InstallLockSuccessActivity target;

    /**
     * These hold the clickable views themselves, so unbind can detach their listeners after the
     * activity's fields have been set to null.
     */
    private View nextStepView;
    private View clearView;

    @UiThread
    public InstallLockSuccessActivity_ViewBinding(final InstallLockSuccessActivity target, View source) {
        super(target, source);

        this.target = target;

        target.mLockNameET = Utils.findRequiredViewAsType(source, R.id.lock_name_et, "field 'mLockNameET'", EditText.class);
        View view;
        view = Utils.findRequiredView(source, R.id.next_step_btn, "field 'mNextStepBtn' and method 'installSuccess'");
        // castView checks that the found view is a TextView and throws an error naming the field
        // if it is not.
        target.mNextStepBtn = Utils.castView(view, R.id.next_step_btn, "field 'mNextStepBtn'", TextView.class);
        nextStepView = view;
        // Repeat taps that arrive before the first click has been handled on the main thread are
        // ignored, so installSuccess runs once per tap burst.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.installSuccess();
            }
        });
        view = Utils.findRequiredView(source, R.id.clear_img, "field 'mClearImg' and method 'clearText'");
        target.mClearImg = Utils.castView(view, R.id.clear_img, "field 'mClearImg'", ImageView.class);
        clearView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clearText();
            }
        });
    }

    @Override
    public void unbind() {
        InstallLockSuccessActivity target = this.target;
        // Throws on a second unbind, because the first one set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mLockNameET = null;
        target.mNextStepBtn = null;
        target.mClearImg = null;

        nextStepView.setOnClickListener(null);
        nextStepView = null;
        clearView.setOnClickListener(null);
        clearView = null;

        super.unbind();
    }
}
