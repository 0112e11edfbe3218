/*
 * Butter Knife binding for the validity-password details screen. The constructor looks up each
 * view by ID in the layout root and stores the text views in the activity's fields. It also
 * attaches debounced click listeners that call deletePwd, showOrHide and editPwdName. unbind
 * reverses all of this.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;

public class PwdDetailsValidityActivity_ViewBinding extends BaseActivity_ViewBinding {
  private PwdDetailsValidityActivity target;

  /**
   * Views that carry click listeners are kept here so that unbind can detach those listeners after
   * the activity's fields are cleared.
   */
  private View deletePwdView;

  private View showOrHideView;

  private View editPwdNameView;

  @UiThread
  public PwdDetailsValidityActivity_ViewBinding(final PwdDetailsValidityActivity target,
      View source) {
    super(target, source);

    this.target = target;

    View view;
    // findRequiredViewAsType throws when the layout lacks this ID or the view has another type;
    // the quoted text names the field in that error.
    target.mPwdNameTv = Utils.findRequiredViewAsType(source, R.id.tv_pwd_title, "field 'mPwdNameTv'", TextView.class);
    target.mValidityTv = Utils.findRequiredViewAsType(source, R.id.tv_validity, "field 'mValidityTv'", TextView.class);
    // One view serves both a field and a click method, so it is found once and then cast rather
    // than looked up twice.
    view = Utils.findRequiredView(source, R.id.tv_delete_pwd, "field 'mDeleteTv' and method 'deletePwd'");
    target.mDeleteTv = Utils.castView(view, R.id.tv_delete_pwd, "field 'mDeleteTv'", TextView.class);
    deletePwdView = view;
    // The debouncing listener drops repeat clicks that arrive in quick succession, so a fast
    // double tap runs deletePwd once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.deletePwd();
      }
    });
    target.tvMobile = Utils.findRequiredViewAsType(source, R.id.tv_mobile, "field 'tvMobile'", TextView.class);
    target.tvPwdNumber = Utils.findRequiredViewAsType(source, R.id.tv_pwd_number, "field 'tvPwdNumber'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tv_show_hide, "field 'tvShowHide' and method 'showOrHide'");
    target.tvShowHide = Utils.castView(view, R.id.tv_show_hide, "field 'tvShowHide'", TextView.class);
    showOrHideView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showOrHide();
      }
    });
    // This view is only a click target, so no activity field receives it.
    view = Utils.findRequiredView(source, R.id.fl_edit_name, "method 'editPwdName'");
    editPwdNameView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.editPwdName();
      }
    });
  }

  @Override
  public void unbind() {
    PwdDetailsValidityActivity target = this.target;
    // The target is read and nulled before anything is cleared, so a second unbind throws instead
    // of touching released views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPwdNameTv = null;
    target.mValidityTv = null;
    target.mDeleteTv = null;
    target.tvMobile = null;
    target.tvPwdNumber = null;
    target.tvShowHide = null;

    deletePwdView.setOnClickListener(null);
    deletePwdView = null;
    showOrHideView.setOnClickListener(null);
    showOrHideView = null;
    editPwdNameView.setOnClickListener(null);
    editPwdNameView = null;

    // The base binding is unbound last, after this class's own fields and listeners are released.
    super.unbind();
  }
}
