/*
 * Shows the home screen for the current lock, which is read from LockManager when the views are
 * set up, and keeps its battery, Wi-Fi, door and version display in step with the server.
 * loadLockDetail is the one path that fetches lock detail. It runs once from initRefresh, again on
 * each pull-to-refresh, and on each tick of a PollingTimer that is resumed in onResume, paused in
 * onStop and destroyed in onDestroy. The unlock button moves through unlocking, success and reset
 * states driven by LockController callbacks. EventBus events update the lock name and the firmware
 * dot, and keyboard callbacks shrink the top margins when the unlock button would be clipped.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import org.greenrobot.eventbus.EventBus;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnLongClick;

import common.ui.statusbar.StatusBarHelper;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.addlock.LockController;
import cn.lorbevio.locker.event.TextEvent;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.LockDetailInfoResult;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.event.TokenEvent;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.MessageDialog;
import cn.lorbevio.locker.mvp.widget.refresh.RefreshHeaderFactory;
import cn.lorbevio.locker.net.api.LockRequest;
import cn.lorbevio.locker.net.api.PollingTimer;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.utils.AppVersion;
import cn.lorbevio.locker.utils.EditTextUtils;
import cn.lorbevio.locker.utils.FirmwareUpdateChecker;
import cn.lorbevio.locker.utils.LeadManager;
import cn.lorbevio.locker.utils.LockHelper;
import cn.lorbevio.locker.utils.ScreenUtils;
import cn.lorbevio.locker.utils.ToastUtils2;
import cn.lorbevio.locker.utils.log.Logger;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.wang.avi.AVLoadingIndicatorView;

import org.greenrobot.eventbus.Subscribe;

/**
 * 门锁首页
 */
public class LockHomeActivity extends BaseActivity {

    @BindView(R.id.titlebar_back)
    public View mIvBack;

    @BindView(R.id.titlebar_tv_right)
    public View mIvLockSetting;

    @BindView(R.id.iv_not_close_tips)
    public View mIvNotCloseTips;

    @BindView(R.id.iv_lock)
    public ImageView mIvLock;

    @BindView(R.id.av_loading)
    public AVLoadingIndicatorView mAvLoading;

    @BindView(R.id.iv_lock_icon)
    public ImageView mIvLockIcon;

    @BindView(R.id.tv_unlock_status)
    public TextView mTvUnlock;

    @BindView(R.id.rl_lock_view)
    public View mRlLockView;

    @BindView(R.id.tv_wifi_status)
    public TextView mTvWifiStatus;

    @BindView(R.id.tv_door_status)
    public TextView mTvDoorStatus;

    @BindView(R.id.tv_battery_status)
    public TextView mTvBatteryStatus;

    @BindView(R.id.point)
    public View mPoint;

    @BindView(R.id.tv_card)
    public TextView mTvCard;

    @BindView(R.id.tv_name)
    public TextView mTvName;

    @BindView(R.id.tv_finger)
    public TextView mTvFinger;

    @BindView(R.id.tv_pwd)
    public TextView mTvPwd;

    @BindView(R.id.tv_member)
    public TextView mTvMember;
    @BindView(R.id.tv_marquee)
    public TextView mTvMarquee;

    @BindView(R.id.rl_unlock_button)
    public View mUnlockView;

    @BindView(R.id.root_view)
    public View mRootView;

    @BindView(R.id.fl_unlock)
    public View mUnlockParentView;
    @BindView(R.id.refresh_layout)
    SmartRefreshLayout mSmartRefreshLayout;

