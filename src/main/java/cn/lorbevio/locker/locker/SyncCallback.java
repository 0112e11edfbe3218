/*
 * HTTP callback for the server time check. A bad code, a missing data object or a network failure
 * shows a message through showResult; a phone clock inside the window queues startSync on the
 * activity instead.
 */
package cn.lorbevio.locker.locker;

import com.alibaba.fastjson.JSONObject;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;

/**
 * The lock is set only while the phone's clock is within five minutes of the server's
 * (common/server/timestamp.do data.sys_time).
 */
class SyncCallback extends ResponseCallback {
    private final SyncTimeActivity activity;

    SyncCallback(SyncTimeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String result) {
        ApiResponse response = new ApiResponse(result);
        JSONObject data = response.getJson().getJSONObject("data");
        if (!"HH0000".equalsIgnoreCase(response.getCode()) || data == null) {
            activity.showResult(response.getMessage());
            return;
        }
        // offset is local time minus server time, in ms, and the window is ±300000 ms inclusive.
        // Example: a phone at 1,000,000 and a server at 700,000 give 300,000, which is accepted;
        // one ms more is refused.
        long offset = System.currentTimeMillis() - data.getLongValue("sys_time");
        if (offset >= -(1000 * 60 * 5) && offset <= (1000 * 60 * 5)) {
            activity.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.startSync();
                }
            }, 0);
        } else {
            // A clock outside the window shows this fixed text and does not touch the lock.
            activity.showResult("请设置正确的时间");
        }
    }

    @Override
    public void onFailure(String msg) {
        activity.showResult(activity.getString(R.string.network_exception));
    }
}
