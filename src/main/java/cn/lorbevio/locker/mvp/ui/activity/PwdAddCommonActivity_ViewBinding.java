/*
 * Wires PwdAddCommonActivity to its layout for Butter Knife. The constructor finds each bound view
 * in source, stores it on the activity's fields, and attaches debouncing click listeners that call
 * clearPwdText, turnPwdMode, clearNameText and confirm. The four clickable views are also kept
 * here so that unbind can detach their listeners. unbind nulls the activity's view fields and this
 * binding's references, then lets the base binding clear its own.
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

public class PwdAddCommonActivity_ViewBinding extends BaseActivity_ViewBinding {
	/**
	 * Set in the constructor and nulled by unbind; a null value marks the binding as already
	 * cleared.
	 */
	private PwdAddCommonActivity target;

	private View clearPwdView;
	private View seePwdView;
	private View clearNameView;
	private View confirmView;

	@UiThread
	public PwdAddCommonActivity_ViewBinding(final PwdAddCommonActivity target, View source) {
		// The base binding is set up first; unbind reverses this and calls super.unbind last.
		super(target, source);

		this.target = target;
		target.mCommonPwdEdTv = Utils.findRequiredViewAsType(source, R.id.common_pwd_ed_tv, "field 'mCommonPwdEdTv'", EditText.class);
		View view;
		// findRequiredView throws if the id is missing from source, and the description string
		// names both the field and the click method in that error.
		view = Utils.findRequiredView(source, R.id.clear_pwd_iv, "field 'mClearPwdIv' and method 'clearPwdText'");
		target.mClearPwdIv = Utils.castView(view, R.id.clear_pwd_iv, "field 'mClearPwdIv'", ImageView.class);
		clearPwdView = view;
		// DebouncingOnClickListener ignores clicks that arrive right after another, so a double
		// tap reaches the target method once.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.clearPwdText();
			}
		});
		view = Utils.findRequiredView(source, R.id.see_pwd_iv, "field 'mSeePwdIv' and method 'turnPwdMode'");
		target.mSeePwdIv = Utils.castView(view, R.id.see_pwd_iv, "field 'mSeePwdIv'", ImageView.class);
		seePwdView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.turnPwdMode();
			}
		});
		target.mCommonNameEdTv = Utils.findRequiredViewAsType(source, R.id.common_name_ed_tv, "field 'mCommonNameEdTv'", EditText.class);
		view = Utils.findRequiredView(source, R.id.clear_name_iv, "field 'mClearNameIv' and method 'clearNameText'");
		target.mClearNameIv = Utils.castView(view, R.id.clear_name_iv, "field 'mClearNameIv'", ImageView.class);
		clearNameView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.clearNameText();
			}
		});
		view = Utils.findRequiredView(source, R.id.confirm_tv, "field 'mConfirmTv' and method 'confirm'");
		target.mConfirmTv = Utils.castView(view, R.id.confirm_tv, "field 'mConfirmTv'", TextView.class);
		confirmView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.confirm();
			}
		});
	}

	@Override
	public void unbind() {
		PwdAddCommonActivity target = this.target;
		// A second unbind throws IllegalStateException instead of failing on the already-nulled
		// views.
		if (target == null) {
			throw new IllegalStateException("Bindings already cleared.");
		}
		this.target = null;

		target.mCommonPwdEdTv = null;
		target.mClearPwdIv = null;
		target.mSeePwdIv = null;
		target.mCommonNameEdTv = null;
		target.mClearNameIv = null;
		target.mConfirmTv = null;

		// Detaching the listeners drops their references to the activity.
		clearPwdView.setOnClickListener(null);
		clearPwdView = null;
		seePwdView.setOnClickListener(null);
		seePwdView = null;
		clearNameView.setOnClickListener(null);
		clearNameView = null;
		confirmView.setOnClickListener(null);
		confirmView = null;

		super.unbind();
	}
}
