/*
 * Shows the door cards of one lock and lets the lock's owner add more. The list is fetched from
 * the server when the screen is created, on pull-to-refresh, and whenever F1sAddDoorCardActivity
 * returns RESULT_OK. The adapter shares cardList with this activity, so each load rewrites that
 * list in place and notifies the adapter. The add button is shown only for owner keys and refuses
 * to open the add screen once 10 cards are listed.
 */
package cn.lorbevio.locker.f1s.doorcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.DialogBuilder2;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.old.bean.DoorCardBean;
import cn.lorbevio.locker.inputs.PullRefreshHelper;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.widget.SafeClickListener;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.xutils.http.RequestParams;

/**
 * 门卡列表
 */
public class F1sDoorCardListActivity extends BaseActivity {

    private String keyId;
    private int keyType;
    private Key key;
    private PullToRefreshListView listView;
    private LinearLayout addCardLayout;
    private ArrayList<DoorCardBean> cardList;
    private View emptyView;
    private DoorCardAdapter cardAdapter;
    private Context context;

    private void openAddCardActivity() {
        Bundle extra = new Bundle();
        extra.putString("PARAM_KEY_ID", key.getKeyId());
        // Request code 10; onActivityResult does not check it and reloads on any RESULT_OK.
        ActivityUtils.startActivityForResult(this, F1sAddDoorCardActivity.class, extra, 10);
    }

    /**
     * On HH0000 the whole response is parsed as a DoorCardBean and its data list replaces
     * cardList. Code U08049 clears the list, and any other code shows the server message and
     * returns before the adapter update, so the old rows stay.
     */
    private void loadDoorCardList() {
        String url = ApiUrls.DOOR_CARD_LIST;
        RequestParams params = new RequestParams(url);

        params.addBodyParameter("lock_id", key.getLockerId());

        HttpClient.post(params, new HttpCallback() {
            @Override
            public void onFinished(String s) {
                // Both callbacks stop the pull-to-refresh indicator first, so it never stays
                // spinning whatever the outcome.
                listView.onRefreshComplete();
                showDialog(getString(R.string.key_detail_name_error_network_exception));
            }

            @Override
            public void onSuccess(String responseJson) {
                listView.onRefreshComplete();

                ApiResponse response = new ApiResponse(responseJson);
                String result = response.getCode();

                if ("HH0000".equals(result)) {
                    DoorCardBean cardInfo = JSON.parseObject(responseJson, DoorCardBean.class);

                    List<DoorCardBean> addCardData = cardInfo.getData();

                    // Cleared before adding so a reload replaces the rows instead of appending
                    // duplicates; a null or empty data list leaves the list empty.
                    cardList.clear();

                    if (addCardData != null && addCardData.size() > 0) {
                        cardList.addAll(addCardData);
                    }
                } else if ("U08049".equalsIgnoreCase(result)) {
                    cardList.clear();
                } else {
                    showDialog(response.getMessage());
                    return;
                }
                cardAdapter.setData(cardList);
                cardAdapter.notifyDataSetChanged();

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            loadDoorCardList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_door_card_list_f1s);
        setTitle(R.string.f1s_door_card_manager_title);
        context = this;
        // Without a key resolved from "PARAM_KEY_ID", initViews is skipped and no list is loaded.
        Bundle bundle = getExtra();
        if (bundle != null) {
            keyId = bundle.getString("PARAM_KEY_ID");
        }
        if (!TextUtils.isEmpty(keyId)) {
            key = KeyManager.getInstance().getKeyById(keyId);
        }
        if (key != null) {
            keyType = key.getType();
            initViews();
        }
    }

    public void initViews() {
        if (cardList == null) {
            cardList = new ArrayList<>();
        }

        emptyView = findViewById(R.id.ll_no_card);

        addCardLayout = (LinearLayout) findViewById(R.id.ll_f1s_list_add_card);
        addCardLayout.setBackgroundResource(R.drawable.button_selector);

        View v = LayoutInflater.from(this).inflate(R.layout.top_divider_layout, null);

        listView = (PullToRefreshListView) findViewById(R.id.lv_f1s_card_list);
        // The empty view appears whenever the adapter has no rows, including after a U08049 reply.
        listView.setEmptyView(emptyView);
        listView.getRefreshableView().addHeaderView(v);
        PullRefreshHelper.setup(context, listView);

        // The adapter is built on the same cardList instance that loadDoorCardList clears and
        // refills.
        cardAdapter = new DoorCardAdapter(context, cardList, key);

        //首次进来 - 请求查询接口
        loadDoorCardList();

        //往上刷新 -查询全部数据
        listView.setAdapter(cardAdapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadDoorCardList();
            }
        });

        addCardLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View view) {
                // The cap uses the adapter's count, so the header divider is not counted: with 10
                // cards listed, the full dialog appears instead of the add screen.
                if (cardAdapter.getCount() >= 10) {
                    DialogBuilder2.showDialog(F1sDoorCardListActivity.this,
                            getString(R.string.f1s_door_card_full_dialog),
                            null, getString(R.string.i_know), null);
                } else {
                    openAddCardActivity();
                }
            }
        });
        // Only owner keys (Key.TYPE_OWNER) see the add button; for any other type it is GONE, so
        // it takes no space.
        addCardLayout.setVisibility(keyType == Key.TYPE_OWNER ? View.VISIBLE : View.GONE);
    }
}
