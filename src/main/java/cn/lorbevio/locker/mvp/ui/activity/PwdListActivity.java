/*
 * Lists the passwords of the lock held by LockManager and lets the user open or add them. Each
 * onResume reloads the list from the server, stores the per-kind counts and switches between the
 * list, empty and error layouts. Tapping an item opens a details screen chosen by its type code.
 * Adding goes through either a type dialog (addPwd) or a popup under the menu icon, and each add
 * path checks the stored counts first; before any load succeeds, those counts are 0.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.PwdResult;
import cn.lorbevio.locker.config.LockAuthType;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.net.api.PwdRequest;
import cn.lorbevio.locker.enums.PageState;
import cn.lorbevio.locker.mvp.ui.adapter.PwdAdapter;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.ListPopup;
import cn.lorbevio.locker.mvp.widget.ValidityDialog;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.utils.EditTextUtils;
import cn.lorbevio.locker.utils.ToastUtils2;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class PwdListActivity extends BaseActivity {

    @BindView(R.id.rv_pwd)
    RecyclerView mPwdRLv;
    @BindView(R.id.ll_no_pwd)
    RelativeLayout mNoPwdLayout;
    @BindView(R.id.ll_add_pwd)
    LinearLayout mAddPwdLayout;
    @BindView(R.id.ll_get_pwd_fail)
    LinearLayout mGetPwdFailLayout;

    private PwdAdapter adapter;
    /**
     * These counts are parsed from the last list response; canAddPwd and openAddOneTimePwd compare
     * them with the limits.
     */
    private int customPwdCount;
    private int oncePwdCount;
    private int timePwdCount;
    private Lock lock;
    /**
     * The last loaded list; hasCommonOrValidityPwd scans it to decide whether the popup's first
     * entry is enabled.
     */
    private ArrayList<PwdResult.Pwd> pwdList;

    @OnClick(R.id.ll_add_pwd)
    void addPwd() {
        // These labels are shown in the dialog and matched as text in showAddPwdTypeDialog, so
        // they must equal its case strings. Only F0 locks get the third option, which leads to
        // openAddValidityPwd.
        final String[] delModel = {"普通密码", "一次性密码"};
        final String[] plusModel = {"普通密码", "一次性密码","有效期密码"};
        if(lock.getLockType() == Constants.LOCKER_TYPE_F0) {
            showAddPwdTypeDialog(plusModel);
        }else{
            showAddPwdTypeDialog(delModel);
        }
    }

    @Override
    public void initViews() {
        setMenuIcon(R.drawable.setting);
        // Every request and limit check on this screen reads this lock.
        lock = LockManager.getCurrentLock();
        mNoPwdLayout.setVisibility(View.GONE);
        mGetPwdFailLayout.setVisibility(View.GONE);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        adapter = new PwdAdapter();
        mPwdRLv.setLayoutManager(layoutManager);
        mPwdRLv.setAdapter(adapter);
        adapter.setOnPwdClickListener(new PwdAdapter.OnPwdClickListener() {
            @Override
            public void onPwdClick(PwdResult.Pwd pwd) {
                openPwdDetail(pwd);
            }
        });
        // The spinner stays until the success or error callback of loadPwdList hides it.
        showLoading("");
    }

    @Override
    public void initParams(Bundle savedInstanceState) {
        setContentView(R.layout.activity_pwd_list);
    }

    @Override
    public String getTitleText() {
        return getString(R.string.pwd_manager);
    }

    private boolean canAddPwd() {
        // Returns true below the limit for the lock type; otherwise it shows a toast naming the
        // limit and returns false. F2 and M2 allow 30, F1S 20, F0 20 combined with validity
        // passwords, type 24 allows 30, and any other type has no limit. Example: an F0 lock with
        // 12 common and 8 validity passwords gives 20, which is not below 20, so adding is
        // refused.
        if (lock.getLockType() == Constants.LOCKER_TYPE_F2 || lock.getLockType() == Constants.LOCKER_TYPE_M2) {
            if (customPwdCount < 30) {
                return true;
            } else {
                ToastUtils2.showShortResId(R.string.pwd_add_ceil_30);
            }
        } else if (lock.getLockType() == Constants.LOCKER_TYPE_F1S) {
            if (customPwdCount < 20) {
                return true;
            } else {
                ToastUtils2.showShortResId(R.string.pwd_add_ceil_20);
            }
        }else if (lock.getLockType() == Constants.LOCKER_TYPE_F0) {
            // Common and validity passwords share one limit on this lock type
            if (customPwdCount+timePwdCount < 20) {
                return true;
            } else {
                ToastUtils2.showShortResId(R.string.pwd_add_ceil_20_total);
            }
        } else {
            if (lock.getLockType() == 24) {
                if (customPwdCount < 30) {
                    return true;
                } else {
                    ToastUtils2.showShortResId(R.string.pwd_add_ceil_30);
                }
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume shows passwords that were added, renamed or deleted on screens
        // opened from here.
        loadPwdList();
    }

    private void showPageState(@NonNull PageState pageState) {
        // Each named state shows exactly one of the three layouts; any other state hides all
        // three.
        switch (pageState) {
            case SHOW_EMPTY_PAGE:
                mNoPwdLayout.setVisibility(View.VISIBLE);
                mPwdRLv.setVisibility(View.GONE);
                mGetPwdFailLayout.setVisibility(View.GONE);
                break;
            case SHOW_LIST_PAGE:
                mPwdRLv.setVisibility(View.VISIBLE);
                mGetPwdFailLayout.setVisibility(View.GONE);
                mNoPwdLayout.setVisibility(View.GONE);
                break;
            case SHOW_ERROR_PAGE:
                mGetPwdFailLayout.setVisibility(View.VISIBLE);
                mNoPwdLayout.setVisibility(View.GONE);
                mPwdRLv.setVisibility(View.GONE);
                break;
            default:
                mGetPwdFailLayout.setVisibility(View.GONE);
                mNoPwdLayout.setVisibility(View.GONE);
                mPwdRLv.setVisibility(View.GONE);
                break;
        }
    }

    private void loadPwdList() {
        PwdRequest.getMultiplePwdList(lock.getLockId(),
                new DefaultHttpRequest<PwdResult>(PwdResult.class, this) {
                    @Override
                    public void onSuccess(PwdResult data) {
                        hideLoading();
                        // A null body hides the spinner but leaves the layouts as they were.
                        if(data != null) {
                            // The counts arrive as strings; Integer.parseInt throws
                            // NumberFormatException on a value that is not numeric.
                            customPwdCount = Integer.parseInt(data.getCustom_pwd_count());
                            oncePwdCount = Integer.parseInt(data.getOnce_pwd_count());
                            timePwdCount = Integer.parseInt(data.getTime_pwd_count());
                            pwdList = (ArrayList<PwdResult.Pwd>) data.getPwd_list();
                            // Only a non-empty list reaches the adapter; a null or empty list
                            // shows the empty layout, which hides the RecyclerView.
                            if(pwdList != null && pwdList.size() > 0) {
                                adapter.setPwdList(pwdList);
                                showPageState(PageState.SHOW_LIST_PAGE);
                            } else {
                                showPageState(PageState.SHOW_EMPTY_PAGE);
                            }
                        }
                    }
                    @Override
                    public void onError(String code, String msg) {
                        hideLoading();
                        // A failed load shows the error layout, which is also the retry target.
                        showPageState(PageState.SHOW_ERROR_PAGE);
                    }
                    @Override
                    public void onStart(Disposable disposable) {}
                });
    }

    @OnClick(R.id.ll_get_pwd_fail)
    void reGetPwdList() {
        // The retry reloads without calling showLoading, so no spinner appears.
        loadPwdList();
    }

    private void openPwdDetail(PwdResult.Pwd pwd) {
        Bundle bundle = new Bundle();
        // The Pwd goes under "pwd" inside a bundle stored as "pwdData", the same keys
        // PwdEditNameActivity.readIntentData reads.
        bundle.putSerializable("pwd", pwd);
        Intent intent = new Intent();
        intent.putExtra("pwdData", bundle);
        // Type codes "0" and "3" share the common details screen, "1" opens the one-time screen
        // and "4" the validity screen.
        switch (pwd.getPwd_type()) {
            case "0":
            case "3":
                intent.setClass(this, PwdDetailsCommonActivity.class);
                break;
            case "1":
                intent.setClass(this, PwdDetailsOneTimeActivity.class);
                break;
            case "4":
                intent.setClass(this, PwdDetailsValidityActivity.class);
                break;
        }
        startActivity(intent);
    }
    private boolean hasCommonOrValidityPwd(){
        if(pwdList != null && pwdList.size() > 0) {
            // Returns true at the first password of type "0" or "3"; a null or empty list gives
            // false.
            for (PwdResult.Pwd pwd : pwdList) {
                if ("0".equals(pwd.getPwd_type()))
                    return true;
                else if ("3".equals(pwd.getPwd_type()))
                    return true;
            }
        }
        return false;
    }
    private void openAddCommonPwd() {
        // Common and validity passwords both go through canAddPwd.
        if (canAddPwd()) {
            com.blankj.utilcode.util.ActivityUtils.startActivity(this, PwdAddCommonActivity.class);
        }
    }
    private void openAddOneTimePwd() {
        // One-time passwords have a fixed cap of 20 on every lock type: with 20 loaded, a toast
        // shows and no screen opens; with 19, the add screen opens.
        if (oncePwdCount >= 20) {
            ToastUtils2.showShortResId(R.string.pwd_once_add_ceil);
        } else {
            com.blankj.utilcode.util.ActivityUtils.startActivity(this, PwdAddOneTimeActivity.class);
        }
    }
    private void openAddValidityPwd() {
        if (canAddPwd()) {
            com.blankj.utilcode.util.ActivityUtils.startActivity(this, PwdAddValidityActivity.class);
        }
    }

    public void showAddPwdTopDialog(View v) {
        List<ListPopup.PopupItem> items = new ArrayList<>();
        // Non-owners who already have a common password get a disabled entry
        ListPopup.PopupItem item = (lock.getUserAuthType() != LockAuthType.OWENR && hasCommonOrValidityPwd())
                ? new ListPopup.PopupItem(R.drawable._xiala_tianjiapuntongmima_tubiao, "普通密码", false)
                : new ListPopup.PopupItem(R.drawable._xiala_puntongmima_tubiao, "普通密码", true);
        // The common entry always comes first and the one-time entry always follows it; F0 locks
        // also get a validity entry, so items.size() is 2 or 3.
        items.add(item);
        items.add( new ListPopup.PopupItem(R.drawable._xiala_yicixingmima_tubiao, "一次性密码", true));
        if(lock.getLockType() == Constants.LOCKER_TYPE_F0) {
            items.add( new ListPopup.PopupItem(R.drawable._xiala_youxiaoqimima_tubiao, "有效期密码", true));
        }
        final ListPopup popup = new ListPopup(this, items);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Entries are matched by label text. A disabled common entry, or an unknown label,
                // returns before dismiss, so the popup stays open.
                switch (items.get(position).getText()) {
                    case "普通密码":
                        if(items.get(position).isSelected()) {
                            openAddCommonPwd();
                        }else{
                            return ;
                        }
                        break;
                    case "一次性密码":
                        openAddOneTimePwd();
                        break;
                    case "有效期密码":
                        openAddValidityPwd();
                        break;
                    default:
                        return;
                }
                popup.dismiss();
            }
        });
        // Applies a vertical offset of 12 dp, converted to pixels by EditTextUtils.dip2px.
        popup.setOffset(0, EditTextUtils.dip2px(this, 12.0F));
        popup.show(v, items.size());
    }

    @Override
    public void onMenuIconClick(ImageView v) {
        super.onMenuIconClick(v);
        // The popup is anchored to ivMenu, the icon set with setMenuIcon in initViews.
        showAddPwdTopDialog(ivMenu);
    }

    private void showAddPwdTypeDialog(String[] plusModel) {
        ValidityDialog validityDialog = new ValidityDialog(this ,
                plusModel,
                new ValidityDialog.OnValiditySelectedListener() {
                    @Override
                    public void onValiditySelected(int option, long startTime, long endTime, String optionValue) {
                        // option indexes the same array the dialog showed, so the chosen label
                        // selects the action; the start time, end time and value from
                        // ValidityDialog go unused here.
                        switch (plusModel[option]) {
                            case "普通密码":
                                openAddCommonPwd();
                                break;
                            case "一次性密码":
                                openAddOneTimePwd();
                                break;
                            case "有效期密码":
                                openAddValidityPwd();
                                break;
                        }
                    }
                });
        validityDialog.show();
    }
}
