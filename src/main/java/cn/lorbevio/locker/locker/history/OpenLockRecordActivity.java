/*
 * Shows a paginated list of unlock records for one lock, fetched from the server for a start and
 * end time range. onCreate looks up the key for the lock id in the extras, and only if one is
 * found does initViews wire the date pickers and setupList issue the first query over a default
 * range. Every request goes through loadCurrentPage to queryRecords, which checks the range, posts
 * the page request and appends the parsed items to the adapter. Scrolling to the last row fetches
 * the next page with the same stored range. Picking new dates runs applyDateRange, which resets
 * paging and the adapter before querying again.
 */
package cn.lorbevio.locker.locker.history;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.DialogBuilder2;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.first.history.UnlockHistoryAdapter;
import cn.lorbevio.locker.first.history.UnlockHistoryItem;
import cn.lorbevio.locker.inputs.DateHelper;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.widget.SafeClickListener;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshPinnedSectionListView;

import org.xutils.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class OpenLockRecordActivity extends BaseActivity {
    private TextView startDateView;
    private TextView endDateView;
    private PullToRefreshPinnedSectionListView historyList;
    private UnlockHistoryAdapter adapter;
    DateHelper dateHelper;
    // 30 days in milliseconds
    long maxRangeMillis = 1000L * 60 * 60 * (24 * 30);
    private String datePattern = "yyyy-MM-dd";

    private String lockerId;
    private Key lockerKey;
    /**
     * Set while a page request is outstanding; queryRecords returns without sending when it is
     * true, and the response handlers clear it.
     */
    private boolean loading = false;
    /**
     * Incremented for each request sent; callbacks compare their captured value with it and drop
     * responses from an earlier request, such as one still pending when applyDateRange started a
     * new range.
     */
    private int queryGeneration = 0;
    /**
     * Set once the server reports that the current page equals the total; stops the last-item
     * listener from requesting more until applyDateRange clears it.
     */
    private boolean lastPageReached = false;
    /**
     * One-based page number sent with the next request; advanced after each successful page and
     * reset to 1 for a new range.
     */
    private int currentPage = 1;
    private int pageSize = 10;
    /**
     * Range in epoch milliseconds that loadCurrentPage reuses for every page of the current query.
     */
    private long queryStartTime;
    private long queryEndTime;
    private RelativeLayout noRecordLayout;

    /**
     * Tapping the start date opens the start picker, which chains to the end picker; tapping the
     * end date opens only the end picker. Both paths end in applyDateRange.
     */
    private void initViews() {
        noRecordLayout = (RelativeLayout) findViewById(R.id.rl_open_lock_record_no_record);
        dateHelper  = new DateHelper(this);
        dateHelper.setDatePattern("yyyy-MM-dd");
        endDateView = (TextView) findViewById(R.id.end_date);
        startDateView = (TextView) findViewById(R.id.start_date);
        startDateView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View view) {
                pickDate(startDateView);
            }
        });
        endDateView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View view) {
                pickEndDate(endDateView);
            }
        });

        setupList();
    }

    /**
     * Checks the range before sending: an empty or reversed range, or a start more than
     * maxRangeMillis before now, shows a toast and closes the progress dialog without a request. A
     * call made while a request is in flight does nothing. On success the page counter advances
     * and the parsed rows are appended to the adapter in a posted runnable.
     */
    private void queryRecords(long startTime, long endTime) {
        if (startTime >= endTime) {
            dismissProgressDialog();
            showToast(R.string.dialog_history_time_error);
            return;
        }
        if (System.currentTimeMillis() - startTime > maxRangeMillis) {
            dismissProgressDialog();
            showToast(R.string.dialog_history_time_more_30);
            return;
        }

        if (loading) {
            dismissProgressDialog();
            return;
        }
        loading = true;
        // Captured so both callbacks can tell whether a newer query has replaced this one.
        final int generation = ++queryGeneration;
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        LogUtils.debug("查询历史记录：" + dateFormat.format(new Date(startTime)) + "至" + dateFormat.format(new Date(endTime)));

        final ArrayList<UnlockHistoryItem> records = new ArrayList<>();
        RequestParams params = new RequestParams(ApiUrls.QUERY_RECORDS_URL);
        params.addBodyParameter("lock_id", lockerId);
        // Times are sent as raw epoch milliseconds, and page and size as decimal strings.
        params.addBodyParameter("search_time_start", startTime + "");
        params.addBodyParameter("search_time_end", endTime + "");
        params.addBodyParameter("current_page", currentPage + "");
        params.addBodyParameter("page_size", pageSize + "");

        HttpClient.post(params, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                if (generation != queryGeneration) {
                    return;
                }
                ApiResponse apiResponse = new ApiResponse(result);
                // Only this response code counts as success; any other code shows a dialog with
                // the server message instead.
                if ("HH0000".equals(apiResponse.getCode())) {
                    JSONObject data = apiResponse.getJson();
                    if (data != null) {
                        try {
                            data = data.getJSONObject("data");
                            final int page = data.getIntValue("current_page");
                            int totalPage = data.getIntValue("total_page");
                            // For example, total_page 3 and current_page 3 marks the last page;
                            // the rows of that page are still parsed and added below.
                            if (page == totalPage) {
                                // 到达最后一页
                                lastPageReached = true;
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showToast(R.string.load_unlock_history_finish);
                                    }
                                });
                            }
                            // Incremented before parsing, so an exception thrown in parseRecords
                            // still moves the next request on to the following page.
                            currentPage++;
                            // Fills the local list now; the adapter is only changed inside the
                            // posted runnable below.
                            parseRecords(data, records);
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again because a new range may have been applied
                                    // between posting and running.
                                    if (generation != queryGeneration) {
                                        return;
                                    }
                                    // 加载第一页时直接滑动到最前
                                    adapter.addHistory(records);
                                    adapter.notifyDataSetChanged();
                                    if (page == 1) {
                                        ((ListView) historyList.getRefreshableView()).smoothScrollToPosition(0);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dismissProgressDialog();
                    }
                } else {
                    final String msg = apiResponse.getMessage();
                    final String message = "无法获取开门记录, " + msg;
                    postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            dismissProgressDialog();
                            showDialog(message);
                        }
                    });
                }
                // Reached for both the success code and server error codes; it clears the refresh
                // indicator and the loading flag so the next page can be requested.
                historyList.setRefreshing(false);
                loading = false;
            }

            @Override
            public void onFinished(String result) {
                if (generation != queryGeneration) {
                    return;
                }
                dismissProgressDialog();
                showToast("无法获取开门记录，请检查您的网络。");
                historyList.setRefreshing(false);
                loading = false;
            }
        });
    }

    /**
     * Appends one item for each row with a recognized op_way. The empty-state layout reflects only
     * this page's row count, so an empty later page also shows it.
     */
    private void parseRecords(JSONObject data, ArrayList<UnlockHistoryItem> records) {
        JSONArray array = data.getJSONArray("rows");

        if(array.isEmpty()){
            noRecordLayout.setVisibility(View.VISIBLE);
        }else{
            noRecordLayout.setVisibility(View.GONE);
        }
        
        for (int i = 0; i < array.size(); i++) {
            JSONObject object = array.getJSONObject(i);
            UnlockHistoryItem record = new UnlockHistoryItem();
            record.time = object.getLong("op_time");
            record.user = object.getString("user_name");
            // Values 1, 2 and 4 share the password label; any value outside 0 to 7 skips the row
            // through continue, so that row is never added.
            int openType = object.getIntValue("op_way");
            String type = "";
            switch (openType) {
                case 0:
                    type = getString(R.string.open_lock_app);
                    break;
                case 1:
                    type = getString(R.string.open_lock_pwd);
                    break;
                case 2:
                    type = getString(R.string.open_lock_pwd);
                    break;
                case 3:
                    type = getString(R.string.open_type_distance);
                    break;
                case 4:
                    type = getString(R.string.open_lock_pwd);
                    break;
                case 5:
                    type = getString(R.string.open_lock_card);
                    break;
                case 6:
                    type = getString(R.string.open_type_key_locker);
                    break;
                case 7:
                    type = getString(R.string.open_lock_finger);
                    break;
                default:
                    continue;
            }
            record.type = type;
            records.add(record);
        }
    }

    /**
     * Pull gestures are disabled, so later pages load only through the last-item-visible listener.
     */
    private void setupList() {
        adapter = new UnlockHistoryAdapter();
        historyList = (PullToRefreshPinnedSectionListView) findViewById(R.id.history_list);
        historyList.setMode(PullToRefreshBase.Mode.DISABLED);

        historyList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Each time the last row becomes visible another page is requested; queryRecords
                // ignores the call while one is loading.
                if (!lastPageReached) {

                    // 防止迅速下拉重复的toast提示
                    if (!loading) {
                        showToast(R.string.load_next_page_unlock_history);
                    }
                    loadCurrentPage();
                }
            }
        });

        historyList.setAdapter(adapter);
        ((ListView) historyList.getRefreshableView()).setDividerHeight(0);
        long endTime = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, -2);
        // Starts 5 minutes short of 30 days back and rounds up to the next local day boundary
        // using the zone's raw offset. For example, with now at day 40 + 06:00 UTC in UTC+8:
        // day 10 + 06:05 UTC is day 10 14:05 local, which becomes day 11 00:00 local, i.e. day 10
        // 16:00 UTC, which is 29 days 14 h back and passes the 30-day check in queryRecords.
        long startTime = endTime - (maxRangeMillis - 1000L * 60 * 5);
        startTime = (startTime + TimeZone.getDefault().getRawOffset() + 1000L * 60 * 60 * 24) / (1000L * 60 * 60 * 24)
                * (1000L * 60 * 60 * 24) - TimeZone.getDefault().getRawOffset();

        // The query never starts before the key's start time
        if (lockerKey.getStartTime() > startTime) {
            startTime = lockerKey.getStartTime();
        }

        // The dialog opened here is closed either by queryRecords when validation fails or by the
        // response handlers.
        showProgressDialogIntederminate(false);
        queryStartTime = startTime;
        queryEndTime = endTime;
        loadCurrentPage();
    }

    /**
     * 设置日期，点击按钮后查询时间段
     */
    private void applyDateRange() {
        // Reads both labels as yyyy-MM-dd and adds one day to the end, so the end date is
        // inclusive; picking the same day for both gives a 24-hour range that passes the start >=
        // end check.
        String startDate = startDateView.getText().toString();
        String endDate = endDateView.getText().toString();
        long start = DateUtils.parseDate(startDate, "yyyy-MM-dd");
        long end = DateUtils.parseDate(endDate, "yyyy-MM-dd") + 1000L * 60 * 60 * 24;
        long now = System.currentTimeMillis();
        if(start >=end ){
            showAlertDialog(getString(R.string.dialog_history_time_error),"");
            return;
        }
        // For example, a start 31 days before now is rejected even when the end date is recent.
        if (now - start > maxRangeMillis) {
            showAlertDialog(getString(R.string.dialog_history_time_more_30),"");
            return;
        }
        // For locker types 1 and 64, keys other than type 1 cannot query before their start date
        if (lockerKey.getLockerType() == Constants.LOCKER_TYPE_BLE
                || lockerKey.getLockerType() == Constants.LOCKER_TYPE_F0) {
            if (lockerKey.getType() != Key.TYPE_OWNER) {
                // Whole days from the chosen start to the key's start, truncated toward zero: a
                // key starting 30 hours after the chosen start gives 1 and is rejected, while one
                // starting 20 hours after gives 0 and is allowed.
                long days = (lockerKey.getStartTime() - start) / (1000L * 60 * 60 * 24);
                if (days > 0) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern);
                    showAlertDialog(getString(R.string.dialog_history_time_than_expire),String.format(getString(R.string.dialog_history_time_expire_start), dateFormat.format(lockerKey.getStartTime())));
                    return;
                }
            }
        }
        showProgressDialogIntederminate(false);
        // Clearing the adapter, page, last-page flag and loading flag lets the new range start
        // from page 1 even while a request is pending; the generation check in queryRecords drops
        // that older response.
        adapter.reset();
        currentPage = 1;
        queryStartTime = start;
        queryEndTime = end;
        lastPageReached = false;
        loading = false;
        loadCurrentPage();
    }

    /**
     * Always queries the stored range; currentPage decides which page is fetched.
     */
    private void loadCurrentPage() {
        queryRecords(queryStartTime, queryEndTime);
    }

    /**
     * A blank message leaves the dialog with only the title; its single button only dismisses it.
     */
    public void showAlertDialog(String title,String message) {
        final DialogBuilder2 builder = new DialogBuilder2(this);
        builder.setTitle(title);
        if(!StringUtils.isEmpty(message)){
            builder.setMessage(message);
        }
        builder.setPositiveButton(R.string.i_know);
        builder.setButtonClickListener(new DialogBuilder2.DialogClickListener() {
            @Override
            public boolean onClick(@NonNull Dialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction dialogLayout){
                dialog.dismiss();
                return true;
            }
        });
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_lock_record);
        Bundle bundle = getExtra();
        if (bundle != null) {
            lockerId = bundle.getString("PARAM_LOCKER_ID");
        }
        if (lockerId != null) {
            lockerKey = KeyManager.getInstance().getKey(lockerId);
        }

        if (lockerKey != null) {
            initViews();
        }
    }

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }

    /**
     * The picker opens on today. Confirming writes the chosen day to the start label and at once
     * opens the end picker, so a new range is applied only after both dates are chosen. Cancelling
     * only logs.
     */
    public void pickDate(View view) {
        Calendar c = Calendar.getInstance();
        final DatePickerDialog dialog = new DatePickerDialog(
                this,
                null,
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH)
        );
        dialog.setTitle(getString(R.string.dialog_time_start));
        dialog.setButton(DatePickerDialog.BUTTON_POSITIVE, "完成", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                DatePicker datePicker = dialog.getDatePicker();
                Calendar calendar = Calendar.getInstance();
                // Calendar.set keeps the current time of day, but formatting with datePattern
                // drops it.
                calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                SimpleDateFormat format = new SimpleDateFormat(datePattern);
                startDateView.setText(format.format(calendar.getTime()));
                pickEndDate(endDateView);
            }
        });
        dialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                System.out.println("BUTTON_NEGATIVE~~");
            }
        });
        dialog.show();
    }
    /**
     * Confirming writes the end label and runs applyDateRange, which reads both labels; the start
     * label keeps whatever it last showed.
     */
    public void pickEndDate(View view) {
        Calendar c = Calendar.getInstance();
        final DatePickerDialog dialog = new DatePickerDialog(
                this,
                null,
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH)
        );
        dialog.setTitle(getString(R.string.dialog_time_end));
        dialog.setButton(DatePickerDialog.BUTTON_POSITIVE, "完成", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                DatePicker datePicker = dialog.getDatePicker();
                Calendar calendar = Calendar.getInstance();
                calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                SimpleDateFormat format = new SimpleDateFormat(datePattern);
                endDateView.setText(format.format(calendar.getTime()));
                applyDateRange();
            }
        });
        dialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                System.out.println("BUTTON_NEGATIVE~~");
            }
        });
        dialog.show();
    }
}
