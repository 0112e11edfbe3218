/*
 * Lets a key holder hand out a time-limited lock password to a phone number, with a remark name,
 * an optional password text and a start and end time, posted to ApiUrls.DISTRIBUTE_PASSWORD.
 * onCreateView loads the key named by PARAM_KEY_ID from KeyManager, copies its lock id and
 * validity window into fields and sets isWifiConnected when the key's locker user id is "00". That
 * flag shows the password field, sends pwd_type 3 with the text instead of 4, and keeps times
 * exact instead of rounding them down to the hour. Preset buttons fill the four date and time text
 * views and slide an indicator under the chosen button. Those text views are the only record of
 * the chosen window: submitting parses them again, checks them against the key's window, and the
 * network callback closes the activity on success.
 */
package cn.lorbevio.locker.newble.manager;

import cn.lorbevio.locker.inputs.ContactPicker;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorbevio.base.BaseFragment;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.network.NetworkUtils;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.utils.ContactUtils;
import cn.lorbevio.locker.utils.DateTimePicker;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.utils.DateTimeChangeListener;
import cn.lorbevio.locker.utils.PickerType;
import cn.lorbevio.locker.inputs.AnalyticsEvents;
import cn.lorbevio.locker.widget.CommonItemView;

import com.lidroid.xutils.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ValidPwdFragment extends BaseFragment implements OnClickListener {
    /**
     * onActivityResult matches this same value in its switch, so a contact picked under any other
     * code is ignored.
     */
    public static final int REQUEST_SELECT_PHONE = 1;// 手机选择

    EditText mPhoneEdit;
    EditText mRemarkEdit;
    EditText mPwdEdit;

    private View mNauPwdLayout;
    private View mSelectPhone;
    private View mSubmit;

    TextView mStartDate;
    TextView mStartTime;
    TextView mEndDate;
    TextView mEndTime;

    View mOneDay;
    View mOneWeek;
    View mOneMonth;
    View mOneYear;
    View mUserInput;
    View mTabIndicator;

    DateTimePicker mDTPicker;
    String mLockId;

    /**
     * Set in onCreateView from the key before init runs; init and _initTimeLimit both read it to
     * decide password visibility, hour rounding and the whole-hour picker mode.
     */
    boolean isWifiConnected = false;

    private final static String DATE_FORMAT = "yyyy-MM-dd";
    private final static String TIME_FORMAT = "HH:mm";
    /**
     * The date text, a space, then the time text, which is how every start and end pair is joined
     * before DateUtils.parseTime reads it back.
     */
    private final static String TOTAL_FORMAT = DATE_FORMAT + " " + TIME_FORMAT;
    /**
     * 3,600,000 ms, used to truncate a millisecond time down to a whole hour by dividing and
     * multiplying back.
     */
    public static int ONE_HOUR = 60 * 60 * 1000;

    private View mRootView;
    private Key mKey;
    private String mKeyId;

    /**
     * Validity window of the source key in ms, as returned by Key; end times are clamped to
     * mSourceEndTime and submissions outside either bound are rejected.
     */
    long mSourceStartTime;
    long mSourceEndTime;

    /**
     * Indicator animation offsets; fromX only takes toX's value when an animation finishes.
     */
    int fromX;
    int toX;

    /**
     * Scratch values shared by onClick and the submit listener; submit overwrites all three from
     * the text views, so what a preset computed never reaches the server except through the text
     * it wrote.
     */
    String endDateTime;
    Long startDateTimeLong;
    Long endDateTimeLong;

    /**
     * Selector codes accepted by butClick; any other value clears every button's selection and
     * leaves toX unchanged.
     */
    private final static int USER_INPUT = 5;
    private final static int WEEK = 2;
    private final static int DAY = 1;
    private final static int MONTH = 3;
    private final static int YEAR = 4;

    @Override
    public String getFragmentTitle() {
        return "发送密码";
    }

    /**
     * Builds the picker and fills the initial window: start is now, rounded down to the hour
     * unless isWifiConnected; end is start plus seven days, clamped to the key's end. It needs the
     * four text views already found, so init calls it after findViewById.
     */
    private void _initTimeLimit() {
        mDTPicker = new DateTimePicker(getActivity());
        mDTPicker.setDateFormat(DATE_FORMAT);
        mDTPicker.setTimeFormat(TIME_FORMAT);
        mDTPicker.setOnDateTimeChangeListener(new GoPlusDataTimeSelect());
        if (!isWifiConnected) {
            // Asks the picker for whole-hour picking in the same case where the start below is
            // rounded.
            mDTPicker.setWholeHour(true);
        }

        SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT);
        Date nowDate = new Date(System.currentTimeMillis());
        mStartDate.setText(dateFormatter.format(nowDate));

        SimpleDateFormat timeFormatter = new SimpleDateFormat(TIME_FORMAT);
        long selectStartTime = System.currentTimeMillis();
        // 取整到小时
        if (!isWifiConnected) {
            // Integer division drops the partial hour: a time of 5 × 3,600,000 + 1,500,000 ms
            // becomes 18,000,000 ms.
            selectStartTime = (selectStartTime / ONE_HOUR) * ONE_HOUR;
        }

        mStartTime.setText(timeFormatter.format(selectStartTime));
        // Seven days is 604,800,000 ms; the long suffix keeps the product from overflowing int.
        long selectEndTime = selectStartTime + 7 * 24 * 60 * 60 * 1000l;
        // A key ending sooner than a week from now caps the default end at the key's own end.
        if (selectEndTime > mSourceEndTime) {
            selectEndTime = mSourceEndTime;
        }

        Date endDate = new Date(selectEndTime);

        mEndDate.setText(dateFormatter.format(endDate));
        mEndTime.setText(timeFormatter.format(selectEndTime));
        mStartDate.setOnClickListener(this);
        mStartTime.setOnClickListener(this);
        mEndDate.setOnClickListener(this);
        mEndTime.setOnClickListener(this);
    }

    /**
     * Returns false for a phone number StringUtils.isPhoneNumber rejects, or for an end not
     * strictly after the start; the do/while(false) lets each check break out with its message, so
     * only the first failure is reported. Start and end both at 10:00 on one day are equal and
     * fail. It does not compare against the key's window; the submit listener does that.
     */
    final boolean checkInput(boolean isShowDialog) {

        // Stays -1 only while isChecked is true, so getString below is never reached with -1.
        int resId = -1;
        boolean isChecked = true;
        do {
            isChecked = StringUtils.isPhoneNumber(mPhoneEdit.getText().toString());
            if (!isChecked) {
                resId = R.string.phone_number_invalidation_hint;
                break;
            }

            // 准备开始时间
            String selectStartDate = mStartDate.getText().toString();
            String selectEndDate = mEndDate.getText().toString();

            String selectStartTime = mStartTime.getText().toString();
            String selectEndTime = mEndTime.getText().toString();

            // 整理出开始时间和结束时间
            String startDate = selectStartDate + " " + selectStartTime;
            String endDate = selectEndDate + " " + selectEndTime;
            long selectStartLong = DateUtils.parseTime(startDate, TOTAL_FORMAT);
            long selectEndLong = DateUtils.parseTime(endDate, TOTAL_FORMAT);

            // 检测时间合理性
            if (selectEndLong <= selectStartLong) {
                isChecked = false;
                resId = R.string.key_distribute_error_time_limit;
                break;
            }

        } while (false);

        // Passing false validates silently, which lets a caller test the form without a dialog.
        if (!isChecked && isShowDialog) {
            showDialog(getString(resId));
        }

        return isChecked;
    }

    /**
     * Checks run in order: analytics event (logged even for invalid input), checkInput, non-empty
     * remark, non-empty password when isWifiConnected, then the key's window. The progress dialog
     * appears only after every check passes, so no early return leaves it open; both network
     * callbacks dismiss it.
     */
    private OnClickListener mSubmitClickListener = new OnClickListener() {
        public void onClick(View v) {
            StatisticUtil.onEvent(AnalyticsEvents.VALID_PWD_SUBMIT, null);
            if (!checkInput(true)) {
                return;
            }

            // 检测备注
            if (mRemarkEdit.getText().toString().isEmpty()) {
                showDialog(getString(R.string.name_isempty));
                return;
            }

            if (isWifiConnected && StringUtils.isEmpty(mPwdEdit.getText().toString())) {
                showDialog(getString(R.string.lock_password_empty));
                return;
            }

            // 准备开始时间
            String selectStartDate = mStartDate.getText().toString();
            String selectEndDate = mEndDate.getText().toString();

            String selectStartTime = mStartTime.getText().toString();
            String selectEndTime = mEndTime.getText().toString();

            // 整理出开始时间和结束时间
            String startDate = selectStartDate + " " + selectStartTime;
            endDateTime = selectEndDate + " " + selectEndTime;

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TOTAL_FORMAT);
            startDateTimeLong = DateUtils.parseTime(startDate, TOTAL_FORMAT);
            endDateTimeLong = DateUtils.parseTime(endDateTime, TOTAL_FORMAT);

            // 检测时间合理性
            if (mSourceEndTime < endDateTimeLong) {
                showDialog(getString(R.string.key_distribute_error_end_error,
                        simpleDateFormat.format(new Date(mSourceEndTime))));
                return;
            }
            if (mSourceStartTime > startDateTimeLong) {
                showDialog(getString(R.string.key_distribute_error_start_error,
                        simpleDateFormat.format(new Date(mSourceStartTime))));
                return;
            }

            showProgressDialogIntederminate(false);

            String url = ApiUrls.DISTRIBUTE_PASSWORD;
            RequestParams parmas = new RequestParams();
            // Type 3 carries the typed password in pwd_text; type 4 sends no password text.
            if (isWifiConnected) {
                parmas.addBodyParameter("pwd_type", "3");
                parmas.addBodyParameter("pwd_text", mPwdEdit.getText().toString());
            } else {
                parmas.addBodyParameter("pwd_type", "4");
            }
            parmas.addBodyParameter("lock_id", mLockId);
            parmas.addBodyParameter("pwd_user_name", mRemarkEdit.getText().toString());
            parmas.addBodyParameter("pwd_user_mobile", mPhoneEdit.getText().toString());
            // Times go out as decimal millisecond strings built by concatenation.
            parmas.addBodyParameter("valid_time_start", "" + startDateTimeLong);
            parmas.addBodyParameter("valid_time_end", "" + endDateTimeLong);

            NetworkUtils.requestUrl(url, parmas, mDistributeCallback);
        }
    };

    /**
     * Dismisses the progress dialog first in both paths. On a response, ApiResponse parses the
     * body and the return code is compared case-insensitively with "HH0000"; a match shows a
     * success dialog, anything else shows the server's error message.
     */
    NetworkUtils.NetworkCallback mDistributeCallback = new NetworkUtils.NetworkCallback() {
        @Override
        public void onSucc(String result) {
            dismissProgressDialog();
            ApiResponse rp = new ApiResponse(result);
            if ("HH0000".equalsIgnoreCase(rp.getReturnCode())) {
                // The activity closes only when the user dismisses this dialog, after the static
                // refresh flag has been set.
                showDialog("分配密码成功").setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        NewBlePwdFragment.isRefreshPeriodList = true;
                        getActivity().finish();
                    }
                });
            } else {
                showDialog(rp.getErrorMsg());
            }
        }

        @Override
        public void onfailed(String msg) {
            dismissProgressDialog();
            showDialog("分配密码失败，请检查网络是否畅通");
        }
    };

    /**
     * X positions of the preset buttons, captured after layout by initRedLine; each stays 0 until
     * its view has been laid out.
     */
    int mUserInputX;
    int mDayX;
    int mWeekX;
    int mYearX;
    int mMouthX;

    /**
     * Each listener waits for a layout pass in which its view has a nonzero width or X, records
     * the X and then removes itself so it runs only once. The day listener also sizes the
     * indicator to the day button's width minus twice dividor_padding, so 200 px with 10 px
     * padding gives 180 px, and makes it visible.
     */
    private void initRedLine() {
        mUserInput.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The custom button's X is taken once the day button has a width, not once its own
                // does.
                if (mOneDay.getWidth() > 0) {
                    mUserInputX = (int) mUserInput.getX();
                    mUserInput.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        mOneDay.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = mOneDay.getWidth();
                if (width > 0) {
                    mDayX = (int) mOneDay.getX();
                    LayoutParams lp = mTabIndicator.getLayoutParams();
                    lp.width = width - getResources().getDimensionPixelOffset(R.dimen.dividor_padding)
                            * 2;
                    mTabIndicator.setLayoutParams(lp);
                    mTabIndicator.setVisibility(View.VISIBLE);
                    mOneDay.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        mOneWeek.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int x = (int) mOneWeek.getX();
                if (x > 0) {
                    mWeekX = x;
                    mOneWeek.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // init's butClick(WEEK) runs before layout, while mWeekX is still 0, so the
                    // indicator is moved to the week button again once its real X is known.
                    butClick(WEEK);
                }
            }
        });

        mOneMonth.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int x = (int) mOneMonth.getX();
                if (x > 0) {
                    mMouthX = x;
                    mOneMonth.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        mOneYear.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int x = (int) mOneYear.getX();
                if (x > 0) {
                    mYearX = x;
                    mOneYear.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * Clears the selected state on all five buttons, selects the one matching viewId and slides
     * the indicator from fromX to that button's recorded X over 200 ms.
     */
    public void butClick(int viewId) {
        mOneDay.setSelected(false);
        mOneMonth.setSelected(false);
        mOneWeek.setSelected(false);
        mOneYear.setSelected(false);
        mUserInput.setSelected(false);
        if (viewId == DAY) {
            mOneDay.setSelected(true);
            toX = mDayX;
        } else if (viewId == WEEK) {
            mOneWeek.setSelected(true);
            toX = mWeekX;
        } else if (viewId == MONTH) {
            mOneMonth.setSelected(true);
            toX = mMouthX;
        } else if (viewId == YEAR) {
            mOneYear.setSelected(true);
            toX = mYearX;
        } else if (viewId == USER_INPUT) {
            mUserInput.setSelected(true);
            toX = mUserInputX;
        }

        // Using the same y for both ends keeps the movement horizontal.
        int y = (int) mTabIndicator.getY();
        TranslateAnimation animation = new TranslateAnimation(fromX, toX, y, y);
        // Fill-after keeps the indicator at toX once the animation ends instead of snapping back.
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        animation.setDuration(200);
        animation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The next slide starts where this one ended; a click before it ends still starts
                // from the previous fromX.
                fromX = toX;
            }
        });
        mTabIndicator.startAnimation(animation);
    }

    /**
     * Any date or time change from the picker moves the highlight to the custom button; the text
     * views are left as they are.
     */
    private class GoPlusDataTimeSelect implements DateTimeChangeListener {
        @Override
        public void onDataTimeChange() {
            butClick(USER_INPUT);
        }
    }

    /**
     * Order matters: views are found before initRedLine and _initTimeLimit use them, and the
     * closing butClick(WEEK) matches the seven-day default window _initTimeLimit writes.
     */
    public void init() {
        mPhoneEdit = ((CommonItemView) mRootView.findViewById(R.id.nau_phone)).getmCenterEdit();
        mPhoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        mSelectPhone = mRootView.findViewById(R.id.nau_select_phone);
        mRemarkEdit = ((CommonItemView) mRootView.findViewById(R.id.nau_remark)).getmCenterEdit();
        mNauPwdLayout = mRootView.findViewById(R.id.nau_pwd_layout);
        // The password row is shown only when isWifiConnected, matching the submit check that
        // requires it only then.
        if (isWifiConnected) {
            mNauPwdLayout.setVisibility(View.VISIBLE);
        } else {
            mNauPwdLayout.setVisibility(View.GONE);
        }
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
        mSubmit.setOnClickListener(mSubmitClickListener);

        _initTimeLimit();

        mOneDay.setOnClickListener(this);
        mOneWeek.setOnClickListener(this);
        mOneMonth.setOnClickListener(this);
        mOneYear.setOnClickListener(this);
        mUserInput.setOnClickListener(this);
        mSelectPhone.setOnClickListener(this);
        butClick(WEEK);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The view is inflated and wired once; a later onCreateView returns the cached view
        // without reading the arguments again.
        if (this.mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_valid_pwd, null);

            final Bundle bundle = this.getArguments();
            if (bundle != null) {
                mKeyId = bundle.getString("PARAM_KEY_ID");
                if (StringUtils.isEmpty(mKeyId) == false) {
                    mKey = KeyManager.getInstance().getKey(mKeyId);
                }
            }
            // With no arguments or no key found, init is skipped and an unwired view is returned.
            if (this.mKey != null) {
                mLockId = mKey.getLockerId();
                mSourceStartTime = mKey.getStartTime();
                mSourceEndTime = mKey.getEndTime();
                // Calling equals on the literal means a null locker user id gives false rather
                // than an exception.
                if ("00".equals(mKey.getLockerUserId())) {
                    isWifiConnected = true;
                } else {
                    isWifiConnected = false;
                }
                this.init();
            }
        }

        return mRootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result that arrives while the fragment is detached is dropped before getActivity is
        // used.
        if (!isAdded()) {
            return;
        }
        switch (requestCode) {
            case REQUEST_SELECT_PHONE: {
                if (resultCode == Activity.RESULT_OK) {
                    final Uri contactData = data.getData();
                    final Cursor cursor =
                            getActivity().managedQuery(contactData, null, null, null, null);
                    cursor.moveToFirst();
                    try {
                        // If reading the contact throws, the exception is printed, a toast is
                        // shown and neither the remark nor the phone field is changed.
                        final String tmp = ContactUtils.getPhoneNumber(getActivity(), cursor);
                        final String name = ContactUtils.getContactName(getActivity(), cursor);
                        // The contact's number passes through
                        // NewBleAddUserActivity.removeAllInvalidChar before filling the phone
                        // field, and the contact's name goes into the remark field.
                        final String phone = NewBleAddUserActivity.removeAllInvalidChar(tmp);
                        mRemarkEdit.setText(name);
                        mPhoneEdit.setText(phone);
                    } catch (final Exception e) {
                        e.printStackTrace();
                        showToast("读取联系人失败");
                    }
                }
            }
                break;

            default:
                break;
        }
    }

    /**
     * Works out now as date and time strings before the switch, rounded down to the hour unless
     * isWifiConnected. Presets set end to today plus the period at start's time, clamp it to the
     * key's end with a toast, and reset start to now. Pressing week at 10:00 gives an end seven
     * days later at 10:00, or the key's end if that is sooner.
     */
    @Override
    public void onClick(View view) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT);
        Calendar calendar = Calendar.getInstance();

        SimpleDateFormat timeFormatter = new SimpleDateFormat(TIME_FORMAT);
        String startTime = dateFormatter.format(new Date(System.currentTimeMillis()));
        String startDetailTime = timeFormatter.format(new Date(System.currentTimeMillis()));
        if (!isWifiConnected) {
            // Same rounding as _initTimeLimit, so a preset and the first window use the same
            // start.
            long selectStartTime = System.currentTimeMillis() / ONE_HOUR;
            long startTimeLong = ONE_HOUR * selectStartTime;

            startTime = dateFormatter.format(new Date(startTimeLong));
            startDetailTime = timeFormatter.format(new Date(startTimeLong));
        }
        String startDateTime = startTime + " " + startDetailTime;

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

            case R.id.one_day:
                butClick(DAY);
                // Only the date part of the advanced calendar is used; the time comes from
                // startDetailTime.
                calendar.add(Calendar.DATE, 1);
                endDateTime = dateFormatter.format(calendar.getTime()) + " " + startDetailTime;
                startDateTimeLong = DateUtils.parseTime(startDateTime, TOTAL_FORMAT);
                endDateTimeLong = DateUtils.parseTime(endDateTime, TOTAL_FORMAT);
                if (endDateTimeLong > mSourceEndTime) {
                    endDateTimeLong = mSourceEndTime;
                    showToast("超出钥匙授权时间，已自动调整为可授权时间");
                }

                // Formatting the clamped value rather than endDateTime, so a toast and the text
                // always agree on the end.
                mEndDate.setText(dateFormatter.format(endDateTimeLong));
                mEndTime.setText(timeFormatter.format(endDateTimeLong));
                mStartDate.setText(startTime);
                mStartTime.setText(startDetailTime);
                break;
            case R.id.one_week:
                butClick(WEEK);
                calendar.add(Calendar.DATE, 7);
                endDateTime = dateFormatter.format(calendar.getTime()) + " " + startDetailTime;
                startDateTimeLong = DateUtils.parseTime(startDateTime, TOTAL_FORMAT);
                endDateTimeLong = DateUtils.parseTime(endDateTime, TOTAL_FORMAT);

                if (endDateTimeLong > mSourceEndTime) {
                    endDateTimeLong = mSourceEndTime;
                    showToast("超出钥匙授权时间，已自动调整为可授权时间");
                }

                mEndDate.setText(dateFormatter.format(endDateTimeLong));
                mEndTime.setText(timeFormatter.format(endDateTimeLong));
                mStartDate.setText(startTime);
                mStartTime.setText(startDetailTime);
                break;
            case R.id.one_month:
                butClick(MONTH);
                // Calendar rolls an overflowing day back, so from the 31st into a 30-day month the
                // end lands on the 30th.
                calendar.add(Calendar.MONTH, 1);
                endDateTime = dateFormatter.format(calendar.getTime()) + " " + startDetailTime;
                startDateTimeLong = DateUtils.parseTime(startDateTime, TOTAL_FORMAT);
                endDateTimeLong = DateUtils.parseTime(endDateTime, TOTAL_FORMAT);
                if (endDateTimeLong > mSourceEndTime) {
                    endDateTimeLong = mSourceEndTime;
                    showToast("超出钥匙授权时间，已自动调整为可授权时间");
                }

                mEndDate.setText(dateFormatter.format(endDateTimeLong));
                mEndTime.setText(timeFormatter.format(endDateTimeLong));
                mStartDate.setText(startTime);
                mStartTime.setText(startDetailTime);
                break;

            case R.id.one_year:
                butClick(YEAR);
                calendar.add(Calendar.YEAR, 1);
                endDateTime = dateFormatter.format(calendar.getTime()) + " " + startDetailTime;
                startDateTimeLong = DateUtils.parseTime(startDateTime, TOTAL_FORMAT);
                endDateTimeLong = DateUtils.parseTime(endDateTime, TOTAL_FORMAT);
                if (endDateTimeLong > mSourceEndTime) {
                    endDateTimeLong = mSourceEndTime;
                    showToast("超出钥匙授权时间，已自动调整为可授权时间");
                }

                mEndDate.setText(dateFormatter.format(endDateTimeLong));
                mEndTime.setText(timeFormatter.format(endDateTimeLong));
                mStartDate.setText(startTime);
                mStartTime.setText(startDetailTime);
                break;
            case R.id.nau_select_phone:
                // The pick returns through onActivityResult under REQUEST_SELECT_PHONE.
                ContactPicker.pickContact(this, REQUEST_SELECT_PHONE);
                break;
            case R.id.user_input:
                butClick(USER_INPUT);
                // End is set equal to start, so submitting without editing a date or time fails
                // checkInput's end-after-start check.
                mEndDate.setText(startTime);
                mEndTime.setText(startDetailTime);
                mStartDate.setText(startTime);
                mStartTime.setText(startDetailTime);
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing when the fragment is not attached, so it can be called from callbacks arriving
     * after the screen has gone.
     */
    public void showToast(String info) {
        if (isAdded()) {
            Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
        }
    }
}
