/*
 * Parses the lock info response and saves the integer "power" field under the "power" preference.
 * This happens only when the code is HH0000, ignoring case, and data holds that key.
 */
package cn.lorbevio.locker.locker;

import com.alibaba.fastjson.JSONObject;

import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;

/**
 * Keeps the lock's battery level from lock/view.do for the home tab's battery icon.
 */
class LockInfoCallback extends ResponseCallback {
    private final LockHomeActivity activity;

    LockInfoCallback(LockHomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String result) {
        ApiResponse response = new ApiResponse(result);
        JSONObject data = response.getJson().getJSONObject("data");
        // Without the containsKey check, getIntValue would return 0 for a missing field and
        // overwrite the saved level.
        if ("HH0000".equalsIgnoreCase(response.getCode()) && data != null && data.containsKey("power")) {
            PreferenceUtils.setInt("power", data.getIntValue("power"));
        }
    }
}
