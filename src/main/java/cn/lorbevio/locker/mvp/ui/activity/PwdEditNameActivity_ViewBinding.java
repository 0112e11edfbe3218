/*
 * Butter Knife binding for the rename screen. It binds the text box, clear icon and save button to
 * the activity's fields, and routes clicks on the icon to cleatText and on the button to saveName
 * through debounced listeners. unbind undoes all of it.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;

public class PwdEditNameActivity_ViewBinding extends BaseActivity_ViewBinding {
  private PwdEditNameActivity target;

  private View cleatTextView;

  private View saveNameView;

  @UiThread
  public PwdEditNameActivity_ViewBinding(final PwdEditNameActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // Throws when the layout lacks this ID or the view is not an EditText; the quoted text names
    // the field in that error.
    target.mPwdNameEdTv = Utils.findRequiredViewAsType(source, R.id.et_pwd_title, "field 'mPwdNameEdTv'", EditText.class);
    // The clear icon is both a field and a click target, so it is found once and then cast.
    view = Utils.findRequiredView(source, R.id.iv_clear_text, "field 'mClearTextIv' and method 'cleatText'");
    target.mClearTextIv = Utils.castView(view, R.id.iv_clear_text, "field 'mClearTextIv'", ImageView.class);
    cleatTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.cleatText();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_save, "field 'mSaveTv' and method 'saveName'");
    target.mSaveTv = Utils.castView(view, R.id.tv_save, "field 'mSaveTv'", TextView.class);
    saveNameView = view;
    // Debounced, so repeat taps in quick succession call saveName, and so send a rename request,
    // only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.saveName();
      }
    });
  }

  @Override
  public void unbind() {
    PwdEditNameActivity target = this.target;
    // A second unbind throws because the target was already nulled. Listeners are detached before
    // the base binding is released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPwdNameEdTv = null;
    target.mClearTextIv = null;
    target.mSaveTv = null;

    cleatTextView.setOnClickListener(null);
    cleatTextView = null;
    saveNameView.setOnClickListener(null);
    saveNameView = null;

    super.unbind();
  }
}
