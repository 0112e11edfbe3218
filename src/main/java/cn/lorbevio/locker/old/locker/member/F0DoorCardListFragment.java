/*
 * Shows the door cards of one lock key in a pull-to-refresh list and opens the add-card screen.
 * The list is loaded from DOOR_GET_LIST into mDoorCardListData, which the adapter displays.
 * displayLayout then picks the empty view and add button by user type. Pull-to-refresh and returns
 * from the add and edit screens reload the list. All of this needs a key resolved from the
 * PARAM_KEY_ID argument; without one, no views are set up and no request is sent.
 */
package cn.lorbevio.locker.old.locker.member;

import org.xutils.http.RequestParams;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.old.bean.DoorCardBean;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.old.locker.OldBaseFragment;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.old.network.https.HttpCallback;
import cn.lorbevio.locker.old.network.https.NetworkHttps;
import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.locker.widget.SafeClickListener;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 门卡列表
 */
public class F0DoorCardListFragment extends OldBaseFragment {

    /**
     * Request codes for the add-card screen and the edit screen, matched in onActivityResult.
     */
    public final static int REQUEST_CODE_ADD_DOOR_CARD = 10;
    public final static int REQUEST_CODE_EDIT_DOOR_CARD = 11;

    private View mRootView;
    private Fragment mContext;
    private LinearLayout mNoCardOwnerLayout, mNoCardNormalLayout, mCardListLayout, mAddCardTV;
    private ImageView mAddCardImg;
    private PullToRefreshListView mDoorCardListView;
    private DoorCardAdapter mDoorCardAdapter;
    private String mKeyId;
    private Key mKey;
    private int mUserType;
    private ArrayList<DoorCardBean> mDoorCardListData = new ArrayList<>();
    /**
     * Set to true when the list request succeeds. The refresh listener checks it to decide whether
     * to stop the refresh animation.
     */
    private boolean mCompleteRefresh = false;

    /**
     * Results without data are ignored. The add screen returns data only on success, so a failed
     * or cancelled add causes no reload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (null != data) {
            switch (requestCode) {
                case REQUEST_CODE_ADD_DOOR_CARD: // 添加门卡回来, 刷新列表, 并更新UI
                    getDoorCardList();
                    break;
                case REQUEST_CODE_EDIT_DOOR_CARD:
                    if (resultCode == Activity.RESULT_OK) {
                        int action = data.getIntExtra("ACTION_SAVE_DOOR_CARD_NAME", -1);
                        // Action 10 is a rename: the new name is set on the adapter item at
                        // DOOR_CARD_POSITION (default 0) before the list is fetched again. Action
                        // 20 removes the returned card from the adapter.
                        if (action == 10) {
                            String name = data.getStringExtra("NAME");
                            int position = data.getIntExtra("DOOR_CARD_POSITION", 0);
                            DoorCardBean temp = (DoorCardBean) mDoorCardAdapter.getItem(position);
                            temp.setName(name);
                            getDoorCardList();
                            displayLayout();
                        } else if (action == 20) {
                            DoorCardBean card = (DoorCardBean) data.getSerializableExtra("DOOR_CARD");
                            mDoorCardAdapter.remove(card);
                        }
                        getDoorCardList();
                        displayLayout();
                    }
                    break;
            }
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The root view is inflated once and reused, so later onCreateView calls return it without
        // re-reading arguments or fetching again.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.f0_activity_door_cards, null);
            mContext = this;
            Bundle bundle = getArguments();
            if (bundle != null) {
                mKeyId = bundle.getString("PARAM_KEY_ID");
            }
            if (mKeyId != null) {
                mKey = KeyManager.getInstance().getKeyById(mKeyId);
            }
            if (mKey != null) {
                mUserType = mKey.getType();
                initData();
                initView();
            }

        }
        return mRootView;
    }

    /**
     * 初始化数据
     */
    private void initData() {
        getDoorCardList();
    }

