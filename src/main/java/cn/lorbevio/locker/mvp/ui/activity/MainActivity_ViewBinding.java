/*
 * Binds the main screen's pager and its two radio buttons into MainActivity's fields and routes
 * their clicks, through debouncing listeners, to showDevice and showMine. Unlike the other
 * screens, it implements Unbinder directly and binds no superclass views. unbind may run once; it
 * nulls the fields and detaches both listeners.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RadioButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.widget.MyViewPager;

public class MainActivity_ViewBinding implements Unbinder {
	private MainActivity target;

	private View viewDevice;
	private View viewMine;

	@UiThread
	public MainActivity_ViewBinding(MainActivity target, View view) {
		this.target = target;

		View view2;
		// Required lookups throw, with the quoted description, if the id is missing or the view
		// has the wrong type.
		target.vpMain = Utils.findRequiredViewAsType(view, R.id.vp_main, "field 'vpMain'", MyViewPager.class);
		view2 = Utils.findRequiredView(view, R.id.rb_device, "field 'rbDevice' and method 'showDevice'");
		target.rbDevice = Utils.castView(view2, R.id.rb_device, "field 'rbDevice'", RadioButton.class);
		viewDevice = view2;
		view2.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.showDevice();
			}
		});
		view2 = Utils.findRequiredView(view, R.id.rb_mine, "field 'rbMine' and method 'showMine'");
		target.rbMine = Utils.castView(view2, R.id.rb_mine, "field 'rbMine'", RadioButton.class);
		viewMine = view2;
		view2.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.showMine();
			}
		});
	}

	@Override
	@CallSuper
	public void unbind() {
		MainActivity target = this.target;
		// A second unbind fails here because target was nulled by the first.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.vpMain = null;
		target.rbDevice = null;
		target.rbMine = null;

		viewDevice.setOnClickListener(null);
		viewDevice = null;
		viewMine.setOnClickListener(null);
		viewMine = null;
	}
}
