/*
 * Binds PwdShareSmsOneTimeActivity's phone field, buttons, clear icon and validity text, and wires
 * three click handlers: the phone-book link, the send button and the clear icon. Each lookup fails
 * at once if the id is missing or the view has a different type. The three clickable views are
 * kept in fields so unbind can detach their listeners. unbind clears everything the constructor
 * set and must be called at most once.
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

public class PwdShareSmsOneTimeActivity_ViewBinding extends BaseActivity_ViewBinding {
  private PwdShareSmsOneTimeActivity target;

  private View viewPhoneBook;

  private View viewSendSms;

  private View viewClearText;

  @UiThread
  public PwdShareSmsOneTimeActivity_ViewBinding(PwdShareSmsOneTimeActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // The edit field gets no click handler here; the activity adds its text watcher in initViews.
    target.mPhoneEdTv = Utils.findRequiredViewAsType(source, R.id.et_phone, "field 'mPhoneEdTv'", EditText.class);
    view = Utils.findRequiredView(source, R.id.tv_phone_book, "field 'mPhoneBookTv' and method 'getPhoneBook'");
    target.mPhoneBookTv = Utils.castView(view, R.id.tv_phone_book, "field 'mPhoneBookTv'", TextView.class);
    viewPhoneBook = view;
    // Debounced, so a quick double tap opens the contact picker only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.getPhoneBook();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_send_sms, "field 'mSendSmsTv' and method 'sendSms'");
    target.mSendSmsTv = Utils.castView(view, R.id.tv_send_sms, "field 'mSendSmsTv'", TextView.class);
    viewSendSms = view;
    // Also debounced, which matters here because sendSms starts another activity and finishes this
    // one.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sendSms();
      }
    });
    view = Utils.findRequiredView(source, R.id.img_clear_text, "field 'mClearTextIv' and method 'clearText'");
    target.mClearTextIv = Utils.castView(view, R.id.img_clear_text, "field 'mClearTextIv'", ImageView.class);
    viewClearText = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clearText();
      }
    });
    // Bound after the click views; the order of these lookups does not change the result.
    target.mValidityTv = Utils.findRequiredViewAsType(source, R.id.tv_validity, "field 'mValidityTv'", TextView.class);
  }

  @Override
  public void unbind() {
    PwdShareSmsOneTimeActivity target = this.target;
    // A second unbind throws rather than silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPhoneEdTv = null;
    target.mPhoneBookTv = null;
    target.mSendSmsTv = null;
    target.mClearTextIv = null;
    target.mValidityTv = null;

    // Listeners are removed before the stored views are dropped, so the views stop referring to
    // the activity.
    viewPhoneBook.setOnClickListener(null);
    viewPhoneBook = null;
    viewSendSms.setOnClickListener(null);
    viewSendSms = null;
    viewClearText.setOnClickListener(null);
    viewClearText = null;

    // Base class bindings are released after this class's own.
    super.unbind();
  }
}