    /**
     * 初始化View
     */
    private void initView() {
        mNoCardOwnerLayout = (LinearLayout) mRootView.findViewById(R.id.ll_no_card_owner);
        mNoCardNormalLayout = (LinearLayout) mRootView.findViewById(R.id.ll_no_card_normal);
        mCardListLayout = (LinearLayout) mRootView.findViewById(R.id.no_card_lv);
        mAddCardImg = (ImageView) mRootView.findViewById(R.id.btn_add_card);
        mAddCardTV = (LinearLayout) mRootView.findViewById(R.id.layout_add_card);
        mAddCardImg.setBackgroundResource(R.drawable.f0_btn_background);
        mAddCardTV.setBackgroundResource(R.drawable.f0_btn_background);
        mAddCardImg.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {
                goToAddDoorCard();
            }
        });
        mAddCardTV.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {
                goToAddDoorCard();
            }
        });
        mDoorCardListView = (PullToRefreshListView) mRootView.findViewById(R.id.lv_door_card);
        ILoadingLayout mLoadingLayoutProxy = mDoorCardListView
                .getLoadingLayoutProxy();
        if (getActivity() != null){
            mLoadingLayoutProxy.setTextTypeface(PlatformUtils.getFont(getActivity()));
        }
        int mDefaultLoadingDrawableID;
        mDefaultLoadingDrawableID = R.drawable.f0_default_ptr_drawable;
        mLoadingLayoutProxy.setLoadingDrawable(getResources()
                .getDrawable(mDefaultLoadingDrawableID));
        // The adapter gets the same list object that getDoorCardList clears and refills, and
        // displayLayout passes it again through reset.
        mDoorCardAdapter = new DoorCardAdapter(mContext.getActivity(), mDoorCardListData, mKey);
        mDoorCardListView.setAdapter(mDoorCardAdapter);
        mDoorCardListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Cleared before the fetch. If no response has arrived within 500 ms, nothing here
                // calls onRefreshComplete() again.
                mCompleteRefresh = false;
                initData();
                mDoorCardListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mCompleteRefresh) {
                            mDoorCardListView.onRefreshComplete();
                        }
                    }
                }, 500);
            }
        });
        displayLayout();
    }

    /**
     * 根据权限,显示不同界面
     */
    private void displayLayout() {
        mDoorCardAdapter.reset(mDoorCardListData);
        mDoorCardAdapter.notifyDataSetChanged();
        // Type 1 uses the owner empty view and shows the add strip only when at least one card
        // exists. Every other type gets the normal empty view and never the add strip.
        if (mUserType == 1) {
            mDoorCardListView.setEmptyView(mNoCardOwnerLayout);
            mAddCardTV.setVisibility(mDoorCardListData.size() > 0 ? View.VISIBLE : View.GONE);
        } else {
            mDoorCardListView.setEmptyView(mNoCardNormalLayout);
            mAddCardTV.setVisibility(View.GONE);
        }
    }

    /**
     * 获取门卡列表
     */
    private void getDoorCardList() {
        // Posts the lock id and fills mDoorCardListData from the response.
        RequestParams params = new RequestParams(Urls.DOOR_GET_LIST);
        params.addQueryStringParameter("lock_id", mKey.getLockerId());
        NetworkHttps.postHttpRequest(params, new HttpCallback() {
            @Override
            public void onFinished(String result) {
                showDialog(getString(R.string.network_error));
            }

            @Override
            public void onSuccess(String result) {
                mCompleteRefresh = true;
                Response response = null;
                List<DoorCardBean> pwds = null;

                response = new Response(result);
                String returnCode = response.getReturnCode();
                // On HH0000 the whole response is parsed as DoorCardBean, and its data list
                // replaces the current cards; a null or empty list leaves the list empty.
                if ("HH0000".equals(returnCode)) {
                    DoorCardBean temp = JSON.parseObject(result, DoorCardBean.class);
                    pwds = temp.getData();
                    mDoorCardListData.clear();
                    if (pwds != null && pwds.size() > 0) {
                        mDoorCardListData.addAll(pwds);
                    }
                } else if ("U08049".equalsIgnoreCase(returnCode)) {
                    mDoorCardListData.clear();
                } else {
                    showDialog(response.getErrorMsg());
                }
                displayLayout();
                mDoorCardListView.onRefreshComplete();
            }
        });
    }

    /**
     * 去往添加门卡页面
     */
    private void goToAddDoorCard() {
        // The key id goes under PARAM_KEY_ID, which the add screen uses to find the same key. The
        // result comes back to this fragment's onActivityResult under REQUEST_CODE_ADD_DOOR_CARD.
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_KEY_ID", mKey.getKeyId());
        PlatformUtils.startActivityForResult(mContext.getActivity(), F0AddDoorCardActivity.class, bundle, REQUEST_CODE_ADD_DOOR_CARD);
    }
}
