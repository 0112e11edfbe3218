/*
 * Lists the members of a key's lock in two sections, admins and users, and refreshes them by
 * pull-to-refresh or after a child screen returns RESULT_OK. Each loaded member list replaces the
 * stored one and is split by its allow_auth value into the two adapters. Tapping a row opens
 * F1sMemberDetailsActivity with request code 2, and the add row opens F1sAddMemberActivity with
 * request code 1. All of this is set up only when the key id from the extras matches a stored key.
 */
package cn.lorbevio.locker.f1s.member;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.first.locker.member.ListViewScrollView;
import cn.lorbevio.locker.inputs.PullRefreshHelper;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.newble.manager.AuthMemberBean;
import cn.lorbevio.locker.widget.SafeClickListener;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.List;

import org.xutils.http.RequestParams;

public class F1sMemberListActivity extends BaseActivity {

    private Context context;
    private LinearLayout addMemberLayout;
    private PullToRefreshScrollView refreshLayout;
    private ListViewScrollView adminList;
    private ListViewScrollView userList;
    private LinearLayout userLayout;
    private String lockerId;
    private String keyId;
    private Key key;
    /**
     * Copied from the key in onCreate; it decides whether the add-member row is shown.
     */
    private int keyType;
    private MemberAdapter adminAdapter;
    private MemberAdapter userAdapter;
    /**
     * The three lists are created once and then cleared and refilled in place, so the adapters
     * keep working on the same list objects.
     */
    private ArrayList<AuthMemberBean> allMembers;
    private ArrayList<AuthMemberBean> adminMembers;
    private ArrayList<AuthMemberBean> userMembers;

