/*
 * Lets the holder of a lock key grant that lock to another mobile number for a limited window, by
 * collecting a number, a remark name, a manager toggle and start/end date-time fields, then
 * posting them to ApiUrls.DISTRIBUTE_KEY. onCreate loads the Key and its own validity window, and
 * only then does init find and wire the views; the submitted window must fit inside the key's
 * window. Five tabs (day, week, month, year, custom) refill the fields, and a sliding indicator
 * moves under the selected tab using x positions measured after the first layout. Dates and times
 * live only as text in four TextViews and are joined and parsed at minute precision whenever a
 * value is needed.
 */
package cn.lorbevio.locker.newble.manager;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.base.widget.SwitchButton;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.utils.ContactUtils;
import cn.lorbevio.locker.utils.DateTimeChangeListener;
import cn.lorbevio.locker.utils.DateTimePicker;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.utils.PickerType;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.widget.CommonItemView;

import com.lidroid.xutils.http.RequestParams;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 授权
 */
public class NewBleAddUserActivity extends BaseActivity implements OnClickListener {

    /**
     * The four text fields are always joined as DATE_FORMAT, a space, then TIME_FORMAT, which this
     * pattern parses; seconds are never kept, so every parsed time is a whole minute.
     */
    private static final String TOTAL_FORMAT = "yyyy-MM-dd HH:mm";

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private static final String TIME_FORMAT = "HH:mm";

    /**
     * Tab ids for butClick; any other value leaves every tab unselected and toX unchanged.
     */
    private static final int DAY = 1;
    private static final int WEEK = 2;
    private static final int MONTH = 3;
    private static final int YEAR = 4;
    private static final int USER_INPUT = 5;

    /**
     * Left x of each tab, recorded once by the layout listeners in initRedLine; each stays 0 until
     * that first layout, so an earlier indicator move targets x 0.
     */
    int mDayX;
    int mWeekX;
    int mMouthX;
    int mYearX;

    int mUserInputX;

    /**
     * Start and target x of the indicator slide; fromX catches up to toX only when an animation
     * ends.
     */
    int fromX;
    int toX;

    /**
     * Mirrors the manager switch and is sent as allow_auth Y or N.
     */
    boolean mAllowAuth = false;
    public final static int REQUEST_SELECT_PHONE = 1;

    private Key mKey;
    String mLockId;

    private String mKeyId;
    /**
     * Validity window of the key being shared, in epoch millis; the submitted start may not be
     * earlier and the end may not be later.
     */
    long mSourceStartTime;

    long mSourceEndTime;
    private View mSubmit;

    private View mSelectPhone;
    private SwitchButton mEnableManager;
    View mOneDay;
    View mOneWeek;
    View mOneMonth;
    View mOneYear;
    View mUserInput;
    View mTabIndicator;
    EditText mPhoneEdit;
    EditText mRemarkEdit;

    TextView mStartDate;
    TextView mStartTime;

    TextView mEndDate;

    TextView mEndTime;

    DateTimePicker mDTPicker;

