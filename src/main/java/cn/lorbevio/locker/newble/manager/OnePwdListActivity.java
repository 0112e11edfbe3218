/*
 * Lists the one-time password entries for the lock behind a given key. onCreate reads PARAM_KEY_ID
 * and resolves the key and its lock id. init then builds the pull-to-refresh list and makes the
 * first load. Each load, whether the first or one started by pulling down, posts search_pwd_type
 * "1". A successful load replaces the activity's list and hands it to the adapter. Tapping a row
 * opens OnePwdDetailActivity with that entry and the key id.
 */
package cn.lorbevio.locker.newble.manager;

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

public class OnePwdListActivity extends BaseActivity {

	String mKeyId;
	private Key mKey;
	private String mLockId;
	/**
	 * The activity's own copy of the entries. The adapter keeps a separate list filled by
	 * resetNodeList, and row clicks index into this one, so both must be updated together.
	 */
	ArrayList<PwdBean> mOneList;
	PwdOneListAdaper mOneAdapter;
	PullToRefreshListView mOneListView;

	final void getOneList() {
		String url = ApiUrls.PWD_LIST;
		RequestParams params = new RequestParams();
		params.addBodyParameter("lock_id", mLockId);
		params.addBodyParameter("search_pwd_type", "1");

		ApiClient.request(url, params, new ResponseCallback() {

			@Override
			public void onSucc(String result) {
				// The refresh indicator is stopped first in both callbacks, so it ends whatever
				// the outcome.
				mOneListView.onRefreshComplete();
				ApiResponse parser = new ApiResponse(result);
				if ("HH0000".equalsIgnoreCase(parser.getCode())) {
					// The whole response is parsed as a PwdBean whose data list holds the entries.
					// A null or missing list means there are no entries.
					PwdBean data = JSON.parseObject(result, PwdBean.class);
					if (data != null) {
						// Clearing before adding makes a refresh replace the rows rather than
						// append to them.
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
		PullRefreshHelper.setup(OnePwdListActivity.this, mOneListView);
		mOneList = new ArrayList<PwdBean>();
		mOneAdapter = new PwdOneListAdaper(OnePwdListActivity.this, mOneList);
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
				// The adapter's getItemId returns the row position, so id indexes mOneList
				// directly; negative ids are ignored.
				if (id >= 0) {

					Bundle bundle = new Bundle();
					bundle.putSerializable("auth_member", mOneList.get((int) id));
					bundle.putString("PARAM_KEY_ID", mKeyId);
					ActivityUtils.launch(OnePwdListActivity.this, OnePwdDetailActivity.class, bundle);

				}

			}
		});
		getOneList();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_one_pwd);
		setTitle("一次性密码列表");
		Bundle bundle = getExtra();
		if (bundle != null) {
			mKeyId = bundle.getString("PARAM_KEY_ID");
		}

		// Without a key id, init never runs and no list is built. With a key id whose key is not
		// found, init still runs, but the lock id is null.
		if (mKeyId != null) {
			mKey = KeyManager.getInstance().getKey(mKeyId);
			if (mKey != null) {
				mLockId = mKey.getLockerId();
			}
			init();
		}

	}

}
