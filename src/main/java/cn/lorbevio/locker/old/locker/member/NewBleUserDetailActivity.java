/*
 * An Android screen that shows one authorised member of a lock key and, for a child member, lets
 * the user edit the remark name and access period and save them to the server. onCreate loads the
 * key and the member from the launching intent, then init binds the views and sets default times.
 * initRedLine waits for layout, records where each period tab sits, and then loads the member's
 * saved period so the matching tab is highlighted. Period presets, the date/time pickers and the
 * submit button all read and write the same four start/end text views, and submit parses those
 * texts back into milliseconds. Deleting the member is delegated to another activity, and its
 * result closes this one.
 */
package cn.lorbevio.locker.old.locker.member;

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

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.widget.CommonItemView;
import cn.lorbevio.locker.old.locker.OldBaseActivity;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.old.network.https.HttpCallback;
import cn.lorbevio.locker.old.network.https.NetworkHttps;
import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.utils.DateTimeChangeListener;
import cn.lorbevio.locker.utils.DateTimePicker;
import cn.lorbevio.locker.utils.PickerType;
import cn.lorbevio.locker.utils.ByteUtils;

import org.xutils.http.RequestParams;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Implements OnClickListener itself so one handler serves the period tabs and the four date/time
 * fields. The submit button has its own listener.
 */
public class NewBleUserDetailActivity extends OldBaseActivity implements View.OnClickListener {

    /**
     * Request code for the delete screen started from the options menu, checked again in
     * onActivityResult.
     */
    public static final int REQUEST_DELETE_USER = 1;
    public static final int REQUEST_SELECT_PHONE = 1;

    /**
     * Key looked up by id in onCreate; it supplies the lock id and the time window that any edited
     * period must stay inside.
     */
    private Key mKey;
    private String mKeyId;
    private String mLockId;
    /**
     * Set from the member's child flag; only a child member's remark and period can be edited, and
     * only a child member shows the delete menu item.
     */
    private boolean isChild = false;
    private View mAuthAllLayout;
    private TextView mPhoneText;
    private EditText mRemarkEdit;
    private TextView mAuthorText;
    private TextView mAuthowTextBracket;

    /**
     * The five period tabs (one day, one week, one month, one year, custom) that share the sliding
     * indicator below.
     */
    private View mOneDay;
    private View mOneWeek;
    private View mOneMonth;
    private View mOneYear;
    private View mUserInput;
    private View mTabIndicator;
    private TextView mStartDate;
    private TextView mStartTime;
    private TextView mEndDate;
    private TextView mEndTime;
    private View mSubmit;
    private View mSaveLayout;

    //标题选中的时候移动的横线
    private int mDayX;

    /**
     * Like mDayX, the x offsets below are captured once by the layout listeners in initRedLine and
     * stay 0 until the tab has been laid out.
     */
    private int mWeekX;

    private int mMouthX;

    private int mYearX;

    private int mUserInputX;
    private View mAuthAddUserLayout;
    private View mAuthSendPeriodPwdLayout;
    private View mAuthSetPwdLayout;
    /**
     * Tab indices passed to butClick; USER_INPUT means a custom range.
     */
    private static final int DAY = 1;
    private static final int WEEK = 2;
    private static final int MONTH = 3;
    private static final int YEAR = 4;
    private static final int USER_INPUT = 5;

    /**
     * Member being shown, passed in the intent bundle; its saved period and permission flags drive
     * the initial screen.
     */
    private AuthMemberBean mAuthMem;

    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String TIME_FORMAT = "HH:mm";
    private static final String TOTAL_FORMAT = "yyyy-MM-dd HH:mm";
    DateTimePicker mDTPicker;

    /**
     * Window the key itself is valid for; an edited period must start no earlier and end no later
     * than this.
     */
    long mSourceStartTime;
    long mSourceEndTime;


    /**
     * Any change made through the picker marks the period as custom by moving the indicator to the
     * custom tab.
     */
    class GoPlusDataTimeSelect implements DateTimeChangeListener {

