/*
 * Binds the common password details activity to its layout. It assigns the name text, the name row
 * and the delete button to the activity's fields. Debouncing listeners route taps on the row to
 * editPwdName and taps on the button to deletePwd. The two clickable views are kept so unbind can
 * remove their listeners; unbind clears everything once and throws on a second call.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;
import cn.lorbevio.locker.R;

public class PwdDetailsCommonActivity_ViewBinding extends BaseActivity_ViewBinding {
  private PwdDetailsCommonActivity target;

  private View editPwdNameView;

  private View deletePwdView;

  @UiThread
  public PwdDetailsCommonActivity_ViewBinding(PwdDetailsCommonActivity target, View view) {
    super(target, view);

    this.target = target;

    target.mPwdNameTv = Utils.findRequiredViewAsType(view, R.id.pwd_name_tv, "field 'mPwdNameTv'", TextView.class);
    // The name row is both a bound field and the click source for renaming, so one lookup serves
    // both.
    View editPwdNameView = Utils.findRequiredView(view, R.id.pwd_name_layout, "field 'mPwdNameLayout' and method 'editPwdName'");
    target.mPwdNameLayout = Utils.castView(editPwdNameView, R.id.pwd_name_layout, "field 'mPwdNameLayout'", LinearLayout.class);
    this.editPwdNameView = editPwdNameView;
    editPwdNameView.setOnClickListener(new DebouncingOnClickListener()  {
      @Override
      public void doClick(View v) {
        target.editPwdName();
      }
    });
    View deletePwdView = Utils.findRequiredView(view, R.id.delete_pwd_tv, "field 'mDeletePwdTv' and method 'deletePwd'");
    target.mDeletePwdTv = Utils.castView(deletePwdView, R.id.delete_pwd_tv, "field 'mDeletePwdTv'", TextView.class);
    this.deletePwdView = deletePwdView;
    deletePwdView.setOnClickListener(new DebouncingOnClickListener()  {
      @Override
      public void doClick(View v) {
        target.deletePwd();
      }
    });
  }

  @Override
  public void unbind() {
    PwdDetailsCommonActivity target = this.target;
    // A null target means unbind has already run; binding again needs a new instance.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }


    this.target = null;

    target.mPwdNameTv = null;
    target.mPwdNameLayout = null;
    target.mDeletePwdTv = null;

    // Detaching the listeners releases the references they hold to the activity.
    editPwdNameView.setOnClickListener(null);
    editPwdNameView = null;
    deletePwdView.setOnClickListener(null);
    deletePwdView = null;

    super.unbind();
  }
}
