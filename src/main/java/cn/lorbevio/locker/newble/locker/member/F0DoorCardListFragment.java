/*
 * Shows a lock's door cards in a pull-to-refresh list loaded from the server, with add controls
 * for key type 1 and a refresh after the add or edit screens return. onCreateView resolves the key
 * from the arguments once, then calls initData before initView. The request therefore starts
 * before initView builds the list view and adapter that its reply handler uses. mDoorCardListData
 * is one list shared with the adapter; it is cleared and refilled in place on every load.
 */
package cn.lorbevio.locker.newble.locker.member;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.lorbevio.base.BaseFragment;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.old.bean.DoorCardBean;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.widget.SafeClickListener;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.xutils.http.RequestParams;

public class F0DoorCardListFragment extends BaseFragment {

    /**
     * Request codes that onActivityResult uses to tell add results from edit results.
     */
    public static final int       REQUEST_CODE_ADD_DOOR_CARD  = 10;
    public static final int       REQUEST_CODE_EDIT_DOOR_CARD = 11;
    private             LinearLayout mNoCardNormalLayout;
    /**
     * Set by the reply handler and cleared at each pull, so the 500 ms check after a pull knows
     * whether a reply has already come.
     */
    private             boolean                 mCompleteRefresh              = false;
    private             PullToRefreshListView   mDoorCardListView;
    private             ArrayList<DoorCardBean> mDoorCardListData              = new ArrayList<>();
    private             LinearLayout            mNoCardOwnerLayout;
    private             LinearLayout            mCardListLayout;
    private             DoorCardAdapter         mDoorCardAdapter;
    private             View                    mRootView;
    private             ImageView               mAddCardImg;
    private             LinearLayout            mAddCardTV;
    private             Fragment                mContext;
    private             String                  mKeyId;
    private             Key                     mKey;
    /**
     * Copied from the key's type; the value 1 selects the owner empty view and shows the add row.
     */
    private             int                     mUserType;

    /**
     * Pushes the shared list into the adapter and picks the empty view. For an owner with 3 cards
     * the add row is visible; with 0 cards it is hidden and the owner empty view shows. For any
     * other type the add row is always hidden.
     */
    private void displayLayout() {
        mDoorCardAdapter.reset(mDoorCardListData);
        mDoorCardAdapter.notifyDataSetChanged();

        if (mUserType == 1) {
            mDoorCardListView.setEmptyView(mNoCardOwnerLayout);
            mAddCardTV.setVisibility(0 < mDoorCardListData.size() ? View.VISIBLE : View.GONE);
        } else {
            mDoorCardListView.setEmptyView(mNoCardNormalLayout);
            mAddCardTV.setVisibility(View.GONE);
        }
    }

    /**
     * HH0000 replaces the list with the reply's data; U08049 empties it; any other code shows the
     * server message and keeps the old list. All three paths redraw and end the refresh animation.
     */
    private void getDoorCardList() {
        String url = ApiUrls.DOOR_CARD_LIST;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", mKey.getLockerId());

        HttpClient.request(params, new HttpCallback() {
            @Override
            public void onSuccess(String responseBody) {
                mCompleteRefresh = true;

                ApiResponse apiResponse = new ApiResponse(responseBody);
                String code = apiResponse.getCode();

                if ("HH0000".equals(code)) {
                    // The whole body is parsed as a DoorCardBean, and its data array holds the
                    // individual cards.
                    DoorCardBean data = JSON.parseObject(responseBody, DoorCardBean.class);
                    List<DoorCardBean> doorCardList = data.getData();

                    mDoorCardListData.clear();
                    // A null or empty data array leaves the list empty after the clear above.
                    if (doorCardList != null && doorCardList.size() > 0) {
                        mDoorCardListData.addAll(doorCardList);
                    }
                } else if ("U08049".equalsIgnoreCase(code)) {
                    mDoorCardListData.clear();
                } else {
                    showDialog(apiResponse.getMessage());
                }
                displayLayout();
                mDoorCardListView.onRefreshComplete();

            }

            @Override
            public void onFinished(String result) {
                showDialog(getString(R.string.key_detail_name_error_network_exception));
            }
        });
    }

