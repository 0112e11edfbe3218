/*
 * Lists the one-time passwords of a lock whose key id comes from the intent's "extra" bundle.
 * onCreate looks up the Key and, only when it is found, sets up the views and calls getPwd;
 * onResume also calls getPwd, so a first start sends two requests. getPwd stores whether rows came
 * back in the "listSize" preference, visible() reads that value to choose between the empty view
 * and the list, and the adapter is then refilled. Both add buttons open PasswordDetailsActivity
 * with the key id and lock name.
 */
package cn.lorbevio.locker.old.locker.password;

import cn.lorbevio.locker.first.locker.password.PasswordDetailsActivity;

import cn.lorbevio.locker.first.locker.setting.PassWordHistoryItem;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.old.locker.OldBaseActivity;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.old.network.https.HttpCallback;
import cn.lorbevio.locker.old.network.https.NetworkHttps;
import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.base.utils.PreferenceUtils;

import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.xutils.http.RequestParams;

/**
 * 锁的临时密码列表
 *
 *
 */

public class LockerSetOnePasswordActivity extends OldBaseActivity {

    private PullToRefreshListView mList;
    private View mAddSubmit;//提交
    private View mAddSendEmpty;
    private View mAddList;
    private String mKeyId;
    private View mSendEmpty;
    private Key mKey;
    /**
     * Created when the activity is constructed, with the activity as its context.
     */
    LockerPasswdAdapter mLockerPasswdAdapter = new LockerPasswdAdapter(this);


    //获取临时密码
    private void getPwd() {
        final String url = Urls.once_pwd_GET_LIST;
        RequestParams mRequestParams = new RequestParams(url);
        // Only the first page of up to 100 passwords is requested; later rows are not fetched.
        mRequestParams.addQueryStringParameter("current_page", "1");
        mRequestParams.addQueryStringParameter("page_size", "100");
        mRequestParams.addQueryStringParameter("lock_id", mKey.getLockerId());
        NetworkHttps.postHttpRequest(mRequestParams, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                // The progress dialog is dismissed here and again in onFinished, whichever runs.
                dismissProgressDialog();
                Response mResponse = new Response(result);
                if ("HH0000".equalsIgnoreCase(mResponse.getReturnCode())) {
                    mList.onRefreshComplete();
                    try {
                        JSONObject mJSONObject = mResponse.getDatas();
                        if (mJSONObject != null) {
                            // Rows are read from datas.data.rows; any exception while parsing is
                            // caught and printed, leaving the list contents and visibility as they
                            // were.
                            mJSONObject = mJSONObject.getJSONObject("data");
                            final ArrayList<PassWordHistoryItem> keys = PassWordHistoryItem.parse(mJSONObject.getJSONArray("rows"));
                            // The "listSize" flag drives visible(): 1 shows the list, 0 the empty
                            // view. The same preference key is used for every lock.
                            if (keys.size() > 0) {
                                PreferenceUtils.setInt("listSize", 1);
                                visible();
                            } else {
                                PreferenceUtils.setInt("listSize", 0);
                                visible();
                            }
                            // Adding is posted to run after this callback. The adapter is emptied
                            // first, so a reload shows only the rows the server returned.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mLockerPasswdAdapter.reset();
                                    mLockerPasswdAdapter.addKeys(keys);
                                    mLockerPasswdAdapter.notifyDataSetChanged();
                                }
                            }, 0);
                        } else {
                            PreferenceUtils.setInt("listSize", 0);
                            visible();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    // Any return code other than "HH0000" shows the empty view, while the adapter
                    // keeps its old rows hidden behind it.
                    PreferenceUtils.setInt("listSize", 0);
                    dismissProgressDialog();
                    visible();
                }
            }

            @Override
            public void onFinished(String result) {
                // Runs on every outcome, so the refresh indicator stops even when parsing threw.
                dismissProgressDialog();
                mList.onRefreshComplete();
            }
        });
    }

    public void init() {
        mList = (PullToRefreshListView) findViewById(R.id.apply_list);
        mAddSubmit = findViewById(R.id.add_btn);
        mAddSendEmpty = findViewById(R.id.send_empty);
        mAddList = findViewById(R.id.add_list);
        setTitle(getString(R.string.locker_note_password));
        mSendEmpty = findViewById(R.id.add_password);
        mSendEmpty.setBackgroundResource(R.drawable.shape_red_circle_bg);
        // The empty-view button and the add button open the same screen with the same bundle.
        mSendEmpty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle mBundle = new Bundle();
                mBundle.putString("KEY_ID", mKey.getKeyId());
                mBundle.putString("LOCKER_NAME", mKey.getLockerName());
                PlatformUtils.startActivity(LockerSetOnePasswordActivity.this, PasswordDetailsActivity.class,
                        mBundle);

            }
        });
        mAddSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the adapter's data without notifying it; onResume's getPwd refills it
                // when the user comes back.
                mLockerPasswdAdapter.reset();
                Bundle mBundle = new Bundle();
                mBundle.putString("KEY_ID", mKey.getKeyId());
                mBundle.putString("LOCKER_NAME", mKey.getLockerName());
                PlatformUtils.startActivity(LockerSetOnePasswordActivity.this, PasswordDetailsActivity.class,
                        mBundle);

            }
        });
        mList.setAdapter(mLockerPasswdAdapter);
        // Pulling the list sends the same request as the first load.
        mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                getPwd();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locker_one_password_layout);
        // A missing bundle or key id leaves mKey null, so the views are never wired and no request
        // is made, here or in onResume.
        Bundle params = getIntent().getBundleExtra("extra");
        if (params != null) {
            mKeyId = params.getString("PARAM_KEY_ID", null);
        }
        if (!TextUtils.isEmpty(mKeyId)) {
            mKey = KeyManager.getInstance().getKeyById(mKeyId);
        }
        if (mKey != null) {
            init();
            getPwd();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // 未找到钥匙时界面未初始化
        if (mKey != null) {
            getPwd();
        }

    }

    public void visible() {

        // The preference defaults to 0, so the empty view is shown until a response with rows has
        // been stored.
        if (PreferenceUtils.getInt("listSize", 0) > 0) {
            mAddSendEmpty.setVisibility(View.GONE);
            mAddList.setVisibility(View.VISIBLE);
        } else {
            mAddSendEmpty.setVisibility(View.VISIBLE);
            mAddList.setVisibility(View.GONE);
        }

    }

}
