/*
 * Lists the alarm notifications of one lock from the last thirty days. onCreate builds a plain
 * ListView backed by mRows, reads the lock id from the extras and calls loadHistory only if one is
 * present. The request goes through NetworkHttps, and its success callback turns each reply row
 * into one text line before refreshing the adapter. A bad return code and a failed request both
 * end in the same network error dialog.
 */
package cn.lorbevio.locker.old.locker.history;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import cn.lorbevio.locker.old.locker.OldBaseActivity;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.old.network.https.HttpCallback;
import cn.lorbevio.locker.old.network.https.NetworkHttps;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import org.xutils.http.RequestParams;

/**
 * Alarm notifications of one lock (extra PARAM_LOCKER_ID), newest page of the last 30 days, one
 * row per notification: its time and message.
 */
public class NotificationHistoryActivity extends OldBaseActivity {

	/**
	 * 30 × 24 × 3600 × 1000 = 2,592,000,000 ms; the long literal keeps the product from
	 * overflowing int.
	 */
	private static final long THIRTY_DAYS = 30L * 24 * 3600 * 1000;
	private final ArrayList<String> mRows = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter;
	private String mLockerId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("提醒记录");
		ListView list = new ListView(this);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mRows);
		list.setAdapter(mAdapter);
		setContentView(list);
		Bundle b = getExtra();
		if (b != null) {
			mLockerId = b.getString("PARAM_LOCKER_ID");
		}
		// Without a lock id no request is sent and the list stays empty.
		if (mLockerId != null) {
			loadHistory();
		}
	}

	/**
	 * Asks for page 1 with up to 20 entries between now minus THIRTY_DAYS and now, both sent as
	 * epoch milliseconds in text form.
	 */
	private void loadHistory() {
		long end = System.currentTimeMillis();
		RequestParams params = new RequestParams(Urls.GET_NOTFICATION_HISTORY);
		params.addQueryStringParameter("lock_id", mLockerId);
		params.addQueryStringParameter("search_time_start", (end - THIRTY_DAYS) + "");
		params.addQueryStringParameter("search_time_end", end + "");
		params.addQueryStringParameter("current_page", "1");
		params.addQueryStringParameter("page_size", "20");
		NetworkHttps.postHttpRequest(params, new HttpCallback() {
			@Override
			public void onSuccess(String body) {
				Response response = new Response(body);
				JSONObject result = response.getDatas();
				// Any return code other than HH0000, or a reply without a data object, counts as
				// failure.
				if (!"HH0000".equals(response.getReturnCode()) || result == null) {
					showDialog("无法获取提醒记录，请检查您的网络。");
					return;
				}
				// The rows sit under data.rows of the reply's data object; a missing rows array is
				// caught by the loop condition and leaves the list empty.
				JSONArray rows = result.getJSONObject("data").getJSONArray("rows");
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINESE);
				// Clearing first means a repeated load replaces the rows instead of appending
				// duplicates.
				mRows.clear();
				for (int i = 0; rows != null && i < rows.size(); i++) {
					JSONObject row = rows.getJSONObject(i);
					// op_time is read as epoch milliseconds; a missing one reads as 0 through
					// getLongValue.
					mRows.add(format.format(new Date(row.getLongValue("op_time"))) + "  " + row.getString("msg"));
				}
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFinished(String errorMsg) {
				// NetworkHttps calls this only on error or cancel, so the dialog shows only when
				// the request itself failed.
				showDialog("无法获取提醒记录，请检查您的网络。");
			}
		});
	}
}
