/*
 * Parses one page of alarm history from a JSON reply, appends the usable rows to the list it was
 * given, and posts that list to the activity's adapter. It also advances the activity's paging
 * state: currentPage becomes the next page to request, and pendingRefresh tells the last-row
 * listener whether more remain. Both success and failure clear querying, so a further request can
 * start.
 */
package cn.lorbevio.locker.first.history;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;

/**
 * Fills the alarm list from one page of lock/push_msg_list.do; the type number becomes its text.
 */
class HistoryCallback extends ResponseCallback {
    private final NotificationHistoryActivity activity;
    private final ArrayList<NotificationHistoryItem> history;

    HistoryCallback(NotificationHistoryActivity activity, ArrayList<NotificationHistoryItem> history) {
        this.activity = activity;
        this.history = history;
    }

    @Override
    public void onSuccess(String result) {
        final ApiResponse response = new ApiResponse(result);
        // Only the HH0000 code is parsed; any other code shows the server's message in a dialog.
        if ("HH0000".equals(response.getCode())) {
            JSONObject data = response.getJson().getJSONObject("data");
            if (data != null) {
                int page = data.getIntValue("current_page");
                // With current_page 2 of total_page 3, pendingRefresh is true and currentPage
                // becomes 3. On page 3 of 3, paging stops.
                activity.pendingRefresh = page < data.getIntValue("total_page");
                activity.currentPage = page + 1;
                JSONArray rows = data.getJSONArray("rows");
                for (int i = 0; rows != null && i < rows.size(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    JSONObject content = row.getJSONObject("content");
                    NotificationHistoryItem item = new NotificationHistoryItem();
                    // The activity turns the numeric type into display text before the row is
                    // kept.
                    item.type = NotificationHistoryActivity.getErrorText(row.getIntValue("type"));
                    if (content != null) {
                        item.time = content.getLong("op_time");
                        item.content = content.getString("msg");
                    }
                    // A row with no content object or no op_time has a null time and is dropped.
                    if (item.time == null) {
                        continue;
                    }
                    history.add(item);
                }
            }
            activity.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.historyAdapter.addHistory(history);
                    activity.historyAdapter.notifyDataSetChanged();
                    // The empty-history toast shows only when this page added nothing and the
                    // adapter still holds no rows.
                    if (history.isEmpty() && activity.historyAdapter.getCount() == 0) {
                        activity.showToastMessage(R.string.load_no_notification_history);
                    }
                }
            });
        } else {
            activity.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.showDialog("无法获取报警记录, " + response.getMessage());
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
                activity.showDialog("无法获取报警记录，请检查您的网络。");
            }
        });
    }
}
