/*
 * Lists the expired members of the lock behind a key and lets the user clear them all at once.
 * onCreate resolves the Key from PARAM_KEY_ID and, only when it exists, wires the pull-to-refresh
 * list and loads it with getOutDateUserData; pulling down repeats the same request. The delete
 * image and text open a confirmation dialog whose positive button calls doClearOutUser. A
 * successful clear sets NewBleMemberManagerActivity.isRefreshOutData before this screen finishes,
 * so that screen queries again when it resumes.
 */
package cn.lorbevio.locker.newble.locker.member;

import cn.lorbevio.locker.newble.manager.AuthMemberListAdapter;
import cn.lorbevio.locker.newble.manager.AuthMemberBean;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.DialogBuilder2;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.inputs.PullRefreshHelper;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

import com.afollestad.materialdialogs.DialogAction;
import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.xutils.http.RequestParams;

import java.util.ArrayList;

/**
 * @des 已过期用户列表
 */
public class NewBleExpiredUserListActivity extends BaseActivity {
    private String mKeyId;
    private String mLockId;
    private Key mKey;

    private PullToRefreshListView mListView;
    /**
     * The same list object is shared with the adapter. Each reload clears and refills it rather
     * than replacing it.
     */
    private ArrayList<AuthMemberBean> mAuthList;
    private AuthMemberListAdapter mAdapter;
    private View mDeleteImage, mDeleteText;

    /**
     * Every pull runs the full expired-member query again.
     */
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
        if (bundle != null) {
            mKeyId = bundle.getString("PARAM_KEY_ID");
            if (!StringUtils.isEmpty(mKeyId)) {
                mKey = KeyManager.getInstance().getKey(mKeyId);
            }
        }

        setContentView(R.layout.activity_outdate_user);
        setTitle(getString(R.string.auth_expired_user));
        // With no key, the list and buttons are never wired and the screen stays empty.
        if (mKey != null) {
            mLockId = mKey.getLockerId();
            init();
            getOutDateUserData();
        }
    }

    /**
     * 请求数据
     */
    private void getOutDateUserData() {
        String url = ApiUrls.URL_AUTH_MEMBER_LIST;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", mLockId);
        // expired_flag "Y" is also what NewBleMemberManagerActivity sends to the member-list
        // endpoint when it decides whether to show its expired-user menu item.
        params.addBodyParameter("expired_flag", "Y");
        HttpClient.request(params, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                // The refresh indicator is stopped first, so it ends even when the reply carries
                // an error code.
                mListView.onRefreshComplete();
                ApiResponse response = new ApiResponse(result);
                // HH0000 is the success return code, and the whole body is then parsed as
                // AuthMemberBean. A null bean or null data list leaves the current rows unchanged.
                if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {
                    AuthMemberBean bean = JSON.parseObject(result, AuthMemberBean.class);
                    if (bean != null && bean.getData() != null) {
                        mAuthList.clear();
                        mAuthList.addAll(bean.getData());
                        mAdapter.resetNodeList(mAuthList);
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    LogUtils.d("GLF error msg = " + response.getErrorMsg());
                    showDialog(response.getErrorMsg());
                }
            }

            @Override
            public void onFinished(String result) {
                // This callback also stops the refresh, and it shows the network-exception
                // message.
                mListView.onRefreshComplete();
                showDialog(getString(R.string.wifi_exception));
            }
        });
    }

    private void init() {
        // The list is created only once, so the adapter built below and the reload code work on
        // the same instance.
        if (mAuthList == null) {
            mAuthList = new ArrayList<AuthMemberBean>();
        }
        mDeleteImage = findViewById(R.id.nbf_delete_btn_small);
        mDeleteText = findViewById(R.id.nbf_delete_text);
        mListView = (PullToRefreshListView) findViewById(R.id.nbf_out_date_list);
        PullRefreshHelper.setup(this, mListView);
        mListView.setOnRefreshListener(refreshListener);
        mAdapter = new AuthMemberListAdapter(this, mAuthList);
        mAdapter.setOutDate(true);
        mListView.setAdapter(mAdapter);

        mDeleteImage.setOnClickListener(mSubmitClickListener);
        mDeleteText.setOnClickListener(mSubmitClickListener);
    }

    /**
     * 清除过期用户
     */
    private View.OnClickListener mSubmitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            StatisticUtil.onEvent(AnalyticsEvents.CLEAR_EXPIRED_USER, null);
            // Only the image is blocked for 500 ms against repeated taps; the text view stays
            // clickable.
            mDeleteImage.setClickable(false);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDeleteImage.setClickable(true);
                }
            }, 500L);
            DialogBuilder2 builder = new DialogBuilder2(NewBleExpiredUserListActivity.this);
            builder.setMessage(getString(R.string.confirm_clear_expired_user));
            builder.setPositiveText(R.string.ok);
            builder.setNegativeText(R.string.cancel);
            // No action is attached to the negative button; only the positive one starts the
            // clear.
            builder.setOnPositiveClickListener(new DialogBuilder2.DialogClickListener() {
                @Override
                public boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction materialDialog) {
                    doClearOutUser();
                    return true;
                }
            });

            builder.show();
        }
    };

    private void doClearOutUser() {
        // Both callbacks of mDistributeCallback dismiss this progress dialog.
        showProgressDialogIntederminate(false);
        String url = ApiUrls.URL_CLEAR_EXPIRED_USER;
        RequestParams params = new RequestParams(url);
        // Only the lock id is sent; the request lists no member ids.
        params.addBodyParameter("lock_id", mLockId);
        HttpClient.request(params, mDistributeCallback);
    }

    /**
     * 回调
     */
    private HttpCallback mDistributeCallback = new HttpCallback() {
        @Override
        public void onFinished(String result) {
            dismissProgressDialog();
            showDialog(getString(R.string.wifi_exception));
        }

        @Override
        public void onSuccess(String result) {
            dismissProgressDialog();
            ApiResponse response = new ApiResponse(result);
            if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {
                // The static flag is set in the dismiss handler, just before finish, so
                // NewBleMemberManagerActivity runs its expired-member query again in onResume and
                // can update its menu item.
                showDialog(getString(R.string.clear_expired_user_success)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        NewBleMemberManagerActivity.isRefreshOutData = true;
                        finish();
                    }
                });
            } else {
                dismissProgressDialog();
                showDialog(response.getErrorMsg());
            }
        }
    };
}
