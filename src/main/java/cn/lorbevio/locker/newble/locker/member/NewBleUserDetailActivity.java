/*
 * Shows one lock member's details and, for child members only, lets the editor change the remark
 * name and the authorization time window, then posts the update to the server. onCreate loads the
 * key and the member, and init binds views, hides editing for non-child members and calls
 * _initTimeLimit and initRedLine. initRedLine waits for the tab row to be laid out before it
 * records each tab's x position, then initTime fills the fields from the member's stored window
 * and selects the matching tab through butClick. Tab clicks, picker changes and the submit
 * listener share the start/end fields, and every submitted window is checked against the key's own
 * window held in mSourceStartTime and mSourceEndTime.
 */
package cn.lorbevio.locker.newble.locker.member;

import cn.lorbevio.locker.newble.manager.AuthMemberBean;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.utils.DateTimePicker;
import cn.lorbevio.locker.utils.DateTimeChangeListener;
import cn.lorbevio.locker.utils.PickerType;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.widget.CommonItemView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.xutils.http.RequestParams;

/**
 * 普通用户时间限制和授权
 */
public class NewBleUserDetailActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * Tab codes passed to butClick; each selects one tab view and the x position the indicator
     * slides to.
     */
    private static final int DAY = 1;
    private static final int WEEK = 2;
    private static final int MONTH = 3;
    private static final int YEAR = 4;
    private static final int USER_INPUT = 5;
    /**
     * Shares the value 1 with DAY and REQUEST_DELETE_USER; only REQUEST_DELETE_USER is checked in
     * onActivityResult.
     */
    public static final int REQUEST_SELECT_PHONE = 1;
    /**
     * Combined pattern used to parse "date time" strings built from DATE_FORMAT and TIME_FORMAT
     * text, so every value parsed with it has minute precision and no seconds.
     */
    private static final String TOTAL_FORMAT = "yyyy-MM-dd HH:mm";

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private static final String TIME_FORMAT = "HH:mm";

    /**
     * Request code for the delete screen; a RESULT_OK reply with this code closes this screen and
     * marks the member list for refresh.
     */
    public static final int REQUEST_DELETE_USER = 1;

    private TextView mAuthorText;
    private TextView mAuthowTextBracket;
    private EditText mRemarkEdit;
    private View mAuthAllLayout;
    private TextView mPhoneText;

    private View mOneDay;
    private View mOneWeek;
    private View mOneMonth;
    private View mOneYear;
    private View mUserInput;
    private View mTabIndicator;
    private TextView mStartDate;
    private TextView mEndDate;
    private TextView mStartTime;
    private TextView mEndTime;
    private View mSubmit;
    private View mAuthAddUserLayout;
    private View mAuthSendPeriodPwdLayout;
    private View mAuthSetPwdLayout;
    /**
     * X positions of the five tabs, captured once in initRedLine's layout listeners; they stay 0
     * until then, so a butClick before layout slides the indicator toward 0.
     */
    private int mUserInputX;
    private int mDayX;
    private int mWeekX;
    private int mMouthX;
    private int mYearX;
    private Key mKey;
    private String mKeyId;

    private String mLockId;
    /**
     * Set from the member's child flag in onCreate; false makes the screen read-only, blocks every
     * click in onClick and hides the delete menu item.
     */
    private boolean isChild = false;
    private View mSaveLayout;
    private AuthMemberBean mAuthMem;
    /**
     * The key's own validity window in epoch milliseconds; a submitted window must fit inside it,
     * and the preset tabs cap their end time to mSourceEndTime.
     */
    long mSourceStartTime;
    long mSourceEndTime;
    /**
     * Submit flow: the end must come after the start, the remark must not be empty, and the window
     * must lie within the key's window; only then is the update request sent.
     */
    private View.OnClickListener mSubmitClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!checkInput(true)) {
                return;
            }
            // Checked after checkInput, so a bad window is reported before an empty name.
            if (mRemarkEdit.getText().toString().isEmpty()) {
                showDialog(getString(R.string.name_isempty));
                return;
            }

            String startDate = mStartDate.getText().toString();
            String endDate = mEndDate.getText().toString();
            String startTime = mStartTime.getText().toString();
            String endTime = mEndTime.getText().toString();
            // Rebuilt from the visible text rather than reusing the values onClick computed, so
            // manual picker edits are what gets submitted.
            String startDateTime = startDate + " " + startTime;
            endDateTime = endDate + " " + endTime;
            SimpleDateFormat sdf = new SimpleDateFormat(TOTAL_FORMAT);
            startDateTimeLong = DateUtils.parse(startDateTime, TOTAL_FORMAT);
            endDateTimeLong = DateUtils.parse(endDateTime, TOTAL_FORMAT);
            // Example: if the key ends one day after the chosen end, the request goes ahead; if
            // the chosen end passes the key's end by even a minute, the dialog shows the key's end
            // time formatted with TOTAL_FORMAT and nothing is sent.
            if (mSourceEndTime < endDateTimeLong) {
                showDialog(getString(R.string.key_distribute_error_end_error,
                        sdf.format(new Date(mSourceEndTime))));
                return;
            }

            if (mSourceStartTime > startDateTimeLong) {
                showDialog(getString(R.string.key_distribute_error_start_error,
                        sdf.format(new Date(mSourceStartTime))));
                return;
            }
            // The progress dialog stays up until one of mDistributeCallback's callbacks dismisses
            // it.
            showProgressDialogIntederminate(false);
            String url = ApiUrls.UPDATE_AUTH_USER;
            RequestParams params = new RequestParams(url);
            params.addBodyParameter("lock_id", mLockId);
            params.addBodyParameter("rcv_id", mAuthMem.getUser_id());
            params.addBodyParameter("remark_user_name", mRemarkEdit.getText().toString());
            // Times are sent as decimal epoch milliseconds, the same form initTime parses back
            // from the member bean.
            params.addBodyParameter("auth_time_start", "" + startDateTimeLong);
            params.addBodyParameter("auth_time_end", "" + endDateTimeLong);
            HttpClient.send(params, mDistributeCallback);
        }
    };
    /**
     * Boxed values shared by onClick and the submit listener; the submit listener overwrites them
     * from the text fields before use.
     */
    Long startDateTimeLong;
    Long endDateTimeLong;
    String endDateTime;
    private HttpCallback mDistributeCallback = new HttpCallback() {
        @Override
        public void onFinished(String result) {
            dismissProgressDialog();
            showDialog("保存失败，请检查网络是否畅通");
        }

        @Override
        public void onSuccess(String json) {
            dismissProgressDialog();
            ApiResponse r = new ApiResponse(json);
            if ("HH0000".equalsIgnoreCase(r.getCode())) {
                // The screen closes only when the success dialog is dismissed, and the static
                // refresh flag tells NewBleUserFragment to reload its list.
                showDialog("保存成功").setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        NewBleUserFragment.isRefresh = true;
                        NewBleUserDetailActivity.this.finish();
                    }
                });
            } else {
                showDialog(r.getMessage());
            }
        }
    };

    /**
     * One picker instance serves all four date and time fields; the target TextView is passed on
     * each show call in onClick.
     */
    DateTimePicker mDTPicker;

    /**
     * Sets default start and end values and wires the picker; initTime later replaces these values
     * with the member's stored window once layout has run.
     */
    private void _initTimeLimit() {

        mDTPicker = new DateTimePicker(this);
        mDTPicker.setDateFormat(DATE_FORMAT);
        mDTPicker.setTimeFormat(TIME_FORMAT);
        // Any picker change moves the selection to the custom tab, because an edited window no
        // longer matches a preset length.
        mDTPicker.setOnDateTimeChangeListener(new GoPlusDataTimeSelect());

        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        final Date date = new Date(System.currentTimeMillis());
        mStartDate.setText(format.format(date));
        DateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT);
        mStartTime.setText(timeFormat.format(new Date()));
        // 24 * 60 * 60 * 1000 * 7 is 604,800,000 ms, which fits in an int, so the default end is
        // seven days from now, pulled back to the key's end if the key expires sooner.
        long rawValue = System.currentTimeMillis() + 24 * 60 * 60 * 1000 * 7;
        if (rawValue > mSourceEndTime) {
            rawValue = mSourceEndTime;
        }
        Date endDate = new Date(rawValue);
        mEndDate.setText(format.format(endDate));
        mEndTime.setText(timeFormat.format(rawValue));

        mStartDate.setOnClickListener(this);
        mStartTime.setOnClickListener(this);
        mEndDate.setOnClickListener(this);
        mEndTime.setOnClickListener(this);
    }

    /**
     * Returns false when the parsed end is not strictly after the start; equal times, such as
     * 10:00 to 10:00 on the same day, fail, and the dialog appears only when showDialog is true.
     */
    private boolean checkInput(boolean showDialog) {
        String startDate = mStartDate.getText().toString();
        String endDate = mEndDate.getText().toString();
        String startTime = mStartTime.getText().toString();
        String endTime = mEndTime.getText().toString();
        String startDateTime = startDate + " " + startTime;
        String endDateTime = endDate + " " + endTime;
        boolean check = true;
        // Stays -1 only when the check passes, so getString never receives it.
        int validateResult = -1;
        long start = DateUtils.parse(startDateTime, TOTAL_FORMAT);
        long end = DateUtils.parse(endDateTime, TOTAL_FORMAT);
        if (end <= start) {
            validateResult = R.string.key_distribute_error_time_limit;
            check = false;
        }
        if (!check && showDialog) {
            showDialog(getString(validateResult));
        }
        return check;
    }

    /**
     * Bridges the picker's change callback to the activity's custom tab selection.
     */
    class GoPlusDataTimeSelect implements DateTimeChangeListener {

        @Override
        public void onDataTimeChange() {
            NewBleUserDetailActivity.this.butClick(USER_INPUT);
        }
    }

    /**
     * Must run after setContentView and after mKey and mAuthMem are set, since it reads both to
     * fill and show the views.
     */
    private void init() {
        mPhoneText = ((CommonItemView) findViewById(R.id.nau_phone)).getmCenterTextView();
        mPhoneText.setText(mAuthMem.getMobile());
        mRemarkEdit = ((CommonItemView) findViewById(R.id.nau_remark)).getmCenterEdit();
        // Falls back to the member's name when no remark has been saved.
        mRemarkEdit.setText(StringUtils.isEmpty(mAuthMem.getRemark_user_name()) ? mAuthMem.getName() : mAuthMem.getRemark_user_name());
        mOneDay = findViewById(R.id.one_day);
        mOneMonth = findViewById(R.id.one_month);
        mOneWeek = findViewById(R.id.one_week);
        mOneYear = findViewById(R.id.one_year);

        mUserInput = findViewById(R.id.user_input);
        mTabIndicator = findViewById(R.id.tab_indicator);
        mStartDate = (TextView) findViewById(R.id.start_date);
        mStartTime = (TextView) findViewById(R.id.start_time);
        mEndDate = (TextView) findViewById(R.id.end_date);
        mEndTime = (TextView) findViewById(R.id.end_time);

        mSubmit = findViewById(R.id.nau_add_button);
        mSubmit.setOnClickListener(mSubmitClickListener);

        mAuthAllLayout = findViewById(R.id.nau_auth_layout);

        mSaveLayout = findViewById(R.id.nau_add_layout);
        // Non-child members see the same fields, but the save row is hidden, the remark cannot
        // take focus, and the time picker icons are hidden.
        if (isChild) { // 只可以对子用户进行编辑
            mSaveLayout.setVisibility(View.VISIBLE);
            mRemarkEdit.setFocusable(true);
        } else {
            mSaveLayout.setVisibility(View.GONE);
            mRemarkEdit.setFocusable(false);
            mRemarkEdit.setHint("");
            //隐藏时间选择框
            findViewById(R.id.start_time_image).setVisibility(View.GONE);
            findViewById(R.id.end_time_image).setVisibility(View.GONE);
        }

        mAuthAddUserLayout = findViewById(R.id.nau_auth_send_layout);
        mAuthSendPeriodPwdLayout = findViewById(R.id.nau_auth_send_period_pwd_layout);
        mAuthSetPwdLayout = findViewById(R.id.nau_auth_set_pwd_layout);
        mAuthorText = (TextView) findViewById(R.id.nau_auth_right_text);
        mAuthowTextBracket = (TextView) findViewById(R.id.nau_auth_right_bracket);
        // Key type 1 always shows the permission section plus an authorizer line built from the
        // member's from_user_name; other key types show the section only when at least one of the
        // three permission flags is "Y".
        if (mKey.getType() == 1) {
            mAuthAllLayout.setVisibility(View.VISIBLE);
            mAuthowTextBracket.setVisibility(View.VISIBLE);
            mAuthorText.setVisibility(View.VISIBLE);
            mAuthorText.setText(String.format(getString(R.string.author_text), mAuthMem.getFrom_user_name()));
            updateAuthLayout();
        } else {
            mAuthorText.setVisibility(View.GONE);
            mAuthowTextBracket.setVisibility(View.GONE);
            if ("Y".equals(mAuthMem.getAllow_auth())
                    || "Y".equals(mAuthMem.getAllow_custom_pwd())
                    || "Y".equals(mAuthMem.getAllow_operate_pwd())) {
                mAuthAllLayout.setVisibility(View.VISIBLE);
                updateAuthLayout();
            } else {
                mAuthAllLayout.setVisibility(View.GONE);
            }
        }
        // Runs before the listeners are set so that filling the default text does not count as
        // user input.
        _initTimeLimit();
        mOneDay.setOnClickListener(this);
        mOneWeek.setOnClickListener(this);
        mOneMonth.setOnClickListener(this);
        mOneYear.setOnClickListener(this);
        mUserInput.setOnClickListener(this);
        initRedLine();
    }

    /**
     * Layout listeners wait until each tab has a position, record it once and then remove
     * themselves; the y values are unused.
     */
    private void initRedLine() {
        mUserInput.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        int width = mOneDay.getWidth();
                        // Records the custom tab's x only once the day tab has a nonzero width,
                        // which shows the row has been measured.
                        if (width > 0) {
                            mUserInputX = (int) mUserInput.getX();
                            mUserInput.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        }
                    }
                });
        mOneDay.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int width = mOneDay.getWidth();
                        if (width > 0) {
                            mDayX = (int) mOneDay.getX();
                            ViewGroup.LayoutParams lp = mTabIndicator
                                    .getLayoutParams();
                            // The indicator is as wide as the day tab minus the divider padding on
                            // both sides; for example, a 200 px tab with 10 px padding gives a 180
                            // px indicator.
                            lp.width = (int) (width - getResources()
                                    .getDimensionPixelOffset(
                                            R.dimen.dividor_padding) * 2);
                            mTabIndicator.setLayoutParams(lp);
                            mTabIndicator.setVisibility(View.VISIBLE);
                            mOneDay.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        }
                    }
                });

        mOneWeek.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int x = (int) mOneWeek.getX();
                        // A tab whose x is still 0 has not been placed yet, so the listener keeps
                        // waiting.
                        if (x > 0) {
                            mWeekX = x;
                            mOneWeek.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                            // Selects the week tab as soon as its position is known; initTime may
                            // later move the selection to match the stored window.
                            butClick(WEEK);
                        }
                    }
                });

        mOneMonth.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int x = (int) mOneMonth.getX();
                        if (x > 0) {
                            mMouthX = x;
                            mOneMonth.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        }
                    }
                });

        mOneYear.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int x = (int) mOneYear.getX();
                        if (x > 0) {
                            mYearX = x;
                            mOneYear.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                            // Selecting the tab for the stored window needs the year tab's
                            // position, which is captured last in this row.
                            initTime();
                        }
                    }
                });

        // 兜底：布局监听未触发时也初始化时间
        postDelayed(new Runnable() {
            @Override
            public void run() {
                initTime();
            }
        }, 50);
    }

    /**
     * Shows the member's stored window and picks the tab whose length matches it exactly to the
     * millisecond; any other length selects the custom tab.
     */
    private void initTime() {
        SimpleDateFormat sDateFormat = new SimpleDateFormat(DATE_FORMAT);
        DateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT);
        // Both bean values must be decimal epoch milliseconds; anything else makes Long.parseLong
        // throw.
        long start = Long.parseLong(mAuthMem.getAuth_time_start());
        long end = Long.parseLong(mAuthMem.getAuth_time_end());

        mEndDate.setText(sDateFormat.format(end));
        mEndTime.setText(timeFormat.format(end));

        mStartDate.setText(sDateFormat.format(start));
        mStartTime.setText(timeFormat.format(start));

        // 授权时长正好是1天、7天、1个月或1年时选中对应的 tab，否则选中自定义
        Long oneDay, oneWeek, oneMonth, oneYear;

        // Calendar arithmetic keeps the wall-clock time, so across a daylight-saving change a "one
        // day" window is 23 or 25 hours and would not match a fixed millisecond count.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start);
        calendar.add(Calendar.DATE, 1);
        oneDay = calendar.getTimeInMillis();

        calendar.setTimeInMillis(start);
        calendar.add(Calendar.DATE, 7);
        oneWeek = calendar.getTimeInMillis();

        calendar.setTimeInMillis(start);
        calendar.add(Calendar.MONTH, 1);
        oneMonth = calendar.getTimeInMillis();

        calendar.setTimeInMillis(start);
        calendar.add(Calendar.YEAR, 1);
        oneYear = calendar.getTimeInMillis();

        // Example: if end minus start is exactly 604,800,000 ms with no clock change between, the
        // one-day test fails and the one-week test selects WEEK; an end one minute later falls
        // through to USER_INPUT.
        if (end == oneDay) {
            butClick(DAY);
            return;
        }
        if (end == oneWeek) {
            butClick(WEEK);
            return;
        }
        if (end == oneMonth) {
            butClick(MONTH);
            return;
        }
        if (end == oneYear) {
            butClick(YEAR);
            return;
        }
        butClick(USER_INPUT);
    }

    /**
     * Shows or hides each permission row based on whether its flag is "Y"; any other value, null
     * included, hides the row.
     */
    private void updateAuthLayout() {
        if ("Y".equals(mAuthMem.getAllow_auth())) {
            mAuthAddUserLayout.setVisibility(View.VISIBLE);
        } else {
            mAuthAddUserLayout.setVisibility(View.GONE);
        }

        if ("Y".equals(mAuthMem.getAllow_custom_pwd())) {
            mAuthSetPwdLayout.setVisibility(View.VISIBLE);
        } else {
            mAuthSetPwdLayout.setVisibility(View.GONE);
        }

        if ("Y".equals(mAuthMem.getAllow_operate_pwd())) {
            mAuthSendPeriodPwdLayout.setVisibility(View.VISIBLE);
        } else {
            mAuthSendPeriodPwdLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Indicator animation positions: fromX is where the last animation ended and toX is the target
     * of the current one.
     */
    int fromX;
    int toX;

    /**
     * Marks one tab as selected and slides the indicator to its recorded x; an unknown code leaves
     * toX unchanged, so the indicator animates back to the previous target.
     */
    public void butClick(int position) {
        mOneDay.setSelected(false);
        mOneMonth.setSelected(false);
        mOneWeek.setSelected(false);
        mOneYear.setSelected(false);
        mUserInput.setSelected(false);
        switch (position) {
            case DAY:
                mOneDay.setSelected(true);
                toX = mDayX;
                break;
            case MONTH:
                mOneMonth.setSelected(true);
                toX = mMouthX;
                break;
            case WEEK:
                mOneWeek.setSelected(true);
                toX = mWeekX;
                break;
            case YEAR:
                mOneYear.setSelected(true);
                toX = mYearX;
                break;
            case USER_INPUT:
                mUserInput.setSelected(true);
                toX = mUserInputX;
                break;
        }
        int toY = (int) mTabIndicator.getY();
        TranslateAnimation animation = new TranslateAnimation(fromX, toX, toY,
                toY);
        // Fill-after keeps the indicator at toX once the 200 ms animation ends, since the view's
        // layout position itself never changes.
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        animation.setDuration(200);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The next slide starts from this tab's position.
                fromX = toX;
            }
        });
        mTabIndicator.startAnimation(animation);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the delete screen's result is handled; any other request code is ignored after the
        // superclass call.
        if (requestCode != REQUEST_DELETE_USER) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            NewBleUserFragment.isRefresh = true;
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Read-only members get a toast here, so neither tabs nor pickers respond for them.
        if (!isChild) {
            showToast("不能更改非子用户信息");
            return;
        }
        SimpleDateFormat sDateFormat = new SimpleDateFormat(DATE_FORMAT);
        Calendar calendar = Calendar.getInstance();
        DateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT);
        String currentDate = sDateFormat.format(new Date(System.currentTimeMillis()));
        String currenTime = timeFormat.format(new Date(System.currentTimeMillis()));
        String currentDateTime = currentDate + " " + currenTime;
        switch (v.getId()) {
            case R.id.one_day:
                butClick(DAY);
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                // The end is built from the calendar's date plus the current minute text, so
                // seconds are dropped; for example, now 10:15:42 gives an end of the next day at
                // 10:15.
                endDateTime = sDateFormat.format(calendar.getTime()) + " " + currenTime;
                startDateTimeLong = DateUtils.parse(currentDateTime, TOTAL_FORMAT);
                endDateTimeLong = DateUtils.parse(endDateTime, TOTAL_FORMAT);
                // If the preset end would pass the key's end, it is clamped to the key's end and a
                // toast explains the adjustment; the start is set to now either way.
                if (endDateTimeLong > mSourceEndTime) {
                    showToast("超出钥匙授权时间，已自动调整为可授权时间");
                    endDateTimeLong = mSourceEndTime;
                    mEndDate.setText(sDateFormat.format(endDateTimeLong));
                    mEndTime.setText(timeFormat.format(endDateTimeLong));
                    mStartDate.setText(currentDate);
                    mStartTime.setText(currenTime);
                } else {
                    mEndDate.setText(sDateFormat.format(endDateTimeLong));
                    mEndTime.setText(timeFormat.format(endDateTimeLong));
                    mStartDate.setText(currentDate);
                    mStartTime.setText(currenTime);
                }
                break;
            case R.id.one_week:
                butClick(WEEK);
                // Same flow as the one-day case, seven calendar days ahead.
                calendar.add(Calendar.DAY_OF_MONTH, 7);
                endDateTime = sDateFormat.format(calendar.getTime()) + " "
                        + currenTime;
                startDateTimeLong = DateUtils.parse(currentDateTime,
                        TOTAL_FORMAT);
                endDateTimeLong = DateUtils.parse(endDateTime, TOTAL_FORMAT);
                if (endDateTimeLong > mSourceEndTime) {
                    showToast("超出钥匙授权时间，已自动调整为可授权时间");
                    endDateTimeLong = mSourceEndTime;
                    mEndDate.setText(sDateFormat.format(endDateTimeLong));
                    mEndTime.setText(timeFormat.format(endDateTimeLong));
                    mStartDate.setText(currentDate);
                    mStartTime.setText(currenTime);
                } else {
                    mEndDate.setText(sDateFormat.format(endDateTimeLong));
                    mEndTime.setText(timeFormat.format(endDateTimeLong));
                    mStartDate.setText(currentDate);
                    mStartTime.setText(currenTime);
                }
                break;
            case R.id.one_month:
                butClick(MONTH);
                // Calendar.MONTH keeps the day of month where it exists; from the 31st it lands on
                // the last day of a shorter next month.
                calendar.add(Calendar.MONTH, 1);
                endDateTime = sDateFormat.format(calendar.getTime()) + " "
                        + currenTime;
                startDateTimeLong = DateUtils.parse(currentDateTime,
                        TOTAL_FORMAT);
                endDateTimeLong = DateUtils.parse(endDateTime, TOTAL_FORMAT);
                if (endDateTimeLong > mSourceEndTime) {
                    showToast("超出钥匙授权时间，已自动调整为可授权时间");
                    endDateTimeLong = mSourceEndTime;
                    mEndDate.setText(sDateFormat.format(endDateTimeLong));
                    mEndTime.setText(timeFormat.format(endDateTimeLong));
                    mStartDate.setText(currentDate);
                    mStartTime.setText(currenTime);
                } else {
                    mEndDate.setText(sDateFormat.format(endDateTimeLong));
                    mEndTime.setText(timeFormat.format(endDateTimeLong));
                    mStartDate.setText(currentDate);
                    mStartTime.setText(currenTime);
                }
                break;
            case R.id.one_year:
                butClick(YEAR);
                // One calendar year ahead; from 29 February it lands on 28 February.
                calendar.add(Calendar.YEAR, 1);
                endDateTime = sDateFormat.format(calendar.getTime()) + " "
                        + currenTime;
                startDateTimeLong = DateUtils.parse(currentDateTime,
                        TOTAL_FORMAT);
                endDateTimeLong = DateUtils.parse(endDateTime, TOTAL_FORMAT);
                if (endDateTimeLong > mSourceEndTime) {
                    showToast("超出钥匙授权时间，已自动调整为可授权时间");
                    endDateTimeLong = mSourceEndTime;
                    mEndDate.setText(sDateFormat.format(endDateTimeLong));
                    mEndTime.setText(timeFormat.format(endDateTimeLong));
                    mStartDate.setText(currentDate);
                    mStartTime.setText(currenTime);
                } else {
                    mEndDate.setText(sDateFormat.format(endDateTimeLong));
                    mEndTime.setText(timeFormat.format(endDateTimeLong));
                    mStartDate.setText(currentDate);
                    mStartTime.setText(currenTime);
                }
                break;
            case R.id.user_input:
                butClick(USER_INPUT);
                // Custom mode sets start and end to the same minute, which checkInput rejects
                // until the user changes them through the pickers.
                mEndDate.setText(currentDate);
                mEndTime.setText(currenTime);
                mStartDate.setText(currentDate);
                mStartTime.setText(currenTime);
                break;
            case R.id.start_date:
                // The picker writes its result into the passed TextView, and its change listener
                // then switches the selection to the custom tab.
                mDTPicker.show(mStartDate, PickerType.DATE);
                break;
            case R.id.start_time:
                mDTPicker.show(mStartTime, PickerType.TIME);
                break;
            case R.id.end_date:
                mDTPicker.show(mEndDate, PickerType.DATE);
                break;
            case R.id.end_time:
                mDTPicker.show(mEndTime, PickerType.TIME);
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments come in a bundle under "extra": the key id used to look up the key, and the
        // serialized member.
        Bundle extra = getIntent().getBundleExtra("extra");
        if (extra != null) {
            mKeyId = extra.getString("PARAM_KEY_ID");
            if (!TextUtils.isEmpty(mKeyId)) {
                mKey = KeyManager.getInstance().getKey(mKeyId);
            }
            mAuthMem = (AuthMemberBean) extra.getSerializable("auth_member");
        }

        setContentView(R.layout.activity_newble_user_detail);
        setTitle(getString(R.string.user_detail));
        // Without both the key and the member, init never runs, so the views stay unbound and
        // every field used by the listeners stays at its default.
        if (mKey != null && mAuthMem != null) {
            mLockId = mKey.getLockerId();
            isChild = "Y".equals(mAuthMem.getChild_flag());
            // The key's window bounds any window this screen can submit.
            mSourceStartTime = mKey.getStartTime();
            mSourceEndTime = mKey.getEndTime();
            init();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_auth_user_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Delete opens the delete screen with the lock id and the member's user id; its result
        // comes back in onActivityResult under REQUEST_DELETE_USER.
        if (id == R.id.menu_user_delete) {
            Bundle b = new Bundle();
            b.putString("PARAM_LOCKER_ID", mLockId);
            b.putString("PARAM_RCV_ID", mAuthMem.getUser_id());
            ActivityUtils.startActivityForResult(this, NewBleUserDeleteActivity.class, b, REQUEST_DELETE_USER);
            return true;
        }
        // Other items go to the superclass, but true is returned for every item whatever the
        // superclass returns.
        super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Delete is offered only for child members, matching the edit rule in onClick.
        menu.findItem(R.id.menu_user_delete).setVisible(isChild);
        return super.onPrepareOptionsMenu(menu);
    }
}