    /**
     * Current lock, set at the start of initViews; most methods and callbacks dereference it, so
     * it must be assigned before the timer, refresh and click handlers run.
     */
    private Lock lock;
    /**
     * Last name received through onEvent; it is written only there.
     */
    private String lockName;
    /**
     * Animation currently running on mIvLock; it is replaced each time a new animation resource is
     * set on that view.
     */
    private AnimationDrawable ad;
    /**
     * Time-sync dialog, kept so a second copy is not built while one is still showing.
     */
    private MessageDialog tipDialog;
    /**
     * Set to true once the sync dialog has been shown and never reset here, so each activity
     * instance shows that tip at most once, however many polls report it.
     */
    private boolean syncTipShown;
    /**
     * Created in initCountDown, which must run before initRefresh because the refresh listener
     * calls reset on it.
     */
    private PollingTimer countDownTimer;
    /**
     * True while keyboard handling has collapsed the top margins, so onKeyboardHidden restores
     * margins only when show() actually changed them.
     */
    private boolean layoutExpanded = false;//键盘展开
    /**
     * Created lazily for owners on the first successful detail load, then reused by every later
     * poll.
     */
    private FirmwareUpdateChecker ownerHelper;

    @OnClick(R.id.titlebar_back)
    public void back() {
        finish();
    }

    @OnClick(R.id.iv_not_close_tips)
    public void clickUnCloseTips() {
        startActivity(new Intent(this, OpenStateDetectionActivity.class));
    }

