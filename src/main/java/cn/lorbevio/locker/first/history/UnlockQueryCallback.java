/*
 * Parses one page of unlock history from a JSON reply into items holding time, user and a label
 * for the opening method. It appends them to the list it was given and posts that list to the
 * activity's adapter. The activity's paging state is advanced from the reply so the last-row
 * listener knows whether to ask again, and querying is cleared on every outcome so a new request
 * may start. The label depends on the lock type held by the activity's key.
 */
package cn.lorbevio.locker.first.history;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.old.Constants;

/**
 * Fills the unlock list from one page of lock/open_lock_his_list.do; op_way 0–7 become labels.
 */
class UnlockQueryCallback extends ResponseCallback {
    private final UnlockHistoryActivity activity;
    private final ArrayList<UnlockHistoryItem> history;

    UnlockQueryCallback(UnlockHistoryActivity activity, ArrayList<UnlockHistoryItem> history) {
        this.activity = activity;
        this.history = history;
    }

    @Override
    public void onSuccess(String result) {
        final ApiResponse response = new ApiResponse(result);
        // Only the HH0000 code is read as data; any other code shows the server's message in a
        // dialog.
        if ("HH0000".equals(response.getCode())) {
            JSONObject data = response.getJson().getJSONObject("data");
            if (data != null) {
                int page = data.getIntValue("current_page");
                int totalPage = data.getIntValue("total_page");
                // More pages wait for the last row to show; the next request asks for the next one.
                activity.pendingFlag = page < totalPage;
                // Page 1 of 3 sets pendingFlag and makes pageNumber 2; page 3 of 3 clears
                // pendingFlag.
                activity.pageNumber = page + 1;
                JSONArray rows = data.getJSONArray("rows");
                for (int i = 0; rows != null && i < rows.size(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    String type = openType(row.getIntValue("op_way"));
                    // Rows whose op_way has no label are skipped, so they never reach the list.
                    if (type == null) {
                        continue;
                    }
                    UnlockHistoryItem item = new UnlockHistoryItem();
                    item.time = row.getLong("op_time");
                    item.user = row.getString("user_name");
                    item.type = type;
                    history.add(item);
                }
            }
            activity.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.historyAdapter.addHistory(history);
                    activity.historyAdapter.notifyDataSetChanged();
                    // The no-history toast shows only if this page added nothing and the adapter
                    // is still empty.
                    if (history.isEmpty() && activity.historyAdapter.getCount() == 0) {
                        activity.showToastMessage(R.string.load_no_unlock_history);
                    }
                }
            });
        } else {
            activity.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.showDialog("无法获取开门记录, " + response.getMessage());
                }
            });
        }
        activity.querying = false;
        activity.dismissProgressDialog();
    }

    @Override
    public void onFailure(String msg) {
        activity.querying = false;
        activity.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.dismissProgressDialog();
                activity.showDialog("无法获取开门记录，请检查您的网络。");
            }
        });
    }

    /**
     * Maps op_way 0 to 7 to string resources and returns null for any other value. For op_way 1
     * and 2 the F1S lock type uses its own strings; for example, op_way 2 on an F1S key gives
     * open_type_one_pwd_f1s.
     */
    private String openType(int opWay) {
        boolean f1s = activity.lockerKey.getLockerType() == Constants.LOCKER_TYPE_F1S;
        switch (opWay) {
            case 0:
                return activity.getString(R.string.open_type_app);
            case 1:
                return activity.getString(f1s ? R.string.open_type_pwd_f1s : R.string.open_type_pwd);
            case 2:
                return activity.getString(f1s ? R.string.open_type_one_pwd_f1s : R.string.open_type_one_pwd);
            case 3:
                return activity.getString(R.string.open_type_distance);
            case 4:
                return activity.getString(R.string.open_type_period_pwd);
            case 5:
                return activity.getString(R.string.open_type_card);
            case 6:
                return activity.getString(R.string.open_type_key_locker);
            case 7:
                return activity.getString(R.string.open_type_finger);
            default:
                return null;
        }
    }
}
