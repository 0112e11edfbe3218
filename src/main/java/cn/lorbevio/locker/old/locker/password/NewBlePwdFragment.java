/*
 * Lists a lock's passwords in two sections: entries fetched with search_pwd_type 1 (the "one"
 * section) and entries fetched with type 2 (the "period" section). Each section shows at most
 * three rows, plus a link to a full list screen. onCreateView resolves the key from the
 * PARAM_KEY_ID argument and calls init, which binds views, sets up pull-to-refresh and both
 * adapters, then sends both list requests and a lock detail request. Both list callbacks share
 * updateAuthListView, which chooses between the empty layout and the list layout.
 * OnePwdDetailActivity sets the static isRefreshOneList flag so onResume reloads that section.
 */
package cn.lorbevio.locker.old.locker.password;

import cn.lorbevio.locker.api.ApiUrls;

import cn.lorbevio.locker.newble.locker.password.PwdOneListAdaper;
import cn.lorbevio.locker.newble.locker.password.PeriodPwdListActivity;
import cn.lorbevio.locker.newble.locker.password.OnePwdListActivity;

import cn.lorbevio.locker.newble.locker.password.PwdBean;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ScrollView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.old.locker.OldBaseFragment;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.old.network.https.HttpCallback;
import cn.lorbevio.locker.old.network.https.NetworkHttps;
import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.locker.utils.StatisticsUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.widget.SafeClickListener;
import cn.lorbevio.locker.first.locker.member.ListViewScrollView;
import cn.lorbevio.locker.utils.log.Logger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;

import org.xutils.http.RequestParams;

public class NewBlePwdFragment extends OldBaseFragment {

	/**
	 * Inflated once and kept, so when the view is recreated, init is not run again and existing
	 * listeners and adapters are reused.
	 */
	private View mRootView = null;

	private Key mKey;
	/**
	 * Passed as PARAM_KEY_ID to every screen this fragment opens.
	 */
	private String mKeyId;
	/**
	 * Taken from the resolved key and sent as lock_id in both list requests.
	 */
	private String mLockId;

	private View mSendPwd;
	private View mSmallSendPwd;
	private View mSendLayout;
	private View mPwdDataLayout, mPwdDataOneLayout, mPwdDataPeriodLayout;
	private ListViewScrollView mOneListView;
	private ListViewScrollView mPeriodListView;
	private View mMoreOneLayout;
	private View mMoreOneText;
	private View mMorePeriodLayout;
	private View mMorePeriodText;
	private View startEndTip;

	/**
	 * These hold only the rows on screen, never more than three, not the full server list; the
	 * item click handlers index into them.
	 */
	private ArrayList<PwdBean> mOneList;
	private ArrayList<PwdBean> mPeriodList;

	private PwdOneListAdaper mOneAdapter;
	private PwdPeriodListAdaper mPeriodAdapter;

	/**
	 * 长期临时刷新
	 */
	public static boolean isRefreshOneList = false;
	/**
	 * Static, so they are shared by all instances and outlive this fragment. A flag is set true
	 * outside this class and cleared when that list's fetch succeeds; onResume refetches whichever
	 * flag is set.
	 */
	public static boolean isRefreshPeriodList = false;
	private PullToRefreshScrollView mRefresh;

