/*
 * Connects the SettingLockNameActivity layout to the activity: it stores the name box, clear icon
 * and back icon in their fields and routes debounced clicks on them and on the save button to
 * lockerNameEt, clearText, ivBack and submitName. unbind nulls the fields, removes all four
 * listeners and can run only once.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;

public class SettingLockNameActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Null after unbind, which is what makes a second unbind throw.
   */
  private SettingLockNameActivity target;

  /**
   * One reference per clicked view so unbind can remove each listener; saveView is the only
   * reference to the save button, which has no activity field.
   */
  private View lockNameView;

  private View clearTextView;

  private View backView;

  private View saveView;

  @UiThread
  public SettingLockNameActivity_ViewBinding(final SettingLockNameActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // findRequiredView fails when the id is absent from the layout, and the quoted text names the
    // field and method in that error.
    view = Utils.findRequiredView(source, R.id.locker_name_et, "field 'mLockName' and method 'lockerNameEt'");
    target.mLockName = Utils.castView(view, R.id.locker_name_et, "field 'mLockName'", EditText.class);
    lockNameView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.lockerNameEt();
      }
    });
    view = Utils.findRequiredView(source, R.id.clear_text, "field 'mClearText' and method 'clearText'");
    target.mClearText = Utils.castView(view, R.id.clear_text, "field 'mClearText'", ImageView.class);
    clearTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clearText();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_back, "field 'mIvBack' and method 'ivBack'");
    target.mIvBack = Utils.castView(view, R.id.iv_back, "field 'mIvBack'", ImageView.class);
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.ivBack();
      }
    });
    // Bound only as a click target; submitName validates before any request is sent.
    view = Utils.findRequiredView(source, R.id.tv_save, "method 'submitName'");
    saveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.submitName();
      }
    });
  }

  @Override
  public void unbind() {
    SettingLockNameActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Once mLockName is null, the null check in ivBack stops it from acting after unbind.
    target.mLockName = null;
    target.mClearText = null;
    target.mIvBack = null;

    lockNameView.setOnClickListener(null);
    lockNameView = null;
    clearTextView.setOnClickListener(null);
    clearTextView = null;
    backView.setOnClickListener(null);
    backView = null;
    saveView.setOnClickListener(null);
    saveView = null;

    super.unbind();
  }
}
