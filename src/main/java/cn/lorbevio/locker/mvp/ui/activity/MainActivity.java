/*
 * Hosts the two-tab main screen (pager page 0 for devices, 1 for the user's own tab) and runs
 * post-login setup in initViews. That setup registers with EventBus, turns push back on if
 * stopped, registers push for the current user id, posts LoginChangeEvent(true), checks for
 * updates, and uploads stored logs after 5 s. A LockEvent for a lock that LockManager still knows
 * makes it the current lock, finishes every other activity and opens LockMemberActivity; onResume
 * clears the current lock again. Pressing back twice within 2000 ms finishes all activities and
 * deinits KeyManager.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.RadioButton;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.event.LockEvent;
import cn.lorbevio.locker.event.LoginChangeEvent;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.mvp.ui.adapter.MainPagerAdapter;
import cn.lorbevio.locker.mvp.ui.base.BaseFragmentActivity;
import cn.lorbevio.locker.mvp.widget.MyViewPager;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.utils.log.AliLogUploader;
import cn.lorbevio.locker.utils.ToastUtils2;
import cn.lorbevio.locker.utils.AppVersion;
import cn.lorbevio.locker.utils.UpdateVersionChecker;
import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.push.PushManager;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.jpush.android.api.JPushInterface;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends BaseFragmentActivity {
    @BindView(R.id.vp_main)
    MyViewPager vpMain;
    @BindView(R.id.rb_device)
    RadioButton rbDevice;
    @BindView(R.id.rb_mine)
    RadioButton rbMine;
    /**
     * Epoch millis of the last back press; 0 until the first press.
     */
    private long lastBackPressedTime;

    @Override
    public void initParams(Bundle savedInstanceState) {
        setContentView(R.layout.activity_my_main);
    }

    @Override
    public String getTitleText() {
        return null;
    }

    @Override
    public void initViews() {
        if (!AppVersion.isValid()) {
            ToastUtils2.showLongToast("当前环境：YYB");
        }
        // Paired with unregister in onDestroy, so the LockEvent subscriber lives as long as this
        // screen.
        EventBus.getDefault().register(this);
        vpMain.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
        vpMain.setCurrentItem(0);
        // Push is turned back on if it was stopped, before the current user id is registered.
        if (JPushInterface.isPushStopped(this)) {
            PushManager.enablePush(true);
        }
        PushManager.register(LockManager.getInstance().getUserId());
        EventBus.getDefault().post(new LoginChangeEvent(true));
        new UpdateVersionChecker(this).checkUpdate(1, this);
        uploadLogsDelayed();
    }

    /**
     * 回收
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        BleManager.release();
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(LockEvent event) {
        if (event == null) {
            return;
        }
        Lock lock = event.getLock();
        if (lock == null) {
            return;
        }
        if (LockManager.findLock(lock.getLockNo()) == null) {//当前锁被删除或者重置
            return;
        }
        LockManager.setCurrentLock(lock);

        // Comparing simple class names keeps every MainActivity instance open and finishes all
        // other screens before the member screen starts.
        for (Activity act : ActivityUtils.getActivityList()) {
            if (!this.getClass().getSimpleName().equals(act.getClass().getSimpleName())) {
                act.finish();
            }
        }
        startActivity(new Intent(this, LockMemberActivity.class));
    }

    @OnClick(R.id.rb_device)
    public void showDevice() {
        selectTab(0);
    }

    @OnClick(R.id.rb_mine)
    public void showMine() {
        selectTab(1);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long currentTime = System.currentTimeMillis();
            // For example, presses at 1000 and 2500 ms exit; presses at 1000 and 3500 only show
            // the toast again and store the new time.
            if (0.0 != lastBackPressedTime && currentTime - lastBackPressedTime < 2000) {
                ActivityUtils.finishAllActivities();
                //退出前释放KeyManager的资源
                KeyManager.getInstance().deinit();
            } else {
                ToastUtils.showShort(R.string.exit_app);
                lastBackPressedTime = System.currentTimeMillis();
            }
            // The key is consumed either way, so the default back handling never runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume runs after this and calls selectTab, which syncs the radio buttons to page 0.
        vpMain.setCurrentItem(0);
    }

    /**
     * Both buttons are cleared first, so any index other than 0 or 1 leaves neither selected.
     */
    private void selectTab(int i) {
        vpMain.setCurrentItem(i);
        rbDevice.setSelected(false);
        rbMine.setSelected(false);
        switch (i) {
            case 0:
                rbDevice.setSelected(true);
                break;
            case 1:
                rbMine.setSelected(true);
                break;
            default:
                break;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        selectTab(vpMain.getCurrentItem());
        // The current lock is cleared each time this screen returns to the foreground, so only a
        // later LockEvent sets it again.
        LockManager.setCurrentLock(null);
    }

    /**
     * Requests the key first, then uploads 5000 ms later on the current thread's Looper.
     * Exceptions are printed instead of being thrown.
     */
    private void uploadLogsDelayed() {
        AliLogUploader.requestKey();
        new Handler()
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AliLogUploader.uploadStoredLogs();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 5000);
    }
}
