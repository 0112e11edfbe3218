/*
 * Shows the current lock's unlock history as a pinned-header list loaded page by page from the
 * server. initParams inflates the layout and fetches the lock. initViews then wires retry,
 * pull-to-refresh and load-more, sets the default range and starts an automatic refresh, and each
 * of these paths ends in loadRecords. startTime, endTime and pageIndex are shared by every handler
 * and reset together for each new query. Picking a start date chains into the end-date picker and
 * then into startSearch, which checks the range against a 30-day window and, for some locks and
 * users, against the authorization start. A sync action asks LockController to sync history and
 * reloads page one when the sync succeeds.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.addlock.LockController;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.UnLockHistoryResult;
import cn.lorbevio.locker.config.LockAuthType;
import cn.lorbevio.locker.mvp.ui.adapter.UnlockHistoryAdapter;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.DatePickerDialog2;
import cn.lorbevio.locker.mvp.widget.EmptyLayout;
import cn.lorbevio.locker.mvp.widget.MessageDialog;
import cn.lorbevio.locker.mvp.widget.pinnedheader.PinnedHeaderDecoration;
import cn.lorbevio.locker.mvp.widget.pinnedheader.PinnedHeaderRecyclerView;
import cn.lorbevio.locker.net.api.LockRequest;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.utils.AccountUtils;
import cn.lorbevio.locker.utils.ByteUtils;
import cn.lorbevio.locker.utils.ToastUtils2;
import cn.lorbevio.locker.utils.log.Logger;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 开锁记录页面
 */

public class OpenLockRecordActivity extends BaseActivity {

    @BindView(R.id.rv_records)
    public PinnedHeaderRecyclerView mRecyclerView;

    @BindView(R.id.refresh)
    public SmartRefreshLayout mRefreshLayout;

    @BindView(R.id.rl_no_record)
    public EmptyLayout mNoOpenLockRecordLayout;

    @BindView(R.id.tv_start_date)
    public TextView mTvStartDate;

    @BindView(R.id.tv_end_date)
    public TextView mTvEndDate;

    @BindView(R.id.tv_update_record)
    public TextView mTvUpdateRecord;

    /**
     * Row holding the sync action; refreshUpdateView shows or hides it.
     */
    @BindView(R.id.ll_update_record)
    public View mUpdateRecordView;

    private UnlockHistoryAdapter adapter;
    private long startTime;
    private long endTime;

    /**
     * Label format; startSearch parses the labels with the same yyyy-MM-dd pattern, so the two
     * must change together.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);


    private Lock lock;

    /**
     * Next page to request; it is advanced from the server's current page after each success and
     * reset to 1 for each new query.
     */
    private int pageIndex = 1;
    private int pageSize = 100;

    @Override
    public void initParams(Bundle bundle) {
        setContentView(R.layout.activity_mvp_open_lock_record);
        // initDateRange and refreshUpdateView dereference this lock, so initParams must run before
        // initViews.
        lock = LockManager.getCurrentLock();
    }