    /**
     * Checks run in order: phone and start-before-end via checkInput, a non-empty remark, then the
     * key's window; the first failure shows a dialog and nothing is sent.
     */
    private OnClickListener mSubmitClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (checkInput(true)) {
                String keyName = mRemarkEdit.getText().toString();
                if (keyName.isEmpty()) {
                    showDialog(getString(R.string.name_isempty));
                    return;
                }
                String startDate = mStartDate.getText().toString();
                String endDate = mEndDate.getText().toString();
                String startTime = mStartTime.getText().toString();
                String endTime = mEndTime.getText().toString();

                // Rebuilds the window from the fields rather than reusing the values a preset tab
                // stored, because the picker may have edited the fields since.
                String startString = startDate + " " + startTime;
                endDateTime = endDate + " " + endTime;
                SimpleDateFormat dateFormat = new SimpleDateFormat(TOTAL_FORMAT);
                startDateTimeLong = DateUtils.parseToMillis(startString, TOTAL_FORMAT);
                endDateTimeLong = DateUtils.parseToMillis(endDateTime, TOTAL_FORMAT);
                // For example, a key ending at 18:00 rejects a chosen end of 18:01, and the dialog
                // shows the limit in TOTAL_FORMAT.
                if (mSourceEndTime < endDateTimeLong) {
                    showDialog(getString(R.string.key_distribute_error_end_error, dateFormat.format(new Date(mSourceEndTime))));

                    return;
                }
                if (mSourceStartTime > startDateTimeLong) {
                    showDialog(getString(R.string.key_distribute_error_start_error, dateFormat.format(new Date(mSourceStartTime))));
                    return;
                }
                // Input stays blocked until mDistributeCallback dismisses this on success or
                // failure.
                showProgressDialogIntederminate(false);
                String buildURL = ApiUrls.DISTRIBUTE_KEY;
                RequestParams params = new RequestParams();
                params.addBodyParameter("lock_id", mLockId);
                params.addBodyParameter("op_type", "0");
                params.addBodyParameter("mobile", mPhoneEdit.getText().toString());
                if (mAllowAuth) {
                    params.addBodyParameter("allow_auth", "Y");
                } else {
                    params.addBodyParameter("allow_auth", "N");
                }
                params.addBodyParameter("remark_user_name", mRemarkEdit.getText().toString());
                // Both times are sent as decimal epoch-millisecond strings.
                params.addBodyParameter("auth_time_start", startDateTimeLong + "");
                params.addBodyParameter("auth_time_end", endDateTimeLong + "");
                ApiClient.post(buildURL, params, mDistributeCallback);

            }
        }
    };
    /**
     * Last parsed window, written by the preset tabs in onClick and by submit; submit always
     * overwrites them before sending.
     */
    Long startDateTimeLong;
    String endDateTime;
    Long endDateTimeLong;

    /**
     * Defaults the window to now through one week later and makes the four fields open the picker.
     * Needs the date and time views found and mSourceEndTime set before it runs.
     */
    private void _initTimeLimit() {
        mDTPicker = new DateTimePicker(this);
        mDTPicker.setDateFormat(DATE_FORMAT);
        mDTPicker.setTimeFormat(TIME_FORMAT);
        mDTPicker.setOnDateTimeChangeListener(new GoPlusDataTimeSelect(this));

        SimpleDateFormat sfd = new SimpleDateFormat(DATE_FORMAT);
        Date date = new Date(System.currentTimeMillis());
        mStartDate.setText(sfd.format(date));
        DateFormat sft = new SimpleDateFormat(TIME_FORMAT);
        mStartTime.setText(sft.format(new Date()));

        // 604800000 ms is 7 × 24 × 3600 × 1000, one week; the cap keeps the default inside the
        // key's window, so a key expiring in three days gives a three-day default.
        long endTime = System.currentTimeMillis() + 604800000;

        if (endTime > mSourceEndTime) {
            endTime = mSourceEndTime;
        }

        Date endDate = new Date(endTime);
        mEndDate.setText(sfd.format(endDate));
        mEndTime.setText(sft.format(new Date(endTime)));
        mStartDate.setOnClickListener(this);
        mStartTime.setOnClickListener(this);
        mEndDate.setOnClickListener(this);
        mEndTime.setOnClickListener(this);
    }

    /**
     * Any picker change means the fields no longer match a preset, so the custom tab is
     * highlighted; this only moves the selection and indicator and does not touch the fields.
     */
    static class GoPlusDataTimeSelect implements DateTimeChangeListener {

        final NewBleAddUserActivity activity;

        GoPlusDataTimeSelect(NewBleAddUserActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onDataTimeChange() {
            activity.butClick(USER_INPUT);
        }

    }

    /**
     * Returns true only when the number passes StringUtils.isMobileNumber and the parsed end is
     * strictly after the start. The do/while(false) lets each check break at its first failure
     * with msgId set, so msgId is -1 only when flag is true and is never looked up then; with
     * isShowDialog false it validates silently.
     */
    final boolean checkInput(boolean isShowDialog) {
        boolean flag = false;
        int msgId = -1;
        do {
            if (!StringUtils.isMobileNumber(mPhoneEdit.getText().toString())) {
                msgId = R.string.phone_number_invalidation_hint;
                break;
            }

            String startDate = mStartDate.getText().toString();
            String endDate = mEndDate.getText().toString();
            String startTimes = mStartTime.getText().toString();
            String endTimes = mEndTime.getText().toString();

            String startDateTime = startDate + " " + startTimes;
            String endDateTime = endDate + " " + endTimes;

            long startTimeMs = DateUtils.parseToMillis(startDateTime, TOTAL_FORMAT);
            long endTimeMs = DateUtils.parseToMillis(endDateTime, TOTAL_FORMAT);
            // Equal times fail too: after the custom tab sets both ends to now, submit is refused
            // until a field is changed.
            if (endTimeMs <= startTimeMs) {
                msgId = R.string.key_distribute_error_time_limit;
                break;
            }

            flag = true;
        } while (false);
        if (!flag && isShowDialog) {
            showDialog(getString(msgId));
        }
        return flag;
    }

    /**
     * Wires the screen once the key is known; the date and time views must be assigned before
     * _initTimeLimit, which fills them.
     */
    private void init() {
        mPhoneEdit = ((CommonItemView) findViewById(R.id.nau_phone)).getmCenterEdit();
        mPhoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);

        mSelectPhone = findViewById(R.id.nau_select_phone);
        mRemarkEdit = ((CommonItemView) findViewById(R.id.nau_remark)).getmCenterEdit();

        mOneDay = findViewById(R.id.one_day);
        mOneMonth = findViewById(R.id.one_month);
        mOneWeek = findViewById(R.id.one_week);
        mOneYear = findViewById(R.id.one_year);
        mUserInput = findViewById(R.id.user_input);
        mTabIndicator = findViewById(R.id.tab_indicator);
        // Listeners are registered before any measurement exists; the tab positions arrive on a
        // later layout pass.
        initRedLine();

        mStartDate = (TextView) findViewById(R.id.start_date);
        mStartTime = (TextView) findViewById(R.id.start_time);

        mEndDate = (TextView) findViewById(R.id.end_date);
        mEndTime = (TextView) findViewById(R.id.end_time);

        mEnableManager = (SwitchButton) findViewById(R.id.nau_enable_manager);
        mSubmit = findViewById(R.id.nau_add_button);
        mSubmit.setOnClickListener(mSubmitClickListener);
        _initTimeLimit();

        mOneDay.setOnClickListener(this);
        mOneWeek.setOnClickListener(this);
        mOneMonth.setOnClickListener(this);
        mOneYear.setOnClickListener(this);
        mUserInput.setOnClickListener(this);
        mSelectPhone.setOnClickListener(this);

        mEnableManager.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                StatisticUtil.onEvent(AnalyticsEvents.ALLOW_AUTH_TOGGLE, null);
                // Only the flag changes here; the value is read when submit builds the request.
                mAllowAuth = isChecked;
            }
        });
        // Runs before layout, so mWeekX is still 0 and the indicator targets x 0; the week
        // listener in initRedLine repeats this once the real position is known.
        butClick(WEEK);

    }

    /**
     * Each listener fires on global layout, waits until its measurement is usable, then removes
     * itself, so each position is recorded once.
     */
    private void initRedLine() {
        mUserInput.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Readiness here is judged by the day tab's width, not by this tab's own x.
                int w = mOneDay.getWidth();
                if (w <= 0) {
                    return;
                }
                mUserInputX = (int) mUserInput.getX();
                mUserInput.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        mOneDay.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Width rather than x is the test for the day tab, since a first tab may sit at x
                // 0.
                int w = mOneDay.getWidth();
                if (w <= 0) {
                    return;
                }
                mDayX = (int) mOneDay.getX();
                ViewGroup.LayoutParams lp = mTabIndicator.getLayoutParams();
                // The indicator is the tab width minus the divider padding on both sides: a 200 px
                // tab with 10 px padding gives 180 px. It is made visible only once this width is
                // set.
                lp.width = w - 2 * getResources().getDimensionPixelOffset(R.dimen.dividor_padding);
                mTabIndicator.setLayoutParams(lp);
                mTabIndicator.setVisibility(View.VISIBLE);
                mOneDay.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        mOneWeek.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // A non-positive x is taken as not yet laid out, and the listener stays for the
                // next pass.
                int w = (int) mOneWeek.getX();
                if (w <= 0) {
                    return;
                }
                mWeekX = w;
                mOneWeek.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Re-selects week now that mWeekX is real, sliding the indicator under the default
                // tab.
                butClick(WEEK);
            }
        });
        mOneMonth.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                int w = (int) mOneMonth.getX();
                if (w <= 0) {
                    return;
                }
                mMouthX = w;
                mOneMonth.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            }
        });
        mOneYear.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                int w = (int) mOneYear.getX();
                if (w <= 0) {
                    return;
                }
                mYearX = w;
                mOneYear.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            }
        });
    }

    /**
     * Strips spaces and hyphens, then drops everything before the first '1'. For "+86
     * 138-0000-0000": after stripping, "+8613800000000", first '1' at index 3, result
     * "13800000000". With no '1', substring throws and is caught, so the stripped string is
     * returned; null gives "".
     */
    public static String removeAllInvalidChar(String phone) {
        if (phone == null) return "";
        phone = phone.replace(" ", "");
        try {
            phone = phone.replace("-", "");
            phone = phone.substring(phone.indexOf('1'), phone.length());
        }catch (Exception e) {
            e.printStackTrace();
        }
        return phone;
    }

    ResponseCallback mDistributeCallback = new ResponseCallback() {

        @Override
        public void onSucc(String response) {
            dismissProgressDialog();
            ApiResponse parser = new ApiResponse(response);
            // This literal code, compared ignoring case, marks success; any other code shows the
            // server's message and keeps the screen open.
            if ("HH0000".equalsIgnoreCase(parser.getCode())) {
                showDialog("授权成功").setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Setting the static flag on NewBleUserFragment and closing the screen
                        // both wait until the user dismisses the success dialog.
                        NewBleUserFragment.isRefresh = true;
                        finish();

                    }
                });
            } else {
                showDialog(parser.getMessage());
            }
        }

        @Override
        public void onfailed(String strMsg) {
            dismissProgressDialog();
            // A transport failure only reports and leaves the form filled, so the user can submit
            // again.
            showDialog("授权失败，请检查网络是否畅通");
        }
    };

    /**
     * Clears all five tabs, selects the one for id, and slides the indicator from fromX to that
     * tab's recorded x.
     */
    public void butClick(int id) {
        mOneDay.setSelected(false);
        mOneMonth.setSelected(false);
        mOneWeek.setSelected(false);
        mOneYear.setSelected(false);
        mUserInput.setSelected(false);
        if (id == DAY) {
            mOneDay.setSelected(true);
            toX = mDayX;

        } else if (id == WEEK) {
            mOneWeek.setSelected(true);
            toX = mWeekX;
        } else if (id == MONTH) {
            mOneMonth.setSelected(true);
            toX = mMouthX;
        } else if (id == YEAR) {
            mOneYear.setSelected(true);
            toX = mYearX;
        } else if (id == USER_INPUT) {
            mUserInput.setSelected(true);
            toX = mUserInputX;
        }
        int fromY = (int) mTabIndicator.getY();
        // 指示条沿X轴平移到选中项
        TranslateAnimation translateAnimation = new TranslateAnimation(fromX, toX, fromY, fromY);
        // Fill-after keeps the indicator at toX once the 200 ms slide ends, and onAnimationEnd
        // moves fromX there, so the next slide starts from it: with day at x 0 and week at 200,
        // choosing week slides 0 to 200 and leaves fromX at 200.
        translateAnimation.setFillAfter(true);
        translateAnimation.setFillEnabled(true);
        translateAnimation.setDuration(200);
        translateAnimation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fromX = toX;
            }
        });
        mTabIndicator.startAnimation(translateAnimation);

    }

    /**
     * Handles only the contact picker started from nau_select_phone; a cancelled pick changes
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_SELECT_PHONE:
                if (resultCode == RESULT_OK) {
                    // 获得联系人信息
                    Cursor cursor = managedQuery(data.getData(), null, null, null, null);
                    // Reads the first row. The number is fetched before the name, and any
                    // exception is printed and skips the field updates that follow it.
                    cursor.moveToFirst();
                    String phoneNumber = null;
                    try {
                        phoneNumber = ContactUtils.getPhoneNumber(this, cursor);
                        String name = ContactUtils.getContactName(this, cursor);
                        mRemarkEdit.setText(name);
                        // The picked number is cleaned by removeAllInvalidChar so that a formatted
                        // contact entry can pass isMobileNumber.
                        mPhoneEdit.setText(removeAllInvalidChar(phoneNumber));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Now is captured once, at minute precision, and used for the start and for the time of
        // day of each preset end.
        SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT);
        Calendar calendar = Calendar.getInstance();
        DateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
        String nowDate = dateFormatter.format(new Date(System.currentTimeMillis()));
        String nowTime = sdf.format(new Date(System.currentTimeMillis()));
        String nowDateTime = nowDate + " " + nowTime;

        switch (v.getId()) {
            case R.id.start_date:
                mDTPicker.show(mStartDate, PickerType.DATE);
                break;
            case R.id.end_date:
                mDTPicker.show(mEndDate, PickerType.DATE);
                break;
            case R.id.start_time:
                mDTPicker.show(mStartTime, PickerType.TIME);
                break;
            case R.id.end_time:
                mDTPicker.show(mEndTime, PickerType.TIME);
                break;
            case R.id.one_day:
                butClick(DAY);
                // Each preset adds its period to today's date and keeps the current time of day,
                // then caps the end at mSourceEndTime with a toast; the start is always reset to
                // now.
                calendar.add(Calendar.DATE, 1);
                endDateTime = dateFormatter.format(calendar.getTime()) + " " + nowTime;

                startDateTimeLong = DateUtils.parseToMillis(nowDateTime, TOTAL_FORMAT);
                endDateTimeLong = DateUtils.parseToMillis(endDateTime, TOTAL_FORMAT);
                if (endDateTimeLong > mSourceEndTime) {
                    endDateTimeLong = mSourceEndTime;
                    showToast("超出钥匙授权时间，已自动调整为可授权时间");
                }
                // SimpleDateFormat takes the Long millis directly as a Number.
                mEndDate.setText(dateFormatter.format(endDateTimeLong));
                mEndTime.setText(sdf.format(endDateTimeLong));
                mStartDate.setText(nowDate);
                mStartTime.setText(nowTime);
                break;
            case R.id.one_week:
                butClick(WEEK);
                calendar.add(Calendar.DATE, 7);
                endDateTime = dateFormatter.format(calendar.getTime()) + " " + nowTime;


                startDateTimeLong = DateUtils.parseToMillis(nowDateTime, TOTAL_FORMAT);
                endDateTimeLong = DateUtils.parseToMillis(endDateTime, TOTAL_FORMAT);
                if (endDateTimeLong > mSourceEndTime) {
                    endDateTimeLong = mSourceEndTime;
                    showToast("超出钥匙授权时间，已自动调整为可授权时间");
                }
                mEndDate.setText(dateFormatter.format(endDateTimeLong));
                mEndTime.setText(sdf.format(endDateTimeLong));
                mStartDate.setText(nowDate);
                mStartTime.setText(nowTime);
                break;
            case R.id.one_month:
                butClick(MONTH);
                // Calendar clamps the day when the next month is shorter, so day 31 plus one month
                // lands on that month's last day.
                calendar.add(Calendar.MONTH, 1);
                endDateTime = dateFormatter.format(calendar.getTime()) + " " + nowTime;

                startDateTimeLong = DateUtils.parseToMillis(nowDateTime, TOTAL_FORMAT);
                endDateTimeLong = DateUtils.parseToMillis(endDateTime, TOTAL_FORMAT);

                if (endDateTimeLong > mSourceEndTime) {
                    endDateTimeLong = mSourceEndTime;
                    showToast("超出钥匙授权时间，已自动调整为可授权时间");
                }

                mEndDate.setText(dateFormatter.format(endDateTimeLong));
                mEndTime.setText(sdf.format(endDateTimeLong));
                mStartDate.setText(nowDate);
                mStartTime.setText(nowTime);

                break;
            case R.id.one_year:
                butClick(YEAR);
                // A leap day plus one year likewise becomes the 28th.
                calendar.add(Calendar.YEAR, 1);
                endDateTime = dateFormatter.format(calendar.getTime()) + " " + nowTime;


                startDateTimeLong = DateUtils.parseToMillis(nowDateTime, TOTAL_FORMAT);
                endDateTimeLong = DateUtils.parseToMillis(endDateTime, TOTAL_FORMAT);

                if (endDateTimeLong > mSourceEndTime) {
                    endDateTimeLong = mSourceEndTime;
                    showToast("超出钥匙授权时间，已自动调整为可授权时间");
                }
                mEndDate.setText(dateFormatter.format(endDateTimeLong));
                mEndTime.setText(sdf.format(endDateTimeLong));
                mStartDate.setText(nowDate);
                mStartTime.setText(nowTime);
                break;
            case R.id.nau_select_phone:
                // The result comes back through onActivityResult with REQUEST_SELECT_PHONE.
                ContactUtils.startPicker(this, REQUEST_SELECT_PHONE);
                break;
            case R.id.user_input:
                butClick(USER_INPUT);
                // The custom tab sets both ends to now, leaving the user to pick a later end with
                // the picker.
                mEndDate.setText(nowDate);
                mEndTime.setText(nowTime);

                mStartDate.setText(nowDate);
                mStartTime.setText(nowTime);
                break;
            default:
                break;
        }

    }

    /**
     * Reads the key id from the "extra" bundle, loads the Key from KeyManager, and builds the
     * screen from its lock id and window.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extra = getIntent().getBundleExtra("extra");
        if (extra != null) {
            mKeyId = extra.getString("PARAM_KEY_ID");
            // Only a non-empty id is looked up; a missing bundle or id leaves mKey null.
            if (!TextUtils.isEmpty(mKeyId)) {
                mKey = KeyManager.getInstance().getKey(mKeyId);

            }
        }
        setContentView(R.layout.activity_newble_add_user);
        setTitle(getString(R.string.add_user));

        // Without a key the layout is still shown but init never runs, so no listeners are
        // attached and the view fields stay unset.
        if (mKey != null) {
            mLockId = mKey.getLockerId();
            mSourceStartTime = mKey.getStartTime();
            mSourceEndTime = mKey.getEndTime();
            init();

        }

    }

}
