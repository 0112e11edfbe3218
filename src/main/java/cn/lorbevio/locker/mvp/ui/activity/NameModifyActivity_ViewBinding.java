/*
 * Binds the nickname field and save button into NameModifyActivity after the superclass binds its
 * own views, and routes save clicks through a debouncing listener to modifyName. unbind may run
 * once; it clears the two fields and the listener before the superclass unbinds.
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

public class NameModifyActivity_ViewBinding extends BaseActivity_ViewBinding {
	private NameModifyActivity target;

	private View viewSave;

	@UiThread
	public NameModifyActivity_ViewBinding(NameModifyActivity target, View view) {
		super(target, view);
		this.target = target;

		View view2;
		target.cetName = Utils.findRequiredViewAsType(view, R.id.cet_name, "field 'cetName'", ClearEditText.class);
		view2 = Utils.findRequiredView(view, R.id.tv_save, "field 'tvSave' and method 'modifyName'");
		target.tvSave = Utils.castView(view2, R.id.tv_save, "field 'tvSave'", TextView.class);
		viewSave = view2;
		view2.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.modifyName();
			}
		});
	}

	@Override
	public void unbind() {
		NameModifyActivity target = this.target;
		// A second unbind throws because target is already null.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.cetName = null;
		target.tvSave = null;

		viewSave.setOnClickListener(null);
		viewSave = null;

		super.unbind();
	}
}
