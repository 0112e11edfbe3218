/*
 * Shows and edits one time-limited lock password passed in through the launching intent, and posts
 * changes to it or its deletion back to the server. onCreate reads the key and password record,
 * then works out whether the password is online, whether the key's locker user id is "00", and
 * whether the current account created it. From these it builds the screen in init, where the
 * editable pieces appear only when all three hold. The four start/end date and time fields are the
 * shared state that the quick-range tabs, the picker, initTime and the submit handler all read and
 * overwrite. Layout listeners record the tab positions so that butClick can slide the indicator
 * under the chosen tab.
 */
package cn.lorbevio.locker.newble.locker.password;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.DialogBuilder2;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.account.AccountManager;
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
import cn.lorbevio.locker.widget.SafeClickListener;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.xutils.http.RequestParams;

public class PeriodPwdDetailActivity extends BaseActivity implements View.OnClickListener{
    public static final int REQUEST_SELECT_PHONE = 1;

    /**
     * Eight-asterisk mask shown in both password views until the real text is fetched; submit
     * compares against this same text to tell whether the user typed a new password.
     */
    public static final String PWD_LOCK = "********";

    /**
     * Password record from the "auth_member" bundle entry; init, initTime, the submit handler,
     * delete and reveal all read it without a null check, so they run only after onCreate has
     * confirmed it is present.
     */
    private PwdBean mAuthMem;  //用户信息实体
    private String mKeyId; //钥匙id

    /**
     * Starts false and is not read or written anywhere in this class.
     */
    private boolean mAllowAuth = false;
    private String mLockId;
    /**
     * Key looked up through KeyManager by mKeyId; supplies the lock id and the key's own validity
     * window (mSourceStartTime, mSourceEndTime).
     */
    private Key mKey;

    private TextView mPhoneText;
    private TextView mRemarkText;
    private EditText mRemarkEdit;

    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String TIME_FORMAT = "HH:mm";
    private static final String TOTAL_FORMAT = "yyyy-MM-dd HH:mm";

    /**
     * Tab indexes passed to butClick; any other value clears every tab's selection and leaves toX
     * unchanged.
     */
    private static final int DAY = 1;
    private static final int WEEK = 2;
    private static final int MONTH = 3;
    private static final int YEAR = 4;
    private static final int USER_INPUT = 5;

    /**
     * 绘制时间选择选定项的线条
     */
    private View mOneDay;
    private View mOneWeek;
    private View mOneMonth;
    private View mOneYear;
    private View mUserInput;

    /**
     * Underline bar under the quick-range tabs; its width is set once in initRedLine, and butClick
     * slides it by animation.
     */
    private View mTabIndicator;
    /**
     * Left x of each tab in pixels, filled in by the layout listeners in initRedLine; each stays 0
     * until its tab has been laid out, so an earlier butClick moves the bar to x 0.
     */
    private int mDayX;
    private int mWeekX;
    private int mMouthX;
    private int mYearX;
    private int mUserInputX;
    /**
     * Animation start and end x for the indicator; fromX takes the value of toX only when an
     * animation ends.
     */
    int fromX;
    int toX;

    /**提交按钮**/
    private View mSubmit;
    /**
     * Set in onCreate from pwd_type "3"; online passwords show editable time fields and send their
     * validity window on save, while other passwords show a fixed text range.
     */
    private boolean isOnlinePwd = false;//是否为在线密码
    /**
     * Set when the key's locker user id equals "00"; one of the three conditions in
     * isPwdCanModify.
     */
    private boolean isWifiConnected = false;//是否连接指定WiFi
    private boolean isCreateByMe = false;//是不是当前用户创建的密码
    private boolean isShownPwd = false;//是否已经显示了密码

    private TextView pwdText;
    private TextView pwdEdit;
    private Button mShowPwdBtn;
    private TextView mPeriodTime;

