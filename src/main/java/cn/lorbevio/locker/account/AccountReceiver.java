/*
 * On a broadcast whose action matches ACTION_CHECK_TOKEN, hands off to
 * AccountManager.checkToken(); any other intent is ignored.
 */
package cn.lorbevio.locker.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 收到校验Token的广播时校验Token (BleService's alarm sends it; old/ble/AccountReceiver is the G2
 * version).
 */
public class AccountReceiver extends BroadcastReceiver {
    public static final String ACTION_CHECK_TOKEN = "AccountReceiver.ACTION_CHECK_TOKEN";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is compared ignoring case, and a null intent or null action is skipped.
        if (intent != null && ACTION_CHECK_TOKEN.equalsIgnoreCase(intent.getAction())) {
            AccountManager.checkToken();
        }
    }
}
