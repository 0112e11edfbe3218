/*
 * Lists the user's locks in a paged, pull-to-refresh list and, once data arrives, automatically
 * opens the screen for the only lock on a page or for the default lock. afterViewCreated wires the
 * adapter, refresh layout, polling timer and toolbar tint. Pull-to-refresh, timer ticks, events
 * and popup actions all go through reloadDevices, which restarts at page 1 and calls loadDevices;
 * its callbacks switch between the content, empty and error views, append rows, and pass them to
 * handleLockList. Several fields are shared across these callbacks: pageIndex tracks paging,
 * openPending stops further automatic opens after the first, and a StopEvent sets blockUpdated so
 * automatic opens do nothing.
 */
package cn.lorbevio.locker.mvp.ui.fragment;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.DeviceLock;
import cn.lorbevio.locker.bean.result.UpdateVersionInfoResult;
import cn.lorbevio.locker.event.IdleEvent;
import cn.lorbevio.locker.event.StopEvent;
import cn.lorbevio.locker.mvp.ui.activity.LockHomeActivity;
import cn.lorbevio.locker.mvp.ui.activity.LockInstallGuideActivity;
import cn.lorbevio.locker.mvp.ui.activity.LockSearchActivity;
import cn.lorbevio.locker.mvp.ui.adapter.LockAdapter;
import cn.lorbevio.locker.mvp.ui.base.BaseFragment;
import cn.lorbevio.locker.mvp.widget.AppBarOffsetListener;
import cn.lorbevio.locker.mvp.widget.AppBarStateChangeListener;
import cn.lorbevio.locker.mvp.widget.MessageDialog;
import cn.lorbevio.locker.mvp.widget.refresh.RefreshHeaderFactory;
import cn.lorbevio.locker.net.api.LockRequest;
import cn.lorbevio.locker.net.api.PollingTimer;
import cn.lorbevio.locker.net.api.VersionApi;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.old.locker.F1MainActivity;
import cn.lorbevio.locker.old.locker.OldMainActivity;
import cn.lorbevio.base.WebViewActivity;
import cn.lorbevio.locker.utils.LeadManager;
import cn.lorbevio.locker.utils.LockHelper;
import cn.lorbevio.locker.utils.ToastUtils2;
import cn.lorbevio.locker.utils.log.Logger;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import common.ui.statusbar.StatusBarHelper;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DeviceFragment extends BaseFragment {

    /**
     * Created in afterViewCreated. Item clicks and automatic opens both call its runForLock with a
     * callback that runs gotoLockHome.
     */
    LeadManager lockOpener;

    // true when a listed lock needs its keys kept in KeyManager
    private boolean hasKeyLock;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.smart_refresh)
    SmartRefreshLayout mRefreshLayout;
    @BindView(R.id.app_bar_layout)
    AppBarLayout mAppBarLayout;
    @BindView(R.id.recycler_view)
    RecyclerView mRecyclerView;
    @BindView(R.id.collapsing_toolbar)
    CollapsingToolbarLayout mCollapsingToolbarLayout;
    @BindView(R.id.tip_search)
    View mSearchView;
    @BindView(R.id.empty_view)
    View mEmptyView;
    @BindView(R.id.error_view)
    View mErrorView;
    /**
     * Holds the rows accumulated across pages; it is cleared only when a page-1 response arrives.
     */
    private LockAdapter deviceAdapter;
    /**
     * Created in setupCountDownTimer. It is reset before each manual reload, paused in onStop,
     * resumed in onResume and destroyed with the view.
     */
    private PollingTimer countDown;
    /**
     * False only for the first onResume and true afterwards; the value is passed to
     * countDown.resume.
     */
    private boolean resumedOnce;
    /**
     * Set by tryOpenLock and gotoLockHome and never set back to false here. Once it is true,
     * handleLockList no longer opens a lock automatically.
     */
    private boolean openPending = false;
    /**
     * Set permanently by a StopEvent. After that, tryOpenLock returns early, while item clicks
     * still reach lockOpener.
     */
    private boolean blockUpdated = false;
    /**
     * 1-based page for the next request. reloadDevices sets it to 1, and each non-empty response
     * increments it.
     */
    private int pageIndex = 1;
    /**
     * True until the first successful response. While it is true, a failed request replaces the
     * screen with the error view.
     */
    private boolean initialLoad = true;
    /**
     * The refresh layout's CoordinatorLayout behavior, saved in setupRefresh so showContent can
     * restore it after showEmpty removes it.
     */
    CoordinatorLayout.Behavior refreshBehavior = null;

    /**
     * openPending is set before blockUpdated is checked, so even a blocked attempt prevents
     * handleLockList from trying again on later pages or reloads.
     */
    private void tryOpenLock(final Lock lock) {
        openPending = true;
        if (blockUpdated) return;
        lockOpener.runForLock(lock, new Runnable() {
            @Override
            public void run() {
                gotoLockHome(lock);
            }
        });
    }

    /**
     * Called by handleLockList for the default lock when LockHelper.checkAuthExpired returns true.
     * It sends setFavLock with "1", the same flag setDefaultLock sends to clear a default; the
     * result is only logged.
     */
    private void syncLockState(Lock lock) {
        LockRequest.setFavLock(lock.getLockId(), "1", new DefaultHttpRequest<Object>(Object.class, this) {

            @Override
            public void onSuccess(Object data) {
                Logger.debug("onSuccess");
            }

            @Override
            public void onStart(Disposable disposable) {
            }
        });
    }

    /**
     * Compares the server's version code with the installed app's. If the server's code is higher,
     * the returned URL opens in a web view; otherwise, including on a null response, an up-to-date
     * toast is shown. Example: server 42 against installed 40 opens the URL, and 40 against 40
     * shows the toast.
     */
    private void checkAppUpdate() {
        VersionApi.getLatestVersion(new DefaultHttpRequest<UpdateVersionInfoResult>(UpdateVersionInfoResult.class, this) {
            @Override
            public void onSuccess(UpdateVersionInfoResult data) {
                if (data != null) {
                    int serverVersionCode = data.getCode();
                    String url = data.getUrl();

                    boolean needUpdate = serverVersionCode > AppUtils.getAppVersionCode();
                    if (needUpdate) {
                        openUpdateUrl(url);
                        return;
                    }
                }
                ToastUtils2.showShortToast("您目前的版本已是最新版本！");
            }
        });
    }

    /**
     * Fetches page pageIndex with 20 rows per page. The caller chooses the page: reloadDevices
     * resets it to 1 first, and load-more uses the current value. The callbacks finish the refresh
     * header or footer, choose among the content, empty and error views, and feed rows to the
     * adapter and handleLockList.
     */
    private void loadDevices(final boolean showLoading) {
        LockRequest.getLockList(String.valueOf(pageIndex), String.valueOf(20), "",  new DefaultHttpRequest<DeviceLock>(DeviceLock.class, this) {

            // Works on the raw message rather than the typed result. Only when hasKeyLock is
            // already true (it is set in handleLockList) does it re-initialise KeyManager and
            // replace its keys with those parsed from the message's "rows" array. A null or empty
            // parse leaves KeyManager initialised but without updated keys.
            @Override
            public void onDataSuccess(String code, String msg) {
                if (hasKeyLock) {
                    KeyManager.getInstance().init();
                    ArrayList<Key> keys = Key.parse(JSON.parseObject(msg).getJSONArray("rows"));
                    if (keys == null || keys.isEmpty()) return;
                    KeyManager.getInstance().updateKeys(keys);
                }
            }

            @Override
            public void onError(String code, String message) {
                super.onError(code, message);
                dismissLoading();
                if (mRefreshLayout != null) {
                    mRefreshLayout.finishRefresh();
                    mRefreshLayout.finishLoadMore();
                    // Load-more is turned back on after a failure so the same page can be
                    // requested again; pageIndex has not advanced.
                    mRefreshLayout.setEnableLoadMore(true);
                }
                // Only a failure before any successful load switches to the error view; later
                // failures keep the list that is already shown.
                if (initialLoad) {
                    showError();
                }
            }

            @Override
            public void onStart(Disposable disposable) {
                if (showLoading) {
                    showLoading("");
                }
            }

            @Override
            public void onSuccess(DeviceLock data) {
                dismissLoading();
                initialLoad = false;
                // A null or empty row list finishes both refresh and load-more and shows the empty
                // view, and pageIndex is not advanced.
                if (data == null || data.getRows() == null || data.getRows().size() <= 0) {
                    mRefreshLayout.finishRefresh();
                    mRefreshLayout.finishLoadMore();
                    showEmpty();
                } else {
                    showContent();
                    int curPage = data.getCurrent_page();
                    int totalPage = data.getTotal_page();
                    // Advances for the next load-more: after page 1 arrives, pageIndex becomes 2.
                    pageIndex++;

                    // Page 1 means a fresh list, so the old rows are dropped before the new ones
                    // are added and the list scrolls back to the top.
                    if (curPage == 1) {
                        deviceAdapter.clearLocks();
                        mRefreshLayout.finishRefresh();
                        mRecyclerView.smoothScrollToPosition(0);
                    } else {
                        mRefreshLayout.finishLoadMore();
                    }
                    // This check must come after showContent, which re-enables load-more. Example:
                    // current 3 of 3 shows no-more-data and disables load-more, while 2 of 3
                    // leaves it on until reloadDevices re-enables it.
                    if (curPage == totalPage) {
                        mRefreshLayout.finishLoadMoreWithNoMoreData();
                        mRefreshLayout.setEnableLoadMore(false);
                    }
                    deviceAdapter.addLocks(data.getRows());
                    // The search tip appears once the adapter holds at least 20 locks, for example
                    // after one full page. INVISIBLE keeps its space in the layout.
                    if (deviceAdapter.getItemCount() >= 20) {
                        mSearchView.setVisibility(View.VISIBLE);
                    } else {
                        mSearchView.setVisibility(View.INVISIBLE);
                    }
                    handleLockList(data.getRows());
                }
            }
        });
    }

    /**
     * Stops if LockHelper reports the authorization expired, and shows the firmware dialog for
     * unsupported locks. Otherwise it stores the lock as LockManager's current lock and starts one
     * of three activities by lock kind: the two older screens get the lock id in an "extra"
     * bundle, and LockHomeActivity gets no extras.
     */
    private void gotoLockHome(Lock lock) {
        // Set here too, so opening a lock by tapping it also stops later automatic opens.
        openPending = true;
        if (LockHelper.checkAuthExpired(getActivity(), lock, true)) return;

        if (!lock.isSupport()) {
            showUpdateDialog();
            return;
        }
        LockManager.setCurrentLock(lock);
        Intent intent = null;
        Bundle bundle;
        if (LockHelper.isSimpleLock(lock)) {
            bundle = new Bundle();
            bundle.putString("PARAM_KEY_ID", lock.getLockId());
            intent = new Intent(getContext(), OldMainActivity.class).putExtra("extra", bundle);
        } else if (LockHelper.isLockType16(lock)){
            bundle = new Bundle();
            bundle.putString("PARAM_KEY_ID", lock.getLockId());
            intent = new Intent(getContext(), F1MainActivity.class).putExtra("extra", bundle);
        } else {
            intent = new Intent(getContext(), LockHomeActivity.class);
        }
        startActivity(intent);
    }

    /**
     * Builds a focusable popup with one action whose label and tag depend on the lock. The tag is
     * 1 (exit) when the auth check reports expiry, 3 (cancel default) when the lock is already
     * default, and 2 (set default) otherwise. The click handler reads the tag back to pick the
     * request. While the popup is open, the anchor shows a selected icon, which is restored on
     * dismiss.
     */
    private void showLockMenu(final View anchorView, final Lock lock) {
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_device_item_popup, null);
        final PopupWindow popupWindow = new PopupWindow(contentView, ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, true);
        final TextView actionView = (TextView) contentView.findViewById(R.id.action_view);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                anchorView.setBackground(getResources().getDrawable(R.mipmap.info));
            }
        });
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is assigned below as an Integer before the popup is shown, so it is set
                // by the time any click can arrive.
                int type = (int) actionView.getTag();
                switch (type) {
                    case 1:
                        // 退出锁
                        LockRequest.exitLock(lock.getLockId(), new DefaultHttpRequest<Object>(Object.class, DeviceFragment.this) {

                            @Override
                            public void onSuccess(Object data) {
                                ToastUtils2.showShortToast("退出门锁成功");
                                // Like setDefaultLock and the error retry, this resets the timer
                                // and then reloads page 1 with a loading indicator.
                                countDown.reset();
                                reloadDevices(true);
                            }
                        });
                        break;
                    case 2:
                        // 设置默认锁
                        setDefaultLock(lock, true);
                        break;
                    case 3:
                        // 取消默认锁
                        setDefaultLock(lock, false);
                        break;
                }
                // Runs for every tag, so the popup closes even while the request is still pending.
                popupWindow.dismiss();
            }
        });
        int type;
        if (LockHelper.checkAuthExpired(getActivity(), lock, false)) {
            actionView.setText(R.string.device_exit_lock);
            type = 1;
        } else {
            if ("Y".equals(lock.getDefaultFlag())) {
                actionView.setText(R.string.device_set_default_cancel);
                type = 3;
            } else {
                actionView.setText(R.string.device_set_default_tips);
                type = 2;
            }
        }
        actionView.setTag(type);

        // show the menu above the item when it is close to the bottom of the screen
        int deltaY;
        // Worked example: with an item height of 100, the threshold is 120. If marginBottom is
        // below 120, the popup is moved up by the item height plus SizeUtils.dp2px(30.0F), which puts it above
        // the item.
        int marginBottom = ScreenUtils.getScreenHeight() - anchorView.getBottom();
        if (marginBottom < anchorView.getHeight() * 1.2) {
            deltaY = -anchorView.getHeight() - SizeUtils.dp2px(30.0F);
        } else {
            // Otherwise the popup drops below the item, shifted up by 25dp so it overlaps the
            // item's lower edge.
            deltaY = -SizeUtils.dp2px(25.0F);
        }
        anchorView.setBackground(getResources().getDrawable(R.mipmap.info_select));
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The x offset puts the popup's left edge 50dp left of the item's centre. For example, a
        // 600px-wide item with 50dp equal to 150px gives an offset of 150.
        popupWindow.showAsDropDown(anchorView, anchorView.getWidth() / 2 - SizeUtils.dp2px(50.0F), deltaY);
    }

    /**
     * Fades the toolbar background from transparent to white as the app bar collapses. The state
     * callback sets the two end colours, and the offset callback blends in between.
     */
    private void setupAppBarListener() {
        mAppBarLayout.addOnOffsetChangedListener(new AppBarOffsetListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, AppBarStateChangeListener.State state) {
                if (state == AppBarStateChangeListener.State.EXPANDED) {
                    mToolbar.setBackgroundColor(getResources().getColor(R.color.transparent));
                } else if (state == AppBarStateChangeListener.State.COLLAPSED) {
                    mToolbar.setBackgroundColor(getResources().getColor(R.color.white));
                }
            }

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                super.onOffsetChanged(appBarLayout, i);
                // Alpha follows the scrolled fraction. With a total scroll range of 400 and an
                // offset of -100, the ratio is 0.25, so white gets alpha 63 of 255.
                mToolbar.setBackgroundColor(scaleColorAlpha(getResources().getColor(R.color.white), 1.0f * Math.abs(i) / appBarLayout.getTotalScrollRange()));
            }
        });
    }

    /**
     * A long press opens the action popup. A tap goes through lockOpener to gotoLockHome; unlike
     * tryOpenLock, it does not check blockUpdated.
     */
    private void setupRecyclerView() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        deviceAdapter = new LockAdapter();
        mRecyclerView.setAdapter(deviceAdapter);
        deviceAdapter.setListener(new LockAdapter.LockItemListener() {
            @Override
            public void onItemLongClick(View v, Lock lock) {
                showLockMenu(v, lock);
            }

            @Override
            public void onItemClick(final Lock lock) {
                lockOpener.runForLock(lock, new Runnable() {
                    @Override
                    public void run() {
                        gotoLockHome(lock);
                    }
                });
            }
        });
    }

    /**
     * Each tick reloads page 1 silently, but only while at most 20 items are loaded. Reloading
     * would clear rows added by load-more, so 20 items reload and 21 do not.
     */
    private void setupCountDownTimer() {
        countDown = new PollingTimer(getActivity());
        countDown.setCountDownListener(new PollingTimer.CountDownListener() {
            @Override
            public void onTimeCountDown() {
                Logger.debug("onTimeCountDown");
                if (deviceAdapter.getItemCount() <= 20) {
                    reloadDevices(false);
                }
            }
        });
        countDown.start();
    }

    /**
     * Installs the header, saves the layout's behavior for showContent, and wires pull-to-refresh
     * (reset the timer, reload page 1) and load-more (fetch pageIndex). autoRefresh then starts
     * the first load through the refresh listener.
     */
    private void setupRefresh() {
        ClassicsHeader header = RefreshHeaderFactory.createHeader(getActivity());
        header.setProgressDrawable(getResources().getDrawable(R.mipmap.arrow_down));
        header.setArrowDrawable(getResources().getDrawable(R.mipmap.arrow_down));

        mRefreshLayout.setRefreshHeader(header);
        // The cast assumes the refresh layout's parent is a CoordinatorLayout.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mRefreshLayout.getLayoutParams();
        if (params != null) {
            refreshBehavior = params.getBehavior();
        }
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshlayout) {
                Logger.debug("onRefresh");
                countDown.reset();
                reloadDevices(false);
            }
        });
        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshlayout) {
                Logger.debug("onLoadMore");
                loadDevices(false);
            }
        });
        mRefreshLayout.autoRefresh();
    }

    /**
     * Restarts paging at page 1 and clears the no-more-data state before requesting. The adapter
     * is emptied only when page 1 arrives, so the old list stays visible in the meantime.
     */
    private void reloadDevices(boolean showLoading) {
        pageIndex = 1;
        mRefreshLayout.resetNoMoreData();
        mRefreshLayout.setEnableLoadMore(true);
        loadDevices(showLoading);
    }

    /**
     * Sends "0" to make the lock the default and "1" to clear it. On success, page 1 is reloaded
     * so each item's default flag, and with it the popup's next action, is refreshed.
     */
    private void setDefaultLock(Lock lock, boolean makeDefault) {
        // 设置默认锁
        LockRequest.setFavLock(lock.getLockId(), makeDefault ? "0" : "1", new DefaultHttpRequest<Object>(Object.class, this) {

            @Override
            public void onSuccess(Object data) {
                ToastUtils2.showShortToast("设置成功");
                countDown.reset();
                reloadDevices(true);
            }
        });
    }

    /**
     * Shown by gotoLockHome for unsupported locks. Confirming runs checkAppUpdate, and the dialog
     * can be dismissed with back or by touching outside.
     */
    private void showUpdateDialog() {
        MessageDialog.MessageDialogBuilder messageDialogBuilder = new MessageDialog.MessageDialogBuilder(getActivity());
        messageDialogBuilder.setMessage(getString(R.string.foal_lock_update_firmware));
        messageDialogBuilder.setPositiveText(getString(R.string.alert_dialog_button_confirm));
        messageDialogBuilder.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAppUpdate();
            }
        });

        Dialog dialog = messageDialogBuilder.build();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Undoes showEmpty: restores the saved behavior and a zero top margin, and shows the app bar
     * and list again.
     */
    private void showContent() {
        mAppBarLayout.setVisibility(View.VISIBLE);
        mRefreshLayout.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.VISIBLE);
        mRefreshLayout.setEnableLoadMore(true);
        mEmptyView.setVisibility(View.GONE);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mRefreshLayout.getLayoutParams();
        if (params != null) {
            params.setBehavior(refreshBehavior);
            params.setMargins(params.leftMargin, 0, params.rightMargin, params.bottomMargin);
        }
        mErrorView.setVisibility(View.GONE);
    }

    private void openUpdateUrl(String url) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), WebViewActivity.class);
        intent.putExtra("DATA_TITLE", "更新App");
        intent.putExtra("DATA_URL", url);
        intent.putExtra("DATA_FORCE_UPDATE", false);
        intent.putExtra("DATA_SOURCE", "update");
        startActivity(intent);
    }

    /**
     * Keeps the refresh layout visible so pulling down still reloads. With the app bar gone and
     * the behavior removed, a top margin of the status-bar height keeps the empty view out from
     * under the transparent status bar.
     */
    private void showEmpty() {
        mAppBarLayout.setVisibility(View.GONE);
        mRefreshLayout.setVisibility(View.VISIBLE);
        mRefreshLayout.setEnableLoadMore(false);
        mRecyclerView.setVisibility(View.GONE);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mRefreshLayout.getLayoutParams();
        if (params != null) {
            params.setBehavior(null);
            params.setMargins(params.leftMargin, StatusBarHelper.getStatusBarHeight(getActivity()), params.rightMargin, params.bottomMargin);
        }
        mEmptyView.setVisibility(View.VISIBLE);
        mErrorView.setVisibility(View.GONE);
    }

    /**
     * Hides the refresh layout as well, so the only way to reload from here is tapping the error
     * view (reTryWhenError).
     */
    private void showError() {
        mEmptyView.setVisibility(View.GONE);
        mAppBarLayout.setVisibility(View.GONE);
        mRefreshLayout.setVisibility(View.GONE);
        mErrorView.setVisibility(View.VISIBLE);
    }

    /**
     * On API 21 and above, draws the status bar with a transparent colour; on earlier versions it
     * sets the translucent flag instead. afterViewCreated then enlarges the toolbar by the
     * status-bar height.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setTransparentStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Saves every lock to LockManager and remembers the last lock flagged "Y" as the default,
     * syncing it when its auth check reports expiry. hasKeyLock is set if any lock is a supported
     * type and is never cleared. locks holds only this page's rows, so size 1 means this page
     * returned a single lock.
     */
    private void handleLockList(List<Lock> locks) {
        Lock defaultLock = null;
        for (Lock lock : locks) {
            LockManager.saveLock(lock);
            if ("Y".equals(lock.getDefaultFlag())) {
                defaultLock = lock;
                if (LockHelper.checkAuthExpired(getActivity(), lock, true)) {
                    syncLockState(lock);
                }
            }
            if (LockHelper.isSupportedLockType(lock.getLockKind(), lock.getLockType())) {
                hasKeyLock = true;
            }
        }
        // open the only lock, or else the default one, unless a lock was opened already
        if (!openPending) {
            if (locks.size() == 1) {
                tryOpenLock(locks.get(0));
            } else if (defaultLock != null) {
                tryOpenLock(defaultLock);
            }
        }
    }

    /**
     * Bound to both the text link and the floating button.
     */
    @OnClick(value = {R.id.add_lock_tv, R.id.add_lock_fab})
    public void gotoAddLock() {
        startActivity(new Intent(getActivity(), LockInstallGuideActivity.class));
    }

    @OnClick(R.id.tip_search)
    public void gotoSearchActivity() {
        startActivity(new Intent(getActivity(), LockSearchActivity.class));
    }

    /**
     * The recycler view is set up first because the refresh and timer callbacks use deviceAdapter.
     * Registration with EventBus lets IdleEvent and StopEvent reach this fragment. The toolbar's
     * padding and height both grow by the status-bar height, so its content sits below the
     * transparent status bar.
     */
    @Override
    public void afterViewCreated() {
        EventBus.getDefault().register(this);

        setupRecyclerView();
        setupRefresh();
        setupCountDownTimer();
        setupAppBarListener();
        setTransparentStatusBar(getActivity());
        mToolbar.setPadding(mToolbar.getPaddingLeft(), mToolbar.getPaddingTop() + StatusBarHelper.getStatusBarHeight(getActivity()), mToolbar.getPaddingRight(),
                mToolbar.getPaddingBottom());
        ((ViewGroup.MarginLayoutParams) mToolbar.getLayoutParams()).height += StatusBarHelper.getStatusBarHeight(getActivity());

        lockOpener = new LeadManager(false);
    }

    /**
     * Keeps only the alpha of color, scaled by ratio, and always returns white RGB. For example,
     * an opaque colour with ratio 0.5 gives alpha 127.
     */
    public int scaleColorAlpha(int color, float ratio) {
        int newAlpha = (int) (Color.alpha(color) * ratio);
        return Color.argb(newAlpha, 255, 255, 255);
    }

    @Override
    public View createView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_device, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The timer is destroyed with the view because its ticks touch the adapter and the refresh
     * layout.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        countDown.destroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reloads page 1 without a loading indicator and without resetting the timer.
     */
    @Subscribe
    public void onEvent(IdleEvent event) {
        reloadDevices(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        countDown.resume(resumedOnce);
        resumedOnce = true;
    }

    /**
     * Pauses polling while the fragment is not visible; onResume resumes it.
     */
    @Override
    public void onStop() {
        super.onStop();
        countDown.pause();
    }

    @Subscribe
    public void onUpadteBlock(StopEvent event) {
        blockUpdated = true;
    }

    /**
     * Bound to the error view: resets the timer and reloads page 1 with a loading indicator.
     */
    @OnClick(R.id.error_view)
    public void reTryWhenError() {
        countDown.reset();
        reloadDevices(true);
    }


}
