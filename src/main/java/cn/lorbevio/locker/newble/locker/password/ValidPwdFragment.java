/*
 * Builds a screen that sends a time-limited lock password. It looks up a key from the id in the
 * fragment arguments, then takes a phone number and a name, plus a password text only when the
 * key's locker user id is "00", and a validity window. Preset tabs (a day, week, month or year) or
 * a custom range chosen with a DateTimePicker fill four start/end date and time text views, and an
 * indicator slides under the chosen tab using X positions measured after layout. On submit the
 * window is read back from those text views and checked, then posted to the distribute-password
 * URL, after a confirmation dialog when the id is not "00".
 */
package cn.lorbevio.locker.newble.locker.password;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorbevio.base.BaseFragment;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.inputs.ContactPicker;
import cn.lorbevio.locker.inputs.ConfirmDialog;
import cn.lorbevio.locker.utils.DateTimePicker;
import cn.lorbevio.locker.utils.DateTimeChangeListener;
import cn.lorbevio.locker.utils.PickerType;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.widget.CommonItemView;
import cn.lorbevio.locker.widget.SafeClickListener;
import com.afollestad.materialdialogs.DialogAction;
import org.xutils.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ValidPwdFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Milliseconds in an hour (3,600,000). On the non-"00" path it floors epoch times to a whole
     * hour, e.g. 10:37:12 becomes 10:00:00 in zones with a whole-hour offset.
     */
    public static int ONE_HOUR = 60 * 60 * 1000;
    /**
     * Tab codes 1 to 5 are only compared inside butClick to pick which tab is selected and which
     * measured X the indicator moves to.
     */
    private static final int DAY = 1;
    private static final int WEEK = 2;
    private static final int MONTH = 3;
    private static final int YEAR = 4;
    private static final int USER_INPUT = 5;
    /**
     * Request code passed to ContactPicker.pickContact and matched again in onActivityResult to
     * route the picked contact.
     */
    public static final int REQUEST_SELECT_PHONE = 1;

    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String TIME_FORMAT = "HH:mm";
    /**
     * Evaluates to "yyyy-MM-dd HH:mm", the pattern of a date text and a time text joined by one
     * space, which is how every start/end string here is built before parsing.
     */
    private static final String TOTAL_FORMAT = DATE_FORMAT + " " + TIME_FORMAT;

    /**
     * Cached so that a repeated onCreateView returns the same inflated tree without rebinding
     * views or listeners.
     */
    private View mRootView;
    private View mSelectPhone;
    private View mNauPwdLayout;
    private EditText mPhoneEdit;
    private EditText mRemarkEdit;
    private EditText mPwdEdit;
    private View mOneDay;
    private View mOneWeek;
    private View mOneMonth;
    private View mOneYear;
    private View mUserInput;
    private View mSubmit;

    private View mTabIndicator;

    private Key mKey;
    private String mKeyId;
    private String mLockId;
    /**
     * Copied from the key. mSourceEndTime caps every end time chosen here, by clamping in the
     * presets and by rejection on submit.
     */
    long mSourceStartTime;
    long mSourceEndTime;

    private TextView mStartDate;
    private TextView mStartTime;
    private TextView mEndDate;
    private TextView mEndTime;

    /**
     * Written by onClick and by the submit listener. The Long fields are read by sendPwdSubmit and
     * the strings by showPwdInfoDialog, so both must be set before either runs.
     */
    String startDateTime;
    String endDateTime;
    Long startDateTimeLong;
    Long endDateTimeLong;
    DateTimePicker mDTPicker;

    /**
     * X offsets of each tab, recorded by the layout listeners in initRedLine. They stay 0 until
     * those listeners fire.
     */
    private int mDayX;
    private int mWeekX;
    private int mMouthX;
    private int mYearX;
    private int mUserInputX;

    /**
     * Start and end X of the indicator animation. fromX only catches up to toX when an animation
     * ends.
     */
    int fromX;
    int toX;

    /**
     * True only when the key's locker user id is "00". When false, the code's own comments call
     * this the 4G case: times are whole hours, no password is typed, and a confirmation dialog
     * comes before sending.
     */
    private boolean isWifiConnected = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no cached root, inflate and bind. If the key id is missing or KeyManager has no
        // such key, init never runs, so no views are bound and no listeners are set.
        if (mRootView == null) {
            // Inflated with a null parent, so layout params from the container are not applied to
            // the root.
            mRootView = inflater.inflate(R.layout.fragment_valid_pwd, null);

            Bundle extras = getArguments();
            if (extras != null) {
                mKeyId = extras.getString("PARAM_KEY_ID");
                if (!StringUtils.isEmpty(mKeyId)) {
                    KeyManager keyManager = KeyManager.getInstance();
                    mKey = keyManager.getKeyById(mKeyId);
                }
            }
            if (mKey != null) {
                mLockId = mKey.getLockerId();
                mSourceStartTime = mKey.getStartTime();
                mSourceEndTime = mKey.getEndTime();
                // The "00" check decides the whole flow: password row visibility, whole-hour
                // rounding, the pwd_type sent, and whether the confirmation dialog is shown.
                isWifiConnected = "00".equals(mKey.getLockerUserId());
                init();
            }
        }
        return mRootView;
    }

    @Override
    public String getFragmentTitle() {
        return "发送密码";
    }

    /**
     * Binds every view, then sets defaults and listeners. It must run after mKey fields are
     * copied, because _initTimeLimit reads isWifiConnected and mSourceEndTime.
     */
    public void init() {
        mPhoneEdit = ((CommonItemView) mRootView.findViewById(R.id.nau_phone)).getmCenterEdit();
        mPhoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        mSelectPhone = mRootView.findViewById(R.id.nau_select_phone);
        mRemarkEdit = ((CommonItemView) mRootView.findViewById(R.id.nau_remark)).getmCenterEdit();
        mNauPwdLayout = mRootView.findViewById(R.id.nau_pwd_layout);
        // The password row is shown only on the "00" path. That matches the submit check, which
        // requires a password only when isWifiConnected is true.
        mNauPwdLayout.setVisibility(isWifiConnected ? View.VISIBLE : View.GONE);
        mPwdEdit = ((CommonItemView) mRootView.findViewById(R.id.nau_pwd)).getmCenterEdit();
        mOneDay = mRootView.findViewById(R.id.one_day);
        mOneMonth = mRootView.findViewById(R.id.one_month);
        mOneWeek = mRootView.findViewById(R.id.one_week);
        mOneYear = mRootView.findViewById(R.id.one_year);
        mUserInput = mRootView.findViewById(R.id.user_input);
        mTabIndicator = mRootView.findViewById(R.id.tab_indicator);
        initRedLine();
        mStartDate = (TextView) mRootView.findViewById(R.id.start_date);
        mStartTime = (TextView) mRootView.findViewById(R.id.start_time);
        mEndDate = (TextView) mRootView.findViewById(R.id.end_date);
        mEndTime = (TextView) mRootView.findViewById(R.id.end_time);
        mSubmit = mRootView.findViewById(R.id.nau_add_button);
        if (getContext() != null) {
            // The submit listener is attached only when a context exists. Without one the button
            // stays inert.
            mSubmit.setOnClickListener(mSubmitClickListener);
        }
        // Runs after the four date/time views are bound, since it writes their default text.
        _initTimeLimit();
        mOneDay.setOnClickListener(this);
        mOneWeek.setOnClickListener(this);
        mOneMonth.setOnClickListener(this);
        mOneYear.setOnClickListener(this);
        mUserInput.setOnClickListener(this);
        mSelectPhone.setOnClickListener(this);
        // 默认值为一周
        butClick(WEEK);
    }

    /**
     * 初始化时间进制
     */
    private void _initTimeLimit() {
        // One picker is shared by all four text views. Any change it reports goes through
        // GoPlusDataTimeSelect and switches the tabs to the custom one.
        mDTPicker = new DateTimePicker(getActivity());
        mDTPicker.setDateFormat(DATE_FORMAT);
        mDTPicker.setTimeFormat(TIME_FORMAT);
        mDTPicker.setOnDateTimeChangeListener(new GoPlusDataTimeSelect());

        // 4G时使用整点时间
        if (!isWifiConnected) {
            mDTPicker.setWholeHour(true);
        }
        SimpleDateFormat sdf4Date = new SimpleDateFormat(DATE_FORMAT);
        // 默认开始时间为当前时刻
        Date start = new Date(System.currentTimeMillis());
        mStartDate.setText(sdf4Date.format(start));
        SimpleDateFormat sdf4Time = new SimpleDateFormat(TIME_FORMAT);

        long allEffectiveTime = System.currentTimeMillis();

        // 如果是4g的话，取整到小时
        if (!isWifiConnected) {
            // Floors to the hour so the shown start matches the whole-hour picker. The start date
            // uses the unrounded instant, but flooring within the hour does not change the date in
            // whole-hour-offset zones.
            allEffectiveTime = (allEffectiveTime / ONE_HOUR) * ONE_HOUR;
        }
        mStartTime.setText(sdf4Time.format(allEffectiveTime));

        // 默认结束时间为一周后
        long endTimeLong = allEffectiveTime + 24 * 60 * 60 * 1000 * 7;

        // 如果大于原始结束时间
        if (endTimeLong > mSourceEndTime) {
            endTimeLong = mSourceEndTime;
        }

        Date end = new Date(endTimeLong);
        mEndDate.setText(sdf4Date.format(end));
        mEndTime.setText(sdf4Time.format(endTimeLong));
        mStartDate.setOnClickListener(this);
        mStartTime.setOnClickListener(this);
        mEndDate.setOnClickListener(this);
        mEndTime.setOnClickListener(this);
    }

    /**
     * Checks the phone number first and stops there. Only a valid number leads on to the time
     * check, which needs the end strictly after the start; equal times fail. tipsRes is -1 only
     * when result stays true, so getString never sees it.
     */
    private boolean checkInput(boolean showErrorMessage) {
        boolean result = true;
        int tipsRes = -1;
        if (!StringUtils.isMobileNumber(mPhoneEdit.getText().toString())) {
            result = false;
            tipsRes = R.string.phone_number_invalidation_hint;
        } else {
            String startDate = mStartDate.getText().toString();
            String endDate = mEndDate.getText().toString();
            String startTime = mStartTime.getText().toString();
            String endTime = mEndTime.getText().toString();
            String startDateTime = startDate + " " + startTime;
            String endDateTime = endDate + " " + endTime;
            // The window is rebuilt from the visible text, not from the Long fields, so manual
            // picker edits are what get validated.
            long startTimeLong = DateUtils.parseToMillis(startDateTime, TOTAL_FORMAT);
            long endTimeLong = DateUtils.parseToMillis(endDateTime, TOTAL_FORMAT);
            if (endTimeLong <= startTimeLong) {
                result = false;
                tipsRes = R.string.key_distribute_error_time_limit;
            }
        }
        if (!result && showErrorMessage && getContext() != null) {
            showDialog(getString(tipsRes));
        }
        return result;
    }

    /**
     * Tab positions are only known after layout. Each listener waits until its view reports a
     * positive width or X, stores it, and removes itself so it runs once.
     */
    private void initRedLine() {
        // 默认定位到一周
        mUserInput.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Waits on mOneDay's width rather than on mUserInput's own size before recording
                // the custom tab's X.
                if (ValidPwdFragment.this.mOneDay.getWidth() > 0) {
                    ValidPwdFragment.this.mUserInputX = (int) mUserInput.getX();
                    mUserInput.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        mOneDay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = ValidPwdFragment.this.mOneDay.getWidth();
                if (width > 0) {
                    ValidPwdFragment.this.mDayX = (int) ValidPwdFragment.this.mOneDay.getX();
                    ViewGroup.LayoutParams linearParams = mTabIndicator.getLayoutParams();
                    // Indicator width is the day tab's width minus the divider padding on both
                    // sides. For example, a 200 px tab with 10 px padding gives a 180 px
                    // indicator. It stays hidden until this width is set.
                    linearParams.width = width - getResources().getDimensionPixelOffset(R.dimen.dividor_padding) * 2;
                    mTabIndicator.setLayoutParams(linearParams);
                    mTabIndicator.setVisibility(View.VISIBLE);
                    mOneDay.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        mOneWeek.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int x = (int) mOneWeek.getX();
                if (x > 0) {
                    ValidPwdFragment.this.mWeekX = x;
                    mOneWeek.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Once the week X is known, re-selects the week tab so the indicator moves to
                    // it. The butClick(WEEK) in init ran while all X values were still 0.
                    butClick(WEEK);
                }
            }
        });
        mOneMonth.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int x = (int) mOneMonth.getX();
                if (x > 0) {
                    ValidPwdFragment.this.mMouthX = x;
                    mOneMonth.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        mOneYear.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int x = (int) mOneYear.getX();
                if (x > 0) {
                    ValidPwdFragment.this.mYearX = x;
                    mOneYear.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        // A second re-selection 50 ms later, so the indicator is placed again after the layout
        // listeners have had a chance to fire.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // 延时定位红线
                butClick(WEEK);
            }
        }, 50);
    }

    @Override
    public void onClick(View v) {
        // Formatters and "now" are built on every click, but only the preset tabs use them. Picker
        // and contact clicks ignore them.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TIME_FORMAT);

        String todayDate = sdf.format(new Date(System.currentTimeMillis()));
        // 默认的时间应该是当前时间
        String currentTime = simpleDateFormat.format(new Date(System.currentTimeMillis()));

        // 4g的精度为1小时
        if (!isWifiConnected) {

            // 转换到整点
            long minuteDateTimeLong = (System.currentTimeMillis() / ONE_HOUR) * ONE_HOUR;
            // The rounded instant replaces both the date and the time, so start and preset end
            // times land on whole hours.
            todayDate = sdf.format(new Date(minuteDateTimeLong));
            currentTime = simpleDateFormat.format(new Date(minuteDateTimeLong));
        }

        // Shared start string for every preset. The Calendar below uses the unrounded now, but
        // only its date part is used; the time part comes from currentTime. For example, at 10:37
        // on the non-"00" path, the week tab gives start today 10:00 and end seven days on at
        // 10:00.
        startDateTime = todayDate + " " + currentTime;
        switch (v.getId()) {
            case R.id.one_day:
                butClick(DAY);
                //默认的结束时间为1天后
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                endDateTime = sdf.format(calendar.getTime()) + " " + currentTime;
                startDateTimeLong = DateUtils.parseToMillis(startDateTime, TOTAL_FORMAT);
                endDateTimeLong = DateUtils.parseToMillis(endDateTime, TOTAL_FORMAT);
                // A preset end past the key's end is cut back to mSourceEndTime with a toast. Both
                // branches then write the same four views; only the toast differs.
                if (endDateTimeLong > mSourceEndTime) {
                    endDateTimeLong = mSourceEndTime;
                    showToast("超出钥匙授权时间，已自动调整为可授权时间");
                    mEndDate.setText(sdf.format(endDateTimeLong));
                    mEndTime.setText(simpleDateFormat.format(endDateTimeLong));
                    mStartDate.setText(todayDate);
                    mStartTime.setText(currentTime);
                } else {
                    mEndDate.setText(sdf.format(endDateTimeLong));
                    mEndTime.setText(simpleDateFormat.format(endDateTimeLong));
                    mStartDate.setText(todayDate);
                    mStartTime.setText(currentTime);
                }
                break;
            case R.id.one_week:
                butClick(WEEK);
                calendar.add(Calendar.DAY_OF_MONTH, 7);
                endDateTime = sdf.format(calendar.getTime()) + " " + currentTime;
                startDateTimeLong = DateUtils.parseToMillis(startDateTime, TOTAL_FORMAT);
                endDateTimeLong = DateUtils.parseToMillis(endDateTime, TOTAL_FORMAT);
                if (endDateTimeLong > mSourceEndTime) {
                    endDateTimeLong = mSourceEndTime;
                    showToast("超出钥匙授权时间，已自动调整为可授权时间");
                    mEndDate.setText(sdf.format(endDateTimeLong));
                    mEndTime.setText(simpleDateFormat.format(endDateTimeLong));
                    mStartDate.setText(todayDate);
                    mStartTime.setText(currentTime);
                } else {
                    mEndDate.setText(sdf.format(endDateTimeLong));
                    mEndTime.setText(simpleDateFormat.format(endDateTimeLong));
                    mStartDate.setText(todayDate);
                    mStartTime.setText(currentTime);
                }
                break;
            case R.id.one_month:
                butClick(MONTH);
                // Calendar.add on MONTH keeps the day of month where it exists and otherwise moves
                // it to the last day of the next month.
                calendar.add(Calendar.MONTH, 1);
                endDateTime = sdf.format(calendar.getTime()) + " " + currentTime;
                startDateTimeLong = DateUtils.parseToMillis(startDateTime, TOTAL_FORMAT);
                endDateTimeLong = DateUtils.parseToMillis(endDateTime, TOTAL_FORMAT);
                if (endDateTimeLong > mSourceEndTime) {
                    endDateTimeLong = mSourceEndTime;
                    showToast("超出钥匙授权时间，已自动调整为可授权时间");
                    mEndDate.setText(sdf.format(endDateTimeLong));
                    mEndTime.setText(simpleDateFormat.format(endDateTimeLong));
                    mStartDate.setText(todayDate);
                    mStartTime.setText(currentTime);
                } else {
                    mEndDate.setText(sdf.format(endDateTimeLong));
                    mEndTime.setText(simpleDateFormat.format(endDateTimeLong));
                    mStartDate.setText(todayDate);
                    mStartTime.setText(currentTime);
                }
                break;
            case R.id.one_year:
                butClick(YEAR);
                calendar.add(Calendar.YEAR, 1);
                endDateTime = sdf.format(calendar.getTime()) + " " + currentTime;
                startDateTimeLong = DateUtils.parseToMillis(startDateTime, TOTAL_FORMAT);
                endDateTimeLong = DateUtils.parseToMillis(endDateTime, TOTAL_FORMAT);
                if (endDateTimeLong > mSourceEndTime) {
                    endDateTimeLong = mSourceEndTime;
                    showToast("超出钥匙授权时间，已自动调整为可授权时间");
                    mEndDate.setText(sdf.format(endDateTimeLong));
                    mEndTime.setText(simpleDateFormat.format(endDateTimeLong));
                    mStartDate.setText(todayDate);
                    mStartTime.setText(currentTime);
                } else {
                    mEndDate.setText(sdf.format(endDateTimeLong));
                    mEndTime.setText(simpleDateFormat.format(endDateTimeLong));
                    mStartDate.setText(todayDate);
                    mStartTime.setText(currentTime);
                }
                break;
            case R.id.user_input:
                butClick(USER_INPUT);
                // The custom tab sets start and end to the same moment. checkInput needs end after
                // start, so submit fails until the user changes a time with the picker.
                mEndDate.setText(todayDate);
                mEndTime.setText(currentTime);
                mStartDate.setText(todayDate);
                mStartTime.setText(currentTime);
                break;

            case R.id.start_date:
                // 日期选择
                mDTPicker.show(mStartDate, PickerType.DATE);
                break;
            case R.id.start_time:
                // 时间选择
                mDTPicker.show(mStartTime, PickerType.TIME);
                break;
            case R.id.end_date:
                // 日期选择
                mDTPicker.show(mEndDate, PickerType.DATE);
                break;
            case R.id.end_time:
                // 时间选择
                mDTPicker.show(mEndTime, PickerType.TIME);
                break;
            case R.id.nau_select_phone:
                ContactPicker.pickContact(this, REQUEST_SELECT_PHONE);
                break;
        }
    }

    /**
     * 点击切换事件
     *
     * @param type
     */
    public void butClick(int type) {
        // Clears all five tabs so exactly one stays selected. An unknown type leaves none selected
        // and leaves toX at its previous value.
        mOneDay.setSelected(false);
        mOneMonth.setSelected(false);
        mOneWeek.setSelected(false);
        mOneYear.setSelected(false);
        mUserInput.setSelected(false);
        if (type == DAY) {
            mOneDay.setSelected(true);
            toX = mDayX;
        } else if (type == WEEK) {
            mOneWeek.setSelected(true);
            toX = mWeekX;
        } else if (type == MONTH) {
            mOneMonth.setSelected(true);
            toX = mMouthX;
        } else if (type == YEAR) {
            mOneYear.setSelected(true);
            toX = mYearX;
        } else if (type == USER_INPUT) {
            mUserInput.setSelected(true);
            toX = mUserInputX;
        }

        int y = (int) mTabIndicator.getY();
        // Only X changes. The animation runs from the last end position to the chosen tab's
        // measured X, and the vertical deltas are equal.
        TranslateAnimation translateAnim = new TranslateAnimation(fromX, toX, y, y);
        // Fill-after keeps the indicator drawn at toX after the 200 ms run. The view's layout
        // position never changes, which is why fromX must be tracked by hand.
        translateAnim.setFillAfter(true);
        translateAnim.setFillEnabled(true); //使其可以控件生效
        translateAnim.setDuration(200);
        translateAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Marks the next animation's start. A new butClick before this fires starts from
                // the old fromX.
                fromX = toX;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mTabIndicator.startAnimation(translateAnim);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Skips handling when the fragment is detached, since the edit texts and context may not
        // be usable then.
        if (!isAdded()) {
            return;
        }
        switch (requestCode) {
            case REQUEST_SELECT_PHONE:
                if (resultCode == Activity.RESULT_OK) {
                    // The two query calls fill the remark field and the phone field from the same
                    // contact URI. Only RESULT_OK results are used, so cancelling keeps the
                    // current text.
                    String name = ContactPicker.queryContact(data.getData(), 0);
                    String number = ContactPicker.queryContact(data.getData(), 1);
                    mRemarkEdit.setText(name);
                    mPhoneEdit.setText(number);
                }
                break;
        }
    }

    /**
     * Bridges the shared picker's change event to the tab bar, so any manual edit marks the range
     * as custom.
     */
    class GoPlusDataTimeSelect implements DateTimeChangeListener {

        @Override
        public void onDataTimeChange() {
            // 时间选择框发生变化，则设置为自定义
            butClick(USER_INPUT);
        }
    }

    public void showToast(String message) {
        // Guards against showing a toast when the fragment is not attached to an activity.
        if (!isAdded()) {
            return;
        }
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    private View.OnClickListener mSubmitClickListener = new SafeClickListener() {
        @Override
        public void onNoMoreClick(View v) {

            // The analytics event is logged before validation, so every tap that reaches this
            // listener is counted, including ones rejected below.
            StatisticUtil.onEvent(AnalyticsEvents.VALID_PWD_SUBMIT, null);

            // Checks run in a fixed order (phone, time order, remark, then password on the "00"
            // path only), and each shows one dialog and stops.
            if (!checkInput(true)) {
                return;
            } else if (ValidPwdFragment.this.mRemarkEdit.getText().toString().isEmpty()) {
                showDialog(getString(R.string.name_isempty));
                return;
            } else if (isWifiConnected && StringUtils.isEmpty(mPwdEdit.getText().toString())) {
                showDialog(getString(R.string.lock_password_empty));
                return;
            } else {
                String startDate = mStartDate.getText().toString();
                String endDate = mEndDate.getText().toString();
                String startTime = mStartTime.getText().toString();
                String endTime = mEndTime.getText().toString();
                // Stores the window in the fields that sendPwdSubmit and showPwdInfoDialog read
                // later, so this must happen before either is called.
                startDateTime = startDate + " " + startTime;
                endDateTime = endDate + " " + endTime;

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TOTAL_FORMAT);
                // 包装用于提交的开始结束时间
                startDateTimeLong = DateUtils.parseToMillis(startDateTime, TOTAL_FORMAT);
                endDateTimeLong = DateUtils.parseToMillis(endDateTime, TOTAL_FORMAT);
                // Unlike the presets, a manual end past the key's end is rejected, not clamped.
                // The dialog shows the key's end as yyyy-MM-dd HH:mm.
                if (endDateTimeLong > mSourceEndTime) {
                    showDialog(getString(R.string.key_distribute_error_end_error, simpleDateFormat.format(new Date(mSourceEndTime))));
                    return;
                }

                // Local midnight of today in the default time zone. A start earlier than that is
                // rejected.
                Calendar today = Calendar.getInstance();
                // This Calendar.set overload leaves milliseconds alone, so the next line zeroes
                // them to get an exact midnight.
                today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 0, 0, 0);
                today.set(Calendar.MILLISECOND, 0);
                long nowTime = today.getTimeInMillis();
                // A start earlier today is still accepted. Only a start on a past day fails, e.g.
                // yesterday 23:00 is rejected while today 00:00 passes.
                if (startDateTimeLong < nowTime) {
                    showDialog(getString(R.string.key_distribute_error_start_before_today));
                    return;
                }

                // 4g时先显示密码确认界面
                if (isWifiConnected) {
                    sendPwdSubmit();
                } else {
                    showPwdInfoDialog();
                }
            }
        }
    };

    /**
     * Shows a non-cancelable progress dialog before the request. Each callback branch dismisses
     * it.
     */
    private void sendPwdSubmit() {
        showProgressDialogIntederminate(false);
        String url = ApiUrls.DISTRIBUTE_PASSWORD;
        RequestParams params = new RequestParams(url);
        // pwd_type "3" carries the typed password. "4" sends no pwd_text.
        if (isWifiConnected) {
            params.addBodyParameter("pwd_type", "3");
            params.addBodyParameter("pwd_text", mPwdEdit.getText().toString());
        } else {
            params.addBodyParameter("pwd_type", "4");
        }
        params.addBodyParameter("lock_id", mLockId);
        params.addBodyParameter("pwd_user_name", mRemarkEdit.getText().toString());
        params.addBodyParameter("pwd_user_mobile", mPhoneEdit.getText().toString());
        // Validity bounds go as decimal epoch milliseconds, taken from the Long fields the submit
        // listener just set.
        params.addBodyParameter("valid_time_start", startDateTimeLong + "");
        params.addBodyParameter("valid_time_end", endDateTimeLong + "");

        HttpClient.request(params, mDistributeCallback);
    }

    private HttpCallback mDistributeCallback = new HttpCallback() {

        @Override
        public void onSuccess(String result) {
            ApiResponse apiResponse = new ApiResponse(result);
            // Only the code "HH0000" (case-insensitive) counts as success. Any other code shows
            // the server's message and leaves the form open for another try.
            if ("HH0000".equalsIgnoreCase(apiResponse.getCode())) {
                Dialog dialog = showDialog("分配密码成功");
                dismissProgressDialog();
                // Closing the success dialog sets the refresh flag on NewBlePwdFragment and
                // finishes the host activity, so the screen stays until the user dismisses the
                // dialog.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        NewBlePwdFragment.isRefreshPeriodList = true;
                        getActivity().finish();
                    }
                });
                return;
            }
            showDialog(apiResponse.getMessage());
            dismissProgressDialog();
        }

        @Override
        public void onFinished(String content) {
            // Shows the network-failure message and dismisses the progress dialog.
            showDialog("分配密码失败，请检查网络是否畅通");
            dismissProgressDialog();
        }
    };

    private void showPwdInfoDialog() {
        // Returns without showing anything when detached or without an activity, so nothing is
        // sent either.
        if (!isAdded()) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        ConfirmDialog dialog = new ConfirmDialog(getActivity());
        dialog.setTitle(R.string.dialog_pwd_info_title);
        // Shows the window as the exact strings built in the submit listener, e.g. " ( 2 dates
        // with times - ... ) " in yyyy-MM-dd HH:mm form.
        dialog.setContent(" ( " + startDateTime + " - " + endDateTime + " ) ");
        dialog.setFirstTip(getString(R.string.dialog_pwd_info_tip1));
        dialog.setSecondTip(getString(R.string.dialog_pwd_info_tip2));
        dialog.setPositiveText(R.string.confirm);
        dialog.setNegativeText(R.string.cancel);
        dialog.setOnPositiveListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public boolean onClick(@NonNull Dialog materialDialog, @NonNull DialogAction dialogAction) {
                materialDialog.dismiss();
                sendPwdSubmit();
                return true;
            }
        });
        dialog.show();
    }
}
