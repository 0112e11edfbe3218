/*
 * Butter Knife binding for the password list screen. It stores the RecyclerView and the empty, add
 * and error layouts in the activity's fields, and makes the add layout call addPwd and the error
 * layout call reGetPwdList through debounced listeners. unbind clears the fields and listeners and
 * then the base binding.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;

public class PwdListActivity_ViewBinding extends BaseActivity_ViewBinding {
  private PwdListActivity target;

  private View addPwdView;

  private View reGetPwdListView;

  @UiThread
  public PwdListActivity_ViewBinding(final PwdListActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // findRequiredViewAsType throws when the layout lacks this ID or the view has another type;
    // the quoted text names the field in that error.
    target.mPwdRLv = Utils.findRequiredViewAsType(source, R.id.rv_pwd, "field 'mPwdRLv'", RecyclerView.class);
    target.mNoPwdLayout = Utils.findRequiredViewAsType(source, R.id.ll_no_pwd, "field 'mNoPwdLayout'", RelativeLayout.class);
    // The add layout is both a field and a click target, so it is found once and then cast.
    view = Utils.findRequiredView(source, R.id.ll_add_pwd, "field 'mAddPwdLayout' and method 'addPwd'");
    target.mAddPwdLayout = Utils.castView(view, R.id.ll_add_pwd, "field 'mAddPwdLayout'", LinearLayout.class);
    addPwdView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.addPwd();
      }
    });
    // The error layout doubles as the retry button: a click anywhere on it calls reGetPwdList.
    view = Utils.findRequiredView(source, R.id.ll_get_pwd_fail, "field 'mGetPwdFailLayout' and method 'reGetPwdList'");
    target.mGetPwdFailLayout = Utils.castView(view, R.id.ll_get_pwd_fail, "field 'mGetPwdFailLayout'", LinearLayout.class);
    reGetPwdListView = view;
    // Debounced, so a quick double tap starts one reload instead of two.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.reGetPwdList();
      }
    });
  }

  @Override
  public void unbind() {
    PwdListActivity target = this.target;
    // The target is read and nulled first, so a second unbind throws instead of clearing released
    // views again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPwdRLv = null;
    target.mNoPwdLayout = null;
    target.mAddPwdLayout = null;
    target.mGetPwdFailLayout = null;

    addPwdView.setOnClickListener(null);
    addPwdView = null;
    reGetPwdListView.setOnClickListener(null);
    reGetPwdListView = null;

    super.unbind();
  }
}