	/**
	 * initRefresh and initListData must run before the three requests because the list callbacks
	 * call mRefresh and the adapters. The lists are created only when null, so the adapters and
	 * the callbacks share the same list objects.
	 */
	public void init() {
		if (mOneList == null) {
			mOneList = new ArrayList<PwdBean>();
		}
		if (mPeriodList == null) {
			mPeriodList = new ArrayList<PwdBean>();
		}

		mSendPwd = mRootView.findViewById(R.id.new_send_pwd);
		mSmallSendPwd = mRootView.findViewById(R.id.new_pwd_create_small);
		mSmallSendPwd.setOnClickListener(mPwdClick);
		mSendPwd.setOnClickListener(mPwdClick);

		mSendPwd.setBackgroundResource(R.drawable.btn_bg_module);
		mSmallSendPwd.setBackgroundResource(R.drawable.btn_bg_module);

		mSendLayout = mRootView.findViewById(R.id.no_data_layout);
		mPwdDataLayout = mRootView.findViewById(R.id.new_pwd_list_layout);

		mOneListView = (ListViewScrollView) mRootView.findViewById(R.id.one_list);
		mPeriodListView = (ListViewScrollView) mRootView.findViewById(R.id.period_list);

		mMoreOneLayout = mRootView.findViewById(R.id.more_one_layout);
		mMoreOneText = mRootView.findViewById(R.id.more_one_text);
		mMorePeriodLayout = mRootView.findViewById(R.id.more_period_layout);
		mMorePeriodText = mRootView.findViewById(R.id.more_period_text);
		startEndTip = mRootView.findViewById(R.id.start_end_tip);

		mMoreOneText.setOnClickListener(mPwdClick);
		mMorePeriodText.setOnClickListener(mPwdClick);

		/**
		 * one_pwd_layout, period_pwd_layout
		 */
		mPwdDataOneLayout = mRootView.findViewById(R.id.one_pwd_layout);
		mPwdDataPeriodLayout = mRootView.findViewById(R.id.period_pwd_layout);

		initRefresh();
		initListData();
		getOneList();
		getPeriodList();
		getLockerDetail();
	}

	@Override
	public String getFragmentTitle() {
		return getString(R.string.ble_pwd_title);
	}

	/**
	 * Fetches the lock's details once at init; pull-to-refresh does not repeat this request.
	 */
	private void getLockerDetail() {
		String url = Urls.MY_KEY_INFO;
		RequestParams params = new RequestParams(url);
		params.addQueryStringParameter("lock_id", mKey.getLockerId());
		NetworkHttps.postHttpRequest(params, mSubmitCallback);
	}

