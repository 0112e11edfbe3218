/*
 * Shows a locker's unlock history from the server, page by page, for a chosen time range. onCreate
 * looks up the locker's Key through KeyManager and builds the views only when the key is found,
 * because setupList reads the key's type and start time. setupList sets the range and calls
 * reloadHistory. reloadHistory posts the lock id, range, page number and page size with a
 * 15-second timeout and passes the results to UnlockQueryCallback. The querying flag, set before
 * each request, makes later calls return early while it stays true.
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
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.utils.DateTimePicker;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshPinnedSectionListView;
import com.lidroid.xutils.http.RequestParams;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class UnlockHistoryActivity extends BaseActivity {
    /** 本页面要显示历史开关锁数据的目标门锁ID */
    private String lockerId;

    /** 显示历史数据的列表 */
    PullToRefreshPinnedSectionListView historyList;

    /**
     * Created in setupList and attached to the list before the first query.
     */
    UnlockHistoryAdapter historyAdapter;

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

    /** 当前门锁的Key */
    Key lockerKey;

    private int currentPage = 0;

    /** 查询记录 */
    private View.OnClickListener searchIconListener = new UnlockSearchIconListener(this);

    /** 控制当前是否允许加载数据的标记 */
    boolean querying = false;

    /** 正等待加载的标志 */
    boolean pendingFlag = false;

    /**
     * Sent as current_page in each request; it starts at 1.
     */
    int pageNumber = 1;

    /**
     * The number of rows asked for per page.
     */
    private int pageSize = 20;

    /**
     * Holds the last toast shown, so the next one replaces it rather than queuing behind it.
     */
    private Toast toast = null;

    private void initViews() {
        dateFormatter = new DateTimePicker(this);
        dateFormatter.setDateFormat("yyyy-MM-dd");

        searchIcon = findViewById(R.id.search_icon);
        // 搜索历史记录
        searchButton = findViewById(R.id.select_search_bt);
        // 开始日期
        startDateLayout = findViewById(R.id.start_date_ll);
        endDateLayout = findViewById(R.id.end_date_ll);

        endDateText = (TextView) findViewById(R.id.tv_end_date);
        selectTimeView = findViewById(R.id.select_time);

        startDateText = (TextView) findViewById(R.id.tv_start_date);

        ViewUtils.applyRipple(searchIcon, rippleColor);
        ViewUtils.applyRipple(startDateLayout, rippleColor);
        ViewUtils.applyRipple(endDateLayout, rippleColor);
        searchButton.setOnClickListener(new UnlockSearchButtonListener(this));
        startDateLayout.setOnClickListener(new UnlockStartDateListener(this));

        endDateLayout.setOnClickListener(new UnlockEndDateListener(this));
        searchIcon.setOnClickListener(searchIconListener);

        setupList();
    }

    final void showToastMessage(int notnetwork) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, notnetwork, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
    }


    private void queryHistory(long startTime, long endTime) {
        // If start >= end the range is empty or reversed: a toast is shown and no request is sent.
        if (startTime >= endTime) {
            dismissProgressDialog();
            showToast(R.string.time_text);
        } else {
            // When a request is already running, only the progress dialog is dismissed; that
            // request continues.
            if (querying) {
                dismissProgressDialog();
                return;
            }
            querying = true;

            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            LogUtils.log("查询历史记录：" + formatter.format(new Date(startTime)) + "至" + formatter.format(new Date(endTime)));

            // An empty list passed with the request to UnlockQueryCallback.
            ArrayList history = new ArrayList<>();

            String url = ApiUrls.UNLOCK_HISTORY;
            RequestParams param = new RequestParams();
            param.addBodyParameter("lock_id", lockerId);
            // Both bounds are sent as epoch milliseconds in text form.
            param.addBodyParameter("search_time_start", startTime + "");
            param.addBodyParameter("search_time_end", endTime + "");
            param.addBodyParameter("current_page", pageNumber + "");
            param.addBodyParameter("page_size", pageSize + "");
            // 15 * 1000L gives a 15000 ms timeout.
            ApiClient.requestWithTimeout(url, param, new UnlockQueryCallback(this, history), 15 * 1000L);
        }
    }

    private void setupList() {
        historyAdapter = new UnlockHistoryAdapter();
        historyList = (PullToRefreshPinnedSectionListView) findViewById(R.id.history_list);
        // Pulling is disabled; the last-item-visible listener is the paging hook registered here.
        historyList.setMode(PullToRefreshBase.Mode.DISABLED);
        historyList.setOnLastItemVisibleListener(new UnlockLastItemVisibleListener(this));

        historyList.setAdapter(historyAdapter);
        ((ListView)historyList.getRefreshableView()).setDividerHeight(0);

        long end = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, -2);

        // 类型为1的门锁从钥匙的开始时间查起，其余从2010-01-01起查
        long start = (lockerKey.getLockerType() == Constants.LOCKER_TYPE_BLE ? lockerKey.getStartTime() : 1262275200000L);

        // The progress dialog goes up before the first query. For BLE locks start is the key's
        // start time, otherwise it is the fixed value; end is the current time. A key whose start
        // time is later than now would fail the start >= end check and show the toast.
        showProgressDialogIntederminate(false);
        startTime = start;
        endTime = end;
        reloadHistory();
    }

    final void reloadHistory() {
        queryHistory(startTime, endTime);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_unlock_history);
        setTitle(R.string.unlock_history);

        Bundle bundle = getExtra();
        if (bundle != null) {
            lockerId = bundle.getString("PARAM_LOCKER_ID");
        }
        if (lockerId != null) {
            // When no key is found, initViews is skipped, because setupList dereferences the key.
            lockerKey = KeyManager.getInstance().findKey(lockerId);
        }

        if (lockerKey != null) {
            initViews();
        }
    }

    public void pickDate(View v) {
        Calendar cal = Calendar.getInstance();

        // The picker opens on today with no date-set listener. The positive-button listener gets
        // the dialog, so it can read the chosen date.
        DatePickerDialog dialog = new DatePickerDialog(this, null, cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "完成", new UnlockStartDatePickedListener(this, dialog));

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new UnlockStartDateCancelListener(this));

        dialog.show();
    }

    public void pickEndDate(View v) {
        Calendar cal = Calendar.getInstance();

        // The end-date picker works the same way with its own pair of listeners.
        DatePickerDialog dialog = new DatePickerDialog(this, null, cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "完成", new UnlockEndDatePickedListener(this, dialog));

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new UnlockEndDateCancelListener(this));

        dialog.show();
    }
}
