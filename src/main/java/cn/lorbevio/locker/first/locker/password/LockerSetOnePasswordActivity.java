/*
 * Shows a locker's one-time password history and lets the user go on to request a new one.
 * onCreate resolves the Key from the "PARAM_KEY_ID" extra through KeyManager. Only when a key is
 * found does it bind views and load the list. onResume reloads the list on each return.
 * loadPasswordList requests the first page of rows and records whether any came back in the
 * "listSize" preference, which refreshEmptyState reads to choose between the empty view and the
 * list. Both the empty-state button and the add button open PasswordDetailsActivity with the key
 * id and locker name.
 */
package cn.lorbevio.locker.first.locker.password;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.first.locker.setting.LockerPasswdAdapter;
import cn.lorbevio.locker.first.locker.setting.PassWordHistoryItem;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.xutils.http.RequestParams;

/**
 * 设置一次性密码
 */
public class LockerSetOnePasswordActivity extends cn.lorbevio.base.BaseActivity {

	/**
	 * Filled from the "PARAM_KEY_ID" extra. It stays null when the "extra" bundle is absent, which
	 * leaves key null too.
	 */
	private String lockerId;
	private PullToRefreshListView listView;

	private View addSubmitView;
	private View emptyView;
	private View listAllView;
	
	private View sendEmptyView;
	
	/**
	 * A null key means bindViews never ran, so onResume checks it before loading.
	 */
	private Key key;
	/**
	 * Shared by the list view and the load callback, which empties and refills it on each
	 * successful response.
	 */
	LockerPasswdAdapter adapter = new LockerPasswdAdapter(this);

	/**
	 * Needs bindViews to have run first, because both callbacks touch listView and the views that
	 * refreshEmptyState toggles.
	 */
	private void loadPasswordList() {
		String url = ApiUrls.ONE_PASSWORD_LIST;
		RequestParams params = new RequestParams(url);
		// Only page 1 with at most 100 rows is requested, so rows beyond the first 100 are never
		// shown.
		params.addBodyParameter("current_page", "1");
		params.addBodyParameter("page_size", "100");
		params.addBodyParameter("lock_id", key.getLockerId());
		HttpClient.send(params, new HttpCallback() {
			@Override
			public void onFinished(String body) {
				// Closes the dialog and the pull-to-refresh indicator here as well as in
				// onSuccess.
				dismissProgressDialog();
				listView.onRefreshComplete();
			}

			@Override
			public void onSuccess(String body) {
				dismissProgressDialog();
				ApiResponse response = new ApiResponse(body);
				// "HH0000" is the only code treated as success. Any other code clears the flag and
				// shows the empty view.
				if ("HH0000".equalsIgnoreCase(response.getCode())) {
					listView.onRefreshComplete();
					try {
						JSONObject data = response.getData();
						if (data != null) {
							// Rows sit two levels down, under data.data.rows. A missing level
							// throws, the catch below swallows it, and the list and empty state
							// keep their previous contents.
							JSONArray array = data.getJSONObject("data").getJSONArray("rows");
							final ArrayList<PassWordHistoryItem> list = PassWordHistoryItem.parse(array);
							   
							if (list.size() > 0) {
								 // Stores 1 or 0 rather than the row count, because
								 // refreshEmptyState only tests whether the value is above 0.
								 PreferenceUtils.putInt("listSize", 1);
								 refreshEmptyState();
							} else {
								 PreferenceUtils.putInt("listSize", 0);
								 refreshEmptyState();
							}
							
							// The zero delay moves the reset-and-refill into a later step instead
							// of running it inside the callback. The list is final so the Runnable
							// can capture it.
							postDelayed(new Runnable() {
								@Override
								public void run() {
									adapter.reset();
									adapter.addKeys(list);
									adapter.notifyDataSetChanged();
								}
							}, 0);
						}else{
							// A success response without data is treated like an empty list.
							PreferenceUtils.putInt("listSize", 0);
						    refreshEmptyState();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					PreferenceUtils.putInt("listSize", 0);
					dismissProgressDialog();
					refreshEmptyState();
				}
			}
		});
	}

	public void bindViews() {
		listView = (PullToRefreshListView) findViewById(R.id.list);
		addSubmitView = findViewById(R.id.add_submit);
		emptyView = findViewById(R.id.add_send_empty);
		listAllView = findViewById(R.id.list_all);
		
		setTitle(getString(R.string.fetch_sms_one_passwd));
		
		sendEmptyView = findViewById(R.id.send_isempty);
		sendEmptyView.setBackgroundResource(R.drawable.button_selector);
		// Shown in the empty state. It opens the same screen as the add button, but leaves the
		// adapter's contents in place.
		sendEmptyView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle extras = new Bundle();
				extras.putString("KEY_ID", key.getKeyId());
				extras.putString("LOCKER_NAME", key.getLockerName());
				ActivityUtils.startActivity(LockerSetOnePasswordActivity.this, PasswordDetailsActivity.class, extras); 
			}
		});
		addSubmitView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Empties the adapter before leaving. onResume refills it with a fresh request
				// when the user comes back.
				adapter.reset();
				
				Bundle extras = new Bundle();
				extras.putString("KEY_ID", key.getKeyId());
				extras.putString("LOCKER_NAME", key.getLockerName());
				ActivityUtils.startActivity(LockerSetOnePasswordActivity.this, PasswordDetailsActivity.class, extras); 
				 
			}
		});
		listView.setAdapter(adapter);
		// Pull-to-refresh reruns the same first-page request. onRefreshComplete in the callback
		// ends the gesture.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadPasswordList();
			}
		});
	}
	
	/**
	 * Reads the stored flag rather than the adapter, so the visible state follows the last
	 * response even before the posted adapter update has run.
	 */
	public void refreshEmptyState(){
		
		if (PreferenceUtils.getInt("listSize", 0) > 0) {
			emptyView.setVisibility(View.GONE);
			listAllView.setVisibility(View.VISIBLE);
		}else{
			emptyView.setVisibility(View.VISIBLE);
			listAllView.setVisibility(View.GONE);
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_one_password);

		// The key id is read here as "PARAM_KEY_ID", while the details screen it opens expects
		// "KEY_ID".
		Bundle extras = getIntent().getBundleExtra("extra");
		if (extras != null) {
			lockerId = extras.getString("PARAM_KEY_ID", null);
		}
		if (!TextUtils.isEmpty(lockerId)) {
			key = KeyManager.getInstance().findKey(lockerId);
		}

		// Without a key, the layout stays without listeners or data.
		if (key != null) {
			bindViews();
			loadPasswordList();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (key != null) {
			loadPasswordList();
		}
	}
}