    /**
     * Sets up the date/time picker and fills the four fields with a default window from now to
     * seven days later (604800000 ms = 7 × 24 × 3600 × 1000). The end is capped at the key's end
     * time, so with a key that ends in three days the default end is that moment. initTime later
     * overwrites all four fields with the stored validity.
     */
    private void _initTimeLimit() {
        mDTPicker = new DateTimePicker(this);
        mDTPicker.setDateFormat(DATE_FORMAT);
        mDTPicker.setTimeFormat(TIME_FORMAT);
        // Any value picked in the picker moves the tab highlight to USER_INPUT through
        // GoPlusDataTimeSelect.
        mDTPicker.setOnDateTimeChangeListener(new GoPlusDataTimeSelect());

        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
        Date startDate = new Date(System.currentTimeMillis());
        mStartDate.setText(dateFormat.format(startDate));

        SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT);
        String startTime = timeFormat.format(new Date());
        mStartTime.setText(startTime);

        // 默认结束时间为7天后，不超过钥匙的结束时间
        long time = System.currentTimeMillis() + 604800000L;
        // mSourceEndTime must already be set; onCreate sets it before init, which calls this
        // method.
        if (time > mSourceEndTime) {
            time = mSourceEndTime;
        }
        Date endDate = new Date(time);
        mEndDate.setText(dateFormat.format(endDate));

        String endTime = timeFormat.format(time);
        mEndTime.setText(endTime);

