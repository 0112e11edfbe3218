/*
 * Runs on the IntentService worker thread. It reads a serialized Lock and a "function_pwd" string
 * from the intent and asks AddLockHelper to sync the lock's time.
 */
package cn.lorbevio.locker.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.lorbevio.locker.addlock.AddLockHelper;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.utils.log.Logger;

public class AfterInstallService extends IntentService{
  public AfterInstallService() {
    super("AfterInstallService");
  }

  @Override
  protected void onHandleIntent(@Nullable Intent intent) {
    Logger.info("AfterInstallService onHandleIntent");
    if (intent == null) {
      return;
    }
    Lock lock = (Lock) intent.getSerializableExtra("lock");
    String pwd = intent.getStringExtra("function_pwd");
    // Both the MAC and the lock number must be non-empty; otherwise nothing is synced.
    if (lock == null || TextUtils.isEmpty(lock.getMac()) || TextUtils.isEmpty(lock.getLockNo())) {
      return;
    }
    AddLockHelper addLockHelper = new AddLockHelper(null);
    addLockHelper.syncTime(lock, pwd);
  }
}
