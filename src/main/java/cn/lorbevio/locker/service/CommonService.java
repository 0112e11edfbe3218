/*
 * Runs as a started, unbound service that listens on the default EventBus for LoginChangeEvent.
 * While the user is logged in, it asks the server to check the stored token every 30 seconds
 * through a Handler on the main looper. Registration happens in onCreate and is undone in
 * onDestroy, which also cancels any pending check. A login event schedules the first check 30
 * seconds out, and a logout event cancels the chain. The check's success and error callbacks do
 * nothing.
 */
package cn.lorbevio.locker.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.lorbevio.locker.event.LoginChangeEvent;
import cn.lorbevio.locker.net.api.UserRequest;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.utils.log.Logger;

import com.blankj.utilcode.util.NetworkUtils;

import org.greenrobot.eventbus.Subscribe;

public class CommonService extends Service {

  private Handler handler = new Handler();

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Logger.debug("CommonService", "onCreate");
    org.greenrobot.eventbus.EventBus.getDefault().register(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Logger.debug("CommonService", "onStartCommand");
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Logger.debug("CommonService", "onDestroy");
    org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    // Runs after unregistering, so no later login event can start the check chain again.
    stopPolling();
  }

  public static void start(Context context) {
    try {
      // Uses the application context so the service doesn't hold the caller. Exceptions thrown by
      // startService are caught and printed.
      context.getApplicationContext().startService(new Intent(context.getApplicationContext(), CommonService.class));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private boolean shouldCheckFrequently() {
    return true;
  }

  private void checkToken() {
    Logger.debug("CommonService", "checkToken");
    // With no token or no network, this run is skipped, but the task still schedules its next run.
    if (TextUtils.isEmpty(LockManager.getToken())) {
      Logger.debug("CommonService", "checkToken token empty");
      return;
    }
    if (!NetworkUtils.isConnected()) {
      return;
    }
    UserRequest.checkToken(new DefaultHttpRequest(null, null) {
      @Override
      public void onSuccess(Object value) {
      }

      @Override
      public void onError(String code, String message) {
      }
    });
  }

  private void startPolling() {
    if (handler != null && tokenCheckTask != null) {
      // Removing first means repeated login events restart a single chain rather than running
      // several in parallel.
      handler.removeCallbacks(tokenCheckTask);
      handler.postDelayed(tokenCheckTask, 30 * 1000);
    }
  }

  private void stopPolling() {
    if (handler != null && tokenCheckTask != null) {
      handler.removeCallbacks(tokenCheckTask);
    }
  }

  // 定时检查 token，并按间隔重新排队
  private Runnable tokenCheckTask = new Runnable() {
    @Override
    public void run() {
      checkToken();
      if (shouldCheckFrequently()) {
        handler.postDelayed(this, 30 * 1000);
      } else {
        handler.postDelayed(this, 60 * 1000);
      }
    }
  };

  @Subscribe
  public void onLoginChange(LoginChangeEvent event) {
    Logger.debug("CommonService", "onLoginChange event = " + event);
    if (event.isLogin()) {
      startPolling();
    } else {
      stopPolling();
    }
  }
}
