/*
 * Fetches a support status and an Android link from the server and stores both through SPUtils,
 * where getSupportStatus reads the status back. Each instance method runs the given action at once
 * on the calling thread.
 */
package cn.lorbevio.locker.utils;

import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.utils.log.Logger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.SPUtils;

public class LeadManager {

    public LeadManager(boolean bluetooth) {

    }

    public static void fetchSupportStatus() {
        Logger.info("LeadManager", "getLeadConfig");

        // The request is asynchronous; the result is handled in onDataSuccess, which receives the
        // raw data string.
        DefaultHttpRequest<Object> req = new DefaultHttpRequest<Object>(Object.class, null) {
            @Override
            public void onSuccess(Object model) {

            }

            @Override
            public void onDataSuccess(String code, String data) {
                super.onDataSuccess(code, data);
                Logger.info("LeadManager", "onDataSuccess");
                JSONObject json = JSON.parseObject(data);
                // String.valueOf turns a missing key into the text "null", and that text is stored
                // as is.
                String supportStatus = String.valueOf(json.get("support_status"));
                String androidUrl = String.valueOf(json.get("android_url"));
                Logger.info("LeadManager", "support_status = " + supportStatus + " android_url = " + androidUrl);
                saveLeadConfig(supportStatus, androidUrl);
            }
        };
        req.get("common/app/support_status");
    }


    public static String getSupportStatus() {
        // Returns "" until a fetch has succeeded.
        return SPUtils.getInstance().getString("spkey_support_status", "");
    }

    private static void saveLeadConfig(String supportStatus, String androidUrl) {
        // Passing true makes SPUtils commit synchronously rather than apply.
        SPUtils.getInstance().put("spkey_support_status", supportStatus, true);
        SPUtils.getInstance().put("spkey_android_url", androidUrl, true);
    }

    public void runTask(int task, Runnable action) {
        runTaskWithCallback(task, action, null);
    }

    public void runTaskWithCallback(int task, Runnable action, Callback callback) {
        action.run();
    }

    public void runForLock(Lock lock, Runnable action) {
        action.run();
    }

}
