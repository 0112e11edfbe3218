/*
 * Shows who shares a lock with the key passed as the "PARAM_KEY_ID" argument: the lock's key list
 * in two ListViews (members and managers) and its door-card entries in a third. onCreateView
 * resolves that key through KeyManager, wires views and click handlers in init, then loads keys
 * with initList and doors with getDoorList; onResume runs both loads again. The loaders store
 * their results as the "keysize" and "doorsize" preferences, and visible reads both to choose
 * between the add-member prompt and the list container. Tapping a row opens a detail activity, and
 * onActivityResult drops the returned member or door from its adapter.
 */
package cn.lorbevio.locker.first.member;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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

import cn.lorbevio.base.BaseFragment;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.utils.ViewUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.key.DoorList;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.network.NetworkUtils;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.http.RequestParams;

import java.util.ArrayList;

public class LockerMemeberManagerFragment extends BaseFragment {
    public static final String KEY_ID = "LockerMemeberManagerFragment.KEY_ID";
    /**
     * Extra key under which the tapped door row's id goes to DoorCardMemeberDetailsActivity.
     */
    public static final String DOOR_ID = "LockerMemeberManagerFragment.DOOR_ID";
    /**
     * Request codes given to startActivityForResult and matched in onActivityResult: 1 for
     * door-card details, 3 for home-member details. 2 is only matched there.
     */
    public static final int REQUESTCODE = 1;
    public static final int REQUESTCODETWO = 2;
    public static final int REQUESTCODETHREE = 3;

    @Override
    public String getFragmentTitle() {
        return "成员管理";
    }

    private View mRootView = null;
    private String mKeyId;
    private Key mKey;
    private View mTopLayout;
    private ListView mListManager;
    private ListView mListMemeber;
    private ListView mListDoor;

