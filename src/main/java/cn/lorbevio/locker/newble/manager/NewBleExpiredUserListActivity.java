/*
 * Shows the members whose authorisation on one lock has expired, and lets the user clear all of
 * them in one request. onCreate looks up the key named by the "PARAM_KEY_ID" extra. Only when that
 * key exists does it wire the views and load the list. Pull-to-refresh repeats the same list
 * request, which refills the one list shared with the adapter. The delete image and the delete
 * text both open a confirmation dialog that leads to doClearOutUser. Its success dialog, once
 * dismissed, sets NewBleUserFragment.isRefreshOutData and closes the screen.
 */
package cn.lorbevio.locker.newble.manager;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.util.DialogBuilder;
import cn.lorbevio.base.utils.DialogUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

import com.afollestad.materialdialogs.DialogAction;
import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.http.RequestParams;

import java.util.ArrayList;

public class NewBleExpiredUserListActivity extends BaseActivity{

    /**
     * Created once in init and handed to the adapter; each successful load clears and refills this
     * same instance rather than replacing it.
     */
    ArrayList<AuthMemberBean> mAuthList;

    View mDeleteImage;
    private View mDeleteText;
    PullToRefreshListView mListView;
    AuthMemberListAdapter mAdapter;

    private Key mKey;
    private String mKeyId;
    private String mLockId;

    private View.OnClickListener mSubmitClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            StatisticUtil.onEvent(AnalyticsEvents.CLEAR_EXPIRED_USER, null);

            // Only the image is made unclickable, and only for 500 ms, so a quick second tap on it
            // cannot open a second confirmation dialog.
            mDeleteImage.setClickable(false);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDeleteImage.setClickable(true);
                }
            }, 500);

            DialogBuilder builder = new DialogBuilder(NewBleExpiredUserListActivity.this);
            builder.setContent(getString(R.string.confirm_clear_expired_user));
            builder.setPositiveText(R.string.ok);
            builder.setNegativeText(R.string.cancel);
            builder.setOnPositiveClick(new DialogUtils.ButtonCallback() {
                @Override
                public boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction materialDialog) {
                    doClearOutUser();
                    return true;
                }
            });
            builder.show();
        }

    };

    PullToRefreshBase.OnRefreshListener refreshListener = new PullToRefreshBase.OnRefreshListener() {
        @Override
        public void onRefresh(PullToRefreshBase refreshView) {
            getOutDateUserData();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getExtra();
        // With no extras or an empty key id, mKey stays null.
        if (bundle != null){
            mKeyId = bundle.getString("PARAM_KEY_ID");
            if (!StringUtils.isEmpty(mKeyId)){
                mKey = KeyManager.getInstance().getKey(mKeyId);
            }
        }


        setContentView(R.layout.activity_outdate_user);
        setTitle(this.getString(R.string.auth_expired_user));

        // Without a key, init and the first load are skipped, so no listeners are attached and the
        // list is never created.
        if (mKey != null){
            mLockId = mKey.getLockerId();
            init();

            getOutDateUserData();
        }
    }

    private void init() {
        // Keeps an existing list, so the adapter always gets the instance the callbacks refill.
        if (mAuthList == null) {
            mAuthList = new ArrayList<AuthMemberBean>();
        }
        mDeleteImage = findViewById(R.id.nbf_delete_btn_small);
        mDeleteText = findViewById(R.id.nbf_delete_text);
        mListView = (PullToRefreshListView) findViewById(R.id.nbf_out_date_list);
        mListView.setOnRefreshListener(refreshListener);

        mAdapter = new AuthMemberListAdapter(this, mAuthList);
        mAdapter.setOutDate(true);

        mListView.setAdapter(mAdapter);
        mDeleteImage.setOnClickListener(mSubmitClickListener);
        mDeleteText.setOnClickListener(mSubmitClickListener);
    }

    /**
     * Posts the lock id with expired_flag "Y" to the member-list endpoint. The refresh indicator
     * is stopped on both success and failure, so a pull never leaves it spinning.
     */
    final void getOutDateUserData(){
        final String url = ApiUrls.AUTH_MEMBER_LIST;
        RequestParams params = new RequestParams();
        params.addBodyParameter("lock_id", mLockId);
        params.addBodyParameter("expired_flag", "Y");

        ApiClient.request(url, params, new ResponseCallback() {
            @Override
            public void onSucc(String response) {
                mListView.onRefreshComplete();
                ApiResponse parser = new ApiResponse(response);
                // Only a code equal to "HH0000", ignoring case, updates the list; any other code
                // shows the server's message in a dialog.
                if ("HH0000".equalsIgnoreCase(parser.getCode())) {
                    AuthMemberBean bean = JSON.parseObject(response, AuthMemberBean.class);
                    // A missing body or null data leaves the previous rows on screen.
                    if (bean != null && bean.getData() != null) {
                        mAuthList.clear();
                        mAuthList.addAll(bean.getData());
                        mAdapter.resetNodeList(mAuthList);
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    LogUtils.d("GLF error msg = " + parser.getMessage());
                    showDialog(parser.getMessage());
                }
            }

            @Override
            public void onfailed(String response) {
                mListView.onRefreshComplete();
                showDialog(getString(R.string.wifi_exception));
            }
        });
    }

    /**
     * Shows a progress dialog first; mDistributeCallback dismisses it on every outcome.
     */
    final void doClearOutUser(){
        showProgressDialogIntederminate(false);
        final String url = ApiUrls.CLEAR_EXPIRED_USERS;
        RequestParams params = new RequestParams();
        params.addBodyParameter("lock_id", mLockId);

        ApiClient.request(url, params, mDistributeCallback);
    }

    private ResponseCallback mDistributeCallback = new ResponseCallback() {

        @Override
        public void onSucc(String str) {
            dismissProgressDialog();

            ApiResponse parser = new ApiResponse(str);
            if ("HH0000".equalsIgnoreCase(parser.getCode())) {
                // The refresh flag is set inside the dismiss listener, right before finish, so it
                // is raised only after the user closes the success dialog.
                showDialog(getString(R.string.clear_expired_user_success)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        NewBleUserFragment.isRefreshOutData = true;
                        finish();
                    }
                });
            } else {
                dismissProgressDialog();
                showDialog(parser.getMessage());
            }
        }

        @Override
        public void onfailed(String str) {
            dismissProgressDialog();
            showDialog(getString(R.string.wifi_exception));
        }
    };
}
