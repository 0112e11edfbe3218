/*
 * Turns push delivery on or off through the JPush SDK, and ties the device to a user by setting
 * the push alias to that user's id. onLogin resumes push before setting the alias, and every call
 * uses the application context.
 */
package cn.lorbevio.locker.push;

import android.content.Context;

import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.GoPlusApplication;
import cn.lorbevio.locker.account.AccountManager;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import java.util.Set;

public class PushManager {
    public static void enablePush(boolean enable) {
        LogUtils.d("enable push:" + enable);
        if (enable) {
            JPushInterface.resumePush(GoPlusApplication.getApplication());
        } else {
            JPushInterface.stopPush(GoPlusApplication.getApplication());
        }
    }

    /**
     * After a login: push on, alias = the user id.
     */
    public static void onLogin() {
        enablePush(true);
        register();
    }

    public static void register() {
        register(AccountManager.currentUserId());
    }

    /**
     * Sets the alias the server pushes to: G1 keeps its user id in AccountManager, G2 in LockManager.
     */
    public static void register(String userId) {
        Context context = GoPlusApplication.getApplication();
        // The registration id is only logged and is not passed to setAlias.
        String registerId = JPushInterface.getRegistrationID(context);
        LogUtils.d("Register:" + registerId);

        JPushInterface.setAlias(context, userId, new TagAliasCallback() {

            // The result code is only logged, so a failed alias is not retried here.
            @Override
            public void gotResult(int result, String alias, Set<String> tags) {
                LogUtils.d("setAlias:" + result + ", " + alias);

            }
        });
    }
}