    @Subscribe
    public void firmwareUpdateSubscribe(TokenEvent eventMessage) {
        // The dot is shown only when the event's token equals this lock's number and the event is
        // enabled; any other event, including one for a different lock, hides it.
        if (eventMessage != null && eventMessage.getToken().equals(lock.getLockNo()) && eventMessage.isEnabled()) {
            mPoint.setVisibility(View.VISIBLE);
        } else {
            mPoint.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.tv_battery_status)
    public void getPower() {
        // Loading is shown before the query and hidden by both callbacks. On success the current
        // time is passed as the update time, so updateBattery shows the number rather than
        // "unknown", which it uses only for an update time of 0.
        showLoading(false, "");
        LockController.queryPower(lock, new LockController.PowerCallback() {
            @Override
            public void onFailure() {
                hideLoading();
            }

            @Override
            public void onSuccess(int power) {
                hideLoading();
                updateBattery(power, System.currentTimeMillis());
            }
        });
    }

    /**
     * 电量超过三天未更新时重新查询电量
     */
    private void refreshPowerIfStale() {
        // Three days is 1000 × 60 × 60 × 24 × 3 = 259,200,000 ms. No callback is passed, so this
        // screen keeps showing the cached power rather than redrawing from this query's result.
        if (System.currentTimeMillis() - lock.getPower_update_time() >= 1000L * 60 * 60 * 24 * 3) {
            LockController.queryPower(lock, null);
        }
    }

    /**
     * 调整布局margin
     */
    private void adjustLayoutMargins(boolean showKeyboard) {
        // Only the top margins change; left, right and bottom are copied from the existing params.
        // With the keyboard shown, the refresh layout and name both get a top margin of 0. With it
        // hidden they get 22dp and 10dp. The casts require both views to sit in a RelativeLayout.
        ViewGroup.LayoutParams params = mSmartRefreshLayout.getLayoutParams();
        RelativeLayout.LayoutParams refreshLayoutParams;
        if (showKeyboard) {
            refreshLayoutParams = (RelativeLayout.LayoutParams) params;
            refreshLayoutParams.setMargins(refreshLayoutParams.leftMargin, 0, refreshLayoutParams.rightMargin, refreshLayoutParams.bottomMargin);
            ViewGroup.LayoutParams nameParams = mTvName.getLayoutParams();
            RelativeLayout.LayoutParams nameLayoutParams = (RelativeLayout.LayoutParams) nameParams;
            nameLayoutParams.setMargins(nameLayoutParams.leftMargin, EditTextUtils.dip2px(this, 0),
                    nameLayoutParams.rightMargin, nameLayoutParams.bottomMargin);
            mSmartRefreshLayout.setLayoutParams(refreshLayoutParams);
            mTvName.setLayoutParams(nameLayoutParams);
        } else {
            refreshLayoutParams = (RelativeLayout.LayoutParams) params;
            refreshLayoutParams.setMargins(refreshLayoutParams.leftMargin, EditTextUtils.dip2px(this, 22),
                    refreshLayoutParams.rightMargin, refreshLayoutParams.bottomMargin);
            ViewGroup.LayoutParams nameParams = mTvName.getLayoutParams();
            RelativeLayout.LayoutParams nameLayoutParams = (RelativeLayout.LayoutParams) nameParams;
            nameLayoutParams.setMargins(nameLayoutParams.leftMargin, EditTextUtils.dip2px(this, 10),
                    nameLayoutParams.rightMargin, nameLayoutParams.bottomMargin);
            mSmartRefreshLayout.setLayoutParams(refreshLayoutParams);
            mTvName.setLayoutParams(nameLayoutParams);
        }
    }

    private void updateVersions(short hardwareVersion, short softwareVersion) {
        // Only owners are checked for firmware updates; other auth types skip it entirely.
        if (lock.getUserAuthType() == cn.lorbevio.locker.config.LockAuthType.OWENR) {
            if (ownerHelper == null) {
                ownerHelper = new FirmwareUpdateChecker(this, lock, true);
            }
            ownerHelper.checkFirmwareUpdate(hardwareVersion, softwareVersion);
        }
    }

    private void loadLockDetail() {
        LockRequest.getLockDetail(lock.getLockId(), new DefaultHttpRequest<LockDetailInfoResult>(LockDetailInfoResult.class, this) {
            @Override
            public void onSuccess(LockDetailInfoResult data) {
                // The refresh spinner is stopped before the null check, so it also stops when the
                // body is empty.
                mSmartRefreshLayout.finishRefresh();
                if (data != null) {
                    updateBattery(data.getPower(), data.getPower_update_time());
                    String comuStatus = data.getComu_status();
                    String doorState = data.getDoor_status();
                    updateWifiStatus(comuStatus);
                    updateDoorStatus(comuStatus, doorState);
                    // Versions are parsed as shorts. A non-numeric value such as "1.2", or one out
                    // of range such as "40000", throws NumberFormatException and skips only the
                    // firmware check, not the status updates already done or the steps below.
                    try {
                        final short swVersion = new Short(data.getSoftware_version());
                        final short hwVersion = new Short(data.getHardware_version());
                        updateVersions(hwVersion, swVersion);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // An alignment status of "N" asks the user to sync the lock time. The dialog
                    // is built only if it has not been shown yet and no earlier instance is still
                    // showing. Back presses and outside touches cannot dismiss it.
                    if ("N".equals(data.getAline_time_status())) {
                        if (!syncTipShown && (tipDialog == null || !tipDialog.isShowing())) {
                        MessageDialog.MessageDialogBuilder dialogBuilder = new MessageDialog.MessageDialogBuilder(LockHomeActivity.this);
                        dialogBuilder.setMessage(getString(R.string.check_lock_time));
                        dialogBuilder.setPositiveText(getString(R.string.goto_sync));
                        dialogBuilder.setPositiveListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(LockHomeActivity.this, SyncTimeActivity.class));
                            }
                        });
                        tipDialog = dialogBuilder.build();
                        tipDialog.setCanceledOnTouchOutside(false);
                        tipDialog.setCancelable(false);
                        tipDialog.show();
                        syncTipShown = true;
                        }
                    }
                    // Versions are stored on the cached lock separately. The broad catch leaves
                    // the previous values in place if either string fails to parse.
                    try {
                        lock.setHwVersion(Short.valueOf(data.getHardware_version()));
                        lock.setSwVersion(Short.valueOf(data.getSoftware_version()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(String url, String error) {
                // The base handler runs first, then the spinner is stopped and the error text is
                // shown as a toast.
                super.onError(url, error);
                mSmartRefreshLayout.finishRefresh();//关闭刷新
                ToastUtils2.showShortToast(error);
            }

            // Overridden with an empty body, so the base class's start handling is not run for
            // this request.
            @Override
            public void onStart(io.reactivex.disposables.Disposable disposable) {
            }
        });
    }

    @OnClick(R.id.tv_member)
    public void gotoMember() {
        // Each entry point first calls checkAuthExpired with the lock and true, and opens nothing
        // when it returns true.
        if (LockHelper.checkAuthExpired(this, lock, true)) {
            return;
        }
        startActivity(new Intent(LockHomeActivity.this, LockMemberActivity.class));
    }

    @OnClick(R.id.tv_card)
    public void gotoCardManager() {
        if (LockHelper.checkAuthExpired(this, lock, true)) {
            return;
        }
        startActivity(new Intent(LockHomeActivity.this, DoorCardListActivity.class));
    }

    @OnClick(R.id.tv_finger)
    public void gotoFingerManager() {
        if (LockHelper.checkAuthExpired(this, lock, true)) {
            return;
        }
        startActivity(new Intent(LockHomeActivity.this, FingerListActivity.class));
    }

    @OnClick(R.id.tv_pwd)
    public void gotoPwdManager() {
        if (LockHelper.checkAuthExpired(this, lock, true)) {
            return;
        }
        startActivity(new Intent(LockHomeActivity.this, PwdListActivity.class));
    }

    @OnClick(R.id.titlebar_tv_right)
    public void gotoSetting() {
        if (LockHelper.checkAuthExpired(this, lock, true)) {
            return;
        }
        Intent intent = new Intent(LockHomeActivity.this, LockSettingActivity.class);
        startActivity(intent);
    }

    private void initCountDown() {
        // Each countdown tick reloads lock detail, and the timer is started at once. Pausing and
        // resuming follow the activity's onStop and onResume.
        countDownTimer = new PollingTimer(this);
        countDownTimer.setCountDownListener(new PollingTimer.CountDownListener() {
            @Override
            public void onTimeCountDown() {
                Logger.debug("onTimeCountDown");
                loadLockDetail();
            }
        });
        countDownTimer.start();
    }

    private void initLockView() {
        // The lock type picks the icon and hides the entries that type does not show. Unknown
        // types get the default icon and keep every entry.
        short lockType = lock.getLockType();
        switch (lockType) {
            case Constants.LOCKER_TYPE_F1S:
                mIvLockIcon.setImageResource(R.drawable.lock_home_ttlock_icon);
                break;
            case Constants.LOCKER_TYPE_M2:
                mIvLockIcon.setImageResource(R.drawable.lock_home_electron_icon);
                mTvCard.setVisibility(View.GONE);
                break;
            // 0x18 is below 0x80, so the byte cast leaves the value unchanged: 0x18 is 24.
            case (byte) 0x18:
                mIvLockIcon.setImageResource(R.drawable.lock_home_smart_icon);
                mTvWifiStatus.setVisibility(View.GONE);
                mTvDoorStatus.setVisibility(View.GONE);
                mTvCard.setVisibility(View.GONE);
                break;
            case Constants.LOCKER_TYPE_F0:
                mIvLockIcon.setImageResource(R.drawable.lock_home_family_icon);
                mTvWifiStatus.setVisibility(View.GONE);
                mTvDoorStatus.setVisibility(View.GONE);
                mTvFinger.setVisibility(View.GONE);
                break;
            default:
                mIvLockIcon.setImageResource(R.drawable.lock_home_default_icon);
                break;
        }
        // The card entry is hidden for any non-owner, whatever the lock type, so types that
        // already hid it are unaffected.
        if (lock.getUserAuthType() != cn.lorbevio.locker.config.LockAuthType.OWENR) {
            mTvCard.setVisibility(View.GONE);
        }
        mTvName.setText(lock.getRemarkName());
        // Cached power is shown at once, until the first detail load replaces it.
        updateBattery(lock.getPower(), lock.getPower_update_time());
    }

    @Override
    public String getTitleText() {
        // Returns null, so no title text is supplied; the layout draws its own title bar.
        return null;
    }

    @Override
    public void initParams(Bundle params) {
        // Only the layout is set here; all view setup happens in initViews.
        setContentView(R.layout.activity_mvp_lock_home);
    }

    @Override
    public void initViews() {
        initStatusBar();
        // The lock is read first because every later step reads it. The event registration is
        // undone in onDestroy.
        lock = LockManager.getCurrentLock();
        // 注册事件订阅
        EventBus.getDefault().register(this);
        initCountDown();
        initLockView();
        initRefresh();
        observeKeyboard();
        refreshPowerIfStale();
        // The marquee is hidden when the support status is "0" or empty, and shown for any other
        // value.
        if ("0".equals(LeadManager.getSupportStatus()) || TextUtils.isEmpty(LeadManager.getSupportStatus())) {
            mTvMarquee.setVisibility(View.GONE);
        } else {
            mTvMarquee.setVisibility(View.VISIBLE);
        }
    }

    private void initRefresh() {
        // The same drawable is used for both the progress and the arrow of the header.
        ClassicsHeader refreshHeader = RefreshHeaderFactory.createHeader(this);
        refreshHeader.setProgressDrawable(getResources().getDrawable(R.drawable.lock_home_room_card_bg));
        refreshHeader.setArrowDrawable(getResources().getDrawable(R.drawable.lock_home_room_card_bg));
        mSmartRefreshLayout.setRefreshHeader(refreshHeader);
        mSmartRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // A manual pull resets the polling timer and then fetches, the same request a tick
                // would make.
                countDownTimer.reset();//重置
                loadLockDetail();
            }
        });
        // Initial fetch, so the screen does not wait for the first timer tick.
        loadLockDetail();//首次加载
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tears down the timer, drops the Bluetooth connection to this lock's MAC, and stops event
        // delivery.
        countDownTimer.destroy();
        BleManager.disconnect(lock.getMac());
        // 注销事件订阅
        EventBus.getDefault().unregister(this);
    }

