/*
 * Binds PwdAddOneTimeActivity's generate button and RandomNumberView from source; only the button
 * gets a click listener, a debouncing one that calls generatePwd. unbind clears both fields,
 * detaches that listener and then runs the base unbind.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;
import cn.lorbevio.locker.mvp.widget.RandomNumberView;

public class PwdAddOneTimeActivity_ViewBinding extends BaseActivity_ViewBinding {
	private PwdAddOneTimeActivity target;

	private View generatePwdView;

	@UiThread
	public PwdAddOneTimeActivity_ViewBinding(final PwdAddOneTimeActivity target, View source) {
		super(target, source);

		this.target = target;
		View view;
		view = Utils.findRequiredView(source, R.id.generate_pwd_tv, "field 'mGeneratePwdTv' and method 'generatePwd'");
		target.mGeneratePwdTv = Utils.castView(view, R.id.generate_pwd_tv, "field 'mGeneratePwdTv'", TextView.class);
		generatePwdView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.generatePwd();
			}
		});
		// findRequiredViewAsType fails if the view under pwd_rnv is missing or is not a
		// RandomNumberView.
		target.mPwdRnv = Utils.findRequiredViewAsType(source, R.id.pwd_rnv, "field 'mPwdRnv'", RandomNumberView.class);
	}

	@Override
	public void unbind() {
		PwdAddOneTimeActivity target = this.target;
		// A second unbind throws instead of touching the nulled views.
		if (target == null) {
			throw new IllegalStateException("Bindings already cleared.");
		}
		this.target = null;

		target.mGeneratePwdTv = null;
		target.mPwdRnv = null;

		generatePwdView.setOnClickListener(null);
		generatePwdView = null;

		super.unbind();
	}
}