        @Override
        public void onDataTimeChange() {
            butClick(USER_INPUT);
        }
    }

    /***
     * 初始化时间限制部分的View和相关监听器
     */
    private void _initTimeLimit() {
        // The picker writes the chosen value straight into whichever text view it is shown for,
        // using these formats, so the texts stay parseable with TOTAL_FORMAT.
        mDTPicker = new DateTimePicker(this);
        mDTPicker.setDateFormat(DATE_FORMAT);
        mDTPicker.setTimeFormat(TIME_FORMAT);
        mDTPicker.setOnDateTimeChangeListener(new GoPlusDataTimeSelect());
        //时间显示初始化成七天
        SimpleDateFormat sdf_date = new SimpleDateFormat(DATE_FORMAT, Locale.CHINESE);
        // Default range starts now and runs seven days; initTime later replaces it with the
        // member's saved range.
        long curTime = System.currentTimeMillis();
        String startdate = sdf_date.format(new Date(curTime));
        mStartDate.setText(startdate);
        SimpleDateFormat sdf_time = new SimpleDateFormat(TIME_FORMAT, Locale.CHINESE);
        mStartTime.setText(sdf_time.format(new Date()));

        // 7 * 24 * 3600 * 1000 = 604,800,000 ms, which still fits in an int before it is widened
        // to long.
        long endTime = curTime + 7 * 24 * 3600 * 1000;
        // Clamp the default end to the key's own end, so if the key expires in three days the
        // default end is that expiry instead.
        endTime = (endTime > mSourceEndTime ? mSourceEndTime : endTime);

        String enddate = sdf_date.format(new Date(endTime));
        mEndDate.setText(enddate);
        mEndTime.setText(sdf_time.format(endTime));

        mStartDate.setOnClickListener(this);
        mStartTime.setOnClickListener(this);
        mEndDate.setOnClickListener(this);
        mEndTime.setOnClickListener(this);
    }

    /**
     * Parses the four texts and returns false when the end is not after the start; tip controls
     * whether a dialog explains why.
     */
    private boolean checkInput(boolean tip) {
        String startDate = mStartDate.getText().toString();
        String endDate = mEndDate.getText().toString();
        String startTime = mStartTime.getText().toString();
        String endTime = mEndTime.getText().toString();
        String startDateTime = startDate + " " + startTime;
        String endDateTime = endDate + " " + endTime;

        int errorId = -1;
        boolean valid = true;
        long startTimeMillis = ByteUtils.parseDateMillis(startDateTime, TOTAL_FORMAT);
        long endTimeMillis = ByteUtils.parseDateMillis(endDateTime, TOTAL_FORMAT);
        // Equal times are rejected too, so a zero-length period is invalid.
        if (endTimeMillis <= startTimeMillis) {
            valid = false;
            errorId = R.string.end_start_time_invalid;
        }

        if (!valid && tip) {
            showDialog(getString(errorId));
        }
        return valid;
    }

