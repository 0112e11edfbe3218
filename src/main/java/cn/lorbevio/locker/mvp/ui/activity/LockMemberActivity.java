/*
 * Shows the members of the current lock, with the admin in its own row and everyone else in a
 * list. initViews fetches the lock and then starts loadAdminId and loadMembers side by side. The
 * member result goes through showMembers, which picks the entry with auth type "20" as admin,
 * removes it from the list and passes the rest to the adapter with adminId. Tapping the admin row
 * or a list entry opens the edit screen. A RESULT_OK return, a TagEvent or the empty layout's
 * retry action reloads the data.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.event.TagEvent;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.AuthInfoResult;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.net.api.LockAuthRequest;
import cn.lorbevio.locker.net.api.LockSettingRequest;
import cn.lorbevio.locker.mvp.ui.adapter.AuthInfoAdapter;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.CommonItemView;
import cn.lorbevio.locker.mvp.widget.EmptyLayout;
import cn.lorbevio.locker.utils.AccountUtils;
import cn.lorbevio.locker.utils.imageloader.CircleCropTransformation;
import cn.lorbevio.locker.utils.imageloader.GlideRequestHelper;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 成员管理
 */
public class LockMemberActivity extends BaseActivity {

    @BindView(R.id.common_item_admin)
    CommonItemView commonItemAdmin;

    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;

    @BindView(R.id.tv_empty)
    TextView tvEmpty;

    @BindView(R.id.empty_layout)
    EmptyLayout emptyLayout;

    /**
     * Taken from LockManager in initViews, and its id keys the member request. Without a lock the
     * screen finishes before any request starts.
     */
    private Lock lock;

    /**
     * Sent to the adapter with each list. It stays 0 until loadAdminId succeeds, and
     * onActivityResult sets it back to 0 before reloading.
     */
    private long adminId;
    private AuthInfoAdapter memberAdapter;
    /**
     * Holds the entry with auth type "20" from a load. It is kept out of memberList and drives the
     * admin row, the menu and the flags passed to the edit screen.
     */
    private AuthInfoResult adminInfo;
    /**
     * The list last passed to showMembers, without the admin. It is null before the first load, so
     * loadAdminId skips the adapter refresh until a list exists.
     */
    private List<AuthInfoResult> memberList;

