/*
 * Shows a running clock and lets the user set a Bluetooth lock's time. At start it asks the server
 * for a timestamp. The shared currentTime field then holds either that value or the phone clock,
 * and a Handler loop started in onResume and stopped in onPause advances it by one second per
 * tick. A tap first checks the phone clock against the server, while a long press skips that
 * check; both end in syncTime, which sends SET_TIME to the lock and reports success to the server.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;

import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.ble.cmd.BleCmdAck;
import cn.lorbevio.locker.ble.command.GoBleCmdType;
import cn.lorbevio.locker.ble.contants.ErrorType;
import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.ble.callback.BleCommandCallback;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.net.api.LockSettingRequest;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.utils.ToastUtils2;
import cn.lorbevio.locker.utils.log.Logger;

import com.clj.fastble.exception.BleException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import cn.lorbevio.locker.R;

public class SyncTimeActivity extends BaseActivity {

    private Lock lock;
    @BindView(R.id.current_time)
    TextView tvCurrentTime;
    @BindView(R.id.sync_time)
    TextView tvStartSync;

    /**
     * Chooses the path in doSyncTime: true fetches the server timestamp first, false goes straight
     * to the lock.
     */
    private boolean viaServer = true;
    /**
     * False only for the first timestamp request from initViews; once a tap or long press sets it,
     * every later server reply is used as a clock check rather than as the time to display.
     */
    private boolean manualSync = false;

    @Override
    public void initViews() {
        tvStartSync.setClickable(false);
        tvStartSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manualSync = true;
                viaServer = true;
                Logger.debug("校准门锁时间开始-key_id:" + LockManager.getCurrentLock().getLockId() + " lock_no:" + LockManager.getCurrentLock().getLockNo());
                doSyncTime();
            }
        });
        tvStartSync.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                manualSync = true;
                viaServer = false;
                Logger.debug("校准门锁时间开始-key_id:" + LockManager.getCurrentLock().getLockId() + " lock_no:" + LockManager.getCurrentLock().getLockNo());
                doSyncTime();
                return true;
            }
        });
        // This first request runs with manualSync still false, so its reply only seeds the
        // displayed clock.
        LockSettingRequest.getServerTimestamp(this.timeCallback);
    }

    @Override
    public void initParams(Bundle savedInstanceState) {
        setContentView(cn.lorbevio.locker.R.layout.activity_mvp_sync_time);
        lock = LockManager.getCurrentLock();
    }

    @Override
    public String getTitleText() {
        return getString(R.string.sync_time_activity_title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the Bluetooth link to the lock that initParams loaded.
        BleManager.disconnect(lock.getMac());
    }

    private void doSyncTime() {
        showLoading("");
        if (viaServer)
            LockSettingRequest.getServerTimestamp(timeCallback);
        else
            syncTime();
    }

    /**
     * Handles every server timestamp reply, both the first one for display and those for manual
     * syncs, and branches on manualSync.
     */
    private DefaultHttpRequest timeCallback = new DefaultHttpRequest(null, null) {
        @Override
        public void onSuccess(Object data) {
        }

        @Override
        public void onSuccess(String data) {
            long newTime;
            // A reply that is not a decimal long is treated as 0, which takes the phone-clock
            // fallback below.
            try {
                newTime = Long.parseLong(data);
            } catch (Exception e) {
                e.printStackTrace();
                newTime = 0;
            }
            if (newTime == 0) {
                dismissLoading();
                currentTime = System.currentTimeMillis();
            } else {
                if (manualSync) {//校准手机的时间不能大于服务器5分钟
                    // Reuses newTime as phone clock minus server time in milliseconds; for
                    // example, a phone 400000 ms ahead gives 400000, which is past the 300000
                    // limit, so the lock is not touched.
                    newTime = System.currentTimeMillis() - newTime;
                    if (newTime < -5 * 60 * 1000 || newTime > 5 * 60 * 1000) {
                        dismissLoading();
                        ToastUtils2.showShortToast("请设置正确的手机时间");
                        Logger.debug("newTime" + newTime);
                        return;
                    }
                    // Inside the window the lock is set over Bluetooth; returning here skips
                    // updateTime, so the displayed clock keeps its running value.
                    syncTime();
                    return;
                } else
                    currentTime = newTime;
            }

            // Reached only by the 0 fallback or by the first request, where currentTime has just
            // been set to the server time.
            updateTime(currentTime);
        }

        @Override
        public void onError(String code, String message) {
            dismissLoading();
            // A failed manual sync goes to the base handler; the first request instead falls back
            // to the phone clock so the display still runs.
            if (manualSync) {
                super.onError(code, message);
            } else {
                currentTime = System.currentTimeMillis();
                updateTime(currentTime);
            }
        }

        @Override
        public void onFinish() {
        }
    };

    private void syncTime() {
        // Disabled while the command is in flight; both callbacks below enable it again.
        tvStartSync.setClickable(false);
        BleManager.sendCommand(lock, GoBleCmdType.SET_TIME, new BleCommandCallback() {
            @Override
            public void onDataReceived(String mac, byte []rawData, BleCmdAck ack) {
                dismissLoading();
                tvStartSync.setClickable(true);
                // An ack status of 0 counts as success, and on success the server is told that the
                // lock's time is aligned; that reply is ignored.
                if (ack.getStatus() == 0) {
                    ToastUtils2.showShortToast("时间校准成功");
                    LockSettingRequest.editAlineTimeStatus(LockManager.getCurrentLock().getLockId(), true, new DefaultHttpRequest(null, null) {
                        @Override
                        public void onSuccess(Object data) {
                        }
                    });
                } else {
                    ToastUtils2.showShortToast("时间校准失败");
                }
            }

            @Override
            public void onFailure(ErrorType error, BleException exception, String errorMsg) {
                super.onFailure(error, exception, errorMsg);
                dismissLoading();
                tvStartSync.setClickable(true);
            }
        });
    }

    /**
     * Formats milliseconds since the epoch as year-month-day hour:minute:second in the device's
     * default time zone.
     */
    private void updateTime(long timeMillis) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
        Date date = new Date(timeMillis);
        tvCurrentTime.setText(formatter.format(date));
    }

    // Advances the displayed clock by one second every second
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            currentTime += 1000;
            updateTime(currentTime);
            // Each run posts itself again, so the loop keeps going until onPause removes the
            // pending callback.
            postDelayed(tickRunnable, 1000);
        }
    };

    /**
     * Created on the thread that builds the activity, so posted runnables run on that thread's
     * looper.
     */
    private Handler handler = new Handler();

    @Override
    protected void onPause() {
        super.onPause();
        removeDelayed(tickRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        postDelayed(tickRunnable, 1000);
    }


    /**
     * Both helpers ignore a null runnable.
     */
    protected void postDelayed(Runnable runnable, long delayedTime) {
        if (runnable != null) {
            handler.postDelayed(runnable, delayedTime);
        }
    }

    protected void removeDelayed(Runnable runnable) {
        if (runnable != null)
            handler.removeCallbacks(runnable);
    }

    /**
     * Milliseconds since the epoch shown on screen; the server callbacks write it and tickRunnable
     * increments it, and it starts at 0 until a timestamp arrives.
     */
    private long currentTime = 0;
}