    /**
     * Passes the key id as PARAM_KEY_ID, the name F0AddDoorCardActivity looks up; request code 10
     * routes the result back to the add branch.
     */
    private void goToAddDoorCard() {
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_KEY_ID", mKey.getKeyId());
        ActivityUtils.startActivityForResult(mContext.getActivity(), F0AddDoorCardActivity
                .class, bundle, REQUEST_CODE_ADD_DOOR_CARD);
    }

    private void initData() {
        getDoorCardList();
    }

    private void initView() {

        mNoCardOwnerLayout = (LinearLayout) mRootView.findViewById(R.id.ll_no_card_owner);
        mNoCardNormalLayout = (LinearLayout) mRootView.findViewById(R.id.ll_no_card_normal);
        mCardListLayout = (LinearLayout) mRootView.findViewById(R.id.ll_card_list);

        mAddCardImg = (ImageView) mRootView.findViewById(R.id.img_add_card);
        mAddCardTV = (LinearLayout) mRootView.findViewById(R.id.ll_list_add_card);

        mAddCardImg.setBackgroundResource(R.drawable.button_selector);
        mAddCardTV.setBackgroundResource(R.drawable.button_selector);

        // The image and the list row both open the same add screen.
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

        mDoorCardListView = (PullToRefreshListView) mRootView.findViewById(R.id.lv_f0_card_list);
        ILoadingLayout loadingLayout = mDoorCardListView.getLoadingLayoutProxy();
        loadingLayout.setTextTypeface(ActivityUtils.getTypeface(getActivity()));
        loadingLayout.setLoadingDrawable(getResources().getDrawable(R.drawable.goplus_progress_small));
        mDoorCardAdapter = new DoorCardAdapter(mContext.getActivity(), mDoorCardListData, mKey);
        mDoorCardListView.setAdapter(mDoorCardAdapter);


        // Each pull clears the flag and reloads; the delayed check ends the animation only if a
        // reply has already set the flag.
        mDoorCardListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                mCompleteRefresh = false;
                initData();
                // onRefreshComplete is called here if a reply has arrived within 500 ms of the
                // pull, and by the reply handler otherwise.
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

        // The first draw uses whatever the list holds; the reply from initData redraws it later.
        displayLayout();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result with no Intent is ignored; the add screen returns one only when the card was
        // reported successfully.
        if (data == null) {
            return;
        }
        switch (requestCode) {
            // Add results reload from the server without checking resultCode.
            case REQUEST_CODE_ADD_DOOR_CARD:

                getDoorCardList();
                break;
            case REQUEST_CODE_EDIT_DOOR_CARD: {
                int code;
                if (resultCode != mContext.getActivity().RESULT_OK) {
                    return;
                }
                code = data.getIntExtra("ACTION_SAVE_DOOR_CARD_NAME", -1);
                // Code 10 renames the card at DOOR_CARD_POSITION (default 0) in place; code 20
                // removes the returned card from the adapter; the list is then reloaded from the
                // server either way.
                if (code == 10) {
                    String newName = data.getStringExtra("NAME");
                    int cardIndex = data.getIntExtra("DOOR_CARD_POSITION", 0);
                    DoorCardBean doorCardBean = (DoorCardBean) mDoorCardAdapter.getItem(cardIndex);
                    doorCardBean.setName(newName);

                    getDoorCardList();
                    displayLayout();
                } else if (code == 20) {

                    DoorCardBean doorCardBean = (DoorCardBean) data.getSerializableExtra("DOOR_CARD");
                    mDoorCardAdapter.remove(doorCardBean);
                }

                getDoorCardList();
                displayLayout();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view is cached, so a recreated view reuses it without reloading or rewiring.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_locker_set_pwd_card_list, null);
            mContext = this;

            Bundle bundle = getArguments();
            if (bundle != null) {
                mKeyId = bundle.getString("PARAM_KEY_ID");
            }
            if (mKeyId != null) {
                mKey = KeyManager.getInstance().getKeyById(mKeyId);
            }

            // Without a key, no data is requested and no views are wired, so the inflated layout
            // is returned as is.
            if (mKey != null) {
                mUserType = mKey.getType();
                initData();
                initView();
            }
        }
        return mRootView;
    }
}
