/*
 * Binds BindPhoneActivity's phone TextView and change button, and sends button clicks through a
 * DebouncingOnClickListener to changePhoneNumber. The button is also kept in changePhoneView. On
 * unbind the listener is detached first, then the target's fields are cleared, then the base
 * unbind runs.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;

public class BindPhoneActivity_ViewBinding extends BaseActivity_ViewBinding {
	private BindPhoneActivity target;
    private View changePhoneView;

	@UiThread
	public BindPhoneActivity_ViewBinding(final BindPhoneActivity target, View source) {
		super(target, source);

		this.target = target;

		target.tvPhoneNumber = Utils.findRequiredViewAsType(source, R.id.tv_phone_number, "field 'tvPhoneNumber'", TextView.class);
        // One lookup serves both the field and the click method, so the button is found untyped
        // and then cast to Button.
        View view = Utils.findRequiredView(source, R.id.btn_change_phone_number, "field 'btnChangePhoneNumber' and method 'changePhoneNumber'");
		target.btnChangePhoneNumber = Utils.castView(view, R.id.btn_change_phone_number, "field 'btnChangePhoneNumber'", Button.class);
        changePhoneView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.changePhoneNumber();
			}
		});
	}

	@Override
	public void unbind() {
		BindPhoneActivity target = this.target;
		// Calling unbind twice is an error, since the first call nulls target.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.tvPhoneNumber = null;
		target.btnChangePhoneNumber = null;

        // Removing the listener first stops a later click from calling changePhoneNumber on an
        // unbound activity.
        changePhoneView.setOnClickListener(null);
        changePhoneView = null;

		super.unbind();
	}
}
