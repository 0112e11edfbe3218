/*
 * Lets the user send a time-limited password for the lock behind a key to a phone number, with a
 * name remark and a start and end time. On first view creation it loads the key named by the
 * PARAM_KEY_ID argument, keeps its end time as the upper bound, and sets isWifiConnected when the
 * key's locker user id equals "00". That flag shows the typed-password field, turns off whole-hour
 * rounding and skips the confirmation dialog. The preset tabs and pickers write the four date/time
 * text fields and move a tab indicator. Submit re-reads those fields, validates them, stores the
 * parsed millis in shared fields and posts them with the form to the distribute-password endpoint,
 * whose callback reports the outcome and can close the activity.
 */
package cn.lorbevio.locker.old.locker.password;

import cn.lorbevio.locker.api.ApiUrls;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.widget.CommonItemView;
import cn.lorbevio.locker.old.locker.OldBaseFragment;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.old.network.https.HttpCallback;
import cn.lorbevio.locker.old.network.https.NetworkHttps;
import cn.lorbevio.locker.old.utils.ContactUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.locker.utils.StatisticsUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.widget.SafeClickListener;
import cn.lorbevio.locker.utils.DateTimeChangeListener;
import cn.lorbevio.locker.utils.DateTimePicker;
import cn.lorbevio.locker.utils.PickerType;
import cn.lorbevio.locker.old.widget.dialog.RedPointDialogUtils;
import cn.lorbevio.locker.utils.ByteUtils;

import com.afollestad.materialdialogs.DialogAction;

import org.xutils.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The fragment is its own click listener for the preset tabs, the contact button and the four
 * date/time fields. State is spread across fields: text views hold the chosen window as text, the
 * *DateTime strings and *DateTimeLong values carry it from submit to the request, and the tab x
 * positions feed the indicator animation.
 */
public class ValidPwdFragment extends OldBaseFragment implements View.OnClickListener {

