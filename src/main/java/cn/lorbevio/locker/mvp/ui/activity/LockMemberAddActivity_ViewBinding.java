/*
 * Binds LockMemberAddActivity's fields to views under the given source and routes clicks to its
 * handlers through debouncing listeners. Both the time row and the time text call authTime. The
 * view with id tv_confirm is stored as tvDone and calls addMember. The phone icon gets only a
 * click handler and no field. unbind clears every field and listener, and it can run once.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;
import cn.lorbevio.locker.mvp.widget.ClearEditText;
import cn.lorbevio.locker.R;

public class LockMemberAddActivity_ViewBinding extends BaseActivity_ViewBinding {
  private LockMemberAddActivity target;

  /**
   * Each clickable view is kept in its own field so unbind can detach its listener, including
   * iv_phone, which has no field on the activity.
   */
  private View viewRlAuthTime;

  private View viewTvAuthTime;

  private View viewTvDone;

  private View viewPhoneFromBook;

  @UiThread
  public LockMemberAddActivity_ViewBinding(final LockMemberAddActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // Views without a click handler use findRequiredViewAsType. Views with one go through
    // findRequiredView and then castView, so the same View reference can also get a listener.
    target.etMobile = Utils.findRequiredViewAsType(source, R.id.et_mobile, "field 'etMobile'", ClearEditText.class);
    target.etName = Utils.findRequiredViewAsType(source, R.id.et_name, "field 'etName'", ClearEditText.class);
    view = Utils.findRequiredView(source, R.id.rl_auth_time, "field 'rlAuthTime' and method 'authTime'");
    target.rlAuthTime = Utils.castView(view, R.id.rl_auth_time, "field 'rlAuthTime'", RelativeLayout.class);
    viewRlAuthTime = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.authTime();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_auth_time, "field 'tvAuthTime' and method 'authTime'");
    target.tvAuthTime = Utils.castView(view, R.id.tv_auth_time, "field 'tvAuthTime'", TextView.class);
    viewTvAuthTime = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.authTime();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_confirm, "field 'tvDone' and method 'addMember'");
    target.tvDone = Utils.castView(view, R.id.tv_confirm, "field 'tvDone'", TextView.class);
    viewTvDone = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addMember();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_phone, "method 'getPhoneFromBook'");
    viewPhoneFromBook = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.getPhoneFromBook();
      }
    });
  }

  @Override
  public void unbind() {
    LockMemberAddActivity target = this.target;
    // Calling unbind again after target has been cleared throws instead of nulling everything a
    // second time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etMobile = null;
    target.etName = null;
    target.rlAuthTime = null;
    target.tvAuthTime = null;
    target.tvDone = null;

    // The anonymous listeners capture target, so removing them stops the views from holding the
    // activity through their click callbacks.
    viewRlAuthTime.setOnClickListener(null);
    viewRlAuthTime = null;
    viewTvAuthTime.setOnClickListener(null);
    viewTvAuthTime = null;
    viewTvDone.setOnClickListener(null);
    viewTvDone = null;
    viewPhoneFromBook.setOnClickListener(null);
    viewPhoneFromBook = null;

    super.unbind();
  }
}
