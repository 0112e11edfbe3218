/*
 * Lists the fingerprints stored for the current lock and opens the add and manage screens. The
 * list is fetched from the server on every onResume, so it refreshes after the user returns from
 * the add or delete screens; only the first fetch shows a loading indicator. The fetched count is
 * kept in fingerCount, which the floating add button and the menu icon both pass to LockHelper for
 * a warning check before opening FingerGuideActivity. Tapping a row opens FingerDeleteActivity
 * with that fingerprint's id and name.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.FingerList;
import cn.lorbevio.locker.bean.result.FingerPrintInfoResult;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.mvp.ui.adapter.FingerPrintAdapter;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.net.api.DeviceFingerRequest;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.utils.LockHelper;
import cn.lorbevio.locker.utils.ToastUtils2;
import cn.lorbevio.locker.utils.log.Logger;

import io.reactivex.disposables.Disposable;

public class FingerListActivity extends BaseActivity {
    @BindView(R.id.recycler_finger)
    RecyclerView recyclerFinger;

    private FingerPrintAdapter fingerAdapter;
    /**
     * Count reported by the server, not the adapter size; it stays 0 until a load succeeds and is
     * reset to 0 when the list comes back empty.
     */
    private int fingerCount;
    /**
     * Starts true and is cleared in the first onStart.
     */
    private boolean firstLoad = true;
    private Lock lock;

    @OnClick(R.id.fab_add)
    void addFinger() {
        checkAndAddFinger();
    }

    private void checkAndAddFinger() {
        // A positive resource id blocks the add and names the reason; zero or less lets the user
        // continue.
        int resId = LockHelper.getAuthWarningResId(lock, fingerCount);
        if (resId > 0) {
            ToastUtils2.showShortResId(resId);
        } else {
            // Logs both the server count and the adapter count, which come from different sources.
            Logger.debug("finger_count: " + fingerCount + " * " + fingerAdapter.getItemCount());
            startActivity(new Intent(FingerListActivity.this, FingerGuideActivity.class).putExtra("finger_count", fingerCount).putExtra("user_id", LockManager.getCurrentUser().getUserId()));
        }
    }

    @Override
    public void initViews() {
        lock = LockManager.getCurrentLock();
        // The top-bar icon is a second add entry; its clicks arrive in onMenuIconClick.
        setMenuIcon(R.mipmap.user_list_add_default);

        recyclerFinger.setLayoutManager(new LinearLayoutManager(this));
        recyclerFinger.setOverScrollMode(View.OVER_SCROLL_NEVER);
        fingerAdapter = new FingerPrintAdapter();
        recyclerFinger.setAdapter(fingerAdapter);
        fingerAdapter.setOnFingerPrintClickListener(new FingerPrintAdapter.OnFingerPrintClickListener() {
            @Override
            public void onClick(final FingerPrintInfoResult fingerPrint) {
                Intent intent = new Intent(FingerListActivity.this, FingerDeleteActivity.class);
                intent.putExtra("finger_id", fingerPrint.getId());
                intent.putExtra("finger_name", fingerPrint.getName());
                startActivity(intent);
            }
        });
    }

    @Override
    public void initParams(Bundle bundle) {
        setContentView(R.layout.activity_finger_list);
    }

    @Override
    public String getTitleText() {
        return getString(R.string.finger_manage);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadFingers();
    }

    private void loadFingers() {
        DeviceFingerRequest.getFingerList(lock.getLockId(), new DefaultHttpRequest<FingerList>(FingerList.class, this) {
            @Override
            public void onStart(final Disposable d) {
                // Only the first load shows the loading indicator
                if (firstLoad) {
                    showLoading("");
                }
                // Cleared on the first start, so later resumes refresh without the indicator.
                firstLoad = false;
            }

            @Override
            public void onSuccess(final FingerList result) {
                // A null response, a null list or an empty list all hide the list and set the
                // count to 0.
                if (result == null || result.getFinger_list() == null || result.getFinger_list().isEmpty()) {
                    fingerCount = 0;
                    recyclerFinger.setVisibility(View.GONE);
                } else {
                    recyclerFinger.setVisibility(View.VISIBLE);
                    fingerAdapter.setNewData(result.getFinger_list());
                    // The count comes from its own response field, not from the list length.
                    fingerCount = result.getFinger_count();
                }
            }
        });
    }

    @Override
    public void onMenuIconClick(final ImageView view) {
        // Same check-then-open path as the floating add button.
        checkAndAddFinger();
    }
}