    /**
     * Stores the string result of getServerTimestamp as adminId, which showMembers passes to the
     * adapter. This request and loadMembers run side by side, so when the id arrives after the
     * list, the shown list is handed to the adapter again with the new id.
     */
    private void loadAdminId() {
        LockSettingRequest.getServerTimestamp(new DefaultHttpRequest(null, this) {
            @Override
            public void onFinish() {
            }

            @Override
            public void onStart(Disposable disposable) {
            }

            @Override
            public void onSuccess(Object data) {
                //默认方法不用实现
            }

            @Override
            public void onSuccess(String value) {
                try {
                    // A value that Long.valueOf cannot parse throws NumberFormatException. That
                    // exception is caught below, and the previous adminId stays in place.
                    adminId = Long.valueOf(value);
                    if (null != memberList && !memberList.isEmpty()) {
                        memberAdapter.setAuthList(memberList, adminId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * onActivityResult reloads on any RESULT_OK whatever the request code. So request code 1 only
     * matters in that the edit screen must return RESULT_OK to cause a reload.
     */
    private void openMemberEdit(String userId) {
        Intent intent = new Intent(this, LockMemberEditActivity.class);
        intent.putExtra("member_id", userId);
        // Without an admin entry, both flags are left out and the edit screen receives only
        // member_id.
        if (adminInfo != null) {
            intent.putExtra("is_admin", adminInfo.getUser_id().equals(LockManager.getUser().getUserId()));
            intent.putExtra("is_member_are_admin", adminInfo.getUser_id().equals(userId));
        }
        startActivityForResult(intent, 1);
    }

    private void showMembers(List<AuthInfoResult> authList) {
        // A null list from the server counts as no members, so the empty text is shown instead of
        // the loop failing.
        if (null == authList) {
            authList = new ArrayList<>();
        }
        // The loop does not stop at a match, so if several entries have "20" the last one becomes
        // adminInfo.
        for (AuthInfoResult authData : authList) {
            if ("20".equals(authData.getAuth_type())) {
                adminInfo = authData;
            }
        }
        if (null != adminInfo) {
            // The signed-in user gets the add icon and its label only when they are the admin. For
            // any other admin both are hidden.
            if (adminInfo.getUser_id().equals(LockManager.getUser().getUserId())) {
                setMenuIcon(R.mipmap.ic_add_menu_green);
                findViewById(R.id.tv_menu_word).setVisibility(View.VISIBLE);
            } else {
                ivMenu.setVisibility(View.GONE);
                findViewById(R.id.tv_menu_word).setVisibility(View.GONE);
            }
            ImageView imageView = commonItemAdmin.getImageView();
            if (null != imageView && !TextUtils.isEmpty(adminInfo.getHeader_img())) {
                com.bumptech.glide.DrawableTypeRequest<String> request = GlideRequestHelper.with(this).load(adminInfo.getHeader_img());
                request.placeholder(R.mipmap.ic_header_def);
                request.transform(new CircleCropTransformation(this));
                request.into(imageView);
            }
            String adminName;
            // If there is no remark name, the row shows the mobile number after
            // AccountUtils.maskPhoneNumber.
            if (TextUtils.isEmpty(adminInfo.getRemark_user_name())) {
                adminName = AccountUtils.maskPhoneNumber(adminInfo.getMobile());
            } else {
                adminName = adminInfo.getRemark_user_name();
            }
            commonItemAdmin.setText(adminName);
            // Removing the admin from the list the server returned keeps it out of the adapter
            // rows, so it appears only in the admin row.
            authList.remove(adminInfo);
        }
        memberList = authList;
        if (authList.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.VISIBLE);
        } else {
            tvEmpty.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // adminId may still be 0 here if loadAdminId has not returned yet. Its callback then
            // passes memberList again with the real id.
            memberAdapter.setAuthList(authList, adminId);
        }
    }

    private void loadMembers() {
        LockAuthRequest.getAuthUserList(lock.getLockId(), new DefaultHttpRequest<AuthInfoResult>(AuthInfoResult.class, this) {
            @Override
            public void onSuccess(AuthInfoResult data) {
                //默认方法不用实现
            }

            @Override
            public void onError(String errorNo, String message) {
                super.onError(errorNo, message);
                // On failure the empty layout shows its error state. Its action listener, set in
                // initViews, calls loadMembers again.
                emptyLayout.showError();
            }

            @Override
            public void onSuccess(List<AuthInfoResult> data) {
                emptyLayout.showContent();
                showMembers(data);
            }
        });
    }


    @OnClick(R.id.common_item_admin)
    void clickAdmin() {
        if (null != adminInfo) {
            openMemberEdit(adminInfo.getUser_id());
        }
    }

    @Override
    public void initParams(Bundle params) {
        setContentView(R.layout.activity_lock_member_list);
    }

    @Override
    public String getTitleText() {
        return getString(R.string.lock_members);
    }

    @Override
    public void initViews() {
        lock = LockManager.getLock();
        if (null == lock) {
            finish();
            return;
        }
        emptyLayout.setListener(new EmptyLayout.OnActionClickListener() {
            @Override
            public void onActionClick(boolean isEmptyClick) {
                //加载数据
                loadMembers();
            }
        });
        //注册EventBus
        EventBus.getDefault().register(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(LockMemberActivity.this));
        memberAdapter = new AuthInfoAdapter(this);
        recyclerView.setAdapter(memberAdapter);
        memberAdapter.setListener(new AuthInfoAdapter.OnAuthClickListener() {
            @Override
            public void onAuthClick(AuthInfoResult data) {
                openMemberEdit(data.getUser_id());
            }
        });
        // Both requests start only after memberAdapter exists, because either callback may call
        // setAuthList on it.
        loadAdminId();
        loadMembers();
    }

    @Override
    protected void onDestroy() {
        //解除EventBus注册
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Any TagEvent posted while this screen is registered reloads both the admin id and the member
     * list.
     */
    @Subscribe
    public void onEvent(TagEvent event) {
        //刷新成员
        loadAdminId();
        loadMembers();
    }

    @Override
    public void onMenuIconClick(ImageView menuIcon) {
        // Opens the add screen with is_admin set to true. The reload after it depends only on the
        // add screen setting RESULT_OK.
        startActivityForResult(new Intent(this, LockMemberAddActivity.class).putExtra("is_admin", true), 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode) {
            //刷新成员
            adminId = 0L;
            loadAdminId();
            loadMembers();
        }
    }
}
