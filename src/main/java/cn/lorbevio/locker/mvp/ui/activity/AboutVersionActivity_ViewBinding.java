/*
 * Binds AboutVersionActivity's version TextView and update row. It also wires the update row and
 * the function-introduction row to checkToUpdate and functionIntroduction. Both listeners are
 * DebouncingOnClickListener instances, which drop a click that follows closely on another. The two
 * View fields keep the clicked views so unbind can detach their listeners and drop every
 * reference.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;
import cn.lorbevio.locker.mvp.widget.CommonSettingItemView;

public class AboutVersionActivity_ViewBinding extends BaseActivity_ViewBinding {
	private AboutVersionActivity target;
    /**
     * Kept only so unbind can remove the listener; the target's csivCheckToUpdate is the same view
     * cast to its row type.
     */
    private View checkUpdateView;
    private View functionIntroView;

	@UiThread
	public AboutVersionActivity_ViewBinding(final AboutVersionActivity target, View source) {
		super(target, source);

		this.target = target;

		target.mNowVersion = Utils.findRequiredViewAsType(source, R.id.version_now_version, "field 'mNowVersion'", TextView.class);
        View view = Utils.findRequiredView(source, R.id.csiv_check_to_update, "field 'csivCheckToUpdate' and method 'checkToUpdate'");
		target.csivCheckToUpdate = Utils.castView(view, R.id.csiv_check_to_update, "field 'csivCheckToUpdate'", CommonSettingItemView.class);
        checkUpdateView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.checkToUpdate();
			}
		});
        // This row has a click method but no field on the activity, so the view is looked up
        // untyped and never cast.
        view = Utils.findRequiredView(source, R.id.csiv_func_introduction, "method 'functionIntroduction'");
        functionIntroView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.functionIntroduction();
            }
        });
	}

	@Override
	public void unbind() {
		AboutVersionActivity target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mNowVersion = null;
		target.csivCheckToUpdate = null;

        // Listeners are removed before the references go, so a later click cannot reach the
        // activity whose fields were just nulled.
        checkUpdateView.setOnClickListener(null);
        checkUpdateView = null;
        functionIntroView.setOnClickListener(null);
        functionIntroView = null;

		super.unbind();
	}
}
