/*
 * Shows the current lock's push notifications as a pinned-header list that loads page by page from
 * the server over a time range. initViews wires the empty-state retry, pull-to-refresh and
 * load-more handlers, sets the default range and starts an automatic refresh. Each of these paths
 * ends in loadNotifications, which requests page pageIndex and then advances it from the server's
 * current_page. The fields startTime, endTime and pageIndex are shared by every handler and are
 * reset together whenever a new query starts. Tapping the start date chains into the end-date
 * picker and then into startSearch, which validates the picked days and restarts from page one.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.text.format.DateUtils;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.NotificationResult;
import cn.lorbevio.locker.mvp.ui.adapter.NotificationAdapter;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.DatePickerDialog2;
import cn.lorbevio.locker.mvp.widget.EmptyLayout;
import cn.lorbevio.locker.mvp.widget.MessageDialog;
import cn.lorbevio.locker.mvp.widget.pinnedheader.PinnedHeaderDecoration;
import cn.lorbevio.locker.mvp.widget.pinnedheader.PinnedHeaderRecyclerView;
import cn.lorbevio.locker.net.api.LockRequest;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.net.cache.LockManager;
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

public class NotificationMsgActivity extends BaseActivity {

    @BindView(R.id.rl_empty)
    EmptyLayout mEmptyLayout;
    @BindView(R.id.refresh)
    SmartRefreshLayout mRefreshLayout;
    @BindView(R.id.rv_records)
    PinnedHeaderRecyclerView mRecyclerView;
    @BindView(R.id.tv_start_date)
    TextView mStartDate;
    @BindView(R.id.tv_end_date)
    TextView mEndDate;

    private NotificationAdapter adapter;

    /**
     * Display pattern for the two date labels; startSearch parses the label text back with the
     * same yyyy-MM-dd pattern, so changing one without the other breaks the search.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
    /**
     * Epoch-millisecond bounds used by refresh, load-more and retry; only initDateRange and a
     * startSearch that passes its check replace them.
     */
    private long startTime;
    private long endTime;

    private Lock lock;
    /**
     * Page number sent with the next request: it starts at 1, is set to the server's current page
     * plus one after each success, and is reset to 1 before any fresh query.
     */
    private int pageIndex = 1;
    private int pageSize = 100;


    @Override
    public void initViews() {
        // The adapter and every request below read this lock, so it must be fetched before they
        // are built.
        lock = LockManager.getCurrentLock();

        mEmptyLayout.setListener(new EmptyLayout.OnActionClickListener() {
            @Override
            public void onActionClick(boolean isRefresh) {
                // Only the refresh action reloads; other clicks are ignored. Paging restarts from
                // the first page with the current range.
                if (isRefresh) {
                    pageIndex = 1;
                    adapter.clearAll();
                    mRefreshLayout.resetNoMoreData();
                    loadNotifications(startTime, endTime);
                }
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        adapter = new NotificationAdapter(lock.getLockType());
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.addItemDecoration(new PinnedHeaderDecoration());
        // Pull-down, and the autoRefresh call below, clears the list and restarts at page one,
        // re-enabling load-more that may have been turned off when the last page arrived.
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                adapter.clearAll();
                adapter.notifyDataSetChanged();
                pageIndex = 1;
                mRefreshLayout.resetNoMoreData();
                mRefreshLayout.setEnableLoadMore(true);
                loadNotifications(startTime, endTime);
            }
        });
        // Load-more asks for pageIndex, which the previous success already advanced.
        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                loadNotifications(startTime, endTime);
            }
        });

        // The range must be set before autoRefresh, which fires the refresh listener registered
        // above and so loads the first page.
        initDateRange();
        mRefreshLayout.autoRefresh();

    }

    private void loadNotifications(long startTime, long endTime) {
        // An empty or inverted range is rejected with a toast and no request is sent.
        if (startTime >= endTime) {
            ToastUtils2.showShortResId(R.string.error_select_time_range);
            return;
        }

        long now = System.currentTimeMillis();
        long queryEndTime;
        // An end time on today's date is replaced by the current moment. For example, the 23:59:59
        // end that startSearch builds for today becomes now, while a past day's end is sent
        // unchanged.
        if (DateUtils.isToday(endTime)) {
            queryEndTime = now;
        } else {
            queryEndTime = endTime;
        }

        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
        Logger.debug("查询历史记录：" + format.format(new Date(startTime)) + "至" + format.format(new Date(queryEndTime)));
        // All five query values go to the server as decimal strings: epoch milliseconds for the
        // two bounds, then the page number and the page size.
        LockRequest.getPushMsgList(lock.getLockId(), String.valueOf(startTime), String.valueOf(queryEndTime), String.valueOf(pageIndex), String.valueOf(pageSize), new DefaultHttpRequest<NotificationResult>(NotificationResult.class, null) {
            @Override
            public void onSuccess(NotificationResult result) {
                // The reply can arrive after the screen is closed; in that case no view is
                // touched.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (result != null) {
                    int currPage = result.getCurrent_page();
                    int totalPage = result.getTotal_page();
                    // The next load-more asks for the page after the one the server says it
                    // returned; for example, current_page 2 makes pageIndex 3.
                    pageIndex = currPage + 1;
                    setEmptyState(false);
                    List<NotificationResult.NotificationRow> histories = result.getRows();
                    if (histories != null && histories.size() > 0) {
                        mEmptyLayout.showContent();
                    } else {
                        mEmptyLayout.showEmpty();
                    }
                    adapter.setNotifications(histories);

                    // Page one finishes the refresh and scrolls to the top; later pages finish the
                    // load-more animation instead.
                    if (currPage == 1) {
                        mRefreshLayout.finishRefresh();
                        mRecyclerView.smoothScrollToPosition(0);
                    } else {
                        mRefreshLayout.finishLoadMore();
                    }
                    // On the last page, for example current_page 3 of total_page 3, load-more is
                    // marked exhausted and disabled until a new query resets it.
                    if (currPage == totalPage) {
                        mRefreshLayout.finishLoadMoreWithNoMoreData();
                        mRefreshLayout.setEnableLoadMore(false);
                    }
                } else {
                    // A null result ends both animations and shows the error view, which offers
                    // the retry handled in initViews.
                    mRefreshLayout.finishRefresh();
                    mRefreshLayout.finishLoadMore();
                    setEmptyState(true);
                }
            }

            @Override
            public void onError(String code, String msg) {
                super.onError(code, msg);
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                Logger.debug("onError msg = " + msg);
                setEmptyState(true);
                mRefreshLayout.finishRefresh();
                mRefreshLayout.finishLoadMore();
                // Load-more stays enabled after a failure so the same page can be retried, since
                // pageIndex was not advanced.
                mRefreshLayout.setEnableLoadMore(true);
            }
        });
    }

    private void initDateRange() {
        long endTime = System.currentTimeMillis();

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, -2);

        // The default range runs from this fixed epoch-millisecond constant up to the moment of
        // the call.
        long startTime = 1262275200000L;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * An error shows the error view; otherwise the content view is shown, which the caller may
     * then switch to the empty view.
     */
    private void setEmptyState(boolean isError) {
        if (isError) {
            mEmptyLayout.showError();
        } else {
            mEmptyLayout.showContent();
        }
    }

    @Override
    public void initParams(Bundle bundle) {
        // Only inflates the layout; list setup and the first load happen in initViews.
        setContentView(R.layout.activity_push_msg);
    }


    @Override
    public String getTitleText() {
        return getString(R.string.record_notify_title);
    }

    /**
     * Choosing a start date immediately opens the end-date picker, so each search runs after both
     * pickers have been offered.
     */
    @OnClick(R.id.tv_start_date)
    public void pickDate() {
        DatePickerDialog2 pickerDialog = new DatePickerDialog2(this, true, "开始时间", 2013, 2035, new DatePickerDialog2.OnDateTimeSetListener() {

            @Override
            public void onDateTimeSet(long date, String tip) {
                mStartDate.setText(dateFormat.format(date));
                pickEndDate();
            }
        });
        pickerDialog.show();
    }

    @OnClick(R.id.tv_end_date)
    public void pickEndDate() {
        DatePickerDialog2 pickerDialog = new DatePickerDialog2(this, true, "结束时间", 2013, 2035, new DatePickerDialog2.OnDateTimeSetListener() {

            @Override
            public void onDateTimeSet(long date, String tip) {
                mEndDate.setText(dateFormat.format(date));
                startSearch();
            }
        });
        pickerDialog.show();
    }

    /**
     * Turns the two label texts into an epoch range, validates it and restarts paging from page
     * one.
     */
    private void startSearch() {
        String startTime = mStartDate.getText().toString();
        String endTime = mEndDate.getText().toString();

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
        // The list is cleared and load-more is re-enabled before the request, so the new range
        // starts cleanly from page one.
        adapter.clearAll();
        pageIndex = 1;
        mRefreshLayout.resetNoMoreData();
        mRefreshLayout.setEnableLoadMore(true);
        this.startTime = startTimeTs;
        this.endTime = endTimeTs;
        loadNotifications(startTimeTs, endTimeTs);
    }

    private void showInfoDialog(String msg) {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setTitle(R.string.info);
        builder.setMessage(msg);
        builder.build().show();
    }
}
