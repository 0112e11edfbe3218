/*
 * Connects the layout to WiFiSelectActivity. It looks up each view by ID, stores it in the
 * activity's matching field and attaches click listeners that call the activity's handler methods.
 * Views that take clicks are also kept in fields here, so unbind can detach their listeners after
 * clearing the activity's references.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;

public class WiFiSelectActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Non-null only while the bindings are active; unbind uses a null value to detect a second call.
   */
  private WiFiSelectActivity target;

  /**
   * References to the views that take clicks, kept only so unbind can remove their listeners.
   */
  private View ssidLayoutView;

  private View cancelView;

  private View ssidView;

  private View seePwdView;

  private View clearPwdView;

  private View setWiFiView;

  private View skipView;

  @UiThread
  public WiFiSelectActivity_ViewBinding(final WiFiSelectActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // Butterknife's findRequiredView fails, naming the field and method in the message, when the
    // layout has no view with this ID.
    view = Utils.findRequiredView(source, R.id.layout_ssid, "field 'mSsidLayout' and method 'getWiFiList'");
    target.mSsidLayout = Utils.castView(view, R.id.layout_ssid, "field 'mSsidLayout'", LinearLayout.class);
    ssidLayoutView = view;
    // Butterknife's debouncing listener drops rapid repeated taps, so one burst of taps triggers a
    // single call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.getWiFiList();
      }
    });
    // The password layout only receives a field; it gets no click listener.
    target.mPwdLayout = Utils.findRequiredViewAsType(source, R.id.layout_input_pwd, "field 'mPwdLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.tv_cancel, "field 'mCancelTV' and method 'cancel'");
    target.mCancelTV = Utils.castView(view, R.id.tv_cancel, "field 'mCancelTV'", TextView.class);
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.cancel();
      }
    });
    // The SSID text is a second trigger for getWiFiList, alongside the row that holds it.
    view = Utils.findRequiredView(source, R.id.et_ssid, "field 'mSsidET' and method 'getWiFiList'");
    target.mSsidET = Utils.castView(view, R.id.et_ssid, "field 'mSsidET'", TextView.class);
    ssidView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.getWiFiList();
      }
    });
    target.mGetWiFiListImg = Utils.findRequiredViewAsType(source, R.id.img_get_wifi, "field 'mGetWiFiListImg'", ImageView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.pb_loading, "field 'mProgressBar'", ProgressBar.class);
    target.mPwdET = Utils.findRequiredViewAsType(source, R.id.et_pwd, "field 'mPwdET'", EditText.class);
    view = Utils.findRequiredView(source, R.id.img_eye, "field 'mSeePwdImg' and method 'turnPwdMode'");
    target.mSeePwdImg = Utils.castView(view, R.id.img_eye, "field 'mSeePwdImg'", ImageView.class);
    seePwdView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.turnPwdMode();
      }
    });
    view = Utils.findRequiredView(source, R.id.img_clear, "field 'mClearPwdImg' and method 'clearPwd'");
    target.mClearPwdImg = Utils.castView(view, R.id.img_clear, "field 'mClearPwdImg'", ImageView.class);
    clearPwdView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clearPwd();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_set_wifi, "field 'mSetWiFiBtn' and method 'setWiFi'");
    target.mSetWiFiBtn = Utils.castView(view, R.id.btn_set_wifi, "field 'mSetWiFiBtn'", TextView.class);
    setWiFiView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.setWiFi();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_skip, "field 'mSkipTV' and method 'skip'");
    target.mSkipTV = Utils.castView(view, R.id.tv_skip, "field 'mSkipTV'", TextView.class);
    skipView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.skip();
      }
    });
  }

  @Override
  public void unbind() {
    WiFiSelectActivity target = this.target;
    // A second unbind call throws instead of silently doing nothing, because target was set to
    // null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSsidLayout = null;
    target.mPwdLayout = null;
    target.mCancelTV = null;
    target.mSsidET = null;
    target.mGetWiFiListImg = null;
    target.mProgressBar = null;
    target.mPwdET = null;
    target.mSeePwdImg = null;
    target.mClearPwdImg = null;
    target.mSetWiFiBtn = null;
    target.mSkipTV = null;

    // Removing each listener stops taps from reaching the activity after it has been unbound.
    ssidLayoutView.setOnClickListener(null);
    ssidLayoutView = null;
    cancelView.setOnClickListener(null);
    cancelView = null;
    ssidView.setOnClickListener(null);
    ssidView = null;
    seePwdView.setOnClickListener(null);
    seePwdView = null;
    clearPwdView.setOnClickListener(null);
    clearPwdView = null;
    setWiFiView.setOnClickListener(null);
    setWiFiView = null;
    skipView.setOnClickListener(null);
    skipView = null;

    // The base class clears its own bindings last, after this class's fields and listeners.
    super.unbind();
  }
}
