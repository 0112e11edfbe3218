/*
 * Shows a locker's notification history from the server, page by page, within a time range.
 * onCreate reads the locker id and builds the views only when it is present. setupList then sets
 * startTime and endTime and calls reloadHistory. reloadHistory posts the lock id, range, page and
 * page size with a 15-second timeout and hands the results to HistoryCallback. The querying flag
 * is set before each request, and while it is true further requests return early. getErrorText
 * maps numeric event types to display text.
 */
package cn.lorbevio.locker.first.history;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ResourceUtils;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.ViewUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.utils.DateTimePicker;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshPinnedSectionListView;
import com.lidroid.xutils.http.RequestParams;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class NotificationHistoryActivity extends BaseActivity {

    /**
     * This is set from the launch extras. Without it onCreate skips all view setup and no query is
     * made.
     */
    String lockerId;

    /** 显示历史数据的列表 */
    PullToRefreshPinnedSectionListView historyList;

    /**
     * Created fresh in setupList and bound to the list before the first query.
     */
    NotificationHistoryAdapter historyAdapter;

    /** 查询开始时间 */
    long startTime;

    /** 查询结束时间 */
    long endTime;

    /** 操作区域的背景颜色 */
    int rippleColor = ResourceUtils.getColor(R.color.ripple_color);

    /** 日期格式 */
    String datePattern = "yyyy-MM-dd";

    /** 用于格式化日期 */
    DateTimePicker dateFormatter;

    /** 选择开始时间 */
    TextView startDateText;

    /** 结束时间 */
    TextView endDateText;

    /** 选择时间布局 */
    View selectTimeView;

    /** 搜索按钮 */
    View searchButton;

    /** 搜索按钮背景区域 */
    private View searchIcon;
    private View startDateLayout;
    private View endDateLayout;

    /** 查询记录 */
    private View.OnClickListener searchIconListener = new SearchIconClickListener(this);

    /** 记录当前要加载的页面页码 */
    int currentPage = 1;

    /** 控制当前是否允许加载数据的标记 */
    boolean querying = false;

    /** 正等待加载的标志 */
    boolean pendingRefresh = false;

    /** 每次请求页面的大小 */
    private int pageSize = 20;

    private int retryCount = 0;

    /**
     * Holds the toast currently shown, so showToastMessage can cancel it before showing the next.
     */
    private Toast toast = null;


    /**
     * Codes 0 to 5, 7, and 9 to 13 have their own text. Codes 6 and 8, negative codes and anything
     * above 13 fall to the default; for example, getErrorText(8) returns the unknown text.
     */
    public static String getErrorText(int eType) {
        String result;
        switch (eType) {
            case 0:
                result = "多次密码错误";
                break;
            case 1:
                result = "暴力撬锁";
                break;
            case 2:
                result = "低电量";
                break;
            case 3:
                result = "门未关好";
                break;
            case 4:
                result = "多日未开锁";
                break;
            case 5:
                result = "门锁断网";
                break;
            case 7:
                result = "解除授权用户";
                break;
            case 9:
                result = "解除授权门卡";
                break;
            case 10:
                result = "成员退出";
                break;
            case 11:
                result = "门锁钥匙开门";
                break;
            case 12:
                result = "安全模式异常开锁";
                break;
            case 13:
                result = "清除所有过期用户";
                break;
            default:
                result = "未知";
                break;
        }
        return result;
    }

    private void queryHistory(long startTime, long endTime) {
        // An empty or reversed range is rejected with a toast and no request; for example, a start
        // and end on the same millisecond fail the >= test.
        if (startTime >= endTime) {
            dismissProgressDialog();
            showToast(R.string.time_text);
        } else {
            // While a request is in flight, a second call only dismisses the progress dialog, so
            // the spinner shown for it does not stay up. The running request is left alone.
            if (querying) {
                dismissProgressDialog();
                return;
            }
            // The flag is set before sending, so any call made before it is false again returns
            // early.
            querying = true;

            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            LogUtils.log("查询历史记录：" + formatter.format(new Date(startTime)) + "至" + formatter.format(new Date(endTime)));

            // An empty list handed to HistoryCallback along with the request.
            ArrayList history = new ArrayList<>();

            String url = ApiUrls.NOTIFICATION_HISTORY;
            RequestParams param = new RequestParams();
            param.addBodyParameter("lock_id", lockerId);
            // Times go out as epoch milliseconds in decimal text. The page number comes from
            // currentPage, which starts at 1; each page holds pageSize = 20 rows.
            param.addBodyParameter("search_time_start", startTime + "");
            param.addBodyParameter("search_time_end", endTime + "");
            param.addBodyParameter("current_page", currentPage + "");
            param.addBodyParameter("page_size", pageSize + "");
            // 15 * 1000L gives the 15000 ms timeout passed to the request.
            ApiClient.requestWithTimeout(url, param, new HistoryCallback(this, history), 15 * 1000L);
        }
    }

    private void initViews() {
        dateFormatter = new DateTimePicker(this);
        dateFormatter.setDateFormat("yyyy-MM-dd");

        searchIcon = findViewById(R.id.search_icon);
        // 搜索历史记录
        searchButton = findViewById(R.id.select_search_bt);
        // 开始日期
        startDateLayout = findViewById(R.id.start_date_ll);
        endDateLayout = findViewById(R.id.end_date_ll);

        endDateText = (TextView) findViewById(R.id.end_date);
        selectTimeView = findViewById(R.id.select_time);

        startDateText = (TextView) findViewById(R.id.start_date);

        ViewUtils.applyRipple(searchIcon, rippleColor);
        ViewUtils.applyRipple(startDateLayout, rippleColor);
        ViewUtils.applyRipple(endDateLayout, rippleColor);
        searchButton.setOnClickListener(new SearchButtonListener(this));
        startDateLayout.setOnClickListener(new StartDateListener(this));

        endDateLayout.setOnClickListener(new EndDateListener(this));
        searchIcon.setOnClickListener(searchIconListener);

        setupList();
    }


    final void showToastMessage(int notnetwork) {
        // Cancelling the previous toast keeps rapid messages from queuing behind each other.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, notnetwork, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
    }

    final void reloadHistory() {
        queryHistory(startTime, endTime);
    }

    public void setupList() {
        historyAdapter = new NotificationHistoryAdapter();
        historyList = (PullToRefreshPinnedSectionListView) this.findViewById(R.id.history_list);
        // Pull gestures are off; the only paging hook set here is the last-item-visible listener.
        historyList.setMode(PullToRefreshBase.Mode.DISABLED);
        historyList.setOnLastItemVisibleListener(new LastItemVisibleListener(this));

        historyList.setAdapter(historyAdapter);
        ((ListView)historyList.getRefreshableView()).setDividerHeight(0);

        long end = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, -2);
        // The range runs from this fixed millisecond value up to the current time taken above.
        long start = 1262275200000L;

        // The dialog shown here is dismissed on both early-return paths of queryHistory.
        showProgressDialogIntederminate(false);
        startTime = start;
        endTime = end;
        reloadHistory();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_notification_history);
        setTitle(R.string.notification_center);

        Bundle bundle = getExtra();
        if (bundle != null) {
            lockerId = bundle.getString("PARAM_LOCKER_ID");
        }

        if (lockerId != null) {
            initViews();
        }
    }

    public void pickDate(View v) {
        Calendar cal = Calendar.getInstance();

        // The picker opens on today's date and has no date-set listener. The button listeners
        // receive the dialog itself, so they can read the chosen date from it.
        DatePickerDialog dialog = new DatePickerDialog(this, null, cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "完成", new StartDatePickedListener(this, dialog));

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new StartDateCancelListener(this));

        dialog.show();
    }

    public void pickEndDate(View v) {
        Calendar cal = Calendar.getInstance();

        DatePickerDialog dialog = new DatePickerDialog(this, null, cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

        // The end-date picker follows the same pattern with its own listeners, again opening on
        // today.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "完成", new EndDatePickedListener(this, dialog));

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new EndDateCancelListener(this));

        dialog.show();
    }
}