    private void initViews() {
        if (allMembers == null) {
            allMembers = new ArrayList<>();
        }
        if (adminMembers == null) {
            adminMembers = new ArrayList<>();
        }
        if (userMembers == null) {
            userMembers = new ArrayList<>();
        }
        addMemberLayout = (LinearLayout) findViewById(R.id.ll_list_add_member);
        addMemberLayout.setBackgroundResource(R.drawable.button_selector);
        addMemberLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {
                openAddMember();
            }
        });
        // Only an owner key, compared with Key.TYPE_OWNER, can add members; for any other key type
        // the row is hidden.
        if (keyType == Key.TYPE_OWNER) {
            addMemberLayout.setVisibility(View.VISIBLE);
        } else {
            addMemberLayout.setVisibility(View.GONE);
        }
        userLayout = (LinearLayout) findViewById(R.id.ll_user_layout);
        adminList = (ListViewScrollView) findViewById(R.id.lvs_admin_list);
        adminAdapter = new MemberAdapter(context, adminMembers, true);
        adminList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openAdminDetail(id);
            }
        });
        userList = (ListViewScrollView) findViewById(R.id.lvs_user_list);
        userAdapter = new MemberAdapter(context, userMembers, false);
        userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openUserDetail(id);
            }
        });

        loadMembers();


        adminList.setAdapter(adminAdapter);
        userList.setAdapter(userAdapter);
        refreshLayout = (PullToRefreshScrollView) findViewById(R.id.ptrs_refresh_scroll);
        ((ScrollView) refreshLayout.getRefreshableView()).setFillViewport(true);
        PullRefreshHelper.setup(context, refreshLayout);
        refreshLayout.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                loadMembers();
            }
        });
    }

    /**
     * Negative ids are ignored; any other id is used directly as an index into adminMembers. Keys
     * of type 1 never open admin details.
     */
    private void openAdminDetail(long id) {
        if (id < 0) {
            return;
        }
        if (key.getType() == 1) {
            return;
        }

        Bundle bundle = new Bundle();
        AuthMemberBean member = adminMembers.get((int) id);
        bundle.putSerializable("auth_member", member);
        bundle.putString("PARAM_KEY_ID", keyId);
        bundle.putString("F1sMemberDetailsActivity.TITLE", getString(R.string.admin_detail));
        ActivityUtils.startActivityForResult(this, F1sMemberDetailsActivity.class, bundle, 2);
    }

    /**
     * Replaces allMembers with the new list and sorts each member into exactly one section. For
     * example, allow_auth values "Y", "N" and null give 1 admin and 2 users, because anything
     * other than "Y" counts as a user.
     */
    private void updateMembers(List<AuthMemberBean> members) {
        allMembers.clear();
        allMembers.addAll(members);
        adminMembers.clear();
        userMembers.clear();
        // Members allowed to authorize others are listed as admins
        for (AuthMemberBean member : allMembers) {
            ArrayList<AuthMemberBean> list = "Y".equals(member.getAllow_auth()) ? adminMembers : userMembers;
            list.add(member);
        }
        adminAdapter.setData(adminMembers);
        adminAdapter.notifyDataSetChanged();
        userAdapter.setData(userMembers);
        userAdapter.notifyDataSetChanged();
    }

    /**
     * Request code 1 is used here, but onActivityResult reloads on RESULT_OK for any request code.
     */
    private void openAddMember() {
        Bundle extra = new Bundle();
        extra.putString("PARAM_KEY_ID", key.getKeyId());
        ActivityUtils.startActivityForResult(this, F1sAddMemberActivity.class, extra, 1);
    }

    private void openUserDetail(long id) {
        if (id < 0) {
            return;
        }

        // The row whose mobile equals the signed-in account's mobile opens nothing, so that entry
        // cannot be edited or deleted from here.
        if (userMembers.get((int) id).getMobile().equals(AccountManager.getMobile())) {
            return;
        }

        Bundle bundle = new Bundle();
        AuthMemberBean member = userMembers.get((int) id);
        bundle.putSerializable("auth_member", member);
        bundle.putString("PARAM_KEY_ID", keyId);
        bundle.putString("F1sMemberDetailsActivity.TITLE", getString(R.string.member_detail));
        ActivityUtils.startActivityForResult(this, F1sMemberDetailsActivity.class, bundle, 2);
    }

    /**
     * Requests the lock's members with expired_flag "N". Every callback ends the pull-to-refresh
     * indicator.
     */
    private void loadMembers() {
        RequestParams params = new RequestParams(ApiUrls.memberListUrl);
        params.addBodyParameter("lock_id", lockerId);
        params.addBodyParameter("expired_flag", "N");
        HttpClient.send(params, new HttpCallback() {
            @Override
            public void onFinished(String result) {
                refreshLayout.onRefreshComplete();
                showDialog(getString(R.string.key_detail_name_error_network_exception));
            }

            @Override
            public void onSuccess(String result) {
                refreshLayout.onRefreshComplete();
                ApiResponse apiResponse = new ApiResponse(result);
                if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
                    List<AuthMemberBean> data = JSON.parseObject(result, AuthMemberBean.class).getData();
                    // A missing or empty list returns early, so the previous sections and the
                    // user-section visibility stay as they were.
                    if (data == null || data.size() <= 0) {
                        return;
                    }
                    updateMembers(data);
                    updateEmptyView();
                } else {
                    showDialog(apiResponse.getMessage());
                }
            }
        });
    }

    /**
     * Hides the whole user section when there are no users; the admin section is not affected.
     */
    private void updateEmptyView() {
        userLayout.setVisibility(userMembers.size() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both child screens finish with RESULT_OK only after a successful add, rename or delete,
        // so a cancelled child causes no reload.
        if (resultCode == RESULT_OK) {
            loadMembers();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f1s_member_list);
        setTitle(getString(R.string.locker_home_member_manager));
        this.context = this;
        Bundle extra = getExtra();
        if (extra != null) {
            keyId = extra.getString("PARAM_KEY_ID");
        }
        if (keyId != null) {
            key = KeyManager.getInstance().findKey(keyId);
        }
        // keyType and lockerId are taken from the key. Without a key nothing is set up and no
        // request is sent.
        if (key != null) {
            keyType = key.getType();
            lockerId = key.getLockerId();
            initViews();
        }
    }

}
