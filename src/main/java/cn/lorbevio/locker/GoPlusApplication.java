/*
 * Application subclass that sets up process-wide services once, as the process starts. It calls
 * super first, then initializes the HTTP library and LitePal, loads settings, starts BleService
 * and registers an UnlockReceiver. It loads keys only when a login token is stored, then sets up
 * push, toasts and the cloud SDK.
 */
package cn.lorbevio.locker;

import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.utils.ToastUtils;
import cn.lorbevio.locker.ble.BleService;
import cn.lorbevio.locker.ble.UnlockReceiver;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.setting.SettingConfig;
import cn.jpush.android.api.JPushInterface;

import com.avos.avoscloud.AVOSCloud;

import org.litepal.LitePal;
import org.xutils.x;

public class GoPlusApplication extends AppContext {

    /**
     * Uses an explicit intent to BleService. If the service is already running, startService sends
     * it another start command rather than creating a second instance.
     */
    public void startBleService() {
        Intent intent = new Intent();
        intent.setClass(this, BleService.class);
        startService(intent);
    }

    /**
     * The receiver is registered in code rather than in the manifest because Android delivers
     * screen-on and screen-off broadcasts only to receivers registered at run time. It is tied to
     * the application context, so it stays registered while the process lives.
     */
    public void registerUnlockReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction("BleConstants.BC_DEVICE_UNLOCK");
        registerReceiver(new UnlockReceiver(), filter);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // xUtils 3, which every api.* request is built with, needs the application first.
        x.Ext.init(this);
        // The G2 beans (Lock, TimerCounterBean) are LitePal models: its database needs the application.
        LitePal.initialize(this);
        SettingConfig.init();
        startBleService();
        registerUnlockReceiver();
        boolean autoUnlockCheckStatus = SettingConfig.ENABLE_AUTO_SHOW_UNLOCK_PAGE;
        String token = AccountManager.getToken();
        // TextUtils.isEmpty treats null and "" alike, so a logged-out user skips key loading.
        if (!TextUtils.isEmpty(token)) {
            KeyManager.getInstance().loadKeys();
        }
        JPushInterface.setDebugMode(false);
        JPushInterface.init(this);

        ToastUtils.init(this);
        AVOSCloud.initialize(this, "YOUR_LEANCLOUD_APP_ID", "YOUR_LEANCLOUD_APP_KEY");
        AVOSCloud.setDebugLogEnabled(false);
    }
}