        mStartDate.setOnClickListener(this);
        mStartTime.setOnClickListener(this);
        mEndDate.setOnClickListener(this);
        mEndTime.setOnClickListener(this);
    }

    /**
     * Joins each date field and time field into "yyyy-MM-dd HH:mm" and parses both ends. It fails
     * when the end is not strictly later than the start, e.g. equal times, or start 10:00 and end
     * 09:30 on the same day. The error dialog appears only when checkInputError is true, so
     * callers can test silently.
     */
    private boolean checkInput(boolean checkInputError) {
        boolean allPass = true;
        int errorResId = -1;
        String startDate = mStartDate.getText().toString();
        String endDate = mEndDate.getText().toString();
        String startTime = mStartTime.getText().toString();
        String endTime = mEndTime.getText().toString();

        String startTimeStr = startDate + " " + startTime;
        String endTimeStr = endDate + " " + endTime;

        long startTimeLong = DateUtils.parse(startTimeStr,TOTAL_FORMAT);
        long endTimeLong = DateUtils.parse(endTimeStr,TOTAL_FORMAT);


        // Equality also fails, so a window of zero length is rejected.
        if (endTimeLong <= startTimeLong) {
            allPass = false;
            errorResId = R.string.key_distribute_error_time_limit;
        }

        if (!allPass && checkInputError) {
            showDialog(getString(errorResId));
        }

        return allPass;
    }

    /**
     * Posts lock_id and pwd_no to the delete endpoint under a non-cancelable progress dialog. The
     * record only counts as deleted when the response code is "HH0000", case-insensitively. Any
     * other code shows the server's message and keeps the screen open.
     */
    private void doDeleteUser() {
        String url = ApiUrls.DELETE_PWD_URL;
        showProgressDialogIntederminate(false);
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", mLockId);
        params.addBodyParameter("pwd_no", mAuthMem.getPwd_no());

        HttpClient.request(params, new HttpCallback() {
            @Override
            public void onFinished(String result) {
                // This callback always shows the network-failure text after dismissing the
                // progress dialog.
                dismissProgressDialog();

                showDialog("删除失败，请检查网络是否畅通");
            }

            @Override
            public void onSuccess(String result) {
                dismissProgressDialog();
                ApiResponse response = new ApiResponse(result);
                if ("HH0000".equalsIgnoreCase(response.getCode())) {
                    showDialog(getString(R.string.pwd_delete_success)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Raises the static refresh flags of the list screens before
                            // finishing, so those screens can reload without the deleted password.
                            NewBlePwdFragment.isRefreshPeriodList = true;
                            PeriodPwdListActivity.isRefresh = true;
                            finish();
                        }
                    });
                } else {
                    showDialog(response.getMessage());
                }
            }
        });
    }

    /**
     * Shared result handler for the save request from the submit button. Success means code
     * "HH0000", and then the list screens' refresh flags are set and the activity closes once the
     * confirmation dialog is dismissed; any other code shows the server message and leaves the
     * form as it is.
     */
    private HttpCallback mDistributeCallback = new HttpCallback() {

        @Override
        public void onFinished(String result) {
            dismissProgressDialog();

            showDialog("保存失败，请检查网络是否畅通");
        }

        @Override
        public void onSuccess(String result) {
            dismissProgressDialog();
            ApiResponse response = new ApiResponse(result);
            if ("HH0000".equalsIgnoreCase(response.getCode())) {
                showDialog("保存成功").setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        NewBlePwdFragment.isRefreshPeriodList = true;
                        PeriodPwdListActivity.isRefresh = true;
                        finish();
                    }
                });

            } else {
                showDialog(response.getMessage());
            }
        }

    };

    /**
     * Filled both by the submit handler and by the quick-range tabs in onClick; the submit handler
     * re-parses them from the fields each time instead of reading earlier values.
     */
    String endDateTime;
    Long startDateTimeLong;
    Long endDateTimeLong;

    /**
     * Save handler, wrapped in SafeClickListener whose onNoMoreClick receives the tap. The checks
     * run in order: the time window must be valid, the name must be non-empty, and for an online
     * password the end must not pass the key's end time and the start must not fall before today's
     * midnight. The first failing check shows a dialog and stops the save.
     */
    private View.OnClickListener mSubmitClickListener = new SafeClickListener() {
        @Override
        public void onNoMoreClick(View v) {
            if (!checkInput(true)) {
                return;
            }
            // The name is read from the edit view even when it is hidden for a password made by
            // someone else; init fills both views with the same stored name, so it is non-empty
            // whenever the record has a name.
            if (mRemarkEdit.getText().toString().isEmpty()) {
                showDialog(getString(R.string.name_isempty));
                return;
            }
            String startDate = mStartDate.getText().toString();
            String endDate = mEndDate.getText().toString();
            String startTime = mStartTime.getText().toString();
            String endTime = mEndTime.getText().toString();


            String startTimeStr = startDate + " " + startTime;
            endDateTime = endDate + " " + endTime;

            SimpleDateFormat dateFormat = new SimpleDateFormat(TOTAL_FORMAT);

            startDateTimeLong = DateUtils.parse(startTimeStr,TOTAL_FORMAT);
            endDateTimeLong = DateUtils.parse(endDateTime,TOTAL_FORMAT);

            if (!isOnlinePwd){
                //本地密码不需鉴权钥匙时间
            }else{
                // Compares in epoch milliseconds. E.g. a key ending at 18:00 and a chosen end of
                // 18:01 on the same day is rejected, and the dialog names the key's end formatted
                // as yyyy-MM-dd HH:mm.
                if (mSourceEndTime < endDateTimeLong) {
                    showDialog(getString(R.string.key_distribute_error_end_error, dateFormat.format(new Date(mSourceEndTime))));
                    return;
                } else if(startDateTimeLong < getTodayStartMillis()) {
                    showDialog(getString(R.string.key_distribute_error_start_before_today));
                    return;
                }
            }

            showProgressDialogIntederminate(false);
            String url = ApiUrls.UPDATE_PWD_URL;

            RequestParams params = new RequestParams(url);
            params.addBodyParameter("pwd_type", mAuthMem.getPwd_type());
            params.addBodyParameter("lock_id", mLockId);
            params.addBodyParameter("pwd_no", mAuthMem.getPwd_no());
            // The password is sent only when the edit view is visible, which needs isPwdCanModify,
            // and only when its text differs from the mask. A shown-but-unchanged password is
            // therefore sent again as its real text.
            if(pwdEdit.getVisibility()==View.VISIBLE) {
                if(!"********".equals(pwdEdit.getText().toString())) {
                    params.addBodyParameter("pwd_text", pwdEdit.getText().toString());
                }
            }
            params.addBodyParameter("pwd_user_name", mRemarkEdit.getText().toString());
            // Non-online passwords never send validity times, so their stored window stays as it
            // is.
            if (isOnlinePwd){
                params.addBodyParameter("valid_time_start", "" + startDateTimeLong);
                params.addBodyParameter("valid_time_end", "" + endDateTimeLong);
            }
            HttpClient.request(params, mDistributeCallback);
        }
    };

    /**
     * 选择日期、时间控件
     */
    DateTimePicker mDTPicker;
    /**
     * Four input fields that hold the window as text; every reader rebuilds the timestamps by
     * joining date and time with a space and parsing with TOTAL_FORMAT.
     */
    private TextView mStartDate;
    private TextView mStartTime;
    private TextView mEndDate;
    private TextView mEndTime;
    /**
     * Validity window of the key itself, copied in onCreate; new end times are checked against or
     * capped at mSourceEndTime.
     */
    long mSourceStartTime;
    long mSourceEndTime;

    /**
     * Binds the views and chooses between edit and read-only variants. The password edit view and
     * the time-picker icons need isPwdCanModify, the name edit view needs only isCreateByMe, and
     * the time selector is shown for online passwords while others get a fixed text range. It then
     * wires the buttons, sets default times and starts measuring the tabs. Every value here comes
     * from mAuthMem, so it must run after onCreate has checked that this record is present.
     */
    private void init() {

        mPhoneText = ((CommonItemView) findViewById(R.id.nau_phone)).getmCenterTextView();
        mPhoneText.setText(mAuthMem.getPwd_user_mobile());

        mRemarkEdit = ((CommonItemView) findViewById(R.id.nau_remark)).getmCenterEdit();
        mRemarkText = ((CommonItemView) findViewById(R.id.nau_remark)).getmCenterTextView();
        mRemarkEdit.setText(mAuthMem.getPwd_user_name());
        mRemarkText.setText(mAuthMem.getPwd_user_name());

        mOneDay = findViewById(R.id.one_day);
        mOneMonth = findViewById(R.id.one_month);
        mOneWeek = findViewById(R.id.one_week);
        mOneYear = findViewById(R.id.one_year);
        mUserInput = findViewById(R.id.user_input);

        pwdText = ((CommonItemView) findViewById(R.id.nau_pwd)).getmCenterTextView();
        pwdEdit = ((CommonItemView) findViewById(R.id.nau_pwd)).getmCenterEdit();
        pwdText.setText(PWD_LOCK);
        pwdEdit.setText(PWD_LOCK);

        if(isPwdCanModify()) {
            pwdEdit.setVisibility(View.VISIBLE);
            pwdText.setVisibility(View.GONE);
            findViewById(R.id.start_time_image).setVisibility(View.VISIBLE);
            findViewById(R.id.end_time_image).setVisibility(View.VISIBLE);
        } else {
            pwdEdit.setVisibility(View.GONE);
            pwdText.setVisibility(View.VISIBLE);
            findViewById(R.id.start_time_image).setVisibility(View.GONE);
            findViewById(R.id.end_time_image).setVisibility(View.GONE);
        }

        if(isCreateByMe) {
            mRemarkEdit.setVisibility(View.VISIBLE);
            mRemarkText.setVisibility(View.GONE);
        } else {
            mRemarkEdit.setVisibility(View.GONE);
            mRemarkText.setVisibility(View.VISIBLE);
        }

        mPeriodTime = (TextView)findViewById(R.id.period_time);
        if(isOnlinePwd) {
            findViewById(R.id.time_select).setVisibility(View.VISIBLE);
            mPeriodTime.setVisibility(View.GONE);
        } else {
            findViewById(R.id.time_select).setVisibility(View.GONE);
            mPeriodTime.setVisibility(View.VISIBLE);
            // Formats the stored start and end as "yyyy-MM-dd HH:mm", joined by the unit_to
            // string; any exception while formatting is printed and leaves the text empty.
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat(TOTAL_FORMAT);
                mPeriodTime.setText(dateFormat.format(mAuthMem.getValid_time_start()) + getString(R.string.unit_to) + dateFormat.format(mAuthMem.getValid_time_end()));
            }catch(Exception e) {
                e.printStackTrace();
            }
        }

        mTabIndicator = findViewById(R.id.tab_indicator);
        mStartDate = (TextView) findViewById(R.id.start_date);
        mStartTime = (TextView) findViewById(R.id.start_time);
        mEndDate = (TextView) findViewById(R.id.end_date);
        mEndTime = (TextView) findViewById(R.id.end_time);

        mSubmit = findViewById(R.id.nau_add_button);
        mSubmit.setOnClickListener(mSubmitClickListener);

        mShowPwdBtn = (Button) findViewById(R.id.nau_show_pwd);
        mShowPwdBtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {
                // Toggles the reveal: the first tap fetches the real password from the server, and
                // the next tap puts the mask back into both views without a request.
                if(!isShownPwd) {
                    getShowPwd();
                } else {
                    mShowPwdBtn.setText(R.string.show_pwd);
                    isShownPwd = false;
                    pwdText.setText(PWD_LOCK);
                    pwdEdit.setText(PWD_LOCK);
                }
            }
        });

        // Must follow the lookups of the four date/time views above, since _initTimeLimit writes
        // into them.
        _initTimeLimit();

        mOneDay.setOnClickListener(this);
        mOneWeek.setOnClickListener(this);
        mOneMonth.setOnClickListener(this);
        mOneYear.setOnClickListener(this);
        mUserInput.setOnClickListener(this);

        initRedLine();
    }

    /**
     * Registers one global-layout listener per tab. Each records that tab's x and removes itself
     * once the measurement is usable: a positive width for the day and custom tabs, a positive x
     * for the others. The day listener also sizes the indicator to the tab width minus two divider
     * paddings, e.g. 200 px − 2 × 10 px = 180 px. When the week tab is measured it selects WEEK,
     * and when the year tab is measured initTime picks the tab that matches the stored window. A
     * 50 ms delayed initTime also runs whether or not layout has finished.
     */
    private void initRedLine() {
        mUserInput.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Tests the day tab's width rather than its own, so the custom tab's x is recorded
                // on the first layout pass where the day tab has a size.
                if (mOneDay.getWidth() > 0) {
                    mUserInputX = (int) mUserInput.getX();
                    mUserInput.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        mOneDay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mOneDay.getWidth() > 0) {
                    mDayX = (int) mOneDay.getX();
                    int width = mOneDay.getWidth();
                    ViewGroup.LayoutParams layoutParams = mTabIndicator.getLayoutParams();
                    layoutParams.width = width - getResources().getDimensionPixelOffset(R.dimen.dividor_padding) * 2;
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
                    initTime();
                }
            }
        });

        postDelayed(new Runnable() {
            @Override
            public void run() {
                initTime();
            }
        }, 50);// 延迟50毫秒执行

    }

    /**
     * Writes the stored validity into the four fields and selects the quick tab whose period
     * matches exactly. The period is found by adding one day, seven days, one month or one year to
     * the start with Calendar. For example, a start at 08:00 with an end at 08:00 seven calendar
     * days later selects WEEK, while an end one minute later falls through to USER_INPUT. Calendar
     * arithmetic handles month lengths, so a start on the 31st plus one month lands on that
     * month's last day.
     */
    private void initTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
        SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT);
        long startLong = mAuthMem.getValid_time_start();
        long endLong = mAuthMem.getValid_time_end();
        mEndDate.setText(dateFormat.format(endLong));
        mEndTime.setText(timeFormat.format(endLong));
        mStartDate.setText(dateFormat.format(startLong));
        mStartTime.setText(timeFormat.format(startLong));

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startLong);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        long intervalOneDay = calendar.getTimeInMillis();

        calendar.setTimeInMillis(startLong);
        calendar.add(Calendar.DAY_OF_MONTH, 7);
        long intervalOneWeek = calendar.getTimeInMillis();

        calendar.setTimeInMillis(startLong);
        calendar.add(Calendar.MONTH, 1);
        long intervalOneMonth = calendar.getTimeInMillis();

        calendar.setTimeInMillis(startLong);
        calendar.add(Calendar.YEAR, 1);
        long intervalOneYear = calendar.getTimeInMillis();

        if (endLong == intervalOneDay) {
            butClick(DAY);
        } else if (endLong == intervalOneWeek) {
            butClick(WEEK);
        } else if (endLong == intervalOneMonth) {
            butClick(MONTH);
        } else if (endLong == intervalOneYear) {
            butClick(YEAR);
        } else {
            butClick(USER_INPUT);
        }
    }

    /**
     * Editing the password and opening the time pickers both need all three: online type, key
     * locker user id "00", and created by the current account.
     */
    private boolean isPwdCanModify(){
        return isWifiConnected && isOnlinePwd && isCreateByMe;
    }

    /**
     * Midnight at the start of today in the device's default time zone, used as the lower bound
     * for an online password's start.
     */
    private long getTodayStartMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Clears the selection on all five tabs, marks the chosen one, and slides the indicator from
     * fromX to that tab's recorded x over 200 ms. setFillAfter keeps the bar drawn at the end
     * position, because the animation moves only what is drawn and not the view's layout position.
     * That is also why the next animation must start from the previous toX, held in fromX.
     */
    public void butClick(int index) {
        mOneDay.setSelected(false);
        mOneMonth.setSelected(false);
        mOneWeek.setSelected(false);
        mOneYear.setSelected(false);
        mUserInput.setSelected(false);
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

        // The same vertical offset is used at the start and at the end, so the bar moves only
        // horizontally.
        int y = (int) mTabIndicator.getY();
        TranslateAnimation translateAnimation = new TranslateAnimation(fromX, toX, y, y);//平移动画

        translateAnimation.setFillAfter(true);// 设置一个动画效果执行完毕后，View对象保留在终止的位置。
        translateAnimation.setFillEnabled(true);//使其可以填充效果从而不回到原地
        translateAnimation.setDuration(200); //设置动画持续时间

        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // fromX is updated only here, so it changes only when an animation reaches its
                // end.
                fromX = toX;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mTabIndicator.startAnimation(translateAnimation);
    }

    /**
     * 快速选择
     */

    @Override
    public void onClick(View v) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT);
        String nowData = simpleDateFormat.format(new Date(System.currentTimeMillis()));
        String nowTime = timeFormat.format(new Date(System.currentTimeMillis()));
        String currentTime = nowData+" "+nowTime;

        // This check comes after the current time is formatted, so a view-only password still
        // formats it but changes nothing.
        if(!isPwdCanModify()) {
            return;
        }

        switch (v.getId()) {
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
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                // Only the date moves forward; the end keeps the current HH:mm, e.g. a tap at
                // 10:15 gives an end of tomorrow at 10:15.
                endDateTime = simpleDateFormat.format(calendar.getTime())+" "+nowTime;
                startDateTimeLong = DateUtils.parse(currentTime,TOTAL_FORMAT);
                endDateTimeLong = DateUtils.parse(endDateTime,TOTAL_FORMAT);
                // Caps the computed end at the key's end time and shows a toast; the start is
                // still set to now in both branches.
                if (endDateTimeLong > mSourceEndTime) {
                    endDateTimeLong= mSourceEndTime;
                    showToast("超出钥匙授权时间，已自动调整为可授权时间");
                    mEndDate.setText(simpleDateFormat.format(endDateTimeLong));
                    mEndTime.setText(timeFormat.format(endDateTimeLong));
                    mStartDate.setText(nowData);
                    mStartTime.setText(nowTime);
                } else {
                    mEndDate.setText(simpleDateFormat.format(endDateTimeLong));
                    mEndTime.setText(timeFormat.format(endDateTimeLong));
                    mStartDate.setText(nowData);
                    mStartTime.setText(nowTime);
                }

                break;
            case R.id.one_week:
                butClick(WEEK);
                calendar.add(Calendar.DAY_OF_MONTH, 7);
                endDateTime = simpleDateFormat.format(calendar.getTime())+" "+nowTime;
                startDateTimeLong = DateUtils.parse(currentTime,TOTAL_FORMAT);
                endDateTimeLong = DateUtils.parse(endDateTime,TOTAL_FORMAT);
                if (endDateTimeLong > mSourceEndTime) {
                    endDateTimeLong= mSourceEndTime;
                    showToast("超出钥匙授权时间，已自动调整为可授权时间");
                    mEndDate.setText(simpleDateFormat.format(endDateTimeLong));
                    mEndTime.setText(timeFormat.format(endDateTimeLong));
                    mStartDate.setText(nowData);
                    mStartTime.setText(nowTime);
                } else {
                    mEndDate.setText(simpleDateFormat.format(endDateTimeLong));
                    mEndTime.setText(timeFormat.format(endDateTimeLong));
                    mStartDate.setText(nowData);
                    mStartTime.setText(nowTime);
                }
                break;
            case R.id.one_month:
                butClick(MONTH);
                calendar.add(Calendar.MONTH, 1);
                endDateTime = simpleDateFormat.format(calendar.getTime())+" "+nowTime;
                startDateTimeLong = DateUtils.parse(currentTime,TOTAL_FORMAT);
                endDateTimeLong = DateUtils.parse(endDateTime,TOTAL_FORMAT);
                if (endDateTimeLong > mSourceEndTime) {
                    endDateTimeLong = mSourceEndTime;
                    showToast("超出钥匙授权时间，已自动调整为可授权时间");
                    mEndDate.setText(simpleDateFormat.format(endDateTimeLong));
                    mEndTime.setText(timeFormat.format(endDateTimeLong));
                    mStartDate.setText(nowData);
                    mStartTime.setText(nowTime);
                } else {
                    mEndDate.setText(simpleDateFormat.format(endDateTimeLong));
                    mEndTime.setText(timeFormat.format(endDateTimeLong));
                    mStartDate.setText(nowData);
                    mStartTime.setText(nowTime);
                }
                break;
            case R.id.one_year:
                butClick(YEAR);
                calendar.add(Calendar.YEAR, 1);
                endDateTime = simpleDateFormat.format(calendar.getTime())+" "+nowTime;
                startDateTimeLong = DateUtils.parse(currentTime,TOTAL_FORMAT);
                endDateTimeLong = DateUtils.parse(endDateTime,TOTAL_FORMAT);
                if (endDateTimeLong > mSourceEndTime) {
                    endDateTimeLong= mSourceEndTime;
                    showToast("超出钥匙授权时间，已自动调整为可授权时间");
                    mEndDate.setText(simpleDateFormat.format(endDateTimeLong));
                    mEndTime.setText(timeFormat.format(endDateTimeLong));
                    mStartDate.setText(nowData);
                    mStartTime.setText(nowTime);
                } else {
                    mEndDate.setText(simpleDateFormat.format(endDateTimeLong));
                    mEndTime.setText(timeFormat.format(endDateTimeLong));
                    mStartDate.setText(nowData);
                    mStartTime.setText(nowTime);
                }
                break;
            case R.id.user_input:
                butClick(USER_INPUT);
                mEndDate.setText(nowData);
                mEndTime.setText(nowTime);
                mStartDate.setText(nowData);
                mStartTime.setText(nowTime);
                break;
            default:
                break;
        }
    }

    /**
     * Listener given to the picker; any change made through it counts as a custom range and moves
     * the highlight to USER_INPUT.
     */
    class GoPlusDataTimeSelect implements DateTimeChangeListener {
        @Override
        public void onDataTimeChange() {
            butClick(USER_INPUT);
        }
    }

    /**
     * activity及onCreate方法
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All inputs come from the "extra" bundle: PARAM_KEY_ID to find the key through
        // KeyManager, and auth_member for the password record.
        Bundle bundle = getIntent().getBundleExtra("extra");

        if (bundle != null) {
            mKeyId = bundle.getString("PARAM_KEY_ID");
            if (!TextUtils.isEmpty(mKeyId)) {
                mKey = KeyManager.getInstance().getKeyById(mKeyId);
            }
            mAuthMem = (PwdBean) bundle.getSerializable("auth_member");
        }

        setContentView(R.layout.activity_pwd_period_detail);
        setTitle("时效密码");
        // When the key or record is missing, the layout and title still appear but init is
        // skipped, so no values are filled and no listeners are attached.
        if (mKey == null || mAuthMem == null) {
            return;
        }
        mLockId = mKey.getLockerId();
        mSourceStartTime = mKey.getStartTime();
        mSourceEndTime = mKey.getEndTime();

        if("3".equals(mAuthMem.getPwd_type())) {
            isOnlinePwd = true;
        } else {
            isOnlinePwd = false;
        }

        if("00".equals(mKey.getLockerUserId())) {
            isWifiConnected = true;
        } else {
            isWifiConnected = false;
        }

        // A blank current user id leaves isCreateByMe false, which also keeps isPwdCanModify
        // false.
        if(!StringUtils.isBlank(AccountManager.getUserId()) && AccountManager.getUserId().equals(mAuthMem.getCreated_by())) {
            isCreateByMe = true;
        } else {
            isCreateByMe = false;
        }

        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_auth_user_detail, menu);
        return true;
    }

    /**
     * Asks for confirmation before the delete request is sent; doDeleteUser runs only from the
     * positive button. Other items go to the base class, and the method returns true in every
     * case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_user_delete) {

            DialogBuilder2 dialogBuilder = new DialogBuilder2(PeriodPwdDetailActivity.this);
            dialogBuilder.setMessage(getString(R.string.dialog_delete_pwd_text));
            dialogBuilder.setTitle(getString(R.string.delete_pwd_hint));
            dialogBuilder.setPositiveText(R.string.ok);
            dialogBuilder.setNegativeText(R.string.cancel);
            dialogBuilder.setPositiveListener(new DialogBuilder2.DialogClickListener() {
                @Override
                public boolean onClick(@NonNull Dialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction action) {
                    doDeleteUser();
                    return true;
                }
            });
            dialogBuilder.show();
        } else {
            super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Groups a 15-character password into threes of five for display, e.g. "123451234512345"
     * becomes "12345 - 12345 - 12345". Other lengths come back unchanged, and "" comes back when
     * StringUtils.isBlank(pwd) holds.
     */
    private String getFormatString(String pwd) {
        if(StringUtils.isBlank(pwd)) {
            return "";
        }

        if(pwd.length() != 15) {
            return pwd;
        }

        StringBuilder buffer = new StringBuilder();
        // The check that i is not the last index stops a separator after the final group;
        // separators are added after indexes 4 and 9.
        for(int i=0;i<pwd.length();i++) {
            buffer.append(pwd.charAt(i));
            if((i+1)%5==0 && i!=(pwd.length()-1)) {
                buffer.append(" - ");
            }
        }
        return buffer.toString();
    }

    /**
     * Fetches the real password for this lock and record under a cancelable progress dialog. On
     * code "HH0000" the read-only view gets the grouped form from getFormatString and the edit
     * view gets the raw text, so a later save sends it without separators. Any exception while
     * reading the response is printed, and the mask stays in place.
     */
    private void getShowPwd() {
        String url = ApiUrls.SHOW_PWD;
        showProgressDialogIntederminate(true);
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", mLockId);
        params.addBodyParameter("pwd_no", mAuthMem.getPwd_no());

        HttpClient.request(params, new HttpCallback() {
            @Override
            public void onFinished(String message) {
                // This callback only dismisses the progress dialog; no error is shown here.
                dismissProgressDialog();
            }

            @Override
            public void onSuccess(String result) {
                dismissProgressDialog();
                try {
                    ApiResponse response = new ApiResponse(result);
                    if ("HH0000".equalsIgnoreCase(response.getCode())) {
                        JSONObject data = response.getJson().getJSONObject("data");
                        pwdText.setText(getFormatString(data.getString("pwd_text")));
                        pwdEdit.setText(data.getString("pwd_text"));
                        isShownPwd = true;
                        mShowPwdBtn.setText(R.string.hide_pwd);
                    } else {
                        showDialog(response.getMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
