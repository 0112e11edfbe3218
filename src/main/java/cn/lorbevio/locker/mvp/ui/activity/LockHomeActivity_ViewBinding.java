/*
 * Connects the lock home screen's layout to LockHomeActivity with ButterKnife. The constructor
 * looks up each required view by id and stores it in the activity's fields. It also attaches
 * listeners that forward taps to the activity's handler methods. Views that carry listeners are
 * kept in this object's own fields as well, so unbind can detach those listeners later. unbind
 * must follow the constructor exactly once: it clears the activity's fields and the listeners,
 * then lets BaseActivity_ViewBinding release what it bound.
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

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.wang.avi.AVLoadingIndicatorView;

public class LockHomeActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * The activity whose fields are filled. unbind sets it to null, which is how a second unbind
   * call is detected.
   */
  private LockHomeActivity target;

  /**
   * These view fields exist only so unbind can remove the listeners attached here. Each holds the
   * same object that is stored in the matching activity field.
   */
  private View backView;

  private View lockSettingView;

  private View batteryStatusView;

  private View notCloseTipsView;

  private View fingerView;

  private View pwdView;

  private View cardView;

  private View memberView;

  private View unlockView;

  @UiThread
  public LockHomeActivity_ViewBinding(LockHomeActivity target, View source) {
    super(target, source);

    this.target = target;

    // Each findRequiredView call throws IllegalStateException naming the field when the id is
    // absent from source. A layout missing any of these ids therefore fails here, not later with a
    // null field.
    target.mRootView = Utils.findRequiredView(source, R.id.root_view, "field 'mRootView'");
    View view;
    view = Utils.findRequiredView(source, R.id.titlebar_back, "field 'mIvBack' and method 'back'");
    target.mIvBack = view;
    backView = view;
    // DebouncingOnClickListener blocks clicks on every debounced view until the main thread runs a
    // posted reset. A fast double tap on back therefore calls back() only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.back();
      }
    });
    view = Utils.findRequiredView(source, R.id.titlebar_tv_right, "field 'mIvLockSetting' and method 'gotoSetting'");
    target.mIvLockSetting = view;
    lockSettingView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.gotoSetting();
      }
    });
    target.mRlLockView = Utils.findRequiredView(source, R.id.rl_lock_view, "field 'mRlLockView'");
    target.mIvLockIcon = Utils.findRequiredViewAsType(source, R.id.iv_lock_icon, "field 'mIvLockIcon'", ImageView.class);
    target.mTvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'mTvName'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tv_battery_status, "field 'mTvBatteryStatus' and method 'getPower'");
    // The view is fetched untyped so one lookup can serve both the field and the click listener.
    // castView then checks that it is a TextView and throws with the field name if it is not.
    target.mTvBatteryStatus = Utils.castView(view, R.id.tv_battery_status, "field 'mTvBatteryStatus'", TextView.class);
    batteryStatusView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.getPower();
      }
    });
    target.mTvWifiStatus = Utils.findRequiredViewAsType(source, R.id.tv_wifi_status, "field 'mTvWifiStatus'", TextView.class);
    target.mTvDoorStatus = Utils.findRequiredViewAsType(source, R.id.tv_door_status, "field 'mTvDoorStatus'", TextView.class);
    view = Utils.findRequiredView(source, R.id.iv_not_close_tips, "field 'mIvNotCloseTips' and method 'clickUnCloseTips'");
    target.mIvNotCloseTips = view;
    notCloseTipsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickUnCloseTips();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_finger, "field 'mTvFinger' and method 'gotoFingerManager'");
    target.mTvFinger = Utils.castView(view, R.id.tv_finger, "field 'mTvFinger'", TextView.class);
    fingerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.gotoFingerManager();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_pwd, "field 'mTvPwd' and method 'gotoPwdManager'");
    target.mTvPwd = Utils.castView(view, R.id.tv_pwd, "field 'mTvPwd'", TextView.class);
    pwdView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.gotoPwdManager();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_card, "field 'mTvCard' and method 'gotoCardManager'");
    target.mTvCard = Utils.castView(view, R.id.tv_card, "field 'mTvCard'", TextView.class);
    cardView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.gotoCardManager();
      }
    });
    // This one view backs a field and two handlers: a plain tap goes to gotoMember and a long
    // press goes to testAliLog.
    view = Utils.findRequiredView(source, R.id.tv_member, "field 'mTvMember', method 'gotoMember', and method 'testAliLog'");
    target.mTvMember = Utils.castView(view, R.id.tv_member, "field 'mTvMember'", TextView.class);
    memberView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.gotoMember();
      }
    });
    // This listener is not debounced. The boolean from testAliLog tells Android whether the long
    // press was consumed; true stops a click from firing when the finger lifts.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
          return target.testAliLog();
      }
    });
    // mUnlockParentView (fl_unlock) and mUnlockView (rl_unlock_button) are separate views, and
    // only the inner button gets a listener.
    target.mUnlockParentView = Utils.findRequiredView(source, R.id.fl_unlock, "field 'mUnlockParentView'");
    view = Utils.findRequiredView(source, R.id.rl_unlock_button, "field 'mUnlockView' and method 'unlockClick'");
    target.mUnlockView = view;
    unlockView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.unlockClick();
      }
    });
    target.mIvLock = Utils.findRequiredViewAsType(source, R.id.iv_lock, "field 'mIvLock'", ImageView.class);
    target.mTvUnlock = Utils.findRequiredViewAsType(source, R.id.tv_unlock_status, "field 'mTvUnlock'", TextView.class);
    target.mAvLoading = Utils.findRequiredViewAsType(source, R.id.av_loading, "field 'mAvLoading'", AVLoadingIndicatorView.class);
    target.mPoint = Utils.findRequiredView(source, R.id.point, "field 'mPoint'");
    target.mSmartRefreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'mSmartRefreshLayout'", SmartRefreshLayout.class);
    target.mTvMarquee = Utils.findRequiredViewAsType(source, R.id.tv_marquee, "field 'mTvMarquee'", TextView.class);
  }

  @Override
  public void unbind() {
    LockHomeActivity target = this.target;
    // A second unbind fails fast here instead of touching fields that were already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the steps below, so the check above trips on any later call
    // even if one of those steps throws.
    this.target = null;

    target.mRootView = null;
    target.mIvBack = null;
    target.mIvLockSetting = null;
    target.mRlLockView = null;
    target.mIvLockIcon = null;
    target.mTvName = null;
    target.mTvBatteryStatus = null;
    target.mTvWifiStatus = null;
    target.mTvDoorStatus = null;
    target.mIvNotCloseTips = null;
    target.mTvFinger = null;
    target.mTvPwd = null;
    target.mTvCard = null;
    target.mTvMember = null;
    target.mUnlockParentView = null;
    target.mUnlockView = null;
    target.mIvLock = null;
    target.mTvUnlock = null;
    target.mAvLoading = null;
    target.mPoint = null;
    target.mSmartRefreshLayout = null;
    target.mTvMarquee = null;

    // Removing each listener drops the anonymous class that holds the activity, so these views no
    // longer reach the activity through it.
    backView.setOnClickListener(null);
    backView = null;
    lockSettingView.setOnClickListener(null);
    lockSettingView = null;
    batteryStatusView.setOnClickListener(null);
    batteryStatusView = null;
    notCloseTipsView.setOnClickListener(null);
    notCloseTipsView = null;
    fingerView.setOnClickListener(null);
    fingerView = null;
    pwdView.setOnClickListener(null);
    pwdView = null;
    cardView.setOnClickListener(null);
    cardView = null;
    memberView.setOnClickListener(null);
    // The member view is the only one with a long-click listener, so it is the only one cleared
    // twice.
    memberView.setOnLongClickListener(null);
    memberView = null;
    unlockView.setOnClickListener(null);
    unlockView = null;

    // Parent cleanup runs last, after every field this class owns has been released.
    super.unbind();
  }
}
