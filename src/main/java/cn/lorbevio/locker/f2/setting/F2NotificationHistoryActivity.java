/*
 * Shows a paged list of notification events for one lock, fetched from the history API for a date
 * range. onCreate reads the lock id, and only if one is present does it wire up the views and
 * start a first query from a fixed start instant up to now. Picking a start date opens the
 * end-date picker, and picking an end date reloads the list from page one. Paging, the in-flight
 * flag and a generation counter are shared between the scroll listener, reloadWithDateRange and
 * the HTTP callbacks, so stale or overlapping responses are dropped.
 */
package cn.lorbevio.locker.f2.setting;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.GoPlusApplication;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.utils.DateTimePicker;
import cn.lorbevio.locker.utils.DateTimeChangeListener;
import cn.lorbevio.locker.utils.PickerType;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.locker.history.HistoryRecord;
import cn.lorbevio.locker.widget.SafeClickListener;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshPinnedSectionListView;
import org.xutils.http.RequestParams;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class F2NotificationHistoryActivity extends BaseActivity {

    /**
     * Shown when a returned page has no rows and hidden when it has some, so it reflects only the
     * most recent page.
     */
    private RelativeLayout emptyView;

    /**
     * Maps the numeric "type" of each history row to a fixed display label; codes 6, 8 and
     * anything outside 0–13 fall through to the default label.
     */
    public static String getEventMessage(int type) {
        switch (type) {
            case 0:
                return "多次密码错误";
            case 1:
                return "暴力撬锁";
            case 2:
                return "低电量";
            case 3:
                return "门未关好";
            case 4:
                return "多日未开锁";
            case 5:
                return "门锁断网";
            case 7:
                return "解除授权用户";
            case 9:
                return "解除授权门卡";
            case 10:
                return "成员退出";
            case 11:
                return "门锁钥匙开门";
            case 12:
                return "安全模式异常开锁";
            case 13:
                return "清除所有过期用户";
            default:
                return "未知";
        }
    }

    DateTimePicker datePatternHelper;
    private String datePattern = "yyyy-MM-dd";

    private PullToRefreshPinnedSectionListView listView;

    private String lockerId;

    private HistoryAdapter adapter;

    private TextView startDateView;
    private TextView endDateView;
    private View.OnClickListener dateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            reloadWithDateRange();
        }
    };

    /**
     * Reads both date labels as yyyy-MM-dd and builds a half-open range; with the same day as
     * start and end, end moves one day (86,400,000 ms) past start, so the range is one full day
     * rather than empty.
     */
    private void reloadWithDateRange() {
        String startDate = startDateView.getText().toString();
        String endDate = endDateView.getText().toString();
        long start = DateUtils.parseMillis(startDate, "yyyy-MM-dd");
        long end = DateUtils.parseMillis(endDate, "yyyy-MM-dd");
        // include the whole end day
        end += 24 * 3600 * 1000;
        // Only an end date earlier than the start date can fail here, because the added day makes
        // equal dates valid.
        if (start >= end) {
            showErrorDialog(getString(R.string.dialog_history_time_error));
            return;
        }
        // A new range starts from scratch: the list is cleared, paging returns to page 1 and the
        // end-of-data flag is reset.
        adapter.clear();
        showProgressDialogIntederminate(false);
        currentPage = 1;
        startMillis = start;
        endMillis = end;
        reachedEnd = false;
        // Bumping the generation makes callbacks from any request still in flight ignore their
        // results.
        queryGeneration++;
        // Cleared so the new query is not blocked by an old request that may never report back for
        // this generation.
        requesting = false;
        loadCurrentRange();
    }

    private void loadCurrentRange() {
        queryHistory(startMillis, endMillis);
    }

    /**
     * 1-based page to request next; advanced only after a successful response is parsed.
     */
    private int currentPage = 1;
    private int pageSize = 20;
    /**
     * This is set just before a request is sent and cleared in both callbacks, or when a new date
     * range replaces the request. While it is set, queryHistory drops any further call.
     */
    private boolean requesting = false;
    /**
     * Each request captures this value, and its callbacks return early if it has changed since, so
     * only the latest range updates the screen.
     */
    private int queryGeneration = 0;
    /**
     * Set when the server reports the last page; stops the scroll listener from requesting more
     * until a new range resets it.
     */
    private boolean reachedEnd = false;

    private int pendingCount = 0;

    /**
     * Builds the list and its adapter, then issues the first query from a fixed start instant to
     * the current time.
     */
    public void setupList() {
        adapter = new HistoryAdapter();
        listView = (PullToRefreshPinnedSectionListView) findViewById(R.id.history_list);
        // Pull-to-refresh is disabled; more pages load only when the last item becomes visible.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);

        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                // Once the last page has arrived, scrolling to the bottom does nothing.
                if (reachedEnd) {
                    return;
                }
                // The toast and the call are skipped while a request is in flight.
                if (!requesting) {
                    showToastMessage(R.string.load_next_page_unlock_history);
                    loadCurrentRange();
                }
            }
        });
        listView.setAdapter(adapter);
        ListView lv = (ListView) listView.getRefreshableView();
        lv.setDividerHeight(0);
        // Initial range runs from this fixed start instant to now, until the user picks dates.
        startMillis = 1262275200000L;
        long millis = System.currentTimeMillis();
        endMillis = millis;
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, -2);
        showProgressDialogIntederminate(false);
        loadCurrentRange();

    }

    private long startMillis;
    private long endMillis;
    private Toast toast = null;

    /**
     * Cancels the previous toast first, so repeated scrolls to the bottom replace the message
     * instead of queuing several toasts.
     */
    private void showToastMessage(int message) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(GoPlusApplication.getInstance(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
    }

    /**
     * Sends one page request for [start, end) using currentPage and pageSize, then fills the
     * adapter from the "rows" array of the response.
     */
    private void queryHistory(long start, long end) {
        if (start >= end) {
            dismissProgressDialog();
            showToast(R.string.dialog_history_time_error);
            return;
        }
        // A second call while a request is pending is dropped, but the progress dialog is still
        // dismissed so it is not left showing.
        if (requesting) {
            dismissProgressDialog();
            return;
        }
        requesting = true;
        // Captured generation for the callbacks below; see queryGeneration.
        final int generation = queryGeneration;
        DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        LogUtils.debug("查询历史记录：" + fmt.format(new Date(start)) + "至" + fmt.format(new Date(end)));

        final ArrayList<HistoryRecord> records = new ArrayList<HistoryRecord>();
        String url = ApiUrls.HISTORY_URL;
        RequestParams rp = new RequestParams(url);
        // Times are sent as epoch milliseconds in decimal text, with the page number and page size
        // as further body fields.
        rp.addBodyParameter("lock_id", lockerId);
        rp.addBodyParameter("search_time_start", "" + start);
        rp.addBodyParameter("search_time_end", "" + end);
        rp.addBodyParameter("current_page", "" + currentPage);
        rp.addBodyParameter("page_size", "" + pageSize);
        HttpClient.send(rp, new HttpCallback() {

            @Override
            public void onSuccess(String response) {
                // A reload happened after this request was sent, so its page belongs to an old
                // range and is discarded.
                if (generation != queryGeneration) {
                    return;
                }
                final ApiResponse r = new ApiResponse(response);
                String c = r.getCode();
                if ("HH0000".equals(c)) {
                    JSONObject data = r.getJson();
                    if (data != null) {
                        try {
                            JSONObject resp = data.getJSONObject("data");
                            final int responsePage = resp.getIntValue("current_page");
                            final int total = resp.getIntValue("total_page");
                            // For example, with 3 total pages, the response for page 3 sets
                            // reachedEnd and shows the finished toast once.
                            if (responsePage == total) {
                                reachedEnd = true;
                                postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        showToastMessage(R.string.load_notification_history_finish);
                                    }
                                });
                            }
                            // Incremented even on the last page; reachedEnd is what stops further
                            // requests.
                            currentPage++;
                            final JSONArray arr = resp.getJSONArray("rows");

                            if (arr.isEmpty()) {
                                emptyView.setVisibility(View.VISIBLE);
                            } else {
                                emptyView.setVisibility(View.GONE);
                            }

                            // Each row supplies op_time and msg from its nested "content" object,
                            // and its event label comes from the numeric type.
                            for (int i = 0; i < arr.size(); i++) {
                                JSONObject obj = arr.getJSONObject(i);
                                HistoryRecord rec = new HistoryRecord();
                                JSONObject content = obj.getJSONObject("content");
                                rec.opTime = content.getLong("op_time");
                                rec.message = content.getString("msg");

                                rec.setEventName(getEventMessage(obj.getIntValue("type")));
                                records.add(rec);
                            }

                            // Adapter updates are deferred through postDelayed, and the adapter
                            // receives only the records parsed from this page.
                            postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    adapter.setData(records);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        } catch (Exception e) {
                        }
                    }
                    // Reached for any HH0000 response, including one whose body could not be
                    // parsed, so the progress dialog closes either way.
                    dismissProgressDialog();
                } else {
                    // Any other response code shows the server's message in a dialog.
                    postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            dismissProgressDialog();
                            showDialog("无法获取消息记录, " + r.getMessage());
                        }
                    });
                }
                listView.setRefreshing(false);
                // Clearing the flag last lets the next scroll or reload send a request.
                requesting = false;
            }

            @Override
            public void onFinished(String msg) {
                // Same stale-generation guard as onSuccess; otherwise this path reports a network
                // problem and releases the in-flight flag.
                if (generation != queryGeneration) {
                    return;
                }
                dismissProgressDialog();
                showDialog("无法获取消息记录，请检查您的网络。");
                listView.setRefreshing(false);
                requesting = false;
            }

        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f2_notification_history);
        Bundle b = getExtra();
        if (b != null) {
            lockerId = b.getString("PARAM_LOCKER_ID");
        }
        // Without a lock id no views are bound and no query is made, so the screen stays empty.
        if (lockerId != null) {
            initViews();
        }
    }

    /**
     * Binds the empty view, the date labels and their pickers, then hands over to setupList, which
     * starts the first query.
     */
    private void initViews() {
        emptyView = (RelativeLayout) findViewById(R.id.rl_news_record_no_record);
        datePatternHelper = new DateTimePicker(this);
        datePatternHelper.setDateFormat(datePattern);

        endDateView = (TextView) findViewById(R.id.end_date);
        startDateView = (TextView) findViewById(R.id.start_date);
        // A tap on the start date starts the two-step picker, and a tap on the end date opens only
        // the end picker.
        startDateView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {
                pickDate(startDateView);
            }
        });

        endDateView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {
                pickEndDate(endDateView);
            }
        });
        setupList();
    }

    public void showErrorDialog(String message) {
        showGoPlusDialog(message);
    }

    /**
     * Opens a date picker on today's date; confirming writes the start label and then opens the
     * end picker, so a reload happens only after an end date is chosen.
     */
    public void pickDate(final View targetView) {
        Calendar calendar = Calendar.getInstance();
        final DatePickerDialog picker = new DatePickerDialog(this, null, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        picker.setTitle(getString(R.string.dialog_time_start));
        picker.setButton(DatePickerDialog.BUTTON_POSITIVE, "完成", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DatePicker datePicker = picker.getDatePicker();
                int year = datePicker.getYear();
                int month = datePicker.getMonth();
                int day = datePicker.getDayOfMonth();

                Calendar c = Calendar.getInstance();
                // Only year, month and day are set, so the formatted text keeps just the date part
                // and the time of day is dropped.
                c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
                startDateView.setText(sdf.format(c.getTime()));
                pickEndDate(endDateView);
            }
        });
        // Cancelling leaves both labels unchanged, and no reload is made.
        picker.setButton(DatePickerDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.out.println("BUTTON_NEGATIVE~~");
            }
        });
        picker.show();
    }

    /**
     * Like pickDate, but confirming writes the end label and reloads immediately with the range
     * shown in both labels.
     */
    public void pickEndDate(final View targetView) {
        Calendar calendar = Calendar.getInstance();
        final DatePickerDialog picker = new DatePickerDialog(this, null, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        picker.setTitle(getString(R.string.dialog_time_end));
        picker.setButton(DatePickerDialog.BUTTON_POSITIVE, "完成", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DatePicker datePicker = picker.getDatePicker();
                int year = datePicker.getYear();
                int month = datePicker.getMonth();
                int day = datePicker.getDayOfMonth();

                Calendar c = Calendar.getInstance();
                c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
                endDateView.setText(sdf.format(c.getTime()));
                reloadWithDateRange();
            }
        });
        picker.setButton(DatePickerDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.out.println("BUTTON_NEGATIVE~~");
            }
        });
        picker.show();
    }

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }
}
