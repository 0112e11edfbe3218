/*
 * Shows the members authorized on a Bluetooth lock, split into an admin list and a normal-user
 * list, and reloads them from the server. onCreateView inflates the layout once, reads
 * PARAM_KEY_ID from the arguments and looks up the Key, then calls init to wire the views and
 * adapters, and calls getUserData only when the key was found. A successful response refills
 * mAuthList, splits it by the allow_auth flag into mAdminList and mUserList, and calls
 * updateAuthListView to switch between the empty view and the lists. Pull to refresh, onResume
 * while isRefresh is set, and two event-bus events all call getUserData again.
 */
package cn.lorbevio.locker.old.locker.member;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.old.bean.CommonEvent;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.old.locker.OldBaseFragment;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.old.network.https.HttpCallback;
import cn.lorbevio.locker.old.network.https.NetworkHttps;
import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.locker.old.utils.PullToRefreshUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.locker.utils.StatisticsUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.widget.SafeClickListener;
import cn.lorbevio.locker.first.locker.member.ListViewScrollView;
import cn.lorbevio.locker.utils.log.Logger;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.http.RequestParams;

/**
 * 蓝牙锁的查看用户界面
 * 
 */
public class NewBleUserFragment extends OldBaseFragment{

	/**
	 * Read from the "PARAM_KEY_ID" argument and forwarded to the member detail screen.
	 */
	private String mKeyId;
	private Key mKey;
	/**
	 * Set only when the key lookup succeeds, and sent as lock_id on every request.
	 */
	private String mLockId;
	private View mRootView;
	/**
	 * mZeroView is shown when there are no members and mListScrollView wraps the two lists; both
	 * share refreshListener, and both refresh indicators are stopped on every response.
	 */
	private PullToRefreshScrollView mZeroView, mListScrollView;
	private View mListLayout, mAddGatewayLarge, mAddGatewaySmall;
	private TextView mOutDateText;
	private ListViewScrollView mAdminListView, mUserListView;
	/**
	 * Holds every member from the last successful response; mAdminList and mUserList split it. The
	 * adapters are built on the two split list objects in init, so these lists are cleared and
	 * refilled in place rather than replaced.
	 */
	private ArrayList<AuthMemberBean> mAuthList;
	private ArrayList<AuthMemberBean> mAdminList;
	private ArrayList<AuthMemberBean> mUserList;
	private AuthMemberListAdapter mAdminAdapter;
	private AuthMemberListAdapter mUserAdapter;

	/**
	 * Static, so it is shared by every instance and can be set from other classes; onResume
	 * reloads while it is true, and a successful response that reaches this fragment while
	 * attached clears it.
	 */
	public static boolean isRefresh = false;

	/**
	 * Asks only for unexpired entries (expired_flag "N") of the lock in mLockId.
	 */
	private void getUserData() {
		RequestParams mRequestParams = new RequestParams(Urls.LIST_KEY);
		mRequestParams.addQueryStringParameter("lock_id", mLockId);
		mRequestParams.addQueryStringParameter("expired_flag", "N");
		NetworkHttps.postHttpRequest(mRequestParams, new HttpCallback() {

			// Each call creates a new callback, so this flag belongs to one request: onSuccess
			// sets it and onFinished reads it.
			private boolean mResponded;

			@Override
			public void onFinished(String result) {
				// Stops both refresh indicators whatever the outcome; if onSuccess never ran for
				// this request and the fragment is still attached, it shows the no-network dialog.
				mZeroView.onRefreshComplete();
				mListScrollView.onRefreshComplete();
				if (isAdded() && !mResponded) {
					showDialog(getString(R.string.ble_no_network));
				}
			}

			@Override
			public void onSuccess(String result) {
				mResponded = true;
				// A detached fragment cannot resolve strings or update its views, so the response
				// is dropped.
				if(!isAdded()) {
					return;
				}
				isRefresh = false;
				mZeroView.onRefreshComplete();
				mListScrollView.onRefreshComplete();
				Logger.error("result = " + result);
				Response mResponse = new Response(result);
				// Only the return code "HH0000", in any letter case, counts as success; any other
				// code shows the server's error message in a dialog.
				if ("HH0000".equalsIgnoreCase(mResponse.getReturnCode())) {
					// The whole result is parsed as an AuthMemberBean whose getData holds the
					// member list; a null bean or null data leaves the current lists and views
					// unchanged.
					AuthMemberBean mAuthMemberBean = JSON.parseObject(result, AuthMemberBean.class);
					if (mAuthMemberBean != null && mAuthMemberBean.getData() != null) {
				        mAuthList.clear();
				        mAuthList.addAll(mAuthMemberBean.getData());

				        mAdminList.clear();
				        mUserList.clear();
				        // Members whose allow_auth is exactly "Y" go to the admin list and all
				        // others, including null, go to the user list. For example, flags Y, N and
				        // null give one admin and two users.
				        for (AuthMemberBean mAuthMember : mAuthList) {
				        	if ("Y".equals(mAuthMember.getAllow_auth())) {
				        		mAdminList.add(mAuthMember);
				        	} else {
				        		mUserList.add(mAuthMember);
				        	}
				        }

						updateAuthListView();
					}
				} else {
					Logger.error("GLF error msg = " + mResponse.getErrorMsg());
                    showDialog(mResponse.getErrorMsg());
				}
			}
		});
	}

