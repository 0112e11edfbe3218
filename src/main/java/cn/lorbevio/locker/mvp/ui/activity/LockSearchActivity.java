/*
 * Lets the user search locks by id and open one from the results. A query from the SearchView goes
 * to searchLocks, which shows a rotating loader and requests one page of lock rows; the success
 * path refills the adapter or shows an empty message, and onDataSuccess indexes the same
 * response's rows as Key objects in keyMap. A tapped result goes to authHelper.runForLock with a
 * Runnable that calls openLock. openLock checks authorization expiry and support, sets the current
 * lock, and routes to one of three screens; simple and type-16 locks also need a matching Key from
 * keyMap. Unsupported locks get a dialog that can check for a newer app version and open its
 * download URL in a web view.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.DeviceLock;
import cn.lorbevio.locker.bean.result.UpdateVersionInfoResult;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.net.api.LockRequest;
import cn.lorbevio.locker.net.api.VersionApi;
import cn.lorbevio.locker.mvp.ui.adapter.LockAdapter;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.EmptyLayout;
import cn.lorbevio.locker.mvp.widget.MessageDialog.MessageDialogBuilder;
import cn.lorbevio.locker.mvp.widget.SearchView;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.old.locker.F1MainActivity;
import cn.lorbevio.locker.old.locker.OldMainActivity;
import cn.lorbevio.base.WebViewActivity;
import cn.lorbevio.locker.utils.LeadManager;
import cn.lorbevio.locker.utils.LockHelper;
import cn.lorbevio.locker.utils.log.Logger;
import cn.lorbevio.locker.utils.ToastUtils2;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.AppUtils;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LockSearchActivity extends BaseActivity {

    @BindView(R.id.searchView)
    public SearchView mSearchView;

    @BindView(R.id.tv_cancel)
    public View mCancelView;

    @BindView(R.id.loading_layout)
    public View mLoadingView;

    @BindView(R.id.tv_searching)
    public TextView mTvSearch;

    @BindView(R.id.iv_loading)
    public ImageView mIvProgress;

    @BindView(R.id.empty_layout)
    public EmptyLayout mEmptyLayout;

    @BindView(R.id.recycler_view)
    public RecyclerView mRecyclerView;

    private LockAdapter adapter;

    /**
     * Returns its argument unchanged; the query goes through it wherever it is formatted into a
     * string resource.
     */
    private String keepKeyword(String s)
    {
        return s;
    }

    /**
     * Last non-empty query passed to searchLocks; the empty layout's retry action searches it
     * again.
     */
    private String keyword;

    @Override
    public String getTitleText() {
        return null;
    }

    @OnClick(R.id.tv_cancel)
    public void cancel() {
        finish();
    }

    @Override
    public void initViews() {
        initAdapter();

        mSearchView.setSearchListener(new SearchView.OnSearchListener() {
            @Override
            public void onSearch(String s) {
                searchLocks(s);
            }
        });

        mEmptyLayout.setListener(new EmptyLayout.OnActionClickListener() {
            @Override
            public void onActionClick(boolean hasError) {
                // Only an error state retries; any other action click does nothing.
                if (hasError) {
                    searchLocks(keyword);
                }
            }
        });

        // Item clicks use authHelper, so it is created here in initViews, before any result can be
        // shown and tapped.
        authHelper = new LeadManager(false);
    }

    LeadManager authHelper;

    @Override
    public void initParams(Bundle bundle) {
        // The layout supplies the views that LockSearchActivity_ViewBinding looks up by id.
        setContentView(R.layout.activity_lock_search);
    }

    private void initAdapter() {
        adapter = new LockAdapter();
        adapter.setReadOnly(true);
        adapter.setListener(new LockAdapter.LockItemListener() {
            @Override
            public void onItemClick(final Lock lock) {
                authHelper.runForLock(lock, new Runnable() {
                    @Override
                    public void run() {
                        openLock(lock);
                    }
                });
            }

            // Long clicks are received but do nothing in this screen.
            @Override
            public void onItemLongClick(View anchorView, Lock lock) {
            }
        });

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(adapter);
    }

    private void searchLocks(final String query) {
        // TextUtils.isEmpty is true for null or "", so a blank search only shows a toast and
        // leaves keyword and the current views unchanged.
        if (TextUtils.isEmpty(query)) {
            ToastUtils2.showShortResId(R.string.please_input_lock_id);
            return;
        }

        keyword = query;

        showSearching(query);
        // Page and page size are sent as the strings "1" and "100", so at most the first 100
        // matches are requested.
        LockRequest.getLockList(String.valueOf(1), String.valueOf(100), query, new DefaultHttpRequest<DeviceLock>(DeviceLock.class, this) {

            @Override
            public void onStart(Disposable disposable) {
            }

            @Override
            public void onSuccess(DeviceLock DeviceLock) {
                Logger.debug(tag,"onSuccess ");
                // The loader is hidden before either branch, so the result list or the empty
                // message replaces it.
                showEmptyState();

                if(DeviceLock != null
                        && DeviceLock.getRows() != null
                        && DeviceLock.getRows().size() > 0)
                {
                    // Clearing first makes a new search replace the previous results instead of
                    // appending to them.
                    adapter.clearLocks();
                    adapter.addLocks(DeviceLock.getRows());
                    mEmptyLayout.showContent();
                }
                else
                {
                    mEmptyLayout.showEmptyMessage(getString(R.string.empty_lock_list, keepKeyword(query)));
                }
            }


            @Override
            public void onDataSuccess(String code, String data) {
                // The raw response text is parsed again here: its "rows" array becomes Key objects
                // rather than Lock rows.
                ArrayList<Key> keys = Key.parse(JSON.parseObject(data).getJSONArray("rows"));
                if(keys != null && keys.size() > 0)
                {
                    // The map is cleared only when at least one key was parsed; entries are keyed
                    // by key id, a later duplicate id overwrites an earlier one, and openLock
                    // looks keys up by lock id, so the two ids must match.
                    keyMap.clear();
                    for(int i = 0; i < keys.size(); i++)
                    {
                        keyMap.put(keys.get(i).getKeyId(), keys.get(i));
                    }
                }
            }

            @Override
            public void onError(String code, String message) {
                super.onError(code, message);
                showEmptyState();
                // The listener set in initViews retries only when the layout reports an error.
                mEmptyLayout.showError();
            }
        });
    }

    private void showEmptyState() {
        mLoadingView.setVisibility(View.GONE);
        mEmptyLayout.setVisibility(View.VISIBLE);
        // Stops the rotation started in showSearching.
        mIvProgress.clearAnimation();
    }

    private Map<String, Key> keyMap = new HashMap<>();

    /**
     * 打开一把锁
     */
    private void openLock(Lock lock) {
        // A true result means expiry was handled for this lock, so nothing opens.
        if(LockHelper.checkAuthExpired(LockSearchActivity.this, lock, true))
        {
            return;
        }

        // Unsupported locks stop here, before the current lock is changed.
        if(!lock.isSupport())
        {
            showUpdateDialog();
            return;
        }

        // Set before the key lookups below, so it stays set even when a missing key ends the
        // method without opening a screen.
        LockManager.setCurrentLock(lock);

        Intent intent;
        if (LockHelper.isSimpleLock(lock)) {
            Key key = keyMap.get(lock.getLockId());
            // No key for this lock id means no screen opens and no message is shown.
            if(key == null)
            {
                return;
            }

            KeyManager.getInstance().init();
            KeyManager.getInstance().addKey(key);
            // The key id travels inside a nested Bundle stored under the intent extra "extra".
            Bundle extra = new Bundle();
            extra.putString("PARAM_KEY_ID", lock.getLockId());
            intent = new Intent(LockSearchActivity.this, OldMainActivity.class);
            startActivity(intent.putExtra("extra", extra));
        } else if (LockHelper.isLockType16(lock)) {
            // Same steps as the simple-lock branch; only the target screen differs.
            Key key = keyMap.get(lock.getLockId());
            if(key == null)
            {
                return;
            }

            KeyManager.getInstance().init();
            KeyManager.getInstance().addKey(key);
            Bundle extra = new Bundle();
            extra.putString("PARAM_KEY_ID", lock.getLockId());
            intent = new Intent(LockSearchActivity.this, F1MainActivity.class);
            startActivity(intent.putExtra("extra", extra));
        }
        else
        {
            // All other lock types open without a key and with no extras.
            intent = new Intent(LockSearchActivity.this, LockHomeActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 显示不支持该锁、提示更新App的dialog
     */
    private void showUpdateDialog() {
        MessageDialogBuilder mBuilder = new MessageDialogBuilder(LockSearchActivity.this);
        mBuilder.setMessage(getString(R.string.old_no_support));
        mBuilder.setPositiveText(getString(R.string.update));
        mBuilder.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAppVersion();
            }
        });
        Dialog dialog = mBuilder.build();
        // Dismissible by back or an outside touch; only the positive button is set.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * 检测app更新
     */
    private void checkAppVersion() {
        VersionApi.checkVersion(new DefaultHttpRequest<UpdateVersionInfoResult>(UpdateVersionInfoResult.class, this) {
            @Override
            public void onSuccess(UpdateVersionInfoResult UpdateVersionInfo) {
                if (null != UpdateVersionInfo) {
                    int code = UpdateVersionInfo.getCode();
                    String url = UpdateVersionInfo.getUrl();
                    // Example: a server code of 12 against an installed version code of 10 opens
                    // the URL; an equal or lower code, or a null result, falls through to the
                    // "already latest" toast.
                    if (code > AppUtils.getAppVersionCode()) {
                        openUpdateUrl(url);
                        return;
                    }
                }
                ToastUtils2.showShortToast("您目前的版本已是最新版本！");
            }
        });
    }

    /**
     * 打开APP更新地址
     *
     * @param url 更新网址
     */
    private void openUpdateUrl(String url) {
        Intent intent = new Intent();
        intent.setClass(LockSearchActivity.this, WebViewActivity.class);
        intent.putExtra("DATA_TITLE", "更新App");
        intent.putExtra("DATA_URL", url);
        // Marks the update as optional rather than forced.
        intent.putExtra("DATA_FORCE_UPDATE", false);
        intent.putExtra("DATA_SOURCE", "update");
        startActivity(intent);
    }

    private void showSearching(String s) {
        mLoadingView.setVisibility(View.VISIBLE);
        mEmptyLayout.setVisibility(View.GONE);

        // The animation is loaded again on every search.
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.clockwise_rotation);
        if (anim != null) {
            anim.setInterpolator(new LinearInterpolator());
        } else {
            mIvProgress.setAnimation(anim);
        }

        // Runs until showEmptyState clears it.
        mIvProgress.startAnimation(anim);

        // Shows the query inside the "searching" message.
        mTvSearch.setText(getString(R.string.searching_lock_id, keepKeyword(s)));
    }
}
