/*
 * Screen for choosing one locker as the frequently used one, or for clearing that choice. The list
 * adapter is filled once from KeyManager's keys. Confirm copies the adapter's selection into
 * lockId and calls submitSetting, which posts it to the server. The shared callback then reads
 * that same lockId to update every key's default flag, store the choice in preferences and return
 * it as the activity result. A timeout only closes the progress dialog and leaves the screen open.
 */
package cn.lorbevio.locker.first.locker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.utils.ToastUtil;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.http.RequestParams;

public class FrequentlyUsedLockerSettingActivity extends BaseActivity {

	private PullToRefreshListView listView;
	LockerListAdapter adapter;
	/**
	 * Selection captured when confirm is pressed; null or empty means clear the frequent locker,
	 * and the callback reads it again when the reply arrives.
	 */
	String lockId = null;

	/**
	 * Shared reply handler: a true status finishes the screen with RESULT_OK, otherwise the
	 * server's msg is toasted and the screen stays open.
	 */
	private ResponseCallback callback = new ResponseCallback() {

		@Override
		public void onResult(String result) {
			dismissProgressDialog();
			JSONObject jsonObject = JSON.parseObject(result);
			if (jsonObject.getBoolean("status")) {
				Intent intent = new Intent();
				if (lockId == null || lockId.isEmpty()) {
				    // delete
				    for (Key k : KeyManager.getInstance().getKeys())
				        k.setDefaultFlag("N");
				    adapter.setSelectedId(null);
				} else {
				    // All flags are reset first so only the found key is marked Y; a lockId not
				    // found among the keys leaves every key at N while the adapter still selects
				    // it.
				    for (Key k : KeyManager.getInstance().getKeys())
				        k.setDefaultFlag("N");
                    Key locker = KeyManager.getInstance().findKeyByLockerId(lockId);
                    if (locker != null)
                        locker.setDefaultFlag("Y");
				    adapter.setSelectedId(lockId);
				}
				// Written after both branches so the stored preference and the returned extra both
				// equal the adapter's selection.
				PreferenceUtils.putString("PARAM_FREQUENTLY_USED_LOCKER", adapter.getSelectedId());
				intent.putExtra("PARAM_FREQUENTLY_USED_LOCKER", adapter.getSelectedId());
				setResult(RESULT_OK, intent);
				ActivityUtils.finishWithBackAnimation(FrequentlyUsedLockerSettingActivity.this);
			} else {
				ToastUtil.toast(FrequentlyUsedLockerSettingActivity.this, jsonObject.getString("msg"));
			}
		}
		
		@Override
		public void onRequestTimeout() {
		    dismissProgressDialog();
		}
	};

	private void initViews() {

		listView = (PullToRefreshListView) findViewById(R.id.locker_list);
		adapter = new LockerListAdapter(this, true);
		listView.setAdapter(adapter);
		adapter.addKeys(KeyManager.getInstance().getKeys());
		
		findViewById(R.id.close_tip).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				findViewById(R.id.add_locker_guide_view).setVisibility(View.GONE);
			}
		});

		// Styles the pull-to-refresh loading header with the app typeface and the small progress
		// drawable.
		ILoadingLayout anim = listView.getLoadingLayoutProxy();
		anim.setTextTypeface(ActivityUtils.getTypeface(this));
        anim.setLoadingDrawable(getResources().getDrawable(R.drawable.goplus_progress_small));
		
		findViewById(R.id.confirm).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				lockId = adapter.getSelectedId();
				submitSetting();
			}

		});
		findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityUtils.finishWithBackAnimation(FrequentlyUsedLockerSettingActivity.this);
			}
		});
	}

	public void submitSetting() {
		// op_type	操作类型 0：设置，1：取消	String	是	/
		// lock_id	op_type为0时：设置的锁id，下同	String	op_type为0时必须	/

		showProgressDialogIntederminate(true);

		// Example: lockId "12" gives op_type "0" (set); null or "" gives "1" (cancel).
		String op_type = lockId != null && !lockId.isEmpty() ? "0" : "1";
		if (op_type.equals("1")) {
			// The stored choice is cleared before the request is sent, so a cancel that fails or
			// times out still leaves the preference empty.
			PreferenceUtils.putString("PARAM_FREQUENTLY_USED_LOCKER", "");
		}

		String url = ApiUrls.SET_FREQUENT_LOCKER;
		RequestParams param = new RequestParams();
		param.addBodyParameter("lock_id", lockId);
		param.addBodyParameter("op_type", op_type);

		ApiClient.request(url, param, callback);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_frequently_used_locker);
		setTitle(R.string.setting_frequently_used_locker);
		initViews();
	}
}
