/*
 * Lists a lock's expired members and lets the user remove all of them with one server call.
 * onCreate looks up the Key for PARAM_KEY_ID through KeyManager, and only if it is found does it
 * set the lock id, build the list and load it. Without a key the screen stays empty and has no
 * listeners. getOutDateUserData asks LIST_KEY for entries with expired_flag Y and refills the list
 * the adapter shows. The delete icon and text open a confirm dialog whose OK calls doClearOutUser.
 * After a successful clear it sets NewBleMemberManagerActivity.isRefreshOutData before finishing,
 * so that screen repeats its expired-member check when it resumes.
 */
package cn.lorbevio.locker.old.locker.member;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.old.locker.OldBaseActivity;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.old.network.https.HttpCallback;
import cn.lorbevio.locker.old.network.https.NetworkHttps;
import cn.lorbevio.base.utils.DialogUtils;
import cn.lorbevio.locker.old.utils.PullToRefreshUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.locker.utils.StatisticsUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.utils.log.Logger;

import com.afollestad.materialdialogs.DialogAction;
import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.xutils.http.RequestParams;

public class NewBleExpiredUserListActivity extends OldBaseActivity {
    private PullToRefreshListView mListView;
    private AuthMemberListAdapter mAdapter;
    private String mLockId;
    private String mKeyId;
    private Key mKey;
    private View mDeleteImage;
    private View mDeleteText;
    /**
     * One list instance shared with the adapter; loads clear and refill it rather than replacing
     * it.
     */
    private ArrayList<AuthMemberBean> mAuthList;

    /**
     * Clears by lock id alone, with no member ids, so every expired entry for the lock is
     * affected; mDistributeCallback handles the result.
     */
    private void doClearOutUser() {
        String url = Urls.LOCK_CLEAR;
        showProgressDialogIntederminate(false);
        RequestParams params = new RequestParams(url);
        params.addQueryStringParameter("lock_id", mLockId);
        NetworkHttps.postHttpRequest(params, mDistributeCallback);
    }

    /**
     * Loads on open and again on every pull-to-refresh. onFinished only ends the refresh here, so a
     * failed load shows no dialog.
     */
    private void getOutDateUserData() {
        String url = Urls.LIST_KEY;
        RequestParams params = new RequestParams(url);
        params.addQueryStringParameter("lock_id", mLockId);
        params.addQueryStringParameter("expired_flag","Y");
        NetworkHttps.postHttpRequest(params, new HttpCallback() {
            @Override
            public void onFinished(String body) {
                // The refresh indicator is stopped here as well as in onSuccess, so it stops
                // spinning even when no data arrives.
                mListView.onRefreshComplete();
            }

            @Override
            public void onSuccess(String body) {
                mListView.onRefreshComplete();
                Response response = new Response(body);
                String errorCode = response.getReturnCode();
                if ("HH0000".equalsIgnoreCase(errorCode)) {
                    AuthMemberBean authArray = JSON.parseObject(body, AuthMemberBean.class);
                    // If parsing gives null or no data array, the list currently shown is kept
                    // unchanged.
                    if (authArray != null && authArray.getData() != null) {
                        // Clearing and refilling keeps the same object the adapter was built with,
                        // so the adapter's list stays in sync.
                        mAuthList.clear();
                        mAuthList.addAll(authArray.getData());
                        mAdapter.resetNodeList(mAuthList);
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    // Server errors are both logged and shown, unlike a failed request, which
                    // shows nothing.
                    Logger.error("GLF error msg = " + response.getErrorMsg());
                    showDialog(response.getErrorMsg());
                }
            }
        });
    }

    PullToRefreshBase.OnRefreshListener refreshListener = new PullToRefreshBase.OnRefreshListener() {
        @Override
        public void onRefresh(PullToRefreshBase refreshView) {
            getOutDateUserData();
        }
    };

    private void init() {
        // Reuses an existing list so the adapter and later loads work on one instance.
        if (null == mAuthList) {
            mAuthList = new ArrayList<AuthMemberBean>();
        }
        mDeleteImage = findViewById(R.id.delete_image);
        mDeleteText = findViewById(R.id.delete_text);
        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        PullToRefreshUtils.setTextLoadingStyle(this, mListView);
        mListView.setOnRefreshListener(refreshListener);
        mAdapter = new AuthMemberListAdapter(this, mAuthList);
        mAdapter.setOutDate(true);
        mListView.setAdapter(mAdapter);
        mDeleteImage.setOnClickListener(mSubmitClickListener);
        mDeleteText.setOnClickListener(mSubmitClickListener);

    }

    private View.OnClickListener mSubmitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            StatisticUtil.onEvent(StatisticsUtils.click_ble_clear_outdate_user, null);
            // Only the image is disabled, for 500 ms, to absorb rapid repeat taps; the text view's
            // clickability is not changed.
            mDeleteImage.setClickable(false);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDeleteImage.setClickable(true);
                }
            }, 500);

            DialogUtils dialog = new DialogUtils(NewBleExpiredUserListActivity.this);
            dialog.content(getString(R.string.clear_out_of_date_tx));
            dialog.positiveText(R.string.ok);
            dialog.negativeText(R.string.cancel);
            // Only the positive button starts the clear; cancel just closes the dialog.
            dialog.onPositive(new DialogUtils.ButtonCallback() {

                @Override
                public boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction which) {
                    doClearOutUser();
                    return true;
                }
            });
            dialog.show();
        }
    };

    private HttpCallback mDistributeCallback = new HttpCallback() {
        @Override
        public void onFinished(String body) {
            // Whenever this callback is invoked, the progress dialog is closed and the
            // delete-failed message is shown.
            dismissProgressDialog();
            showDialog(getString(R.string.delete_outdate_failed));
        }

        @Override
        public void onSuccess(String body) {
            dismissProgressDialog();
            Response response = new Response(body);
            String errorCode = response.getReturnCode();
            if ("HH0000".equalsIgnoreCase(errorCode)) {
                // The flag is set only on dismissal of the success message, just before finishing,
                // so the manager screen reloads when it resumes.
                showDialog(getString(R.string.delete_outdate_success)).setOnDismissListener(new DialogInterface.OnDismissListener() {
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle exras = getExtra();
        if (exras != null) {
            mKeyId = exras.getString("PARAM_KEY_ID");
            // Only a non-empty id is looked up; otherwise mKey stays null and setup below is
            // skipped.
            if (!StringUtils.isEmpty(mKeyId)) {
                mKey = KeyManager.getInstance().getKeyById(mKeyId);
            }
        }
        setContentView(R.layout.activity_new_ble_expired_user_list);
        setTitle(getString(R.string.out_of_date_member));
        // The lock id must be set before init and the first load, since the request sends it.
        if (mKey != null) {
            mLockId = mKey.getLockerId();
            init();
            getOutDateUserData();
        }

    }
}
