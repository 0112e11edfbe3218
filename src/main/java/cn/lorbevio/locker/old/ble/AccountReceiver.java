/*
 * Broadcast receiver that, for an intent whose action matches ACTION_CHECK_TOKEN ignoring case,
 * calls UserRequest.checkToken. The handler's onSuccess is empty, so the result is discarded. Null
 * intents and other actions are ignored.
 */
package cn.lorbevio.locker.old.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.net.api.UserRequest;

/**
 * 收到校验Token的广播时校验Token
 *
 */
public class AccountReceiver extends BroadcastReceiver {
    public static final String ACTION_CHECK_TOKEN = "AccountReceiver.ACTION_CHECK_TOKEN";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Calling equalsIgnoreCase on the constant keeps a null action from throwing.
        if (intent != null && ACTION_CHECK_TOKEN.equalsIgnoreCase(intent.getAction())) {
            UserRequest.checkToken(new DefaultHttpRequest(null, null) {
                @Override
                public void onSuccess(Object data) {
                }
            });
        }
    }
}