    @Override
    public void initViews() {

        mNoOpenLockRecordLayout.setListener(new EmptyLayout.OnActionClickListener() {
            @Override
            public void onActionClick(boolean isRefresh) {
                // Only the refresh action reloads, restarting from page one with the current
                // range.
                if (isRefresh) {
                    pageIndex = 1;
                    adapter.clearAll();
                    mRefreshLayout.resetNoMoreData();
                    loadRecords(startTime, endTime);
                }
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        adapter = new UnlockHistoryAdapter();
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.addItemDecoration(new PinnedHeaderDecoration());
        // Pull-down and autoRefresh both go through reloadRecords.
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                Logger.debug("onRefresh");
                reloadRecords();
            }
        });
        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {

            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                Logger.debug("onLoadMore");
                loadRecords(startTime, endTime);
            }
        });

        // The range must exist before autoRefresh, which fires the refresh listener above and
        // loads page one. refreshUpdateView may then start a background sync that reloads again on
        // success.
        initDateRange();
        mRefreshLayout.autoRefresh();
        refreshUpdateView();
    }


    private void loadRecords(long startTime, long endTime) {
        // An empty or inverted range is rejected with a toast and no request is sent.
        if (startTime >= endTime) {
            ToastUtils2.showShortResId(R.string.error_select_time_range);
            return;
        }
        long now = System.currentTimeMillis();
        long queryEndTime;
        // An end on today's date is replaced by the current moment; a past day's 23:59:59 end is
        // sent as is.
        if (DateUtils.isToday(endTime)) {
            queryEndTime = now;
        } else {
            queryEndTime = endTime;
        }

        // Spans of 31 days or more are refused, and the float division counts partial days. For
        // example, the default start of midnight 30 days ago queried at noon today gives 30.5 and
        // passes, while exactly 31 days is rejected.
        if ((queryEndTime - startTime) / (DateUtils.DAY_IN_MILLIS * 1f) >= 31) {
            ToastUtils2.showShortResId(R.string.error_record_range_tips);
            return;
        }

        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
        Logger.debug("查询历史记录：" + format.format(new Date(startTime)) + "至" + format.format(new Date(queryEndTime)));
        LockRequest.getUnlockHistory(lock.getLockId(), String.valueOf(startTime), String.valueOf(queryEndTime), String.valueOf(pageIndex), String.valueOf(pageSize), new DefaultHttpRequest<UnLockHistoryResult>(UnLockHistoryResult.class, null) {
            @Override
            public void onSuccess(UnLockHistoryResult result) {
                Logger.debug("onSuccess result = " + result);
                // The reply can arrive after the screen is closed; in that case no view is
                // touched.
                if (isDestroyed() || isFinishing()) {
                    return;
                }
                if (result != null) {
                    int currPage = result.getCurrent_page();
                    int totalPage = result.getTotal_page();
                    // The next load-more asks for the page after the one returned; for example,
                    // current_page 2 makes pageIndex 3.
                    pageIndex = currPage + 1;
                    setEmptyState(false);
                    List<UnLockHistoryResult.UnLockHistory> histories = result.getRows();
                    if (histories != null && histories.size() > 0) {
                        mNoOpenLockRecordLayout.showContent();
                    } else {
                        mNoOpenLockRecordLayout.showEmpty();
                    }

                    // Page one replaces the list, which reloadRecords does not clear itself, and
                    // scrolls to the top. Later pages are passed to the adapter without clearing.
                    if (currPage == 1) {
                        adapter.clearAll();
                        adapter.setHistories(histories);
                        mRefreshLayout.finishRefresh();
                        mRecyclerView.smoothScrollToPosition(0);
                    } else {
                        adapter.setHistories(histories);
                        mRefreshLayout.finishLoadMore();
                    }
                    // On the last page, for example current_page 3 of total_page 3, load-more is
                    // marked exhausted and disabled until reloadRecords or startSearch resets it.
                    if (currPage == totalPage) {
                        mRefreshLayout.finishLoadMoreWithNoMoreData();
                        mRefreshLayout.setEnableLoadMore(false);
                    }
                } else {
                    // A null result shows a toast, ends both animations and switches to the error
                    // view with its retry action.
                    ToastUtils2.showShortToast("无法获取开门记录");
                    mRefreshLayout.finishRefresh();
                    mRefreshLayout.finishLoadMore();
                    setEmptyState(true);
                }
            }

            @Override
            public void onError(String code, String msg) {
                super.onError(code, msg);
                Logger.debug("onError msg = " + msg);
                if (isDestroyed() || isFinishing()) {
                    return;
                }
                setEmptyState(true);
                mRefreshLayout.finishRefresh();
                mRefreshLayout.finishLoadMore();
                // Load-more stays enabled after a failure so the same page can be retried, since
                // pageIndex was not advanced.
                mRefreshLayout.setEnableLoadMore(true);
            }
        });
    }

    /**
     * Restarts paging at page one with the current range; the old rows stay visible until the
     * page-one reply clears them.
     */
    private void reloadRecords() {
        pageIndex = 1;
        mRefreshLayout.resetNoMoreData();
        mRefreshLayout.setEnableLoadMore(true);
        loadRecords(startTime, endTime);
    }

    /**
     * The default start is the later of midnight 30 days ago and the lock's authorization start;
     * for example, an authorization starting 10 days ago wins over the 30-day default. The end is
     * the current moment.
     */
    private void initDateRange() {
        long endTime = System.currentTimeMillis();
        long startTime = getDefaultStartTime();
        this.startTime = lock.getAuthTimeStart() > startTime ? lock.getAuthTimeStart() : startTime;
        this.endTime = endTime;
    }

    private void setEmptyState(boolean isError) {
        if (isError) {
            mNoOpenLockRecordLayout.showError();
        } else {
            mNoOpenLockRecordLayout.showContent();
        }
    }

    /**
     * Returns local midnight of the date 30 days before today. The date is moved first and the
     * time fields are then zeroed on that target day.
     */
    private long getDefaultStartTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -30);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    @Override
    public String getTitleText() {
        return getString(R.string.record_open_lock_record);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BleManager.release();
    }

    /**
     * Choosing a start date immediately opens the end-date picker, whose result then runs
     * startSearch.
     */
    @OnClick(R.id.tv_start_date)
    public void pickStartDate() {
        DatePickerDialog2 pickerDialog = new DatePickerDialog2(this, true, "开始时间", 2013, 2035, new DatePickerDialog2.OnDateTimeSetListener() {

            @Override
            public void onDateTimeSet(long date, String tip) {
                mTvStartDate.setText(dateFormat.format(date));
                pickEndDate();
            }
        });
        pickerDialog.setTitle(getString(R.string.record_select_start_time));
        pickerDialog.show();
    }

    @OnClick(R.id.tv_end_date)
    public void pickEndDate() {
        DatePickerDialog2 pickerDialog = new DatePickerDialog2(this, true, "结束时间", 2013, 2035, new DatePickerDialog2.OnDateTimeSetListener() {

            @Override
            public void onDateTimeSet(long date, String tip) {
                mTvEndDate.setText(dateFormat.format(date));
                startSearch();
            }
        });
        pickerDialog.show();
    }

    /**
     * Turns the two label texts into an epoch range, applies the window checks below and restarts
     * paging from page one.
     */
    private void startSearch() {
        String startTime = mTvStartDate.getText().toString();
        String endTime = mTvEndDate.getText().toString();

        long startTimeTs = ByteUtils.parseDateMillis(startTime, "yyyy-MM-dd");
        // A start label that parses to zero falls back to the start currently in use.
        if (startTimeTs == 0) {
            startTimeTs = this.startTime;
        }
        // The end covers the whole picked day: that day's midnight plus 86,400,000 ms minus 1,000
        // ms gives 23:59:59.
        long endTimeTs = ByteUtils.parseDateMillis(endTime, "yyyy-MM-dd") + DateUtils.DAY_IN_MILLIS - 1000;

        if (startTimeTs >= endTimeTs) {
            showInfoDialog(getString(R.string.error_select_time_range));
            return;
        }

        // 开始时间不能早于30天前
        if (startTimeTs < getDefaultStartTime()) {
            showInfoDialog(getString(R.string.error_record_range_tips));
            return;
        }

        // 锁类型为1或64且非业主时，开始时间不能早于授权开始时间
        if (!(lock.getLockType() == Constants.LOCKER_TYPE_BLE || lock.getLockType() == Constants.LOCKER_TYPE_F0) || lock.getUserAuthType() == LockAuthType.OWENR
                || (lock.getAuthTimeStart() - startTimeTs) / DateUtils.DAY_IN_MILLIS <= 0) {
            // The search runs when the lock type is neither LOCKER_TYPE_BLE nor LOCKER_TYPE_F0,
            // when the user is the owner, or when the start is less than a whole day before the
            // authorization start. Integer division makes a start 12 hours earlier give 0 and
            // pass, while 2 days earlier gives 2 and shows the dialog below.
            adapter.clearAll();
            pageIndex = 1;
            this.startTime = startTimeTs;
            this.endTime = endTimeTs;
            mRefreshLayout.resetNoMoreData();
            mRefreshLayout.setEnableLoadMore(true);
            loadRecords(this.startTime, this.endTime);
        } else {
            // The notice names the authorization start date as the earliest day that can be
            // queried.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
            String latestTime = dateFormat.format(lock.getAuthTimeStart());
            showInfoDialog(getString(R.string.record_keep_latest) + String.format(getString(R.string.record_latest_notice), latestTime));
        }
    }

    private void showInfoDialog(String info) {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setTitle(R.string.info);
        builder.setMessage(info);
        builder.build().show();
    }

    @OnClick(R.id.tv_update_record)
    public void updateRecord() {
        // While syncing, the button is grayed and made unclickable so a second sync cannot start;
        // both callbacks restore it.
        showLoading(false, null);
        mTvUpdateRecord.setTextColor(getResources().getColor(R.color.color_btn_gray_select));
        mTvUpdateRecord.setClickable(false);

        // On success the first page is reloaded so the newly synced records appear.
        LockController.syncHistory(false, true, lock, new LockController.SyncCallback() {
            @Override
            public void onFailure() {
                if (isDestroyed() || isFinishing()) {
                    return;
                }
                mTvUpdateRecord.setTextColor(getResources().getColor(R.color.color_blue));
                mTvUpdateRecord.setClickable(true);
                hideLoading();
            }

            @Override
            public void onSuccess() {
                if (isDestroyed() || isFinishing()) {
                    return;
                }
                hideLoading();
                mTvUpdateRecord.setTextColor(getResources().getColor(R.color.color_blue));
                mTvUpdateRecord.setClickable(true);
                reloadRecords();
            }
        });
    }

    private void refreshUpdateView() {
        // For locks that AccountUtils.isLockUnsupported accepts, the sync row is shown and a sync
        // starts at once; success reloads page one and failure is ignored. For other locks the row
        // is hidden.
        if (AccountUtils.isLockUnsupported(lock)) {
            mUpdateRecordView.setVisibility(View.VISIBLE);

            LockController.syncHistory(false, false, lock, new LockController.SyncCallback() {
                @Override
                public void onFailure() {
                }

                @Override
                public void onSuccess() {
                    if (isDestroyed() || isFinishing()) {
                        return;
                    }
                    reloadRecords();
                }
            });
        } else {
            mUpdateRecordView.setVisibility(View.GONE);
        }
    }
}