    /**
     * Must run after mKey and mAuthMem are set, because it reads both to fill and show or hide the
     * views.
     */
    private void init() {
        mPhoneText = ((CommonItemView) findViewById(R.id.screen_phone_commonitemview)).getmCenterTextView();
        mPhoneText.setText(mAuthMem.getMobile());

        mRemarkEdit = ((CommonItemView) findViewById(R.id.bt_lock_rename_ciview)).getmCenterEdit();
        // Shows the remark name if one is set, otherwise falls back to the member's own name.
        mRemarkEdit.setText((StringUtils.isEmpty(mAuthMem.getRemark_user_name()) ? mAuthMem.getName() : mAuthMem.getRemark_user_name()));
        mOneDay = findViewById(R.id.oneday);
        mOneWeek = findViewById(R.id.oneweek);
        mOneMonth = findViewById(R.id.onemonth);
        mOneYear = findViewById(R.id.oneyear);
        mUserInput = findViewById(R.id.per_user);
        mTabIndicator = findViewById(R.id.v_tab_indicator);
        mStartDate = (TextView) findViewById(R.id.start_date);
        mStartTime = (TextView) findViewById(R.id.start_time);
        mEndDate = (TextView) findViewById(R.id.end_date);
        mEndTime = (TextView) findViewById(R.id.end_time);
        mSubmit = findViewById(R.id.bt_save_to_sevice);
        mSubmit.setOnClickListener(mSubmitClickListener);
        mAuthAllLayout = findViewById(R.id.auth_to_ble_all);
        mSaveLayout = findViewById(R.id.screen_remark_save_button);
        // Non-child members are read-only: the save button is hidden and the remark field cannot
        // take focus.
        if (isChild) {
            mSaveLayout.setVisibility(View.VISIBLE);
            mRemarkEdit.setFocusable(true);
        } else {
            mSaveLayout.setVisibility(View.GONE);
            mRemarkEdit.setFocusable(false);
            mRemarkEdit.setHint("");
            findViewById(R.id.screen_time_zone_label).setVisibility(View.GONE);
            findViewById(R.id.screen_time_zone).setVisibility(View.GONE);
        }

        mAuthAddUserLayout = findViewById(R.id.auth_to_ble_add_user);
        mAuthSendPeriodPwdLayout = findViewById(R.id.auth_to_ble_send_period_pwd);
        mAuthSetPwdLayout = findViewById(R.id.auth_to_ble_set_pwd);
        mAuthorText = (TextView) findViewById(R.id.auth_to_ble_all_author_info);
        mAuthowTextBracket = (TextView) findViewById(R.id.auth_to_ble_all_endsign);

        // Key type 1 always shows the permission block plus who granted it; other keys show the
        // block only when at least one of the three permissions is "Y".
        if (mKey.getType() == 1) {
            mAuthAllLayout.setVisibility(View.VISIBLE);
            mAuthowTextBracket.setVisibility(View.VISIBLE);
            mAuthorText.setVisibility(View.VISIBLE);
            mAuthorText.setText(String.format(getString(R.string.child_key_author), mAuthMem.getFrom_user_name()));
            updateAuthLayout();
        } else {
            mAuthorText.setVisibility(View.GONE);
            mAuthowTextBracket.setVisibility(View.GONE);
            if ("Y".equals(mAuthMem.getAllow_auth()) || "Y".equals(mAuthMem.getAllow_custom_pwd()) || "Y".equals(mAuthMem.getAllow_operate_pwd())) {
                mAuthAllLayout.setVisibility(View.VISIBLE);
                updateAuthLayout();
            } else {
                mAuthAllLayout.setVisibility(View.GONE);
            }
        }

        // Default times are set before initRedLine so the fields have text even before the saved
        // range is loaded.
        _initTimeLimit();
        mOneDay.setOnClickListener(this);
        mOneWeek.setOnClickListener(this);
        mOneMonth.setOnClickListener(this);
        mOneYear.setOnClickListener(this);
        mUserInput.setOnClickListener(this);

        initRedLine();
    }

