/*
 * Connects LockSettingActivity to its inflated layout. The constructor looks up each required view
 * by id, stores it in the matching activity field, and routes its click to the matching activity
 * method through debouncing listeners, so a burst of taps runs the handler once. Views that carry
 * a click handler are also kept in private fields. unbind first clears the activity's fields, then
 * removes those listeners, then releases the base bindings. unbind can run only once; a second
 * call throws.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity_ViewBinding;
import cn.lorbevio.locker.mvp.widget.CommonItemView;

import com.kyleduo.switchbutton.SwitchButton;

public class LockSettingActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * unbind sets this to null, and a null value marks the binding as already released.
   */
  private LockSettingActivity target;

  /**
   * This and the following view fields exist only so unbind can detach their listeners; each pairs
   * with one click handler on the activity.
   */
  private View wifiSettingView;

  private View voiceView;

  private View remindView;

  private View lockNameView;

  private View otaView;

  private View syncTimeView;

  private View deleteAllPwdView;

  private View transferLockView;

  private View deleteView;

  private View quitView;

  private View unlockRecordView;

  private View messageView;

  private View lockInfoView;

  @UiThread
  public LockSettingActivity_ViewBinding(LockSettingActivity target, View source) {
    // Base bindings are set up before this class's rows, and unbind releases them last, which
    // mirrors this order.
    super(target, source);
    this.target = target;

    View view;
    // findRequiredView throws an IllegalStateException quoting this description if the id is
    // missing, so every id looked up here must exist in the inflated layout.
    view = Utils.findRequiredView(source, R.id.layout_wifi_setting, "field 'mWiFiSettingLayout' and method 'changeWifi'");
    // castView checks the view's type and names the field in its error on a mismatch.
    target.mWiFiSettingLayout = Utils.castView(view, R.id.layout_wifi_setting, "field 'mWiFiSettingLayout'", LinearLayout.class);
    wifiSettingView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.changeWifi();
      }
    });
    // Views with no click handler are found and cast in one step and are not kept for unbind.
    target.mWiFiNameTv = Utils.findRequiredViewAsType(source, R.id.wifi_name, "field 'mWiFiNameTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.voice_layout, "field 'mVoiceLayout' and method 'gotoVoiceSettingActivity'");
    target.mVoiceLayout = Utils.castView(view, R.id.voice_layout, "field 'mVoiceLayout'", CommonItemView.class);
    voiceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.gotoVoiceSettingActivity();
      }
    });
    view = Utils.findRequiredView(source, R.id.remind_layout, "field 'mRemindLayout' and method 'gotoRemindSettingaActivity'");
    target.mRemindLayout = Utils.castView(view, R.id.remind_layout, "field 'mRemindLayout'", CommonItemView.class);
    remindView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.gotoRemindSettingaActivity();
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_lock_name, "field 'mLayouLockName' and method 'gotoLockName'");
    target.mLayouLockName = Utils.castView(view, R.id.layout_lock_name, "field 'mLayouLockName'", LinearLayout.class);
    lockNameView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.gotoLockName();
      }
    });
    target.mLockName = Utils.findRequiredViewAsType(source, R.id.tv_lock_name, "field 'mLockName'", TextView.class);
    view = Utils.findRequiredView(source, R.id.myotaview, "field 'mOtaLayout' and method 'gotoUpdateFirmwareActivity'");
    target.mOtaLayout = Utils.castView(view, R.id.myotaview, "field 'mOtaLayout'", CommonItemView.class);
    otaView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.gotoUpdateFirmwareActivity();
      }
    });
    view = Utils.findRequiredView(source, R.id.sync_time, "field 'mSyncTime' and method 'syncTime'");
    target.mSyncTime = Utils.castView(view, R.id.sync_time, "field 'mSyncTime'", CommonItemView.class);
    syncTimeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.syncTime();
      }
    });
    view = Utils.findRequiredView(source, R.id.delete_alldpwd_layout, "field 'mDeteleAllPwdLayout' and method 'deleteAllPwd'");
    target.mDeteleAllPwdLayout = Utils.castView(view, R.id.delete_alldpwd_layout, "field 'mDeteleAllPwdLayout'", CommonItemView.class);
    deleteAllPwdView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.deleteAllPwd();
      }
    });
    view = Utils.findRequiredView(source, R.id.transfer_lock, "field 'mTransferLock' and method 'transferLock'");
    target.mTransferLock = Utils.castView(view, R.id.transfer_lock, "field 'mTransferLock'", CommonItemView.class);
    transferLockView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.transferLock();
      }
    });
    // The delete and quit rows are stored as plain View, so no cast is needed. The activity
    // attaches a long-press to the delete row on its own, separate from this click.
    view = Utils.findRequiredView(source, R.id.rl_delete, "field 'mDeleteLayout' and method 'deleteLocker'");
    target.mDeleteLayout = view;
    deleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.deleteLocker();
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_quit, "field 'mQuitLayout' and method 'quitLocker'");
    target.mQuitLayout = view;
    quitView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.quitLocker();
      }
    });
    // The switch is bound with no click handler; the activity adds its own checked-change
    // listener.
    target.mSwitchButton = Utils.findRequiredViewAsType(source, R.id.switch_button, "field 'mSwitchButton'", SwitchButton.class);
    // These three rows have click handlers but no activity field, so only the local reference is
    // kept.
    view = Utils.findRequiredView(source, R.id.open_lock_history, "method 'gotoUnlockRecordActivity'");
    unlockRecordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.gotoUnlockRecordActivity();
      }
    });
    view = Utils.findRequiredView(source, R.id.read_message, "method 'gotoMessageActivity'");
    messageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.gotoMessageActivity();
      }
    });
    view = Utils.findRequiredView(source, R.id.user_lock_info, "method 'gotoLockInfo'");
    lockInfoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.gotoLockInfo();
      }
    });
  }

  @Override
  public void unbind() {
    LockSettingActivity target = this.target;
    // A second unbind fails here instead of touching fields that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Fields are nulled before listeners are removed. mWiFiNameTv, mLockName and mSwitchButton
    // have no handler here, so this step is all they need.
    target.mWiFiSettingLayout = null;
    target.mWiFiNameTv = null;
    target.mVoiceLayout = null;
    target.mRemindLayout = null;
    target.mLayouLockName = null;
    target.mLockName = null;
    target.mOtaLayout = null;
    target.mSyncTime = null;
    target.mDeteleAllPwdLayout = null;
    target.mTransferLock = null;
    target.mDeleteLayout = null;
    target.mQuitLayout = null;
    target.mSwitchButton = null;

    // Removing each listener drops the anonymous listener's reference to the activity, so a view
    // that outlives the activity no longer holds it.
    wifiSettingView.setOnClickListener(null);
    wifiSettingView = null;
    voiceView.setOnClickListener(null);
    voiceView = null;
    remindView.setOnClickListener(null);
    remindView = null;
    lockNameView.setOnClickListener(null);
    lockNameView = null;
    otaView.setOnClickListener(null);
    otaView = null;
    syncTimeView.setOnClickListener(null);
    syncTimeView = null;
    deleteAllPwdView.setOnClickListener(null);
    deleteAllPwdView = null;
    transferLockView.setOnClickListener(null);
    transferLockView = null;
    deleteView.setOnClickListener(null);
    deleteView = null;
    quitView.setOnClickListener(null);
    quitView = null;
    unlockRecordView.setOnClickListener(null);
    unlockRecordView = null;
    messageView.setOnClickListener(null);
    messageView = null;
    lockInfoView.setOnClickListener(null);
    lockInfoView = null;

    // Base bindings are released last, after this class's own.
    super.unbind();
  }
}
