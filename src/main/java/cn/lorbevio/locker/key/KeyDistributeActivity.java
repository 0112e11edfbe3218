/*
 * Shares a locker key with a phone number, or renews one when the KEY_ACTION extra is 1, starting
 * from a source key looked up by id in KeyManager. onCreate reads the extras and copies the source
 * key's start and end times before building views, because initViews and initDefaultTime cap every
 * proposed end time at that key's end. The preset buttons and the date/time pickers fill four text
 * views, which checkInput later joins and parses with TIME_FORMAT. The submit button gets
 * ConfirmClickListener or DistributeClickListener, and a KEY_DELETED receiver is registered in
 * onResume and dropped in onPause.
 */
package cn.lorbevio.locker.key;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.base.widget.SwitchButton;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.utils.ContactUtils;
import cn.lorbevio.locker.utils.DateTimePicker;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.utils.HeaderUtils;
import cn.lorbevio.locker.utils.PickerType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class KeyDistributeActivity extends BaseActivity implements android.view.View.OnClickListener {

    public static final String         LOCKER_ID                    = "LOCKER_ID";
    public static final String         TYPE                         = "TYPE";
    public static final String         LOCKER_NAME                  = "LOCKER_NAME";
    // 操作类型 0 授权 1 续租
    static final String                KEY_ACTION                   = "KEY_ACTION";
    /**
     * Extra holding the id of the key being shared; if it is absent or unknown, key stays null and
     * onCreate never calls initViews.
     */
    public static final String         SOURCE_KEY_ID                = "KeyDistributeActivity.SOURCE_KEY_ID";
    public static final String         KEY_DELETED_ACTION           = "KEY_DELETED";

    // 时间限制输入型式
    static final String                TIME_FORMAT                  = "yyyy-MM-dd HH:mm";

    /**
     * Indices for selectTimeOption; the no-limit option has no constant and is passed as the
     * literal 5.
     */
    static final int                   ONE_DAY                      = 1;                                                                                                   // 授权一天
    static final int                   ONE_WEEK                     = 2;                                                                                                   // 授权一周
    static final int                   ONE_MONTH                    = 3;                                                                                                   // 授权一月
    static final int                   ONE_YEAR                     = 4;                                                                                                   // 授权一年

    // 按钮区域
    private View                       selectPhoneView;
    private View                       timeLayout;
    private View                       oneDayView;
    private View                       oneWeekView;
    private View                       oneMonthView;
    private View                       oneYearView;
    private View                       noLimitView;
    private View                       managerRightArea;

    // 基本信息区域
    TextView                           distributeNameView;
    EditText                           phoneInput;
    private SwitchButton               managerSwitch;
    private SwitchButton               timeLimitSwitch;
    TextView                           startDateView;
    TextView                           startTimeView;
    TextView                           endDateView;
    TextView                           endTimeView;
    View                               timeSelectView;
    View                               startTimeArea;
    View                               endTimeArea;

    // 提交按钮
    private Button                     submitButton;

    //用户的属性
    private String                     lockerName;
    /**
     * Read from the TYPE extra; in initViews, 1 and 2 show the manager-right area, while 3 hides
     * it and forces managerAllowed to false.
     */
    private int                        distributeType               = 1;                                                                                                   // 分配类型
    boolean                            managerAllowed               = false;                                   // 管理权限
    /**
     * Starts true, so the time-limit switch is shown checked and checkInput compares the start and
     * end unless the user turns the switch off.
     */
    boolean                            timeLimitEnabled             = true;                                    // 时间权限

    String                                  lockerId;
    DateTimePicker                     dateTimePicker;

    /**
     * Created once per activity; the same instance is registered in onResume and unregistered in
     * onPause.
     */
    private BroadcastReceiver          keyDeletedReceiver           = new KeyDeletedReceiver(this);

    // 此分享钥匙是否用于 续期
    int                                action;
    String                             sourceKeyId                  = null;
    Key                                key;                                                                                                                              // 源钥匙
    /**
     * Copied from the source key in onCreate; keyEndTime is the upper bound for every end time
     * this screen proposes, and it stays 0 when no key was found.
     */
    long                               keyStartTime;
    long                               keyEndTime;
    String                             endDateTime;
    /**
     * Boxed values that stay null until a preset button is clicked; each preset case in onClick
     * overwrites them.
     */
    Long                               nowMillis;
    Long                               endMillis;

    private View.OnClickListener       confirmListener              = new ConfirmClickListener(this);          // 确定分享
    private View.OnClickListener       submitListener               = new DistributeClickListener(this);          // 确定分享

    ResponseCallback keyChangeListener            = new KeyUpdateListener(this);
    ResponseCallback keyRemoveListener            = new KeyRemoveListener(this);


    /**
     * Must run only after onCreate has set key and keyEndTime, because the default end time and
     * the header both read them.
     */
    private void initViews() {
        distributeNameView = (TextView) findViewById(R.id.distribute_name);
        selectPhoneView = findViewById(R.id.select_phone);
        timeSelectView = findViewById(R.id.time_select);

        oneDayView = findViewById(R.id.one_day);
        oneMonthView = findViewById(R.id.one_month);
        oneWeekView = findViewById(R.id.one_week);
        oneYearView = findViewById(R.id.one_year);
        noLimitView = findViewById(R.id.no_limit);

        // 续期
        timeLayout = findViewById(R.id.time_ll);

        phoneInput = (EditText) findViewById(R.id.phone);
        timeLimitSwitch = (SwitchButton) findViewById(R.id.enable_time_limit);
        timeLimitSwitch.setChecked(timeLimitEnabled);
        startDateView = (TextView) findViewById(R.id.start_date);
        startTimeView = (TextView) findViewById(R.id.start_time);
        startTimeArea = findViewById(R.id.start_time_area);
        endDateView = (TextView) findViewById(R.id.end_date);
        endTimeView = (TextView) findViewById(R.id.end_time);
        endTimeArea = findViewById(R.id.end_time_area);
        managerSwitch = (SwitchButton) findViewById(R.id.enable_manager);
        submitButton = (Button) findViewById(R.id.submit);
        managerRightArea = findViewById(R.id.manager_right_area);

        // view controls
        selectPhoneView.setOnClickListener(this);
        // Runs after the four date/time views are looked up, since it writes the default period
        // into them and attaches their click listeners.
        this.initDefaultTime();

        oneDayView.setOnClickListener(this);
        oneWeekView.setOnClickListener(this);
        oneMonthView.setOnClickListener(this);
        oneYearView.setOnClickListener(this);
        noLimitView.setOnClickListener(this);

        // 默认授权最近一周时间
        selectTimeOption(ONE_WEEK);
        timeLimitSwitch.setOnCheckedChangeListener(new TimeLimitCheckListener(this));
        managerSwitch.setOnCheckedChangeListener(new ManagerCheckListener(this));
        switch (distributeType) {
        case 1:
            managerRightArea.setVisibility(View.VISIBLE);
            break;
        case 2:
            managerRightArea.setVisibility(View.VISIBLE);
            break;
        case 3:
            managerAllowed = false;
            managerRightArea.setVisibility(View.GONE);
            break;
        default:
            break;
        }

        // In renewal mode the manager area and the preset time row are hidden, and the submit
        // button shows the confirm text and uses confirmListener.
        if (action == 1) {
            submitButton.setOnClickListener(confirmListener);
            submitButton.setText(this.getString(R.string.confirm));
            // 续租
            managerRightArea.setVisibility(View.GONE);
            timeLayout.setVisibility(View.GONE);
        } else {
            submitButton.setOnClickListener(submitListener);
        }

        HeaderUtils.applyHeader(this.findViewById(R.id.locker_info_header_bg), key);
    }

    /**
     * Returns true only for a mobile number accepted by StringUtils and, when the time limit is
     * on, an end strictly after the start; with show set, a failure also opens a dialog with the
     * reason. Example: start and end both read the same date and 10:00, so e equals s and the
     * time-limit error is chosen. An invalid phone picks the phone hint without looking at the
     * times.
     */
    boolean checkInput(boolean show) {
        boolean valid = false;
        int tipId = -1;
        if (StringUtils.isMobileNumber(phoneInput.getText().toString())) {
            if (timeLimitEnabled) {
                String startDate = startDateView.getText().toString();
                String endDate = endDateView.getText().toString();
                String startTime = startTimeView.getText().toString();
                String endTime = endTimeView.getText().toString();

                // Date and time views are joined with a single space so the string matches
                // TIME_FORMAT.
                String start = startDate + " " + startTime;
                String end = endDate + " " + endTime;

                long s = DateUtils.parse(start, TIME_FORMAT);
                long e = DateUtils.parse(end, TIME_FORMAT);
                if (e <= s) {
                    tipId = R.string.key_distribute_error_time_limit;
                } else {
                    valid = true;
                }
            } else {
                valid = true;
            }
        } else {
            tipId = R.string.phone_number_invalidation_hint;
        }
        // Every path that leaves valid false also sets tipId, so the dialog never receives the -1
        // placeholder.
        if (!valid) {
            if (show) {
                this.showDialog(this.getString(tipId));
            }
        }
        return valid;
    }

    /**
     * Start is now and end is now plus seven days, capped at keyEndTime. 7*24*60*60*1000 =
     * 604,800,000 still fits in an int, so the sum is not overflowed before it is widened to long.
     * If the source key ends in two days, the end views show that key's end instead.
     */
    private void initDefaultTime() {
        dateTimePicker = new DateTimePicker(this);
        dateTimePicker.setDateFormat("yyyy-MM-dd");
        dateTimePicker.setTimeFormat("HH:mm");

        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Date curDate = new Date(System.currentTimeMillis());
        startDateView.setText(day.format(curDate));
        SimpleDateFormat time = new SimpleDateFormat("HH:mm");
        startTimeView.setText(time.format(new Date()));
        long endTime = System.currentTimeMillis() + 7 * 24 * 60 * 60 * 1000;
        if (endTime > keyEndTime) {
            endTime = keyEndTime;
        }
        endDateView.setText(day.format(new Date(endTime)));
        // DateFormat.format(Object) accepts a Number as epoch milliseconds, so the autoboxed long
        // is formatted directly.
        endTimeView.setText(time.format((endTime)));

        startDateView.setOnClickListener(this);
        startTimeView.setOnClickListener(this);
        endDateView.setOnClickListener(this);
        endTimeView.setOnClickListener(this);
    }

    /**
     * Expects at least eight characters in year-month-day order: "12345678" becomes "1234-56-78".
     * A shorter string throws StringIndexOutOfBoundsException, and characters after the eighth are
     * dropped.
     */
    static String insertDateDashes(String date) {
        String year = date.substring(0, 4);
        String month = date.substring(4, 6);
        String day = date.substring(6, 8);
        return year + '-' + month + '-' + day;
    }

    /**
     * Strips only ASCII spaces, e.g. "12 34 56" becomes "123456"; other separators are kept.
     */
    public String removeSpaces(String number) {
        return number.replace(" ", "");
    }

    /**
     * Clears all five options and then selects at most one, so an index other than 1 to 5 leaves
     * none highlighted.
     */
    public void selectTimeOption(int index) {
        oneDayView.setSelected(false);
        oneMonthView.setSelected(false);
        oneWeekView.setSelected(false);
        oneYearView.setSelected(false);
        noLimitView.setSelected(false);
        if (index == ONE_DAY) {
            oneDayView.setSelected(true);
        } else if (index == ONE_WEEK) {
            oneWeekView.setSelected(true);
        } else if (index == ONE_MONTH) {
            oneMonthView.setSelected(true);
        } else if (index == ONE_YEAR) {
            oneYearView.setSelected(true);
        } else if (index == 5) {
            noLimitView.setSelected(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        // Matches the request code passed to ContactUtils.startPicker in onClick.
        case 0x1:
            if (resultCode == Activity.RESULT_OK) {
                Uri contactData = data.getData();
                // We don't need a selection or sort order (there's only one result for the given URI)
                Cursor cursor = managedQuery(contactData, null, null, null, null);
                // A new cursor is positioned before the first row, so it must be moved before
                // ContactUtils reads from it.
                cursor.moveToFirst();
                // Any exception while reading the contact is only printed; a field set before the
                // failure keeps its new text.
                try {
                    // Retrieve the phone number
                    String number = ContactUtils.getPhoneNumber(this, cursor);
                    distributeNameView.setText(ContactUtils.getContactName(this, cursor));
                    phoneInput.setText(removeSpaces(number));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
        }
    }

    @Override
    public void onClick(View view) {
        // Each click reads the clock afresh, and formatting through HH:mm drops the seconds, so
        // presets start at the current minute.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat time = new SimpleDateFormat("HH:mm");

        String nowDay = day.format(new Date(System.currentTimeMillis()));
        String nowTime = time.format(new Date(System.currentTimeMillis()));
        String now = nowDay + " " + nowTime;

        switch (view.getId()) {
        case R.id.select_phone:
            ContactUtils.startPicker(this, 0x1);
            break;
        case R.id.start_date: {
            dateTimePicker.show(startDateView, PickerType.DATE);
        }
            break;
        case R.id.end_date: {
            dateTimePicker.show(endDateView, PickerType.DATE);
        }
            break;
        case R.id.start_time: {
            dateTimePicker.show(startTimeView, PickerType.TIME);
        }
            break;
        case R.id.end_time: {
            dateTimePicker.show(endTimeView, PickerType.TIME);
        }
            break;
        // Example: at 10:30 the end becomes tomorrow at 10:30; if the source key ends earlier,
        // endMillis is replaced by keyEndTime and a toast says the end was adjusted. The start
        // views are reset to now in every preset case.
        case R.id.one_day:
            selectTimeOption(ONE_DAY);
            cal.add(Calendar.DAY_OF_MONTH, 1);
            endDateTime = day.format(cal.getTime()) + " " + nowTime;

            nowMillis = DateUtils.parse(now, TIME_FORMAT);
            endMillis = DateUtils.parse(endDateTime, TIME_FORMAT);

            if (endMillis > keyEndTime) {
                endMillis = keyEndTime;
                this.showToast("超出钥匙授权时间，已自动调整为可授权时间");
            }

            // endMillis is a Long, which DateFormat formats as epoch milliseconds.
            endDateView.setText(day.format(endMillis));
            endTimeView.setText(time.format(endMillis));
            startDateView.setText(nowDay);
            startTimeView.setText(nowTime);
            break;
        case R.id.one_week:
            selectTimeOption(ONE_WEEK);
            cal.add(Calendar.DAY_OF_MONTH, 7);
            endDateTime = day.format(cal.getTime()) + " " + nowTime;
            nowMillis = DateUtils.parse(now, TIME_FORMAT);
            endMillis = DateUtils.parse(endDateTime, TIME_FORMAT);

            if (endMillis > keyEndTime) {
                endMillis = keyEndTime;
                this.showToast("超出钥匙授权时间，已自动调整为可授权时间");
            }

            endDateView.setText(day.format(endMillis));
            endTimeView.setText(time.format(endMillis));
            startDateView.setText(nowDay);
            startTimeView.setText(nowTime);
            break;
        // Calendar.add clamps to the last day of a shorter month, so day 31 plus one month in a
        // 30-day month lands on day 30.
        case R.id.one_month:
            selectTimeOption(ONE_MONTH);
            cal.add(Calendar.MONTH, 1);
            endDateTime = day.format(cal.getTime()) + " " + nowTime;
            nowMillis = DateUtils.parse(now, TIME_FORMAT);
            endMillis = DateUtils.parse(endDateTime, TIME_FORMAT);

            if (endMillis > keyEndTime) {
                endMillis = keyEndTime;
                this.showToast("超出钥匙授权时间，已自动调整为可授权时间");
            }

            endDateView.setText(day.format(endMillis));
            endTimeView.setText(time.format(endMillis));
            startDateView.setText(nowDay);
            startTimeView.setText(nowTime);
            break;
        // Adding a year to the 29th of February gives the 28th when the next year is not a leap
        // year.
        case R.id.one_year:
            selectTimeOption(ONE_YEAR);
            cal.add(Calendar.YEAR, 1);
            endDateTime = day.format(cal.getTime()) + " " + nowTime;
            nowMillis = DateUtils.parse(now, TIME_FORMAT);
            endMillis = DateUtils.parse(endDateTime, TIME_FORMAT);

            if (endMillis > keyEndTime) {
                endMillis = keyEndTime;
                this.showToast("超出钥匙授权时间，已自动调整为可授权时间");
            }

            endDateView.setText(day.format(endMillis));
            endTimeView.setText(time.format(endMillis));
            startDateView.setText(nowDay);
            startTimeView.setText(nowTime);
            break;
        // The end views show the source key's own end time, while endMillis is also capped at
        // keyEndTime, which was copied in onCreate and so may differ from a key refreshed in
        // onResume.
        case R.id.no_limit:
            selectTimeOption(5);
            String enDay = day.format(new Date(key.getEndTime()));
            String enTime = time.format(new Date(key.getEndTime()));
            endDateTime = enDay + " " + enTime;
            nowMillis = DateUtils.parse(now, TIME_FORMAT);
            endMillis = key.getEndTime();

            if (endMillis > keyEndTime) {
                endMillis = keyEndTime;
                this.showToast("超出钥匙授权时间，已自动调整为可授权时间");
            }

            startDateView.setText(nowDay);
            startTimeView.setText(nowTime);
            endDateView.setText(enDay);
            endTimeView.setText(enTime);
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard hidden when the screen opens, even though the phone field can
        // take focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_key_distribute);
        // 获取传递过来的参数
        Bundle extras = this.getExtra();
        if (extras != null) {
            lockerId = extras.getString(LOCKER_ID);
            distributeType = extras.getInt(TYPE);
            lockerName = extras.getString(LOCKER_NAME, null);
            action = extras.getInt(KEY_ACTION);
            sourceKeyId = extras.getString(SOURCE_KEY_ID, null);
            // Start and end times are saved here, before initViews runs, because the default and
            // preset end times are capped at keyEndTime.
            if (sourceKeyId != null) {
                key = KeyManager.getInstance().getKeyById(sourceKeyId);
                if (key != null) {
                    // save the begin and end time
                    keyStartTime = key.getStartTime();
                    keyEndTime = key.getEndTime();
                }
            }
        }

        // 标题授权
        if (action == 1) {
            this.setTitle(R.string.key_distribute_one_activity_title);
        } else {
            this.setTitle(R.string.key_distribute_activity_title);
        }

        // Without a source key the layout is shown, but no view is looked up or wired.
        if (key != null) {
            // key initialize
            initViews();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, which happens when onResume finished early before registering; that
        // exception is ignored here.
        try {
            this.unregisterReceiver(keyDeletedReceiver);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The key is fetched again on every resume; if it has been removed in the meantime the
        // screen closes and the receiver is not registered.
        if (sourceKeyId != null) {
            key = KeyManager.getInstance().getKeyById(sourceKeyId);
            if (key == null) {
                this.finish();
                return;
            }
        }

        // register the broadcast receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(KEY_DELETED_ACTION);
        this.registerReceiver(keyDeletedReceiver, filter);
    }
}
