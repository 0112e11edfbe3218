/*
 * Connects PwdShareOneTimeActivity's view fields and click handlers to the inflated views, and
 * undoes this in unbind. The constructor looks up each id in the source view and fails at once if
 * a required view is missing or has the wrong type. It keeps the two clickable views so their
 * listeners can be removed later.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;

public class PwdShareOneTimeActivity_ViewBinding extends BaseActivity_ViewBinding {
  private PwdShareOneTimeActivity target;

  private View viewShareWx;

  private View viewShareSms;

  @UiThread
  public PwdShareOneTimeActivity_ViewBinding(PwdShareOneTimeActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.mPwdTextTv = Utils.findRequiredViewAsType(source, R.id.tv_pwd_text, "field 'mPwdTextTv'", TextView.class);
    target.mPwdValidityTv = Utils.findRequiredViewAsType(source, R.id.tv_validity, "field 'mPwdValidityTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.iv_share_wx, "field 'mShareWxIv' and method 'shareWx'");
    target.mShareWxIv = Utils.castView(view, R.id.iv_share_wx, "field 'mShareWxIv'", ImageView.class);
    viewShareWx = view;
    // A debouncing listener, so a fast second tap does not run shareWx again before the first has
    // been handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.shareWx();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_share_sms, "field 'mShareSmsIv' and method 'shareSms'");
    target.mShareSmsIv = Utils.castView(view, R.id.iv_share_sms, "field 'mShareSmsIv'", ImageView.class);
    viewShareSms = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.shareSms();
      }
    });
  }

  @Override
  public void unbind() {
    PwdShareOneTimeActivity target = this.target;
    // unbind may run only once; a second call throws instead of clearing fields that are already
    // null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPwdTextTv = null;
    target.mPwdValidityTv = null;
    target.mShareWxIv = null;
    target.mShareSmsIv = null;

    // Removing the listeners drops their references to the activity, so the views no longer keep
    // it alive.
    viewShareWx.setOnClickListener(null);
    viewShareWx = null;
    viewShareSms.setOnClickListener(null);
    viewShareSms = null;

    // The base class is unbound last, after this level's fields are cleared.
    super.unbind();
  }
}
