/*
 * Shows the members and door cards of one lock, for the key whose id arrives in the fragment
 * arguments, and opens the screens that view or add them. onCreateView resolves the key once. init
 * then wires the views and click handlers, and initList and getDoorList fetch the member keys and
 * the door list by the key's lock id. onResume, a key-auth-quit event and results from the detail
 * screens refresh that data again. The two responses share state through the preference flags
 * "keysize" and "doorsize", which visible() combines to choose between the empty "add member"
 * panel and the list panel. Every click handler shares one timestamp, so taps closer than a second
 * apart are dropped.
 */
package cn.lorbevio.locker.old.locker.member;

import cn.lorbevio.locker.first.locker.member.AddDoorCardMemeberActivity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.old.bean.CommonEvent;
import cn.lorbevio.locker.old.bean.DoorList;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.old.locker.OldBaseFragment;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.old.network.https.HttpCallback;
import cn.lorbevio.locker.old.network.https.NetworkHttps;
import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.locker.utils.StatisticsUtils;
import cn.lorbevio.locker.utils.log.Logger;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.http.RequestParams;

public class LockerMemeberManagerFragment extends OldBaseFragment {
	/**
	 * Request code for the door card detail screen; a result carrying data makes onActivityResult
	 * refetch the door list.
	 */
	public static final int REQUESTCODE = 1;
	public static final int REQUESTCODETWO = 2;
	/**
	 * Request code for the home member detail screen; a result carrying data removes that member
	 * from the list locally, with no refetch.
	 */
	public static final int REQUESTCODETHREE = 3;
	public static final String KEY_ID =
			"LockerMemeberManagerFragment.KEY_ID";

	/**
	 * Bundle key under which the tapped door's id is passed to the door card detail screen.
	 */
	public static final String DOOR_ID =
			"LockerMemeberManagerFragment.DOOR_ID";

	/**
	 * Read from the "PARAM_KEY_ID" argument; when it is empty or unknown, mKey stays null and the
	 * fragment wires and fetches nothing.
	 */
	private String mKeyId;
	private Key mKey;

	/**
	 * Cached so that a second onCreateView returns the same view without inflating it or running
	 * init again.
	 */
	private View mRootView = null;
	private View mTopLayout;
	private View mAddmemeber;
	private LinearLayout mMemeberLayout;
	private LinearLayout mDoorListLayout;
	private View mMemeberListll;
	private View mAddHomeMemeber;

	private View mAddDoorCardMemeber;
	private ListView mListManager;
	private ListView mListMemeber;
	private ListView mListDoor;
	private View mAddHomeMemeberBt;
	private View mAddDoorCardMemeberBt;
	private TextView mManagerName;

	/**
	 * Filled by initList; the manager adapter below receives the same key list, while the door
	 * adapter is filled by getDoorList.
	 */
	LockerMemeberListAdapter lockerMemeberListAdapter = new LockerMemeberListAdapter(
			getActivity());
	LockerDoorListAdapter mLockerDoorListAdapter = new LockerDoorListAdapter(getActivity());
	ListManagerAdpter mListManagerAdpter = new ListManagerAdpter(getActivity());
	/**
	 * One timestamp shared by every click handler, so a tap on any row or button blocks all of
	 * them for the next second.
	 */
	private long mLastClickTime;

	@Override
	public String getFragmentTitle() {
		// Returns a fixed title built from an escaped string literal.
		return "\u6210\u5458\u7ba1\u7406";
	}