	/**
	 * Must run after mRootView is inflated and before getUserData, because the response callbacks
	 * use these views, lists and adapters.
	 */
	private void init() {
		 // mAuthList is kept if it already exists, while the admin and user lists are always
		 // created anew before the adapters bind to them.
		 if (mAuthList == null) {
	            mAuthList = new ArrayList<AuthMemberBean>();
	     }

		mAdminList = new ArrayList<AuthMemberBean>();
		mUserList = new ArrayList<AuthMemberBean>();

	     mZeroView = (PullToRefreshScrollView) mRootView.findViewById(R.id.gate_zero_view);
	     ((ScrollView)(mZeroView.getRefreshableView())).setFillViewport(true);
	     PullToRefreshUtils.setTextLoadingStyle(getActivity(), mZeroView);

	     mListScrollView = (PullToRefreshScrollView) mRootView.findViewById(R.id.gate_list_view);
	     ((ScrollView)(mListScrollView.getRefreshableView())).setFillViewport(true);
	     PullToRefreshUtils.setTextLoadingStyle(getActivity(), mListScrollView);

	     mListLayout = mRootView.findViewById(R.id.gate_list_layout);
	     mAdminListView = (ListViewScrollView) mRootView.findViewById(R.id.admin_listview);
	     mUserListView = (ListViewScrollView) mRootView.findViewById(R.id.user_listview);
	     mAddGatewayLarge = mRootView.findViewById(R.id.add_gate_large);
	     mAddGatewaySmall = mRootView.findViewById(R.id.add_gate_small);
	     mOutDateText = (TextView) mRootView.findViewById(R.id.tv_out_date_user);
	     mOutDateText.setOnClickListener(itemClick);
	     mAddGatewayLarge.setOnClickListener(itemClick);
	     mAddGatewaySmall.setOnClickListener(itemClick);
	     mAddGatewayLarge.setBackgroundResource(R.drawable.shape_red_circle_bg);
	     mAddGatewaySmall.setBackgroundResource(R.drawable.shape_red_circle_bg);

	     // The admin adapter draws the red circle and the user adapter does not.
	     mAdminAdapter = new AuthMemberListAdapter(getActivity(), mAdminList);
	     mAdminAdapter.setShowRedCircle(true);
	     mAdminListView.setAdapter(mAdminAdapter);
	     mAdminListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
	            	StatisticUtil.onEvent(StatisticsUtils.click_ble_see_user_details, null);
	                // The row id l is used as the index into mAdminList, so a negative id is
	                // ignored instead of being looked up.
	                if (l < 0) {
	                    return;
	                }
	                Bundle mBundle = new Bundle();
	                // The detail screen gets the chosen member as a Serializable plus the key id.
	                mBundle.putSerializable("auth_member", mAdminList.get((int)l));
	                mBundle.putString("PARAM_KEY_ID", mKeyId);
	                PlatformUtils.startActivity(getActivity(), NewBleUserDetailActivity.class, mBundle);
	            }
	        });

	     mUserAdapter = new AuthMemberListAdapter(getActivity(), mUserList);
	     mUserAdapter.setShowRedCircle(false);
	     mUserListView.setAdapter(mUserAdapter);
	     mUserListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
	            	StatisticUtil.onEvent(StatisticsUtils.click_ble_see_user_details, null);
	                if (l < 0) {
	                    return;
	                }
	                Bundle mBundle = new Bundle();
	                mBundle.putSerializable("auth_member", mUserList.get((int)l));
	                mBundle.putString("PARAM_KEY_ID", mKeyId);
	                PlatformUtils.startActivity(getActivity(), NewBleUserDetailActivity.class, mBundle);
	            }
	        });

	     mZeroView.setOnRefreshListener(refreshListener);
	     mListScrollView.setOnRefreshListener(refreshListener);

	}

	/**
     * 更新授权用户列表.
     */
    private void updateAuthListView() {
        // With no members at all only the empty view shows; otherwise each section title,
        // tv_user_admin or tv_user_normal, is hidden when its own list is empty.
        if (mAuthList.size() <= 0) {
            mZeroView.setVisibility(View.VISIBLE);
            mListLayout.setVisibility(View.GONE);
        } else {
            mZeroView.setVisibility(View.GONE);
            mListLayout.setVisibility(View.VISIBLE);
            if (mAdminList.size() <= 0) {
            	mRootView.findViewById(R.id.tv_user_admin).setVisibility(View.GONE);
			} else {
				mRootView.findViewById(R.id.tv_user_admin).setVisibility(View.VISIBLE);
			}

            if (mUserList.size() <= 0) {
            	mRootView.findViewById(R.id.tv_user_normal).setVisibility(View.GONE);
			} else {
				mRootView.findViewById(R.id.tv_user_normal).setVisibility(View.VISIBLE);
			}

            // Each adapter is handed its list again and then notified, so the visible rows match
            // the new split.
            mAdminAdapter.resetNodeList(mAdminList);
            mAdminAdapter.notifyDataSetChanged();

            mUserAdapter.resetNodeList(mUserList);
            mUserAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 添加用户与过期用户的点击事件
     */
    SafeClickListener itemClick = new SafeClickListener() {

		@Override
		public void onNoMoreClick(View v) {
			// The add-user event is logged for every click, including the expired-user text, which
			// logs its own event as well; both screens get this fragment's own arguments.
			StatisticUtil.onEvent(StatisticsUtils.click_ble_add_user_entrance, null);
			switch (v.getId()) {
			case R.id.add_gate_large:
			case R.id.add_gate_small:
				PlatformUtils.startActivity(getActivity(), NewBleAddUserActivity.class, getArguments());
				break;
			case R.id.tv_out_date_user:
				StatisticUtil.onEvent(StatisticsUtils.click_ble_outdate_user, null);
				PlatformUtils.startActivity(getActivity(), NewBleExpiredUserListActivity.class, getArguments());
				break;
			}
		}
	};

	/**
     * 刷新事件.
     */
    PullToRefreshBase.OnRefreshListener refreshListener = new PullToRefreshBase.OnRefreshListener() {

        @Override
        public void onRefresh(PullToRefreshBase refreshView) {
        	// Reloads this list and asks the host activity to reload expired users; the cast sits
        	// inside the try, so with another host activity the exception is printed and only this
        	// list reloads.
        	getUserData();
        	try {
        		if (getActivity() != null) {
        			((NewBleMemberManagerActivity)getActivity()).getOutDateUserData();
        		}
			} catch (Exception e) {
				e.printStackTrace();
			}

        }
    };

	@Override
	public String getFragmentTitle() {
		return getString(R.string.ble_user);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onAuthUpdateEvent(CommonEvent event) {
		if (event != null) // 钥匙内成员授权更新
		{
			// When a member quits authorization, the reload is posted with a delay of 250 and
			// checks again that the fragment is attached when it runs.
			if ("KEY_AUTH_QUIT_BROADCAST".equals(event
					.getEventType())) // 退出授权
			{
				postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isAdded()) {
							getUserData();
						}
					}
				}, 250);
			}
		}
	}

	@Nullable
@Override
public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The inflated root is cached, so a recreated view hierarchy reuses it and skips argument
		// parsing, init and the first load.
		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.new_ble_user_layout, null);
			Bundle mBundle = getArguments();
			if (mBundle != null) {
				mKeyId = mBundle.getString("PARAM_KEY_ID");
				if (!StringUtils.isEmpty(mKeyId)) {
					mKey = KeyManager.getInstance().getKeyById(mKeyId);
				}
			}
			init();
			// Without a key the views are still wired, but mLockId stays null and no request is
			// made here.
			if (mKey != null) {
				mLockId = mKey.getLockerId();
				getUserData();
			}
		}

		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Lets other code ask for a reload on return by setting isRefresh.
		if (isRefresh) {
			getUserData();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRefreshMemberListEvent(CommonEvent event) {
		// Both subscribers receive every CommonEvent and act only on their own event type; this
		// one reloads on "refreshMemberList".
		if (event != null && "refreshMemberList".equals(event.getEventType())) {
			getUserData();
		}
	}

}