    private TextView mManagerName;
    private LinearLayout mDoorListLayout;
    private LinearLayout mMemeberLayout;
    private View mAddmemeber;
    private View mMemeberListll;
    private View mAddHomeMemeber;
    private View mAddDoorCardMemeber;
    private View mAddHomeMemeberBt;
    private View mAddDoorCardMemeberBt;
    private int one = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept in a field, so a later call returns the same view without binding
        // views, listeners or loads again.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_first_memeber_manager_locker, null);
            Bundle extra = getArguments();
            if (extra != null) {
                // The key id is read from "PARAM_KEY_ID", not from the KEY_ID constant. With no
                // arguments or an empty id, mKey stays null and the layout is returned without
                // being wired or loaded.
                mKeyId = extra.getString("PARAM_KEY_ID");
            }
            if (!TextUtils.isEmpty(mKeyId)) {
                mKey = KeyManager.getInstance().getKeyById(mKeyId);
            }
            if (mKey != null) {
                init();
                initList();
                getDoorList();
            }
        }
        return mRootView;
    }

    public void init() {
        mTopLayout = mRootView.findViewById(R.id.lists_give_key);
        mListManager = (ListView) mRootView.findViewById(R.id.list_manager_memeber);
        mListMemeber = (ListView) mRootView.findViewById(R.id.list_memeber);
        mListDoor = (ListView) mRootView.findViewById(R.id.list_door);
        mListMemeber.setVisibility(View.VISIBLE);
        mManagerName = (TextView) mRootView.findViewById(R.id.manager_name);
        mDoorListLayout = (LinearLayout) mRootView.findViewById(R.id.door_memeber_ll);
        mMemeberLayout = (LinearLayout) mRootView.findViewById(R.id.memeber_ll);
        mAddmemeber = mRootView.findViewById(R.id.add_memeber);
        mMemeberListll = mRootView.findViewById(R.id.listll);
        mAddHomeMemeber = mRootView.findViewById(R.id.add_home_memeber);
        mAddDoorCardMemeber = mRootView.findViewById(R.id.id_door_card_memeber);
        mAddHomeMemeberBt = mRootView.findViewById(R.id.add_memeber_bt);
        mAddDoorCardMemeberBt = mRootView.findViewById(R.id.door_card_memeber_bt);

        // All four add controls share one ripple color, defined with the other fields below.
        ViewUtils.applyRippleEffect(mAddHomeMemeberBt, mRippleColor);
        ViewUtils.applyRippleEffect(mAddHomeMemeber, mRippleColor);
        ViewUtils.applyRippleEffect(mAddDoorCardMemeberBt, mRippleColor);
        ViewUtils.applyRippleEffect(mAddDoorCardMemeber, mRippleColor);
        // Key type 3 hides the top section, and it is also the only type for which manager rows
        // get a click listener below.
        if (mKey.getType() == 3) {
            mTopLayout.setVisibility(View.GONE);
        } else {
            mTopLayout.setVisibility(View.VISIBLE);
        }

        // The adapters are fields created when the fragment is constructed, so they already exist
        // here, before any load has filled them.
        mListMemeber.setAdapter(lockerMemeberListAdapter);
        mListDoor.setAdapter(mLockerDoorListAdapter);
        mListManager.setAdapter(mListManagerAdpter);

        //超管点击管理员条目
        if (mKey.getType() == 3) {
            mListManager.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Every value sent comes from the tapped manager key, not from mKey.
                    Key managerKey = mListManagerAdpter.getItem(position);
                    String keyId = managerKey.getKeyId();
                    String mobile = managerKey.getMobile();
                    String lockId = managerKey.getLockerId();


                    Bundle extra = new Bundle();
                    extra.putString("PARAM_KEY_ID", keyId);
                    extra.putString("ManageMemeberDetailsActivity.phone", mobile);
                    extra.putString("ManageMemeberDetailsActivity.LOCKID", lockId);
                    extra.putString("re_name",managerKey.getRemarkUserName());
                    PlatformUtils.startActivity(getActivity(), ManageMemeberDetailsActivity.class, extra);

                }
            });
        }
        mListMemeber.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Key keys = lockerMemeberListAdapter.getItem(position);
               String keyId = keys.getKeyId();

                // The locker id comes from the current key, while the key id, mobile and names
                // come from the tapped row. The row's key id is sent under both "ID" and
                // "lock_id".
                String lockeId = mKey.getLockerId();
                Bundle extra = new Bundle();

                extra.putString("PARAM_LOCKER_ID", lockeId);
                extra.putString("ID", keyId);
                extra.putString("lock_id", keys.getKeyId());
                extra.putString("LOCK_MOBILE", keys.getMobile());
                extra.putString("re_name",keys.getRemarkUserName());
                extra.putString("NAME",keys.getLockerName());

                Intent intent = new Intent();
                intent.setClass(getActivity(), HomeMemeberDetailsActivity.class);
                intent.putExtra("extra", extra);
                // Started for a result so onActivityResult can remove the member whose "keyId"
                // comes back.
                startActivityForResult(intent, REQUESTCODETHREE);
            }
        });

        mListDoor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DoorList mDoorList = mLockerDoorListAdapter.getItem(position);
                // PARAM_KEY_ID carries the current user's key, and the tapped door's own id
                // travels under DOOR_ID.
                String keyId = mKey.getKeyId();
                String doorId = mDoorList.getKeyId();
                Bundle extra = new Bundle();
                extra.putString("PARAM_KEY_ID", keyId);
                extra.putString(DOOR_ID, doorId);
                extra.putBoolean("PARAM_NORMAL_MODE", true);
                extra.putString("re_name",mDoorList.getRemarkUserName());
                extra.putString("NAME",mDoorList.getDoorName());

                Intent intent = new Intent();
                intent.setClass(getActivity(), DoorCardMemeberDetailsActivity.class);
                intent.putExtra("extra", extra);
                // REQUESTCODE routes the result to the door branch of onActivityResult, which
                // removes the door and reloads the list.
                startActivityForResult(intent, REQUESTCODE);
            }
        });
        // The four add handlers build identical extras from mKey and start activities without a
        // result, so a newly added member or door appears only through the reload in onResume.
        mAddHomeMemeber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String keyId = mKey.getKeyId();
                Bundle extra = new Bundle();
                extra.putString("PARAM_KEY_ID", keyId);
                extra.putBoolean("PARAM_NORMAL_MODE", true);
                PlatformUtils.startActivity(getActivity(), AddHomeMemeberActivity.class, extra);
            }
        });
        mAddDoorCardMemeber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String keyId = mKey.getKeyId();
                Bundle extra = new Bundle();
                extra.putString("PARAM_KEY_ID", keyId);
                extra.putBoolean("PARAM_NORMAL_MODE", true);
                PlatformUtils.startActivity(getActivity(), AddDoorCardMemeberActivity.class, extra);
            }
        });
        mAddHomeMemeberBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String keyId = mKey.getKeyId();
                Bundle extra = new Bundle();
                extra.putString("PARAM_KEY_ID", keyId);
                extra.putBoolean("PARAM_NORMAL_MODE", true);
                PlatformUtils.startActivity(getActivity(), AddHomeMemeberActivity.class, extra);
            }
        });
        mAddDoorCardMemeberBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String keyId = mKey.getKeyId();
                Bundle extra = new Bundle();
                extra.putString("PARAM_KEY_ID", keyId);
                extra.putBoolean("PARAM_NORMAL_MODE", true);
                PlatformUtils.startActivity(getActivity(), AddDoorCardMemeberActivity.class, extra);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The loaders dereference mKey, so nothing is fetched when onCreateView found no key.
        // onResume also runs after onCreateView, so both lists are fetched again right after the
        // first loads.
        if (mKey != null) {
            getDoorList();
            initList();
        }

    }

    /**
     * Black at alpha 0x10, that is 16 of 255 or about 6% opacity, giving a faint press highlight.
     */
    private int mRippleColor = Color.argb(0x10, 0x00, 0x00, 0x00);
    LockerMemeberListAdapter lockerMemeberListAdapter = new LockerMemeberListAdapter(getActivity());
    LockerDoorListAdapter mLockerDoorListAdapter = new LockerDoorListAdapter(getActivity());
    ListManagerAdpter mListManagerAdpter = new ListManagerAdpter(getActivity());


    /**
     * Builds one menu row: a vertical container holding a white horizontal row of dot, label and
     * arrow, followed by a thin divider. Padding values are raw pixels, not dp.
     */
    private LinearLayout listLayout(int imageID, String text) {
        LinearLayout allCmmonLayout = new LinearLayout(getActivity());
        allCmmonLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setBackgroundColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
        layout.setPadding(10, 50, 10, 50);
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // Converts 10 dp to pixels for the dot's width and height; at a display density of 3.0
        // this gives a 30 px square.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        ImageView imageView = new ImageView(getActivity());
        RelativeLayout.LayoutParams imageViewLayout = new RelativeLayout.LayoutParams(pageMargin, pageMargin);
        imageViewLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        imageView.setLayoutParams(imageViewLayout);
        imageView.setClickable(true);
        // The dot, the arrow and the divider all receive the same id, imageID.
        imageView.setId(imageID);
        imageView.setBackgroundResource(R.drawable.round_red_bg);
        layout.addView(imageView);


        TextView tv;
        tv = new TextView(getActivity());
        tv.setText(text);
        tv.setTextColor(Color.argb(0xFF, 0x00, 0x00, 0x00));
        tv.setTextSize(14);
        tv.setPadding(10, 5, 10, 5);
        // Weight 1.0f lets the label take all width left over, which pushes the arrow to the row's
        // right end.
        LinearLayout.LayoutParams ms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        tv.setLayoutParams(ms);
        layout.addView(tv);


        ImageView arrowView = new ImageView(getActivity());
        RelativeLayout.LayoutParams arrowViewLayout = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        arrowViewLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        arrowView.setLayoutParams(arrowViewLayout);
        arrowView.setClickable(true);
        arrowView.setId(imageID);
        arrowView.setImageResource(R.drawable.right_arrow);
        layout.addView(arrowView);
        allCmmonLayout.addView(layout);

        View view = new View(getActivity());
        // Full-width divider 2 pixels high.
        RelativeLayout.LayoutParams dividerLayout = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
        dividerLayout.addRule(RelativeLayout.ALIGN_BOTTOM);
        view.setLayoutParams(dividerLayout);
        view.setClickable(true);
        view.setId(imageID);
        view.setBackgroundColor(Color.argb(0xFF, 0xF5, 0xF4, 0xF9));
        allCmmonLayout.addView(view);
        return allCmmonLayout;
    }


    private void initList() {


        String url = Urls.LIST_KEY;
        RequestParams params = new RequestParams();
        // The server is asked for keys of the lock the current key belongs to.
        params.addQueryStringParameter("lock_id", mKey.getLockerId());

        NetworkUtils.requestUrl(url, params, new NetworkUtils.NetworkCallback() {

            @Override
            public void onSucc(String result) {
                dismissProgressDialog();
                Response response = new Response(result);
                String rtlCode = response.getReturnCode();
                // Only return code "HH0000", compared ignoring case, counts as success. Any other
                // code records no keys for the visibility check but leaves the adapters' contents
                // as they were.
                if ("HH0000".equalsIgnoreCase(rtlCode)) {


                    try {
                        JSONObject data = response.getDatas();
                        if (data != null) {
                            JSONArray keyList = data.getJSONArray("data");
                            final ArrayList<Key> keys = Key.parse(keyList);
                            // keysize becomes 1 only for more than one key. A list holding a
                            // single key stores 0, and if doorsize is also 0, visible then shows
                            // the add-member prompt.
                            if (keys.size() > 1) {
                                PreferenceUtils.setInt("keysize", 1);
                                visible();
                            } else {
                                PreferenceUtils.setInt("keysize", 0);
                                visible();
                            }
                            // Both adapters are cleared and refilled with the same parsed list
                            // inside a Runnable passed to postDelayed with zero delay, after the
                            // flag and visibility are already updated.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    lockerMemeberListAdapter.clear();
                                    lockerMemeberListAdapter.addKeys(keys);
                                    lockerMemeberListAdapter.notifyDataSetChanged();
                                    mListManagerAdpter.clear();
                                    mListManagerAdpter.addKeys(keys);
                                    mListManagerAdpter.notifyDataSetChanged();
                                }
                            }, 0);
                        } else {
                            // A success response without a data object is treated as no keys; the
                            // adapters keep their previous rows.
                            ArrayList<Key> keys = new ArrayList<Key>();
                            PreferenceUtils.setInt("keysize", 0);
                            visible();
                        }
                    } catch (Exception e) {
                        // A failure while parsing is only printed. If it happens before setInt,
                        // keysize keeps its previous value and visible is not called.
                        e.printStackTrace();
                    }
                } else {
                    final ArrayList<Key> keys = new ArrayList<Key>();
                    PreferenceUtils.setInt("keysize", 0);
                    visible();
                    dismissProgressDialog();
                }


            }

            @Override
            public void onfailed(String msg) {
                // On a network failure only the dialog is closed; lists, flags and visibility stay
                // as they were.
                dismissProgressDialog();
            }
        });
    }


    private void getDoorList() {

        String url = Urls.DOOR_GET_LIST;
        RequestParams params = new RequestParams();
        // Doors are requested for the same lock as the key list in initList.
        params.addQueryStringParameter("lock_id", mKey.getLockerId());
        NetworkUtils.requestUrl(url, params, new NetworkUtils.NetworkCallback() {

            @Override
            public void onSucc(String result) {
                dismissProgressDialog();
                Response response = new Response(result);
                String rtlCode = response.getReturnCode();
                if ("HH0000".equalsIgnoreCase(rtlCode)) {
                    try {
                        JSONObject data = response.getDatas();
                        if (data != null) {
                            JSONArray keyList = data.getJSONArray("data");
                            final ArrayList<DoorList> keys = DoorList.parse(keyList);
                            // commensize stores the exact door count, unlike doorsize, which is
                            // only a 0 or 1 flag.
                            PreferenceUtils.setInt("commensize", keys.size());
                            // "doorsize" is 1 when at least one door is returned. An empty but
                            // present list resets it to 0.
                            if (keys.size() > 0) {
                                PreferenceUtils.setInt("doorsize", 1);
                                visible();
                            } else {
                                PreferenceUtils.setInt("doorsize", 0);
                                visible();
                            }
                            // Only the door adapter is refilled; the key adapters are not touched
                            // by this load.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    mLockerDoorListAdapter.clear();
                                    mLockerDoorListAdapter.addKeys(keys);
                                    mLockerDoorListAdapter.notifyDataSetChanged();
                                }
                            }, 0);
                        } else {
                            ArrayList<DoorList> keys = new ArrayList<DoorList>();
                            PreferenceUtils.setInt("doorsize", 0);
                            visible();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // As in initList, a non-success code sets doorsize to 0 and keeps the door
                    // adapter's old rows.
                    ArrayList<DoorList> keys = new ArrayList<DoorList>();
                    PreferenceUtils.setInt("doorsize", 0);

                    dismissProgressDialog();
                    visible();
                }
            }

            @Override
            public void onfailed(String msg) {
                dismissProgressDialog();
            }
        });
    }




    //===============================
    //第3步：找Activity返回
    //===============================

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.d("requestCode:" + requestCode);
        LogUtils.d("resultCode:" + resultCode);

        // Results without an Intent are ignored, and resultCode is never checked, so any returned
        // Intent leads to a removal.
        if (data != null) {
            LogUtils.d("data:" + data.getStringExtra("mDoorId"));
            LogUtils.d("data:" + data.getStringExtra("keyId"));

            if (requestCode == REQUESTCODE) {
                // The door is removed locally at once and then the whole list is fetched again,
                // which replaces it with the server's copy.
                mLockerDoorListAdapter.removeItem(data.getStringExtra("mDoorId"));
                mLockerDoorListAdapter.notifyDataSetChanged();
                getDoorList();
            } else if (requestCode == REQUESTCODETHREE) {
                // Member removal is local only; this branch sends no request, and the manager list
                // keeps its copy of the key.
                lockerMemeberListAdapter.removeItem(data.getStringExtra("keyId"));
                lockerMemeberListAdapter.notifyDataSetChanged();
            } else if (requestCode == REQUESTCODETWO) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {


                    }
                }, 50);

            }
        }
    }

    /**
     * Both flags are read from preferences, so each loader's call sees the other loader's last
     * stored value, which can come from an earlier load or another lock until that loader
     * finishes.
     */
    public void visible() {
        int size = PreferenceUtils.getInt("keysize", 0);
        int doorSize = PreferenceUtils.getInt("doorsize", 0);
        // Either flag above 0 shows the list container. For example keysize 0 with doorsize 1
        // hides the prompt, while 0 and 0 shows the prompt and hides the lists.
        if (size > 0 || doorSize > 0) {
            mAddmemeber.setVisibility(View.GONE);
            mMemeberListll.setVisibility(View.VISIBLE);
        } else {
            mAddmemeber.setVisibility(View.VISIBLE);
            mMemeberListll.setVisibility(View.GONE);
        }
    }
}
