/*
 * Wires the login screen's views into the activity's fields and click handlers, on top of what
 * BaseActivity_ViewBinding binds. The constructor looks up each required view by id, casts it
 * where a field is typed, and sets a DebouncingOnClickListener that forwards to
 * requestVerificationCode, tvSubmit or closeAct. unbind may run once; it clears the activity's
 * fields and listeners and then hands off to the superclass.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;
import cn.lorbevio.locker.mvp.widget.ClearEditText;

public class LoginByShortMsgActivity_ViewBinding extends BaseActivity_ViewBinding {
	private LoginByShortMsgActivity target;

	/**
	 * These are kept only so that unbind can detach their listeners.
	 */
	private View viewGetVerificationCode;
	private View viewSubmit;
	private View viewClose;

	@UiThread
	public LoginByShortMsgActivity_ViewBinding(LoginByShortMsgActivity target, View view) {
		// The superclass binds its own views before this class binds the login-specific ones.
		super(target, view);
		this.target = target;

		View view2;
		target.cetMobile = Utils.findRequiredViewAsType(view, R.id.cet_mobile, "field 'cetMobile'", ClearEditText.class);
		target.cetVerificationCode = Utils.findRequiredViewAsType(view, R.id.cet_verification_code, "field 'cetVerificationCode'", ClearEditText.class);
		// A missing id throws, and the quoted description names the field and method in the error
		// message.
		view2 = Utils.findRequiredView(view, R.id.tv_get_verification_code, "field 'tvGetVerificationCode' and method 'requestVerificationCode'");
		target.tvGetVerificationCode = Utils.castView(view2, R.id.tv_get_verification_code, "field 'tvGetVerificationCode'", TextView.class);
		viewGetVerificationCode = view2;
		view2.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.requestVerificationCode();
			}
		});
		view2 = Utils.findRequiredView(view, R.id.tv_submit, "field 'tvSubmit' and method 'tvSubmit'");
		target.tvSubmit = Utils.castView(view2, R.id.tv_submit, "field 'tvSubmit'", TextView.class);
		viewSubmit = view2;
		view2.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.tvSubmit();
			}
		});
		// The close icon has no field on the activity; only its click handler is bound.
		view2 = Utils.findRequiredView(view, R.id.iv_close, "method 'closeAct'");
		viewClose = view2;
		view2.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.closeAct();
			}
		});
	}

	@Override
	public void unbind() {
		LoginByShortMsgActivity target = this.target;
		// A second unbind fails here.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		// target is nulled first, so a repeated call reaches the check above.
		this.target = null;

		target.cetMobile = null;
		target.cetVerificationCode = null;
		target.tvGetVerificationCode = null;
		target.tvSubmit = null;

		viewGetVerificationCode.setOnClickListener(null);
		viewGetVerificationCode = null;
		viewSubmit.setOnClickListener(null);
		viewSubmit = null;
		viewClose.setOnClickListener(null);
		viewClose = null;

		// The superclass unbinds last, after this class has cleared its own fields.
		super.unbind();
	}
}
