/*
 * Binds the one-time password details activity to its layout. It assigns the name, start and end
 * time texts, the password row, the password text, the show/hide label and the divider to the
 * activity's fields. Only the show/hide label gets a click listener, which forwards debounced taps
 * to showOrHide, and that view is kept so unbind can detach it. unbind nulls all seven fields once
 * and throws if called again.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;

public class PwdDetailsOneTimeActivity_ViewBinding extends BaseActivity_ViewBinding {
  private PwdDetailsOneTimeActivity target;

  private View showOrHideView;

  @UiThread
  public PwdDetailsOneTimeActivity_ViewBinding(PwdDetailsOneTimeActivity target, View view) {
    super(target, view);

    this.target = target;

    target.mPwdNameTv = Utils.findRequiredViewAsType(view, R.id.one_time_pwd_name_tv, "field 'mPwdNameTv'", TextView.class);
    target.mEndTimeTv = Utils.findRequiredViewAsType(view, R.id.lock_pwd_details_time_end_tv, "field 'mEndTimeTv'", TextView.class);
    target.mStartTimeTv = Utils.findRequiredViewAsType(view, R.id.lock_pwd_details_time_start_tv, "field 'mStartTimeTv'", TextView.class);
    target.rlPwdContent = Utils.findRequiredViewAsType(view, R.id.rl_pwd_content, "field 'rlPwdContent'", RelativeLayout.class);
    target.tvPwdNumber = Utils.findRequiredViewAsType(view, R.id.tv_pwd_nubmer, "field 'tvPwdNumber'", TextView.class);
    // The label is both the field tvShowHide and the toggle's click source, so a single lookup
    // supplies both.
    View showOrHideView = Utils.findRequiredView(view, R.id.tv_show_hide, "field 'tvShowHide' and method 'showOrHide'");
    target.tvShowHide = Utils.castView(showOrHideView, R.id.tv_show_hide, "field 'tvShowHide'", TextView.class);
    this.showOrHideView = showOrHideView;
    showOrHideView.setOnClickListener(new DebouncingOnClickListener()  {
      @Override
      public void doClick(View v) {
        target.showOrHide();
      }
    });
    // The divider is bound as a plain View, so no type cast is needed.
    target.viewLine = Utils.findRequiredView(view, R.id.view_line, "field 'viewLine'");
  }

  @Override
  public void unbind() {
    PwdDetailsOneTimeActivity target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }


    // Clearing target first is what makes a repeated unbind hit the exception above.
    this.target = null;

    target.mPwdNameTv = null;
    target.mEndTimeTv = null;
    target.mStartTimeTv = null;
    target.rlPwdContent = null;
    target.tvPwdNumber = null;
    target.tvShowHide = null;
    target.viewLine = null;

    // Removing the listener drops the reference it holds to the activity.
    showOrHideView.setOnClickListener(null);
    showOrHideView = null;

    super.unbind();
  }
}