    /**
     * 透明状态栏，顶部控件留出状态栏高度
     */
    private void initStatusBar() {
        StatusBarHelper.applyTranslucentStatusBar(this, 0, null);
        // Runs on API levels above 18. Each top control is padded down by the status bar height.
        // The back button also gets 12dp on every side; for example, at 3x density with a 72px bar
        // it gets 36px sides and a 108px top.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            int statusBarHeight = com.blankj.utilcode.util.BarUtils.getStatusBarHeight();
            int padding = com.blankj.utilcode.util.SizeUtils.dp2px(12f);
            mIvBack.setPadding(padding, statusBarHeight + padding, padding, padding);
            mIvLockSetting.setPadding(0, statusBarHeight, 0, 0);
            mTvMarquee.setPadding(0, statusBarHeight, 0, 0);
        }
    }

    @OnClick(R.id.rl_unlock_button)
    public void unlockClick() {
        // Aborts before any UI change when auth has expired. Otherwise the button shows the
        // unlocking state until one of the two callbacks arrives.
        if (LockHelper.checkAuthExpired(this, lock, true)) {
            return;
        }
        Logger.debug(tag, "unlockClick");
        showUnlocking();
        LockController.unlock(lock, new LockController.UnlockCallback() {
            @Override
            public void unLockFail(final int status, final String msg) {
                // Failures are reported with their status and message, and the button returns to
                // its idle look without an animation.
                Logger.reportError("unLockFail status = " + status + " msg = " + msg);
                resetUnlockButton(false);
            }

            @Override
            public void unLockSuc() {
                Logger.debug(tag, "unLockSuc");
                showUnlockSuccess();
            }

        });
    }

    private void showUnlocking() {
        // Each UI step returns early once the activity is finishing or destroyed, because unlock
        // callbacks and the delayed reset can arrive after the screen has closed.
        if (isDestroyed() || isFinishing()) {
            return;
        }
        // Clicks are disabled while unlocking so repeated taps do not start overlapping unlocks;
        // resetUnlockButton turns them back on.
        mUnlockView.setClickable(false);
        mUnlockView.setBackgroundResource(R.drawable.lock_home_room_card_icon_unlocking_bg);
        mTvUnlock.setText("开锁中");
        mIvLock.setImageResource(R.drawable.lock_unlocking);
        mAvLoading.smoothToShow();
    }

    private void resetUnlockButton(boolean showAnim) {
        if (isDestroyed() || isFinishing()) {
            return;
        }
        mUnlockView.setClickable(true);
        mUnlockView.setBackgroundResource(R.drawable.lock_home_room_card_icon_open_lock_bg);
        mTvUnlock.setText("点击开锁");
        // Only the delayed reset after a success passes true for the restart animation; the
        // failure path passes false and shows the static image.
        if (showAnim) {
            mIvLock.setImageResource(R.drawable.animation_lock_restart);
            ad = (AnimationDrawable) mIvLock.getDrawable();
            ad.start();
        } else {
            mIvLock.setImageResource(R.drawable.home_pic_1);
        }
        mAvLoading.hide();
    }

    private void showUnlockSuccess() {
        if (isDestroyed() || isFinishing()) {
            return;
        }
        // The button stays unclickable through the open animation; scheduleResetUnlock re-enables
        // it later.
        mTvUnlock.setText("已开锁");
        mAvLoading.smoothToHide();
        mIvLock.setImageResource(R.drawable.animation_lock_open);
        ad = (AnimationDrawable) mIvLock.getDrawable();
        ad.start();
        scheduleResetUnlock();
    }

    private void scheduleResetUnlock() {
        // Posted on mTvUnlock with a 4000 ms delay; the reset it runs checks again whether the
        // activity is still alive.
        mTvUnlock.postDelayed(new Runnable() {
            @Override
            public void run() {
                resetUnlockButton(true);
            }
        }, 4000);
    }

    @Subscribe
    public void onEvent(TextEvent textEvent) {
        // Events with no text are ignored, so a null cannot clear the shown name.
        if (textEvent != null && textEvent.getText() != null) {
            lockName = textEvent.getText();
            mTvName.setText(lockName);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling resumes each time the screen returns and is paused in onStop.
        countDownTimer.resume(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        countDownTimer.pause();
    }

    /**
     * 监听键盘状态
     */
    private void observeKeyboard() {
        // Margins are collapsed in show() and restored in onKeyboardHidden; layoutExpanded pairs
        // the two calls.
        ScreenUtils.addKeyboardListener(mRootView, new ScreenUtils.KeyboardListener() {
            @Override
            public void onKeyboardHidden() {
                if (layoutExpanded) {
                    //如果处于键盘显示的状态则恢复边距
                    layoutExpanded = false;
                    adjustLayoutMargins(false);
                }
            }

            @Override
            public void show() {
                // Compares the unlock container with the button inside it. For example, a 300px
                // container holding a 360px button means the button is clipped, so the top margins
                // are collapsed; if it fits, nothing changes.
                int parentHeight = mUnlockParentView.getHeight();
                int unlockViewHeight = mUnlockView.getHeight();
                //开锁按钮显示不全时收起顶部边距
                if (parentHeight < unlockViewHeight) {
                    layoutExpanded = true;
                    adjustLayoutMargins(true);
                }
            }
        });
    }

    private void updateDoorStatus(String comuStatus, String doorState) {
        // The text colour is reset first. A status of "00" maps door state "0" to closed, "1" to
        // open with a warning colour and the tip icon, and anything else to unknown. A status of
        // "01" shows unknown. Any other status changes only the colour, leaving the text and icon
        // from the last update.
        Drawable drawable = null;
        mTvDoorStatus.setTextColor(getResources().getColor(R.color.origina_home_room_card_text));
        if ("00".equalsIgnoreCase(comuStatus)) {//wifi connected
            //已关门
            if ("0".equalsIgnoreCase(doorState)) {
                mTvDoorStatus.setText(R.string.door_closed);
                drawable = getResources().getDrawable(R.drawable.lock_home_door_close_icon);
                mIvNotCloseTips.setVisibility(View.GONE);
                //门未关
            } else if ("1".equalsIgnoreCase(doorState)) {
                mTvDoorStatus.setText(R.string.door_open);
                mTvDoorStatus.setTextColor(getResources().getColor(R.color.unlock_tips_text));
                drawable = getResources().getDrawable(R.drawable.lock_home_door_not_close_icon);
                mIvNotCloseTips.setVisibility(View.VISIBLE);
                //门锁关门状态未知
            } else {
                mTvDoorStatus.setText(R.string.unknown);
                drawable = getResources().getDrawable(R.drawable.lock_home_no_sense_icon);
                mIvNotCloseTips.setVisibility(View.GONE);
            }
        } else if ("01".equalsIgnoreCase(comuStatus)) {
            mTvDoorStatus.setText(R.string.unknown);
            drawable = getResources().getDrawable(R.drawable.lock_home_no_sense_icon);
            mIvNotCloseTips.setVisibility(View.GONE);
        }
        if (drawable != null) {
            mTvDoorStatus.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        }
    }

    private void updateWifiStatus(String comuStatus) {
        // A status of "00" shows connected and "01" shows connecting. Any other value, including
        // null, shows disconnected in the warning colour.
        Drawable drawable = null;
        mTvWifiStatus.setTextColor(getResources().getColor(R.color.origina_home_room_card_text));
        if ("00".equalsIgnoreCase(comuStatus)) {
            mTvWifiStatus.setText(R.string.wifi_lock_connect);
            drawable = getResources().getDrawable(R.drawable.lock_home_wifi_connect_icon);
        } else if ("01".equalsIgnoreCase(comuStatus)) {
            mTvWifiStatus.setText(R.string.wifi_lock_connecting);
            drawable = getResources().getDrawable(R.drawable.lock_home_wifi_connecting_icon);
        } else {
            mTvWifiStatus.setText(R.string.wifi_lock_disconnect);
            drawable = getResources().getDrawable(R.drawable.lock_home_wifi_disconnect_icon);
            mTvWifiStatus.setTextColor(getResources().getColor(R.color.unlock_tips_text));
        }
        if (drawable != null) {
            mTvWifiStatus.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        }
    }

    private void updateBattery(int power, long powerUpdateTime) {
        Drawable drawable;
        // An update time of 0 means the power was never reported, so the text reads unknown.
        // Otherwise power 0 maps to level 1, 1–20 to level 2, 21–60 to level 3 and above 60 to
        // level 4. For example, 45 shows "45" plus the unit with the level-3 icon.
        if (powerUpdateTime == 0) {
            mTvBatteryStatus.setText(getString(R.string.unknown));
            drawable = getResources().getDrawable(R.drawable.lock_battery_5);
        } else {
            mTvBatteryStatus.setText(power + getString(R.string.wright_scale));
            if (power == 0) {
                drawable = getResources().getDrawable(R.drawable.lock_battery_1);
            } else if (power <= 20) {
                drawable = getResources().getDrawable(R.drawable.lock_battery_2);
            } else if (power <= 60) {
                drawable = getResources().getDrawable(R.drawable.lock_battery_3);
            } else {
                drawable = getResources().getDrawable(R.drawable.lock_battery_4);
            }
        }
        if (drawable != null) {
            mTvBatteryStatus.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        }
    }

    @OnLongClick(R.id.tv_member)
    public boolean testAliLog() {
        // When AppVersion.isValid() is true, nothing is reported. Otherwise three log entries are
        // reported. Returning true in both cases consumes the long press.
        if (AppVersion.isValid()) {
            return true;
        }
        Logger.reportInfo("测试日志上传1，info");
        Logger.reportError("测试日志上传2，error");
        Logger.reportInfo("测试日志上传3，info");
        return true;
    }

}