    /**
     * 选择期限的标题
     */
    private void initRedLine() {

        // Each listener waits for a real layout (width or x above 0), records the position once,
        // then removes itself so it does not fire again on later layout passes.
        mUserInput.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = mOneDay.getWidth();
                // Checks the day tab's width rather than this view's, using it as the sign that
                // the tab row has been measured.
                if (width > 0) {
                    mUserInputX = (int) mUserInput.getX();
                    mUserInput.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        mOneDay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = mOneDay.getWidth();
                if (width > 0) {
                    mDayX = (int) mOneDay.getX();
                    ViewGroup.LayoutParams layoutParams = mTabIndicator.getLayoutParams();
                    // Indicator width is the day tab width minus the space_size margin on both
                    // sides, e.g. 200 px with 16 px margins gives 168 px.
                    layoutParams.width = width - getResources().getDimensionPixelOffset(R.dimen.space_size) * 2;
                    mTabIndicator.setLayoutParams(layoutParams);
                    mTabIndicator.setVisibility(View.VISIBLE);
                    mOneDay.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

            }
        });
        mOneWeek.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int x = (int) mOneWeek.getX();
                // Week, month and year tabs sit to the right of the first tab, so an x above 0
                // means they have been positioned.
                if (x > 0) {
                    mWeekX = x;
                    mOneWeek.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Moves the indicator to the week tab, matching the seven-day default from
                    // _initTimeLimit.
                    butClick(WEEK);
                }
            }
        });

        mOneMonth.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int x = (int) mOneMonth.getX();
                if (x > 0) {
                    mMouthX = x;
                    mOneMonth.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        mOneYear.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int x = (int) mOneYear.getX();
                if (x > 0) {
                    mYearX = x;
                    mOneYear.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Once the last preset position is known the saved period can be shown and its
                    // tab selected with correct offsets.
                    initTime();
                }
            }
        });

        // Also loads the saved period after 50 ms; both calls apply the same values, so whichever
        // runs second just repeats the first.
        postDelayed(new Runnable() {

            @Override
            public void run() {
                initTime();
            }
        }, 50);

    }

    /**
     * Replaces the default times with the member's saved start and end, then picks the tab whose
     * length matches that range.
     */
    private void initTime() {
        SimpleDateFormat sdf_date = new SimpleDateFormat(DATE_FORMAT, Locale.CHINESE);
        DateFormat sdf_time = new SimpleDateFormat(TIME_FORMAT, Locale.CHINESE);
        long startTime = mAuthMem.getAuth_time_start();
        long endTime = mAuthMem.getAuth_time_end();
        mEndDate.setText(sdf_date.format(endTime));
        mEndTime.setText(sdf_time.format(endTime));
        mStartDate.setText(sdf_date.format(startTime));
        mStartTime.setText(sdf_time.format(startTime));
        // Each preset end is computed by calendar arithmetic from the saved start, so a month is
        // one calendar month and a year may be 365 or 366 days.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTime);
        calendar.add(Calendar.DATE, 1);
        long day1EndTime = calendar.getTimeInMillis();
        calendar.setTimeInMillis(startTime);
        calendar.add(Calendar.DATE, 7);
        long day7EndTime = calendar.getTimeInMillis();
        calendar.setTimeInMillis(startTime);
        calendar.add(Calendar.MONTH, 1);
        long day30EndTime = calendar.getTimeInMillis();
        calendar.setTimeInMillis(startTime);
        calendar.add(Calendar.YEAR, 1);
        long day365EndTime = calendar.getTimeInMillis();
        // Only an exact millisecond match selects a preset; a range that ends one minute later
        // than start plus seven days falls through to the custom tab.
        if (endTime == day1EndTime) {
            butClick(DAY);
        } else if (endTime == day7EndTime) {
            butClick(WEEK);
        } else if (endTime == day30EndTime) {
            butClick(MONTH);
        } else if (endTime == day365EndTime) {
            butClick(YEAR);
        } else {
            butClick(USER_INPUT);
        }
    }

    /**
     * Shows each permission row only when its flag is exactly "Y"; any other value, including
     * null, hides it.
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
     * Validates the entered range, then sends the remark name and period to the server.
     */
    private View.OnClickListener mSubmitClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Dialog is shown by checkInput itself when the end is not after the start.
            if (!checkInput(true)) {
                return;
            }

            // An empty remark name is refused before any network call.
            if (mRemarkEdit.getText().toString().isEmpty()) {
                showDialog(getString(R.string.remark_name_is_empty));
                return;
            }
            String startDate = mStartDate.getText().toString();
            String endDate = mEndDate.getText().toString();
            String startTime = mStartTime.getText().toString();
            String endTime = mEndTime.getText().toString();
            String startDateTime = startDate + " " + startTime;
            endDateTime = endDate + " " + endTime;

            SimpleDateFormat sdf = new SimpleDateFormat(TOTAL_FORMAT, Locale.CHINESE);
            startDateTimeLong =  ByteUtils.parseDateMillis(startDateTime,TOTAL_FORMAT);
            endDateTimeLong = ByteUtils.parseDateMillis(endDateTime,TOTAL_FORMAT);

            // The period must lie inside the key's own window; each case reports the violated
            // bound formatted as date and time.
            if (mSourceEndTime < endDateTimeLong) {
                showDialog(getString(R.string.error_out_of_date_authed_point, sdf.format(new Date(mSourceEndTime))));
                return;
            } else if (mSourceStartTime > startDateTimeLong) {
                showDialog(getString(R.string.error_out_of_date_from_point, sdf.format(new Date(mSourceStartTime))));
                return;
            }


            showProgressDialogIntederminate(false);
            // The lock id, the member's user id, the remark and the period bounds as decimal
            // millisecond strings are sent as query parameters of a POST.
            RequestParams params = new RequestParams(Urls.AUTH_EDIT);
            params.addQueryStringParameter("lock_id", mLockId);
            params.addQueryStringParameter("rcv_id", mAuthMem.getUser_id());
            params.addQueryStringParameter("remark_user_name", mRemarkEdit.getText().toString());
            params.addQueryStringParameter("auth_time_start", startDateTimeLong + "");
            params.addQueryStringParameter("auth_time_end", endDateTimeLong + "");
            NetworkHttps.postHttpRequest(params, mDistributeCallback);
        }
    };

    /**
     * Handles the save response; the progress dialog opened in submit is dismissed on each path.
     */
    private HttpCallback mDistributeCallback = new HttpCallback() {

        @Override
        public void onSuccess(String data) {
            dismissProgressDialog();
            Response resp = new Response(data);
            // "HH0000" is treated as the success code; the screen only closes after the success
            // dialog is dismissed.
            if ("HH0000".equalsIgnoreCase(resp.getReturnCode())) {
                showDialog("保存成功").setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Flag tells the member list to reload when it is shown again.
                        NewBleUserFragment.isRefresh = true;
                        finish();
                    }
                });
            } else {
                showDialog(resp.getErrorMsg());
            }
        }

        @Override
        public void onFinished(String data) {
            dismissProgressDialog();
            showDialog("保存失败，请检查网络是否畅通");
        }

    };

    /**
     * Working range shared by the preset clicks and submit; submit recomputes all three from the
     * text views before using them.
     */
    String endDateTime;
    Long startDateTimeLong;
    Long endDateTimeLong;
    /**
     * Selects exactly one tab and slides the indicator from its last position to that tab's
     * recorded x over 200 ms.
     */
    public void butClick(int index) {
        mOneDay.setSelected(false);
        mOneWeek.setSelected(false);
        mOneMonth.setSelected(false);
        mOneYear.setSelected(false);
        mUserInput.setSelected(false);

        // An index outside the five constants still clears every tab but leaves the target x
        // unchanged.
        if (index == DAY) {
            mOneDay.setSelected(true);
            toX = mDayX;
        } else if (index == WEEK) {
            mOneWeek.setSelected(true);
            toX = mWeekX;
        } else if (index == MONTH) {
            mOneMonth.setSelected(true);
            toX = mMouthX;
        } else if (index == YEAR) {
            mOneYear.setSelected(true);
            toX = mYearX;
        } else if (index == USER_INPUT) {
            mUserInput.setSelected(true);
            toX = mUserInputX;
        }

        // Start and end y are equal so the indicator only moves sideways.
        float y = (int) mTabIndicator.getY();
        TranslateAnimation animation = new TranslateAnimation(fromX, toX, y, y);
        animation.setFillAfter(true);// True:图片停在动画结束位置
        animation.setFillEnabled(true);
        animation.setDuration(200);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            // fromX is updated only when the animation finishes, so the next slide starts from
            // where this one ended.
            @Override
            public void onAnimationEnd(Animation animation) {
                fromX = toX;
            }
        });
        mTabIndicator.startAnimation(animation);
    }

    /**
     * Indicator positions in pixels for the current slide; both start at 0, the left edge.
     */
    int fromX;
    int toX;

    /**
     * Closes this screen when the delete screen reports success, so the list shows the member
     * removed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_DELETE_USER:
                if (resultCode == RESULT_OK) {
                    NewBleUserFragment.isRefresh = true;
                    finish();
                }
                break;
        }
    }


    /**
     * 跳转到时间选择界面
     */
    @Override
    public void onClick(View view) {
        // Every tab and date field click ends here for non-child members, so their period can
        // never be changed.
        if (!isChild) {
            showToast("不能更改非子用户信息");
            return;
        }

        SimpleDateFormat sdf_date = new SimpleDateFormat(DATE_FORMAT, Locale.CHINESE);
        Calendar calendar = Calendar.getInstance();
        DateFormat sdf_time = new SimpleDateFormat(TIME_FORMAT, Locale.CHINESE);
        // Both strings have minute precision, so preset ranges start at the current minute with
        // seconds dropped.
        String today = sdf_date.format(new Date(System.currentTimeMillis()));
        String nowtime = sdf_time.format(new Date(System.currentTimeMillis()));
        String nowtimedate = today + " " + nowtime;
        switch (view.getId()) {
            case R.id.start_date:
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
            // Each preset starts now and ends at the same time of day one period later, e.g. the
            // week tab at 09:30 ends seven days later at 09:30.
            case R.id.oneday:
                butClick(DAY);
                calendar.add(Calendar.DATE, 1);
                endDateTime = sdf_date.format(calendar.getTime()) + " " + nowtime;
                // Parses the formatted strings back to millis so the end can be compared with the
                // key's expiry.
                startDateTimeLong =  ByteUtils.parseDateMillis(nowtimedate,TOTAL_FORMAT);
                endDateTimeLong = ByteUtils.parseDateMillis(endDateTime,TOTAL_FORMAT);

                // A preset that would outlast the key is cut to the key's end, and a toast says
                // so.
                if (endDateTimeLong > mSourceEndTime) {
                    endDateTimeLong = mSourceEndTime;
                    showToast("超出钥匙授权时间，已自动调整为可授权时间");
                    mEndDate.setText(sdf_date.format(endDateTimeLong));
                    mEndTime.setText(sdf_time.format(endDateTimeLong));
                    mStartDate.setText(today);
                    mStartTime.setText(nowtime);
                } else {
                    mEndDate.setText(sdf_date.format(endDateTimeLong));
                    mEndTime.setText(sdf_time.format(endDateTimeLong));
                    mStartDate.setText(today);
                    mStartTime.setText(nowtime);
                }

                break;
            case R.id.oneweek:
                butClick(WEEK);
                // Same steps as the one-day case with a seven-day end.
                calendar.add(Calendar.DATE, 7);
                endDateTime = sdf_date.format(calendar.getTime()) + " " + nowtime;
                startDateTimeLong =  ByteUtils.parseDateMillis(nowtimedate,TOTAL_FORMAT);
                endDateTimeLong = ByteUtils.parseDateMillis(endDateTime,TOTAL_FORMAT);

                if (endDateTimeLong > mSourceEndTime) {
                    endDateTimeLong = mSourceEndTime;
                    showToast("超出钥匙授权时间，已自动调整为可授权时间");
                    mEndDate.setText(sdf_date.format(endDateTimeLong));
                    mEndTime.setText(sdf_time.format(endDateTimeLong));
                    mStartDate.setText(today);
                    mStartTime.setText(nowtime);
                } else {
                    mEndDate.setText(sdf_date.format(endDateTimeLong));
                    mEndTime.setText(sdf_time.format(endDateTimeLong));
                    mStartDate.setText(today);
                    mStartTime.setText(nowtime);
                }
                break;
            case R.id.onemonth:
                butClick(MONTH);
                // Calendar month arithmetic, so the span is 28 to 31 days depending on the current
                // month.
                calendar.add(Calendar.MONTH, 1);
                endDateTime = sdf_date.format(calendar.getTime()) + " " + nowtime;
                startDateTimeLong =  ByteUtils.parseDateMillis(nowtimedate,TOTAL_FORMAT);
                endDateTimeLong = ByteUtils.parseDateMillis(endDateTime,TOTAL_FORMAT);

                if (endDateTimeLong > mSourceEndTime) {
                    endDateTimeLong = mSourceEndTime;
                    showToast("超出钥匙授权时间，已自动调整为可授权时间");
                    mEndDate.setText(sdf_date.format(endDateTimeLong));
                    mEndTime.setText(sdf_time.format(endDateTimeLong));
                    mStartDate.setText(today);
                    mStartTime.setText(nowtime);
                } else {
                    mEndDate.setText(sdf_date.format(endDateTimeLong));
                    mEndTime.setText(sdf_time.format(endDateTimeLong));
                    mStartDate.setText(today);
                    mStartTime.setText(nowtime);
                }
                break;
            case R.id.oneyear:
                butClick(YEAR);
                // Same steps with a one-year end; the clamp to the key's expiry applies as above.
                calendar.add(Calendar.YEAR, 1);
                endDateTime = sdf_date.format(calendar.getTime()) + " " + nowtime;
                startDateTimeLong =  ByteUtils.parseDateMillis(nowtimedate,TOTAL_FORMAT);
                endDateTimeLong = ByteUtils.parseDateMillis(endDateTime,TOTAL_FORMAT);

                if (endDateTimeLong > mSourceEndTime) {
                    endDateTimeLong = mSourceEndTime;
                    showToast("超出钥匙授权时间，已自动调整为可授权时间");
                    mEndDate.setText(sdf_date.format(endDateTimeLong));
                    mEndTime.setText(sdf_time.format(endDateTimeLong));
                    mStartDate.setText(today);
                    mStartTime.setText(nowtime);
                } else {
                    mEndDate.setText(sdf_date.format(endDateTimeLong));
                    mEndTime.setText(sdf_time.format(endDateTimeLong));
                    mStartDate.setText(today);
                    mStartTime.setText(nowtime);
                }
                break;
            // Custom sets start and end both to now, so checkInput rejects the range until the
            // user picks a later end.
            case R.id.per_user:
                butClick(USER_INPUT);
                mEndDate.setText(today);
                mEndTime.setText(nowtime);
                mStartDate.setText(today);
                mStartTime.setText(nowtime);
                break;
        }
    }

    /**
     * Reads the key id and member from the "extra" bundle; without either, the layout is shown but
     * init never runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("extra");
        if (bundle != null) {
            mKeyId = bundle.getString("PARAM_KEY_ID");
            if (!TextUtils.isEmpty(mKeyId)) {
                mKey = KeyManager.getInstance().getKeyById(mKeyId);
            }
            mAuthMem = (AuthMemberBean) bundle.getSerializable("auth_member");
        }
        setContentView(R.layout.activity_new_ble_user_detail);
        setTitle(getString(R.string.user_auth_title));
        // Returning here leaves every view field unbound and the source times at 0.
        if (null == mKey) {
            return;
        }
        if (null == mAuthMem) {
            return;
        }
        mLockId = mKey.getLockerId();
        // Only the exact value "Y" makes the member editable.
        isChild = "Y".equals(mAuthMem.getChild_flag());
        // Captured before init because _initTimeLimit clamps the default end to the key's end.
        mSourceStartTime = mKey.getStartTime();
        mSourceEndTime = mKey.getEndTime();
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.bluetooth_user_info_delete_menu, menu);
        return true;
    }

    /**
     * Rebuilt each time the menu is prepared, so the delete item tracks isChild.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_user_info_delete);
        item.setVisible(isChild);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Always reports the item as handled, including for items passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_user_info_delete:
                Bundle bundle = new Bundle();
                bundle.putString("PARAM_LOCKER_ID", mLockId);
                // The delete screen receives the lock and member ids and answers with
                // REQUEST_DELETE_USER, handled in onActivityResult.
                bundle.putString("PARAM_RCV_ID", mAuthMem.getUser_id());
                PlatformUtils.startActivityForResult(this, NewBleUserDeleteActivity.class, bundle, REQUEST_DELETE_USER);
                break;
            default:
                super.onOptionsItemSelected(item);
                break;
        }
        return true;
    }
}
