/*
 * Lists the members authorized on the key's lock, loaded from the MEMBER_LIST endpoint with
 * expired_flag set to N. The key's type decides whether the add button is shown (type 1 only) and
 * which tip text appears. Tapping a row opens F2MemberEditActivity for that member. The add button
 * opens F2AddMemberActivity unless nine or more members are listed. Every activity result reloads
 * the list, so returning from either screen refreshes it.
 */
package cn.lorbevio.locker.f2.member;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.account.AccountManager;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.newble.manager.AuthMemberBean;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import org.xutils.http.RequestParams;

/**
 * 用途:成员列表
 */

public class F2MemberListActivity extends BaseActivity {
    private Context context;
    private String keyId;
    private String lockerId;

    private Key key;

    /*列表*/
    private ArrayList<AuthMemberBean> members;
    /**
     * Displays members through memberAdapter, which is given the same list that loadMembers
     * refills in place.
     */
    private ListView memberListView;
    private MemberAdapter memberAdapter;

    /*增加按钮*/
    private ImageView addButton;
    private TextView tipView;


    /**
     * Copied from key.getType(); only the value 1 shows the add button and its label.
     */
    private int memberType;

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }

    /*初始化视图*/
    private void initViews() {
        if (members == null) {
            members = new ArrayList<>();
        }
        addButton = (ImageView) findViewById(R.id.f2_member_add);
        tipView = (TextView) findViewById(R.id.f2_member_tip);
        if (memberType == 1) {
            addButton.setVisibility(View.VISIBLE);
            tipView.setText(R.string.f2_member_manager_tip);
        } else {
            addButton.setVisibility(View.GONE);
            tipView.setText(R.string.f2_member_user_tip);
        }
        // The label copies the button's visibility, so both are shown or hidden together.
        findViewById(R.id.f2_member_add_word).setVisibility(addButton.getVisibility());
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAddMember();
            }
        });

        memberListView = (ListView) findViewById(R.id.f2_member_list);
        memberAdapter = new MemberAdapter(context, members);
        memberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openMemberEdit(id);
            }
        });
        // The load is started before the adapter is attached; its success path refills the same
        // members list and notifies that adapter.
        loadMembers();
        memberListView.setAdapter(memberAdapter);
    }

    /*打开授权成员信息*/
    private void openMemberEdit(long id) {
        // Negative ids are ignored; any other id is used as the index into members.
        if (!(id >= 0))
            return;
        // isSelf is true when the tapped member's mobile equals the signed-in account's mobile.
        boolean isSelf = members.get((int) id).getMobile().equals(AccountManager.getUserMobile());   //是否是自己
        Bundle bundle = new Bundle();
        AuthMemberBean info = members.get((int) id);
        bundle.putSerializable("auth_member", info);
        bundle.putString("BUNDLE_KEY_ID", keyId);
        bundle.putBoolean("BUNDLE_IS_SELF", isSelf);
        // Request code 2 is used for edit and 1 for add, but onActivityResult reloads for both
        // without checking either.
        ActivityUtils.startActivityForResult(this, F2MemberEditActivity.class, bundle, 2);
    }

    /*打开添加成员*/
    private void openAddMember() {
        // With 9 members already listed, for example, a toast is shown instead of opening the add
        // screen.
        if (members.size() >= 9) {
            showToast(getString(R.string.can_not_add_member));
            return;
        }
        Bundle bundle = new Bundle();
        // The id comes from the resolved key rather than from the keyId field.
        bundle.putString("PARAM_KEY_ID", key.getKeyId());
        ActivityUtils.startActivityForResult(this, F2AddMemberActivity.class, bundle, 1);

    }

    /*加载成员*/
    private void loadMembers() {
        String url = ApiUrls.MEMBER_LIST;
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", lockerId); //锁ID
        params.addBodyParameter("expired_flag", "N");   //授权失效标志
        HttpClient.send(params, new HttpCallback() {
            @Override
            public void onSuccess(String params) {
                ApiResponse apiResponse = new ApiResponse(params);
                // Only the code HH0000, in any letter case, counts as success; any other code
                // shows the server's message and leaves the list unchanged.
                if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
                    // The whole response text is parsed as AuthMemberBean, and its data list holds
                    // the members.
                    AuthMemberBean bean = JSON.parseObject(params, AuthMemberBean.class);
                    List<AuthMemberBean> dts = bean.getData();
                    if (dts != null) {
                        // A null data list keeps the entries already shown.
                        members.clear();//清空旧列表
                        if (dts.size() > 0) {
                            members.addAll(dts);
                        }
                        memberAdapter.setData(members); //更新成员列表
                        memberAdapter.notifyDataSetChanged();
                    }
                } else {
                    showToast(apiResponse.getMessage());
                }
            }

            @Override
            public void onFinished(String data) {
                showToast(getString(R.string.key_detail_name_error_network_exception));
            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Reloads whatever the request code or result code, including when the user backed out
        // without changes.
        loadMembers();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_f2_member_list);
        this.context = this;

        Bundle extras = getExtra();

        if (extras != null) {
            keyId = extras.getString("PARAM_KEY_ID");
        }
        if (keyId != null) {
            key = KeyManager.getInstance().getKey(keyId);
        }
        // Without a known key, no views are set up and no load is started.
        if (key != null) {
            memberType = key.getType();
            lockerId = key.getLockerId();
            initViews();
        }
    }

}
