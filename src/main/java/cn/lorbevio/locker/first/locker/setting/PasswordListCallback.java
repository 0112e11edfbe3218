/*
 * Server callback for the one-time password history. A HH0000 answer (matched case-insensitively)
 * with a data object is parsed into PassWordHistoryItem rows. The row count, or 0, is stored under
 * listSize, and a posted runnable rebuilds the adapter and the empty state. On failure the
 * callback only closes the progress dialog and ends the pull-to-refresh.
 */
package cn.lorbevio.locker.first.locker.setting;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;

/**
 * Fills the list of one-time passwords sent (pwd/once_his_list.do data.rows); an empty answer
 * shows the "send one" view instead.
 */
class PasswordListCallback extends ResponseCallback {
    private final LockerSetOnePasswordActivity activity;

    PasswordListCallback(LockerSetOnePasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String result) {
        ApiResponse response = new ApiResponse(result);
        // items stays null when the code differs or data is missing, and in that case null is what
        // addKeys receives after the reset.
        ArrayList<PassWordHistoryItem> items = null;
        if ("HH0000".equalsIgnoreCase(response.getCode())) {
            JSONObject data = response.getJson().getJSONObject("data");
            if (data != null) {
                items = PassWordHistoryItem.parse(data.getJSONArray("rows"));
            }
        }
        final ArrayList<PassWordHistoryItem> list = items;
        // This is written on the callback's thread before the UI update is posted; three parsed
        // rows store 3, while the null path stores 0.
        PreferenceUtils.putInt("listSize", list == null ? 0 : list.size());
        activity.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.dismissProgressDialog();
                activity.passwordList.onRefreshComplete();
                activity.passwordAdapter.reset();
                activity.passwordAdapter.addKeys(list);
                activity.passwordAdapter.notifyDataSetChanged();
                // updateEmptyState runs last, after notifyDataSetChanged, once the adapter holds
                // this response's items.
                activity.updateEmptyState();
            }
        }, 0);
    }

    @Override
    public void onFailure(String msg) {
        activity.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.dismissProgressDialog();
                activity.passwordList.onRefreshComplete();
            }
        }, 0);
    }
}