	private HttpCallback mSubmitCallback = new HttpCallback() {

		@Override
		public void onSuccess(String response) {
			// A response can arrive after the fragment is detached, and getString or showDialog
			// would then fail; the guard drops it instead.
			if (!isAdded()) {
				return;
			}
			Response mRes = new Response(response);
			if ("HH0000".equalsIgnoreCase(mRes.getReturnCode())) {
				JSONObject datas = mRes.getDatas();
				JSONObject data = datas.getJSONObject("data");
				String auth_is_open = data.getString("comu_status");
				// Stores the comu_status value on the key through setLockerUserId. updateKey then
				// saves it in KeyManager, so later lookups by key id return the updated key.
				mKey.setLockerUserId(auth_is_open);
				KeyManager.getInstance().updateKey(mKey);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onFinished(String response) {
		}
	};

	private void getOneList() {
		String url = ApiUrls.PWD_LIST;
		RequestParams params = new RequestParams(url);
		params.addQueryStringParameter("lock_id", mLockId);
		params.addQueryStringParameter("search_pwd_type", "1");
		NetworkHttps.postHttpRequest(params, new HttpCallback() {

			@Override
			public void onSuccess(String response) {
				if (!isAdded()) {
					return;
				}
				// Ends the pull spinner before parsing, so it stops even when the return code is
				// an error.
				mRefresh.onRefreshComplete();
				// Cleared only here on success, so a failed reload leaves the flag set and the
				// next onResume tries again.
				isRefreshOneList = false;
				Logger.error("@@@@@@ result = " + response);
				Response mRes = new Response(response);
				if ("HH0000".equalsIgnoreCase(mRes.getReturnCode())) {
					PwdBean mBean = JSON.parseObject(response, PwdBean.class);
					if (mBean != null && mBean.getData() != null) {
						mOneList.clear();
						// Keeps the first three rows and shows the "more" link. For example, 5
						// entries give rows 0, 1 and 2 with the link visible; exactly 3 entries
						// show all three with the link hidden.
						if (mBean.getData().size() > 3) {
							for (int i = 0; i <= 2; i++) {
								mOneList.add(mBean.getData().get(i));
							}
							mMoreOneLayout.setVisibility(View.VISIBLE);
						} else {
							mOneList.addAll(mBean.getData());
							mMoreOneLayout.setVisibility(View.GONE);
						}
						// Uses the sizes of both lists; the other section's list is still empty if
						// its response has not arrived yet.
						updateAuthListView();
						mOneAdapter.resetNodeList(mOneList);
						mOneAdapter.notifyDataSetChanged();
					}
				} else {
					Logger.error("GLF error msg = " + mRes.getErrorMsg());
					showDialog(mRes.getErrorMsg());
				}
			}

			@Override
			public void onFinished(String response) {
				if (!isAdded()) {
					return;
				}
				mRefresh.onRefreshComplete();
				showDialog(getString(R.string.network_error));
			}
		});
	}

	private void getPeriodList() {
		String url = ApiUrls.PWD_LIST;
		RequestParams params = new RequestParams(url);
		params.addQueryStringParameter("lock_id", mLockId);
		params.addQueryStringParameter("search_pwd_type", "2");
		NetworkHttps.postHttpRequest(params, new HttpCallback() {

			@Override
			public void onSuccess(String response) {
				if (!isAdded()) {
					return;
				}
				mRefresh.onRefreshComplete();
				isRefreshPeriodList = false;
				Response mRes = new Response(response);
				if ("HH0000".equalsIgnoreCase(mRes.getReturnCode())) {
					PwdBean mBean = JSON.parseObject(response, PwdBean.class);
					if (mBean != null && mBean.getData() != null) {
						mPeriodList.clear();
						// Same three-row cap as the one list: 4 entries show rows 0 to 2 and the
						// more-period link.
						if (mBean.getData().size() > 3) {
							for (int i = 0; i <= 2; i++) {
								mPeriodList.add(mBean.getData().get(i));
							}
							mMorePeriodLayout.setVisibility(View.VISIBLE);
						} else {
							mPeriodList.addAll(mBean.getData());
							mMorePeriodLayout.setVisibility(View.GONE);
						}
						updateAuthListView();
						mPeriodAdapter.resetNodeList(mPeriodList);
						mPeriodAdapter.notifyDataSetChanged();
						// The start/end tip belongs to the period rows, so it is hidden whenever
						// that section has no entries.
						if (mPeriodList.size() > 0) {
							startEndTip.setVisibility(View.VISIBLE);
						} else {
							startEndTip.setVisibility(View.GONE);
						}
					}
				} else {
					Logger.error("GLF error msg = " + mRes.getErrorMsg());
					showDialog(mRes.getErrorMsg());
				}
			}

			@Override
			public void onFinished(String response) {
				if (!isAdded()) {
					return;
				}
				mRefresh.onRefreshComplete();
				showDialog(getString(R.string.network_error));
			}
		});
	}

	/**
	 * Each adapter wraps the same list object that the fetch callbacks clear and refill.
	 * resetNodeList is still called after every refill.
	 */
	private void initListData() {
		mOneAdapter = new PwdOneListAdaper(getActivity(), mOneList);
		mOneListView.setAdapter(mOneAdapter);
		mPeriodAdapter = new PwdPeriodListAdaper(getActivity(), mPeriodList);
		mPeriodListView.setAdapter(mPeriodAdapter);
		mOneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row id is used directly as the list index, so a negative id is ignored
				// rather than passed to get.
				if (id < 0) {
					return;
				}
				Bundle bundle = new Bundle();
				// Sends the tapped PwdBean as "auth_member" together with the key id;
				// OnePwdDetailActivity reads both from its "extra" bundle.
				bundle.putSerializable("auth_member", mOneList.get((int) id));
				bundle.putString("PARAM_KEY_ID", mKeyId);
				PlatformUtils.startActivity(getActivity(), OnePwdDetailActivity.class,
						bundle);
			}

		});
		mPeriodListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (id < 0) {
					return;
				}
				Bundle bundle = new Bundle();
				bundle.putSerializable("auth_member", mPeriodList.get((int) id));
				bundle.putString("PARAM_KEY_ID", mKeyId);
				PlatformUtils.startActivity(getActivity(), PeriodPwdDetailActivity.class,
						bundle);
			}

		});
	}
	
	private void initRefresh() {
		mRefresh = (PullToRefreshScrollView) mRootView.findViewById(R.id.refresh_scroll);
		// Makes the scroll content stretch to the full height, so the empty-state layout fills the
		// screen when there are no rows.
		mRefresh.getRefreshableView().setFillViewport(true);

		ILoadingLayout loadingLayout = mRefresh.getLoadingLayoutProxy();
		loadingLayout.setTextTypeface(PlatformUtils.getFont(getActivity()));
		loadingLayout.setLoadingDrawable(getResources().getDrawable(R.drawable.loading_icon));

		// A pull reloads both lists. Each success or finish callback calls onRefreshComplete, so
		// the spinner ends when the first response arrives.
		mRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> scrollView) {
				getOneList();
				getPeriodList();
			}

		});
	}

	/**
	 * Example: 2 one-rows and 0 period-rows hide the empty layout, show the list layout and the
	 * one section, and hide the period section. With 0 rows in both lists, only the empty layout
	 * shows.
	 */
	private void updateAuthListView() {
		if (mOneList.size() <= 0 && mPeriodList.size() <= 0) {
			mSendLayout.setVisibility(View.VISIBLE);
			mPwdDataLayout.setVisibility(View.GONE);
		} else {
			mSendLayout.setVisibility(View.GONE);
			mPwdDataLayout.setVisibility(View.VISIBLE);
			if (mOneList.size() > 0) {
				mPwdDataOneLayout.setVisibility(View.VISIBLE);
			} else {
				mPwdDataOneLayout.setVisibility(View.GONE);
			}
			if (mPeriodList.size() > 0) {
				mPwdDataPeriodLayout.setVisibility(View.VISIBLE);
			} else {
				mPwdDataPeriodLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shared by both send buttons and both "more" links; every target screen receives the key id.
	 * Only the send entries log a statistics event.
	 */
	private SafeClickListener mPwdClick = new SafeClickListener() {

		@Override
		public void onNoMoreClick(View v) {
			Bundle bundle = new Bundle();
			bundle.putString("PARAM_KEY_ID", mKeyId);
			switch (v.getId()) {
			case R.id.new_send_pwd:
			case R.id.new_pwd_create_small:
				StatisticUtil.onEvent(StatisticsUtils.click_ble_send_pwd_entrance, null);
				PlatformUtils.startActivity(getActivity(), SendPwdActivity.class, bundle);
				break;
			case R.id.more_one_text:
				PlatformUtils.startActivity(getActivity(), OnePwdListActivity.class, bundle);
				break;
			case R.id.more_period_text:
				PlatformUtils.startActivity(getActivity(), PeriodPwdListActivity.class, bundle);
				break;
			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Skips inflation and init when a root view already exists, so the arguments are read only
		// the first time.
		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.fragment_new_ble_pwd, null);
			Bundle bundle = getArguments();
			if (bundle != null) {
				mKeyId = bundle.getString("PARAM_KEY_ID");
				if (!StringUtils.isEmpty(mKeyId)) {
					mKey = KeyManager.getInstance().getKeyById(mKeyId);
					// With no key found, the bare layout is returned without init, so no listeners
					// are attached and no requests are sent.
					if (mKey == null) {
						return mRootView;
					}
					mLockId = mKey.getLockerId();
				}
			}
			init();
		}
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isRefreshOneList) {
			getOneList();
		}
		if (isRefreshPeriodList) {
			getPeriodList();
		}
	}

}