	@Override
	@Nullable
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflation, argument parsing and the first fetches happen only on the first call; later
		// calls reuse mRootView as it stands.
		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.fragment_memeber_manager_locker, null);

			Bundle bundle = getArguments();
			if (bundle != null) {
				mKeyId = bundle.getString("PARAM_KEY_ID");
			}
			if (!TextUtils.isEmpty(mKeyId)) {
				mKey = KeyManager.getInstance().getKeyById(mKeyId);
			}

			// Every later step dereferences mKey, so without a resolved key the view is returned
			// inflated but empty and inert.
			if (mKey != null) {
				init();
				initList();
				getDoorList();
			}
		}
		return mRootView;
	}

	public void init() {
		mTopLayout = mRootView.findViewById(R.id.view2);
		mListManager=(ListView) mRootView.findViewById(R.id.lv_manager);
		mListMemeber=(ListView) mRootView.findViewById(R.id.lv_memeber);
		mListDoor=(ListView) mRootView.findViewById(R.id.lv_door);
		mListMemeber.setVisibility(View.VISIBLE);
		mManagerName=(TextView) mRootView.findViewById(R.id.tv_manager_name);
		mDoorListLayout=(LinearLayout) mRootView.findViewById(R.id.ll_open_door);
		mMemeberLayout=(LinearLayout) mRootView.findViewById(R.id.ll_memeber);
		mAddmemeber=mRootView.findViewById(R.id.rl_member_manager_addmemeber);;
		mMemeberListll=mRootView.findViewById(R.id.rl_member_manager_memeberlist);
		mAddHomeMemeber = mRootView.findViewById(R.id.rl_member_manager_add_home_memeber);
		mAddDoorCardMemeber = mRootView.findViewById(R.id.rl_member_manager_add_door_card_memeber);
		mAddHomeMemeberBt = mRootView.findViewById(R.id.bt_member_manager_add_home_memeber);
		mAddDoorCardMemeberBt = mRootView.findViewById(R.id.bt_member_manager_add_door_card_memeber);
		setClickEffect(mAddHomeMemeberBt);
		setClickEffect(mAddHomeMemeber);
		setClickEffect(mAddDoorCardMemeberBt);
		setClickEffect(mAddDoorCardMemeber);
		
		// For key type 3 the top layout is hidden, and only that type gets tap handling on the
		// manager list below.
		mTopLayout.setVisibility(mKey.getType() == 3 ? View.GONE : View.VISIBLE);
		mListMemeber.setAdapter(lockerMemeberListAdapter);
		mListDoor.setAdapter(mLockerDoorListAdapter);
		mListManager.setAdapter(mListManagerAdpter);
		if(mKey.getType()==3){
			mListManager.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					long currentTime = System.currentTimeMillis();
					// Debounce example: a tap accepted at 5000 ms sets mLastClickTime to 5000; a
					// tap at 5600 is dropped (600 < 1000); a tap at 6000 passes, since 1000 is not
					// below 1000.
					if (currentTime - mLastClickTime < 1000) {
						return;
					}
					mLastClickTime = currentTime;
					// The detail screen gets the tapped item's own key id, mobile and locker id,
					// not those of the fragment's key.
					Key item = mListManagerAdpter.getItem(position);
					String keyid=item.getKeyId();
					String mobile=item.getMobile();
					String lockerid=item.getLockerId();
					Bundle bundle = new Bundle();
					bundle.putString("PARAM_KEY_ID", keyid);
					bundle.putString("ManageMemeberDetailsActivity.phone", mobile);
					bundle.putString("ManageMemeberDetailsActivity.LOCKID", lockerid);
					bundle.putString("re_name",item.getRemarkUserName());
					PlatformUtils.startActivity(getActivity(), ManageMemeberDetailsActivity.class, bundle);
				}
			});
		}

		mListMemeber.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				Key item = lockerMemeberListAdapter.getItem(position);
				// A tap on the row whose key id equals the current user id is ignored; this check
				// comes before the debounce, so such a tap does not reset mLastClickTime.
				if (LockManager.getInstance().getUserId() != null && LockManager.getInstance().getUserId().equals(item.getKeyId())) {
					return;
				}
				long currentTime = System.currentTimeMillis();
				if (currentTime - mLastClickTime < 1000) {
					return;
				}
				mLastClickTime = currentTime;
				String keyid = item.getKeyId();
				// The locker id comes from the fragment's key, while the key id and mobile come
				// from the tapped member.
				String lockerid = mKey.getLockerId();
				Bundle bundle = new Bundle();
				bundle.putString("PARAM_LOCKER_ID", lockerid);
				bundle.putString("ID", keyid);
				bundle.putString("lock_id",item.getKeyId());
				bundle.putString("LOCK_MOBILE",
						item.getMobile());
				bundle.putString("re_name",item.getRemarkUserName());
				bundle.putString("NAME", item.getLockerName());
				if (getActivity() != null) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), HomeMemeberDetailsActivity.class);
					intent.putExtra("extra", bundle);
					// Started for a result so that onActivityResult can drop the member by the
					// "keyId" extra when the detail screen reports back.
					startActivityForResult(intent, REQUESTCODETHREE);
				}

			}
		});

		mListDoor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				long currentTime = System.currentTimeMillis();
				if (currentTime - mLastClickTime < 1000) {
					return;
				}
				mLastClickTime = currentTime;
				DoorList item =mLockerDoorListAdapter.getItem(position);
				// The key id is the fragment's own key; the door is identified by the tapped
				// item's key id, passed under DOOR_ID.
				String keyid =mKey.getKeyId();
				String doorid = item.getKeyId();
				Bundle bundle = new Bundle();
				bundle.putString("PARAM_KEY_ID", keyid);
				bundle.putString(DOOR_ID, doorid);
				bundle.putBoolean("PARAM_NORMAL_MODE", true);
				bundle.putString("re_name",item.getRemarkUserName());
				bundle.putString("NAME",item.getDoorName());
				if (getActivity() != null) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), DoorCardMemeberDetailsActivity.class);
					intent.putExtra("extra", bundle);
					// A result under REQUESTCODE leads onActivityResult to reload the whole door
					// list.
					startActivityForResult(intent, REQUESTCODE);
				}	
			}
		});

		// The add-member row and the add-member button below run the same steps, as do the two
		// add-card views; the lists are refreshed by onResume when the user returns.
		mAddHomeMemeber.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long currentTime = System.currentTimeMillis();
				if (currentTime - mLastClickTime < 1000) {
					return;
				}
				mLastClickTime = currentTime;
				StatisticUtil.onEvent(StatisticsUtils.click_f1_manager_add_member, null);//统计点
				String keyid = mKey.getKeyId();
				Bundle bundle = new Bundle();
				bundle.putString("PARAM_KEY_ID", keyid);
				bundle.putBoolean("PARAM_NORMAL_MODE", true);
				PlatformUtils.startActivity(getActivity(), AddHomeMemeberActivity.class, bundle);
			}
		});

		mAddDoorCardMemeber.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long currentTime = System.currentTimeMillis();
				if (currentTime - mLastClickTime < 1000) {
					return;
				}
				mLastClickTime = currentTime;
				StatisticUtil.onEvent(StatisticsUtils.click_f1_manager_add_card, null);//统计点
				String keyid = mKey.getKeyId();
				Bundle bundle = new Bundle();
				bundle.putString("PARAM_KEY_ID", keyid);
				bundle.putBoolean("PARAM_NORMAL_MODE", true);
				PlatformUtils.startActivity(getActivity(), AddDoorCardMemeberActivity.class, bundle);
			}
		});

		mAddHomeMemeberBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long currentTime = System.currentTimeMillis();
				if (currentTime - mLastClickTime < 1000) {
					return;
				}
				mLastClickTime = currentTime;
				StatisticUtil.onEvent(StatisticsUtils.click_f1_manager_add_member, null);//统计点
				String keyid = mKey.getKeyId();
				Bundle bundle = new Bundle();
				bundle.putString("PARAM_KEY_ID", keyid);
				bundle.putBoolean("PARAM_NORMAL_MODE", true);
				PlatformUtils.startActivity(getActivity(), AddHomeMemeberActivity.class, bundle);
			}
		});

		mAddDoorCardMemeberBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long currentTime = System.currentTimeMillis();
				if (currentTime - mLastClickTime < 1000) {
					return;
				}
				mLastClickTime = currentTime;
				StatisticUtil.onEvent(StatisticsUtils.click_f1_manager_add_card, null);//统计点
				String keyid = mKey.getKeyId();
				Bundle bundle = new Bundle();
				bundle.putString("PARAM_KEY_ID", keyid);
				bundle.putBoolean("PARAM_NORMAL_MODE", true);
				PlatformUtils.startActivity(getActivity(), AddDoorCardMemeberActivity.class, bundle);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// The member and door lists are requested on every resume when a key is set. On first show,
		// onCreateView has already requested both, so each is fetched twice.
		if (mKey != null) {
			getDoorList();
			initList();
		}
	}

	/**
	 * Runs on the main thread; only the "KEY_AUTH_QUIT_BROADCAST" event type triggers a reload,
	 * and it is delayed by 250 ms.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void mAuthUpdateEvent(CommonEvent event) {
		if (event != null) {
			String eventType = event.getEventType();
			if ("KEY_AUTH_QUIT_BROADCAST".equals(eventType)) {
				postDelayed(new Runnable() {
					@Override
					public void run() {
						// The fragment may have been detached during the delay, and both fetches
						// touch adapters and views, so they run only while it is still added.
						if (isAdded()) {
							initList();
							getDoorList();
						}
					}
				}, 250);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.debug("requestCode:" + requestCode);
		Logger.debug("resultCode:" + resultCode);
		// A result without an Intent is ignored for every request code; the logged extras are only
		// for debugging.
		if (data != null) {
			Logger.debug("data:" + data.getStringExtra("mDoorId"));
			Logger.debug("data:" + data.getStringExtra("keyId"));
			if (requestCode == REQUESTCODE) {
				getDoorList();
			} else if (requestCode == REQUESTCODETHREE) {
				// Removes the member locally by the returned "keyId" instead of refetching the
				// member list.
				lockerMemeberListAdapter.removeItem(data.getStringExtra("keyId"));
				lockerMemeberListAdapter.notifyDataSetChanged();
			} else if (requestCode == REQUESTCODETWO) {
				postDelayed(new Runnable() {
					@Override
					public void run() {
					}
				}, 50L);
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Posts the key's lock id to the door list endpoint. Every outcome updates the "doorsize" flag
	 * and calls visible(), except when parsing throws.
	 */
	private void getDoorList() {
		String url = Urls.DOOR_GET_LIST;
		RequestParams requestParams = new RequestParams(url);
		requestParams.addQueryStringParameter("lock_id", mKey.getLockerId());
		NetworkHttps.postHttpRequest(requestParams, new HttpCallback() {
			@Override
			public void onFinished(String msg) {
				dismissProgressDialog();
			}

			@Override
			public void onSuccess(String result) {
				dismissProgressDialog();
				Response response = new Response(result);
				String returnCode = response.getReturnCode();
				// "HH0000" is the success code; any other code is handled in the else branch
				// below.
				if ("HH0000".equalsIgnoreCase(returnCode)) {
					try {
						JSONObject data = response.getDatas();
						if (data != null) {
							final ArrayList<DoorList> keys = DoorList.parse(data.getJSONArray("data"));
							// "commensize" stores the raw door count, while "doorsize" is reduced
							// to 1 or 0 for visible().
							PreferenceUtils.setInt("commensize",keys.size());
							if(keys.size()>0){
								PreferenceUtils.setInt("doorsize",1);
								visible();
							}else{
								PreferenceUtils.setInt("doorsize",0);
								visible();
							}
							// The adapter update is queued rather than applied inside the
							// callback; on success the old doors are cleared first, so the list
							// holds only the latest response.
							postDelayed(new Runnable() {

								@Override
								public void run() {
									mLockerDoorListAdapter.clear();
									mLockerDoorListAdapter.addKeys(keys);
									mLockerDoorListAdapter.notifyDataSetChanged();

								}
							}, 0);
						} else {
							PreferenceUtils.setInt("doorsize",0);
							visible();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// On "U08049" both door counts are reset and the adapter is emptied; for any
					// other failure code only "doorsize" is reset, and the displayed doors stay as
					// they were.
					if ("U08049".equalsIgnoreCase(returnCode)) {
						PreferenceUtils.setInt("commensize",0);
						PreferenceUtils.setInt("doorsize",0);
						mLockerDoorListAdapter.clear();
						mLockerDoorListAdapter.notifyDataSetChanged();
					} else {
						PreferenceUtils.setInt("doorsize",0);
						dismissProgressDialog();
					}
					visible();
				}
			}
		});

	}

	/**
	 * Combines the flags written by both fetches, so whichever response arrives last decides.
	 * Example: keysize 0 and doorsize 1 show the member list panel; 0 and 0 show the add-member
	 * panel.
	 */
	public void visible(){
		int keysize = PreferenceUtils.getInt("keysize",0);
		int doorsize = PreferenceUtils.getInt("doorsize",0);
		if(keysize>0 || doorsize>0){
			mAddmemeber.setVisibility(View.GONE);
			mMemeberListll.setVisibility(View.VISIBLE);
		}else{
			mAddmemeber.setVisibility(View.VISIBLE);
			mMemeberListll.setVisibility(View.GONE);
		}
	}

	/**
	 * Posts the key's lock id to the key list endpoint and feeds the result to both the member
	 * adapter and the manager adapter.
	 */
	private void initList() {
		String url = Urls.LIST_KEY;
		RequestParams requestParams = new RequestParams(url);
		requestParams.addQueryStringParameter("lock_id",  mKey.getLockerId());
		NetworkHttps.postHttpRequest(requestParams, new HttpCallback() {
			@Override
			public void onFinished(String msg) {
				dismissProgressDialog();
			}
			
			@Override
			public void onSuccess(String result) {
				dismissProgressDialog();
				Response response = new Response(result);
				String returnCode = response.getReturnCode();
				if ("HH0000".equalsIgnoreCase(returnCode)) {
					// 获取列表成功
					try {
						JSONObject data = response.getDatas();
						if (data != null) {
							final ArrayList<Key> keys = Key.parse(data.getJSONArray("data"));
							// Members count as present only above one key. With 1 key, "keysize"
							// becomes 0 and the add panel shows unless doors exist; with 2 keys it
							// becomes 1.
							if(keys.size()>1){
								PreferenceUtils.setInt("keysize",1);
								visible();
							}else{
								PreferenceUtils.setInt("keysize",0);
								visible();
							}
							// The manager adapter is cleared before it is refilled; the member
							// adapter gets the keys appended to what it already holds.
							postDelayed(new Runnable() {
								
								@Override
								public void run() {
									lockerMemeberListAdapter.addKeys(keys);
									lockerMemeberListAdapter.notifyDataSetChanged();
									mListManagerAdpter.clear();
									mListManagerAdpter.addKeys(keys);
									mListManagerAdpter.notifyDataSetChanged();
								}
							}, 0);
						} else {
							PreferenceUtils.setInt("keysize",0);
							visible();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					PreferenceUtils.setInt("keysize",0);
					visible();
					dismissProgressDialog();
				}
			}
		});
		
	}

	private LinearLayout listLayout(int id,String name){
		LinearLayout ll=new LinearLayout(getActivity());
		ll.setOrientation(LinearLayout.VERTICAL);
		LinearLayout mla=new LinearLayout(getActivity());
		mla.setBackgroundColor(Color.argb(255, 255, 255, 255));
		mla.setPadding(10, 50, 10, 50);
		mla.setGravity(Gravity.CENTER);
		mla.setOrientation(LinearLayout.HORIZONTAL);

		int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		ImageView img=new ImageView(getActivity());
		RelativeLayout.LayoutParams imgParams=new RelativeLayout.LayoutParams(dp, dp);
		imgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		img.setLayoutParams(imgParams);
		img.setClickable(true);
		img.setId(id);
		img.setBackgroundResource(R.drawable.round_red_bg);
		mla.addView(img);

		TextView tv=new TextView(getActivity());
		tv.setText(name); 
		tv.setTextColor(Color.argb(255, 0, 0, 0));
		tv.setTextSize(14);
		tv.setPadding(10, 5, 10, 5);
		LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,1);
		tv.setLayoutParams(tvParams);
		mla.addView(tv);

		ImageView arrowImg=new ImageView(getActivity());
		RelativeLayout.LayoutParams arrowImgParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		arrowImgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		arrowImg.setLayoutParams(arrowImgParams);
		arrowImg.setClickable(true);
		arrowImg.setId(id);
		arrowImg.setImageResource(R.drawable.right_arrow);
		mla.addView(arrowImg);
		ll.addView(mla);
		View mview=new View(getActivity());
		RelativeLayout.LayoutParams dividerParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 2);
		dividerParams.addRule(RelativeLayout.ALIGN_BOTTOM);
		mview.setLayoutParams(dividerParams);
		mview.setClickable(true);
		mview.setId(id);
		mview.setBackgroundColor(Color.argb(255, 245, 244, 249));
		ll.addView(mview);
		return ll;
	}

	/**
	 * Replaces any background set in the layout with the button_selector drawable.
	 */
	private void setClickEffect(View mView) {
		mView.setBackgroundResource(R.drawable.button_selector);
	}

}
