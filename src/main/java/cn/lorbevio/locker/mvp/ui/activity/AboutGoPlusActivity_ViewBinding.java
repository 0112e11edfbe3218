/*
 * Finds AboutGoPlusActivity's WebView in the inflated layout and clears it again on unbind. The
 * base binding class handles its own views first on bind and last on unbind.
 * findRequiredViewAsType fails if the web_view id is missing or is not a WebView.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.webkit.WebView;

import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;

public class AboutGoPlusActivity_ViewBinding extends BaseActivity_ViewBinding {
	private AboutGoPlusActivity target;

	@UiThread
	public AboutGoPlusActivity_ViewBinding(AboutGoPlusActivity target, View source) {
		super(target, source);

		this.target = target;

		target.mWebView = Utils.findRequiredViewAsType(source, R.id.web_view, "field 'mWebView'", WebView.class);
	}

	@Override
	public void unbind() {
		AboutGoPlusActivity target = this.target;
		// A second unbind is rejected because the first one already nulled target.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mWebView = null;

		super.unbind();
	}
}