    /**
     * The date and time patterns format the separate date and time fields. TOTAL_FORMAT matches
     * their text joined with one space, which is how every parse in this class rebuilds a full
     * timestamp.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String TIME_FORMAT = "HH:mm";
    private static final String TOTAL_FORMAT = "yyyy-MM-dd HH:mm";
    /**
     * This is one hour in milliseconds (3,600,000). Dividing and multiplying by
     * it truncates to the whole hour, e.g. 10:47 becomes 10:00.
     */
    public static int ONE_HOUR = 60 * 60 * 1000;
    /**
     * These tab codes are passed to butClick and only compared there. A value outside 1..5 selects
     * no tab and leaves toX unchanged.
     */
    private static final int DAY = 1;
    private static final int WEEK = 2;
    private static final int MONTH = 3;
    private static final int YEAR = 4;
    private static final int USER_INPUT = 5;
    /**
     * This code is handed to the contact picker and matched again in onActivityResult.
     */
    public static final int REQUEST_SELECT_PHONE = 0x1;
    /**
     * The indicator's animation start and target offsets. fromX takes toX's value only when an
     * animation ends, so the next slide starts from the last finished position.
     */
    int fromX;
    int toX;
    private View mRootView;
    private View mSelectPhone;
    private EditText mPhoneEdit; // 选择联系人 电话编辑
    private EditText mRemarkEdit; // 选择联系人 备注编辑
    private View mNauPwdLayout; // 密码输入框布局
    private EditText mPwdEdit; // 密码编辑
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
    private String mKeyId;
    private String mLockId;
    private Key mKey;
    /**
     * These are the tab x positions captured by initRedLine's layout listeners. Each stays 0 until
     * its listener has seen a positive value, so butClick sends the indicator to 0 before layout.
     */
    private int mDayX;
    private int mWeekX;
    private int mMouthX;
    private int mYearX;
    private int mUserInputX;
    /**
     * These are the joined "date time" strings. The submit listener sets them and the confirmation
     * dialog shows them, so they must be set before showPwdInfoDialog runs.
     */
    String startDateTime;
    String endDateTime;
    DateTimePicker mDTPicker;
    /**
     * These are epoch millis parsed from the fields. The submit listener sets them right before
     * either send path, and sendPwdSubmit reads them as the validity window.
     */
    Long startDateTimeLong;
    Long endDateTimeLong;
    long mSourceStartTime;
    /**
     * This is the key's end time in millis. No end time may go past it: the defaults and presets
     * are clamped to it, and submit rejects anything later.
     */
    long mSourceEndTime;
    /**
     * This flag is true only when the key's locker user id equals "00". It decides whether the
     * typed password is sent, whether times are rounded down to the hour, and whether sending goes
     * through a confirmation dialog.
     */
    private boolean isWifiConnected = false;
    /**
     * Checks run in order and stop at the first failure: phone number and time order (checkInput),
     * non-empty remark, then a non-empty password in the isWifiConnected mode. After that come the
     * key end bound and today's midnight.
     */
    private View.OnClickListener mSubmitClickListener = new SafeClickListener() {
        @Override
        public void onNoMoreClick(View v) {
            // The statistics event is logged before validation, so rejected taps are counted too.
            StatisticUtil.onEvent(StatisticsUtils.click_ble_send_expired_pwd, null);
            if (!checkInput(true)) {
                return;
            }
            if (mRemarkEdit.getText().toString().isEmpty()) {
                showDialog(getString(R.string.remark_hint));
                return;
            }
            if (isWifiConnected && StringUtils.isEmpty(mPwdEdit.getText().toString())) {
                showDialog(getString(R.string.input_key_password_prompt));
                return;
            }
            String startDate = mStartDate.getText().toString();
            String endDate = mEndDate.getText().toString();
            String startTime = mStartTime.getText().toString();
            String endTime = mEndTime.getText().toString();
            // These strings are kept in fields because showPwdInfoDialog shows them later as the
            // window hint.
            startDateTime = startDate + " " + startTime;
            endDateTime = endDate + " " + endTime;

            // This formatter only renders mSourceEndTime inside the error message below.
            SimpleDateFormat dateFormat = new SimpleDateFormat(TOTAL_FORMAT, Locale.CHINESE);

            // The window is parsed again here, apart from checkInput's own parse, and the result
            // is kept in the shared fields that sendPwdSubmit reads.
            startDateTimeLong = ByteUtils.parseDateMillis(startDateTime, TOTAL_FORMAT);
            endDateTimeLong = ByteUtils.parseDateMillis(endDateTime, TOTAL_FORMAT);

            // For example, if the key ends at 18:00 and the chosen end is 19:00 that day, the
            // dialog names 18:00 and nothing is sent. An end exactly equal to the key end passes.
            if (endDateTimeLong > mSourceEndTime) {
                showDialog(getString(R.string.time_less_sourceEndTime, dateFormat.format(new Date(mSourceEndTime))));
                return;
            }

            // Local midnight of today in the default time zone, e.g. 00:00 local today for any
            // time of day.
            Calendar today = Calendar.getInstance();
            today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 0, 0, 0);
            today.set(Calendar.MILLISECOND, 0);
            long currentDate = today.getTimeInMillis();

            // The start is checked against midnight, not against now, so an earlier hour today is
            // allowed. At 15:30, a 09:00 start today passes, while 23:00 yesterday is rejected.
            if (startDateTimeLong < currentDate) {
                showDialog(getString(R.string.time_no_less_current));
                return;
            }

            // Without isWifiConnected the user must confirm in a dialog first. With it, the
            // request goes out at once with the typed password.
            if (isWifiConnected) {
                sendPwdSubmit();
            } else {
                showPwdInfoDialog();
            }
        }
    };

    @Override
    public String getFragmentTitle() {
        return "发送密码";
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so if the view is created again the same tree and listeners
        // are returned and init runs at most once.
        if (null == mRootView) {
            mRootView = inflater.inflate(R.layout.old_fragment_valid_pwd, null);
            Bundle bundle = getArguments();
            if (bundle != null) {
                mKeyId = bundle.getString("PARAM_KEY_ID");
                // An empty or missing key id leaves mKey null.
                if (!StringUtils.isEmpty(mKeyId)) {
                    mKey = KeyManager.getInstance().getKeyById(mKeyId);
                }
            }
            // When no key is found, init never runs. The layout comes back with no listeners, and
            // the widget fields stay null.
            if (mKey != null) {
                mLockId = mKey.getLockerId();
                mSourceStartTime = mKey.getStartTime();
                mSourceEndTime = mKey.getEndTime();
                // The key's time bounds and this flag must be set before init, because init and
                // _initTimeLimit read them.
                isWifiConnected = "00".equals(mKey.getLockerUserId());
                init();
            }
        }
        return mRootView;
    }

    /**
     * This needs the four date/time text views that init finds first. It sets the defaults: start
     * is now, end is start plus seven days and is cut back to the key's end time. The fields are
     * then tied to the picker through onClick.
     */
    private void _initTimeLimit() {
        mDTPicker = new DateTimePicker(getActivity());
        mDTPicker.setDateFormat(DATE_FORMAT);
        mDTPicker.setTimeFormat(TIME_FORMAT);
        mDTPicker.setOnDateTimeChangeListener(new GoPlusDataTimeSelect());
        // Whole-hour mode is only turned on for keys without isWifiConnected, matching the start
        // time rounding just below.
        if (!isWifiConnected) {
            mDTPicker.setWholeHour(true);
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.CHINESE);
        Date curDate = new Date(System.currentTimeMillis());
        // The start date uses the unrounded current time. Only the time field below is rounded.
        mStartDate.setText(dateFormat.format(curDate));

        SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT, Locale.CHINESE);
        long currentTimeMills = System.currentTimeMillis();
        if (!isWifiConnected) {
            currentTimeMills = currentTimeMills / ONE_HOUR * ONE_HOUR;
        }
        mStartTime.setText(timeFormat.format(currentTimeMills));

        // Seven days is 604,800,000 ms, which fits in an int before it is added to the long. At
        // 10:00 rounded, the end defaults to 10:00 seven days later.
        long endTimeMills = currentTimeMills + 7 * 24 * 60 * 60 * 1000;
        // If the key expires sooner, the default end becomes exactly the key's end time. In that
        // case it is not rounded to the hour.
        if (endTimeMills > mSourceEndTime) {
            endTimeMills = mSourceEndTime;
        }
        Date endDate = new Date(endTimeMills);
        mEndDate.setText(dateFormat.format(endDate));
        mEndTime.setText(timeFormat.format(endTimeMills));

        mStartDate.setOnClickListener(ValidPwdFragment.this);
        mStartTime.setOnClickListener(ValidPwdFragment.this);
        mEndDate.setOnClickListener(ValidPwdFragment.this);
        mEndTime.setOnClickListener(ValidPwdFragment.this);
    }

    /**
     * The do/while(false) block lets each failed check break out to one place that reports the
     * message its check chose. Only the first failure is shown. When isDialog is false, or there
     * is no context, it returns false without a dialog.
     */
    private boolean checkInput(boolean isDialog) {
        int messageId = -1;
        boolean result = false;
        do {
            if (!StringUtils.isValidPhone(mPhoneEdit.getText().toString())) {
                messageId = R.string.add_key_tel_prompt;
                break;
            }

            String startDate = mStartDate.getText().toString();
            String endDate = mEndDate.getText().toString();
            String startTime = mStartTime.getText().toString();
            String endTime = mEndTime.getText().toString();
            String startDateTime = startDate + " " + startTime;
            String endDateTime = endDate + " " + endTime;
            long start = ByteUtils.parseDateMillis(startDateTime, TOTAL_FORMAT);
            long end = ByteUtils.parseDateMillis(endDateTime, TOTAL_FORMAT);
            // Equal times fail. For example, 10:00 to 10:00 on the same date is rejected, which is
            // what the custom tab's initial values produce.
            if (end <= start) {
                messageId = R.string.stime_must_less_etime;
                break;
            }
            result = true;
        } while (false);
        if (!result && isDialog && getContext() != null) {
            showDialog(getString(messageId));
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result that arrives after the fragment is detached is ignored, so the views are never
        // touched then.
        if (!isAdded()) return;
        switch (requestCode) {
            case REQUEST_SELECT_PHONE:
                if (resultCode == Activity.RESULT_OK) {
                    // On RESULT_OK, data is expected to be non-null. The contact's column 0 value
                    // fills the remark field and its column 1 value fills the phone field.
                    Uri contactData = data.getData();
                    String name = ContactUtils.getContactInfo(contactData, 0);
                    String phone = ContactUtils.getContactInfo(contactData, 1);
                    mRemarkEdit.setText(name);
                    mPhoneEdit.setText(phone);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 初始化 UI布局
     */
    public void init() {
        CommonItemView phoneView = (CommonItemView) mRootView.findViewById(R.id.phoneContainer);
        // The phone and remark inputs are the centre EditText inside CommonItemView rows. The
        // phone input is switched to the phone keyboard.
        mPhoneEdit = phoneView.getmCenterEdit();
        mPhoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        mSelectPhone = mRootView.findViewById(R.id.select_phone);
        CommonItemView remarkView = (CommonItemView) mRootView.findViewById(R.id.remarkContainer);
        mRemarkEdit = remarkView.getmCenterEdit();
        mNauPwdLayout = mRootView.findViewById(R.id.nau_pwd_layout);
        // The password row is shown only in isWifiConnected mode. Submit requires it filled only
        // in that same mode.
        if (isWifiConnected) {
            mNauPwdLayout.setVisibility(View.VISIBLE);
        } else {
            mNauPwdLayout.setVisibility(View.GONE);
        }
        CommonItemView pwdView = (CommonItemView) mRootView.findViewById(R.id.pwdContainer);
        mPwdEdit = pwdView.getmCenterEdit();
        mOneDay = mRootView.findViewById(R.id.one_day);
        mOneMonth = mRootView.findViewById(R.id.one_month);
        mOneWeek = mRootView.findViewById(R.id.one_week);
        mOneYear = mRootView.findViewById(R.id.one_year);
        mUserInput = mRootView.findViewById(R.id.user_input);
        mTabIndicator = mRootView.findViewById(R.id.tab_indicator);
        // initRedLine must run after the tab views are found above, because its layout listeners
        // read them.
        initRedLine();
        mStartDate = (TextView) mRootView.findViewById(R.id.start_date);
        mStartTime = (TextView) mRootView.findViewById(R.id.start_time);
        mEndDate = (TextView) mRootView.findViewById(R.id.end_date);
        mEndTime = (TextView) mRootView.findViewById(R.id.end_time);

        mSubmit = mRootView.findViewById(R.id.add_password_btn);
        // Without a context the submit button gets no listener, so nothing can be sent.
        if (getContext() != null)
            mSubmit.setOnClickListener(mSubmitClickListener);

        // This runs after the date/time views are found, because it writes their default text and
        // click listeners.
        _initTimeLimit();

        mOneDay.setOnClickListener(this);
        mOneWeek.setOnClickListener(this);
        mOneMonth.setOnClickListener(this);
        mOneYear.setOnClickListener(this);
        mUserInput.setOnClickListener(this);
        mSelectPhone.setOnClickListener(this);
        // This first call usually runs before layout, when every tab x is still 0. The week layout
        // listener and the delayed call in initRedLine repeat it once real positions exist.
        butClick(WEEK);
    }

    /**
     * 初始化红线位置
     */
    private void initRedLine() {
        // The custom tab's position is taken once the day tab has a width, not its own. The
        // listener then removes itself.
        mUserInput.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mOneDay.getWidth() > 0) {
                    mUserInputX = (int) mUserInput.getX();
                    mUserInput.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        mOneDay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The indicator is sized from the day tab's width minus twice the divider
                // dimension. A 200px tab with a 10px divider gives a 180px indicator, which is
                // shown only after it has been sized.
                int w = mOneDay.getWidth();
                if (w > 0) {
                    mDayX = (int) mOneDay.getX();
                    ViewGroup.LayoutParams params = mTabIndicator.getLayoutParams();
                    params.width = w - getResources().getDimensionPixelOffset(R.dimen.tab_divider) * 2;
                    mTabIndicator.setLayoutParams(params);
                    mTabIndicator.setVisibility(View.VISIBLE);
                    mOneDay.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        mOneWeek.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener waits for a positive x and removes itself once it has one. It then
                // reselects the week tab so the indicator slides to the measured position.
                int x = (int) mOneWeek.getX();
                if (x > 0) {
                    mWeekX = x;
                    mOneWeek.getViewTreeObserver().removeOnGlobalLayoutListener(this);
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
                }
            }
        });
        // This 50 ms fallback reselects the week tab in case layout already settled before the
        // listeners fired.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                butClick(WEEK);
            }
        }, 50L);
    }

    /**
     * In isWifiConnected mode the query gets pwd_type=3 and the body gets pwd_text with the typed
     * password. Otherwise the body carries pwd_type=4. The validity window goes in the query as
     * epoch millis, from fields the submit listener sets first.
     */
    private void sendPwdSubmit() {
        showProgressDialogIntederminate(false);
        RequestParams params = new RequestParams(ApiUrls.DISTRIBUTE_PASSWORD);
        String pwdType = "4";
        String pwdTypeKey = "pwd_type";
        if (isWifiConnected) {
            pwdTypeKey = "pwd_text";
            params.addQueryStringParameter("pwd_type", "3");
            pwdType = mPwdEdit.getText().toString();
        }
        params.addBodyParameter(pwdTypeKey, pwdType);
        params.addQueryStringParameter("lock_id", mLockId);
        params.addBodyParameter("pwd_user_name", mRemarkEdit.getText().toString());
        params.addBodyParameter("pwd_user_mobile", mPhoneEdit.getText().toString());
        params.addQueryStringParameter("valid_time_start", "" + startDateTimeLong);
        params.addQueryStringParameter("valid_time_end", "" + endDateTimeLong);
        // The progress dialog shown above stays up until one of mDistributeCallback's methods
        // dismisses it.
        NetworkHttps.postHttpRequest(params, mDistributeCallback);
    }

    private void showPwdInfoDialog() {
        // The dialog is skipped when the fragment is detached. Nothing is sent in that case.
        if (!isAdded() || getActivity() == null) return;
        RedPointDialogUtils mDialog = new RedPointDialogUtils(getActivity());
        mDialog.content(R.string.send_mobile_sms_notice);
        // The hint shows the window as the joined strings the submit listener stored.
        mDialog.hint(" ( " + startDateTime + " - " + endDateTime + " ) ");
        mDialog.contentTop(getString(R.string.send_mobile_notice));
        mDialog.contentCenter(getString(R.string.send_mobile_set_password));
        mDialog.positiveText(R.string.send);
        mDialog.negativeText(R.string.cancel);
        mDialog.onPositive(new RedPointDialogUtils.ButtonCallback() {

            @Override
            public boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction which) {
                // The dialog closes before the request starts. The callback then shows the
                // request's own progress and result.
                dialog.dismiss();
                sendPwdSubmit();
                return true;
            }
        });
        mDialog.show();
    }

    private HttpCallback mDistributeCallback = new HttpCallback() {
        @Override
        public void onSuccess(String body) {
            Response response = new Response(body);
            // The response counts as success only when its return code matches this value,
            // ignoring case. Any other code shows the server's error message.
            if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {
                // The success dialog is shown before the progress dialog is dismissed. Closing it
                // sets NewBlePwdFragment's static refresh flag and finishes the host activity.
                Dialog dialog = showDialog("分配密码成功");
                dismissProgressDialog();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        NewBlePwdFragment.isRefreshPeriodList = true;
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                });
            } else {
                showDialog(response.getErrorMsg());
                dismissProgressDialog();
            }
        }

        @Override
        public void onFinished(String body) {
            // This shows the network failure message and dismisses the progress dialog.
            showDialog("分配密码失败，请检查网络是否畅通");
            dismissProgressDialog();
        }
    };

    /**
     * All five tabs are cleared first, so exactly one known tab ends up selected. The indicator
     * then slides from fromX to the chosen tab's recorded x over 200 ms, and fill-after keeps it
     * there. For example, from 0 to a week x of 240, it moves 240px.
     */
    public void butClick(int isPosition) {
        mOneDay.setSelected(false);
        mOneMonth.setSelected(false);
        mOneWeek.setSelected(false);
        mOneYear.setSelected(false);
        mUserInput.setSelected(false);
        if (isPosition == DAY) {
            mOneDay.setSelected(true);
            toX = mDayX;
        } else if (isPosition == WEEK) {
            mOneWeek.setSelected(true);
            toX = mWeekX;
        } else if (isPosition == MONTH) {
            mOneMonth.setSelected(true);
            toX = mMouthX;
        } else if (isPosition == YEAR) {
            mOneYear.setSelected(true);
            toX = mYearX;
        } else if (isPosition == USER_INPUT) {
            mUserInput.setSelected(true);
            toX = mUserInputX;
        }
        int y = (int) mTabIndicator.getY();
        TranslateAnimation animation = new TranslateAnimation(fromX, toX, y, y);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        animation.setDuration(200);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // fromX is updated only when the animation ends. If another tab is picked within
                // 200 ms, the new slide starts from the previous resting point.
                fromX = toX;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mTabIndicator.startAnimation(animation);
    }

    @Override
    public void onClick(View v) {
        // Start is now, rounded down to the hour outside isWifiConnected mode. Each preset adds to
        // an unrounded Calendar and reuses the start's time string, so end keeps the start's clock
        // time. At 14:37 with rounding, one day gives 14:00 to 14:00 the next day.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.CHINESE);
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT, Locale.CHINESE);
        String date = dateFormat.format(new Date(System.currentTimeMillis()));
        String time = timeFormat.format(new Date(System.currentTimeMillis()));
        if (!isWifiConnected) {
            long currentTimeMillis = System.currentTimeMillis();
            currentTimeMillis = currentTimeMillis / ONE_HOUR * ONE_HOUR;
            date = dateFormat.format(new Date(currentTimeMillis));
            time = timeFormat.format(new Date(currentTimeMillis));
        }
        startDateTime = date + " " + time;
        switch (v.getId()) {
            case R.id.one_day:
                butClick(DAY);
                calendar.add(Calendar.DATE, 1);
                endDateTime = dateFormat.format(calendar.getTime()) + " " + time;
                startDateTimeLong = ByteUtils.parseDateMillis(startDateTime, TOTAL_FORMAT);
                endDateTimeLong = ByteUtils.parseDateMillis(endDateTime, TOTAL_FORMAT);
                // If the preset end passes the key's end, it is set to the key's end and a toast
                // is shown. The fields are still filled, and return just skips the identical
                // writes below.
                if (endDateTimeLong > mSourceEndTime) {
                    endDateTimeLong = mSourceEndTime;
                    showToast("超出钥匙授权时间，已自动调整为可授权时间");
                    mEndDate.setText(dateFormat.format(endDateTimeLong));
                    mEndTime.setText(timeFormat.format(endDateTimeLong));
                    mStartDate.setText(date);
                    mStartTime.setText(time);
                    return;
                }
                mEndDate.setText(dateFormat.format(endDateTimeLong));
                mEndTime.setText(timeFormat.format(endDateTimeLong));
                mStartDate.setText(date);
                mStartTime.setText(time);
                break;
            case R.id.one_week:
                butClick(WEEK);
                calendar.add(Calendar.DATE, 7);
                endDateTime = dateFormat.format(calendar.getTime()) + " " + time;
                startDateTimeLong = ByteUtils.parseDateMillis(startDateTime, TOTAL_FORMAT);
                endDateTimeLong = ByteUtils.parseDateMillis(endDateTime, TOTAL_FORMAT);
                if (endDateTimeLong > mSourceEndTime) {
                    endDateTimeLong = mSourceEndTime;
                    showToast("超出钥匙授权时间，已自动调整为可授权时间");
                    mEndDate.setText(dateFormat.format(endDateTimeLong));
                    mEndTime.setText(timeFormat.format(endDateTimeLong));
                    mStartDate.setText(date);
                    mStartTime.setText(time);
                    return;
                }
                mEndDate.setText(dateFormat.format(endDateTimeLong));
                mEndTime.setText(timeFormat.format(endDateTimeLong));
                mStartDate.setText(date);
                mStartTime.setText(time);
                break;
            case R.id.one_month:
                butClick(MONTH);
                // Calendar.add keeps the day of the month when it can and clamps it otherwise, so
                // a 31st followed by a shorter month ends on that month's last day.
                calendar.add(Calendar.MONTH, 1);
                endDateTime = dateFormat.format(calendar.getTime()) + " " + time;
                startDateTimeLong = ByteUtils.parseDateMillis(startDateTime, TOTAL_FORMAT);
                endDateTimeLong = ByteUtils.parseDateMillis(endDateTime, TOTAL_FORMAT);
                if (endDateTimeLong > mSourceEndTime) {
                    endDateTimeLong = mSourceEndTime;
                    showToast("超出钥匙授权时间，已自动调整为可授权时间");
                    mEndDate.setText(dateFormat.format(endDateTimeLong));
                    mEndTime.setText(timeFormat.format(endDateTimeLong));
                    mStartDate.setText(date);
                    mStartTime.setText(time);
                    return;
                }
                mEndDate.setText(dateFormat.format(endDateTimeLong));
                mEndTime.setText(timeFormat.format(endDateTimeLong));
                mStartDate.setText(date);
                mStartTime.setText(time);
                break;
            case R.id.one_year:
                butClick(YEAR);
                calendar.add(Calendar.YEAR, 1);
                endDateTime = dateFormat.format(calendar.getTime()) + " " + time;
                startDateTimeLong = ByteUtils.parseDateMillis(startDateTime, TOTAL_FORMAT);
                endDateTimeLong = ByteUtils.parseDateMillis(endDateTime, TOTAL_FORMAT);
                if (endDateTimeLong > mSourceEndTime) {
                    endDateTimeLong = mSourceEndTime;
                    showToast("超出钥匙授权时间，已自动调整为可授权时间");
                    mEndDate.setText(dateFormat.format(endDateTimeLong));
                    mEndTime.setText(timeFormat.format(endDateTimeLong));
                    mStartDate.setText(date);
                    mStartTime.setText(time);
                    return;
                }
                mEndDate.setText(dateFormat.format(endDateTimeLong));
                mEndTime.setText(timeFormat.format(endDateTimeLong));
                mStartDate.setText(date);
                mStartTime.setText(time);
                break;
            case R.id.user_input:
                // Custom sets start and end to the same instant, which checkInput rejects until
                // the user picks a later end with the pickers.
                butClick(USER_INPUT);
                mEndDate.setText(date);
                mEndTime.setText(time);
                mStartDate.setText(date);
                mStartTime.setText(time);
                break;
            case R.id.select_phone:
                // The chosen contact comes back through onActivityResult under
                // REQUEST_SELECT_PHONE.
                ContactUtils.startContactSelectActivity(this, REQUEST_SELECT_PHONE);
                break;
            case R.id.start_date:
                // The picker writes into the text view it is given, and its change listener then
                // switches the tab selection to custom.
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
            default:
                break;
        }
    }

    /**
     * Whenever the picker reports a change, the indicator moves to the custom tab, because the
     * window no longer matches a preset.
     */
    class GoPlusDataTimeSelect implements DateTimeChangeListener {

        @Override
        public void onDataTimeChange() {
            butClick(USER_INPUT);
        }
    }

    public void showToast(String msg) {
        // Toasts are dropped when the fragment is not attached, since getActivity would have no
        // host to show them in.
        if (!isAdded()) return;
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();

    }
}
