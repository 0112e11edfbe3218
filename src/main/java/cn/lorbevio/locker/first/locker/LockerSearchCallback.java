package cn.lorbevio.locker.first.locker;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.key.Key;

/**
 * Shows the keys of data.rows in the result list; a failed request leaves a toast. When the search
 * box changed while the request ran, its reply is dropped and its current text is searched.
 */
class LockerSearchCallback extends ResponseCallback {
    private final LockerSearchActivity activity;
    private final String keyword;

    LockerSearchCallback(LockerSearchActivity activity, String keyword) {
        this.activity = activity;
        this.keyword = keyword;
    }

    @Override
    public void onSuccess(String result) {
        activity.loading = false;
        activity.dismissProgressDialog();
        if (searchedAgain()) {
            return;
        }
        ApiResponse response = new ApiResponse(result);
        if ("HH0000".equalsIgnoreCase(response.getCode())) {
            JSONObject data = response.getJson().getJSONObject("data");
            if (data != null) {
                ArrayList<Key> rows = Key.parse(data.getJSONArray("rows"));
                activity.searchAdapter.setKeys(rows);
                activity.searchAdapter.notifyDataSetChanged();
            }
        } else {
            activity.showToast(response.getMessage());
        }
    }

    @Override
    public void onFailure(String msg) {
        activity.loading = false;
        activity.dismissProgressDialog();
        if (searchedAgain()) {
            return;
        }
        activity.showToast(activity.getString(R.string.get_cmd_network_exception));
    }

    /** Searches the box's current text instead when it changed while this request ran. */
    private boolean searchedAgain() {
        String text = activity.searchEdit.getText().toString();
        if (text.equals(keyword)) {
            return false;
        }
        activity.searchLockers(1, text);
        return true;
    }
}
