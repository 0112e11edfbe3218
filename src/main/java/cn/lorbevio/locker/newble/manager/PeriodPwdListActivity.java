/*
 * Lists the entries of password type "2" for the lock behind a given key, using
 * PwdPeriodListAdaper. A row tap opens PeriodPwdDetailActivity with the entry and the key id.
 * Loading works as on the one-time list: an initial fetch from init, then fetches on pull-down.
 * The static isRefresh flag lets other screens ask for a reload. onResume fetches when the flag is
 * set, and a successful response clears it.
 */
package cn.lorbevio.locker.newble.manager;

import cn.lorbevio.locker.newble.locker.password.PeriodPwdDetailActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.inputs.PullRefreshHelper;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.http.RequestParams;

import java.util.ArrayList;

public class PeriodPwdListActivity extends BaseActivity {

	String mKeyId;
	private Key mKey;
	private String mLockId;
	ArrayList<PwdBean> mOneList;
	PwdPeriodListAdaper mOneAdapter;
	PullToRefreshListView mOneListView;
	/**
	 * Static, so it is shared by every instance of this screen. It is cleared in onCreate and on a
	 * successful response, but not on failure, so the next resume retries the fetch.
	 */
	public static boolean isRefresh = false;

	final void getOneList() {
		String url = ApiUrls.PWD_LIST;
		RequestParams params = new RequestParams();
		params.addBodyParameter("lock_id", mLockId);
		params.addBodyParameter("search_pwd_type", "2");

		ApiClient.request(url, params, new ResponseCallback() {

			@Override
			public void onSucc(String result) {
				// The flag is cleared before the code is checked, so an error response also ends
				// the pending reload.
				isRefresh = false;
				mOneListView.onRefreshComplete();
				ApiResponse parser = new ApiResponse(result);
				if ("HH0000".equalsIgnoreCase(parser.getCode())) {
					// The whole response is parsed as a PwdBean whose data list holds the entries.
					// A null list means there are no entries and clears the rows.
					PwdBean data = JSON.parseObject(result, PwdBean.class);
					// An unparseable-to-null body leaves the current rows unchanged.
					if (data != null) {
						mOneList.clear();
						if (data.getData() != null) {
							mOneList.addAll(data.getData());
						}
						mOneAdapter.resetNodeList(mOneList);
						mOneAdapter.notifyDataSetChanged();
					}
				} else {
					LogUtils.d("GLF error msg = " + parser.getMessage());
					showDialog(parser.getMessage());
				}

			}

			@Override
			public void onfailed(String fail) {
				mOneListView.onRefreshComplete();
				showDialog(getString(R.string.wifi_exception));

			}

		});
	}

	private void init() {
		mOneListView = (PullToRefreshListView) findViewById(R.id.code_list);
		PullRefreshHelper.setup(PeriodPwdListActivity.this, mOneListView);
		mOneList = new ArrayList<PwdBean>();
		mOneAdapter = new PwdPeriodListAdaper(PeriodPwdListActivity.this, mOneList);
		mOneListView.setAdapter(mOneAdapter);

		mOneListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				getOneList();
			}
		});
		mOneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The id equals the row position from the adapter, so it indexes mOneList;
				// negative ids are skipped.
				if (id >= 0) {

					Bundle bundle = new Bundle();
					bundle.putSerializable("auth_member", mOneList.get((int) id));
					bundle.putString("PARAM_KEY_ID", mKeyId);
					ActivityUtils.launch(PeriodPwdListActivity.this, PeriodPwdDetailActivity.class, bundle);

				}

			}
		});
		getOneList();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_period_pwd);
		setTitle("时效密码列表");
		// A flag left over from an earlier visit is cleared because init loads the list anyway.
		isRefresh = false;
		Bundle bundle = getExtra();
		if (bundle != null) {
			mKeyId = bundle.getString("PARAM_KEY_ID");
		}

		if (mKeyId != null) {
			mKey = KeyManager.getInstance().getKey(mKeyId);
			if (mKey != null) {
				mLockId = mKey.getLockerId();
			}
			// If the key is not found, init still runs and the request is sent with a null lock
			// id.
			init();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// onResume also runs right after onCreate, but the flag was just cleared there, so the
		// first load is not repeated.
		if (isRefresh) {
			getOneList();
		}

	}

}
