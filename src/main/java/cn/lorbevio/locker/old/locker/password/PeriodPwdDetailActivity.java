/*
 * Shows one time-limited lock password and lets the user change its remark, its password text and
 * its validity window, or remove it through server requests. onCreate reads the key and password
 * record from the intent, derives three flags (online password, "00" locker user, created by the
 * current user), and init binds the views from them. Layout listeners in initRedLine record each
 * tab's x offset and then call initTime, which fills the date and time fields from the record and
 * moves the indicator with butClick. The save listener re-reads those four text fields, checks
 * them and posts the update; mDistributeCallback handles the reply.
 */
package cn.lorbevio.locker.old.locker.password;

import cn.lorbevio.locker.api.ApiUrls;

import cn.lorbevio.locker.newble.locker.password.PeriodPwdListActivity;

import cn.lorbevio.locker.newble.locker.password.PwdBean;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.widget.CommonItemView;
import cn.lorbevio.locker.old.locker.OldBaseActivity;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.old.network.https.HttpCallback;
import cn.lorbevio.locker.old.network.https.NetworkHttps;
import cn.lorbevio.base.utils.DialogUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.widget.SafeClickListener;
import cn.lorbevio.locker.utils.DateTimeChangeListener;
import cn.lorbevio.locker.utils.DateTimePicker;
import cn.lorbevio.locker.utils.PickerType;
import cn.lorbevio.locker.utils.ByteUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.alibaba.fastjson.JSONObject;

import org.xutils.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Activity that is also the click listener for the four date/time fields and the five range tabs;
 * onClick ignores all of them unless isPwdCanModify holds.
 */
public class PeriodPwdDetailActivity extends OldBaseActivity implements View.OnClickListener {
	
	/**
	 * Patterns for the date and time fields, which are joined with one space into TOTAL_FORMAT
	 * before parsing.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd";
	private static final String TIME_FORMAT = "HH:mm";
	private static final String TOTAL_FORMAT = "yyyy-MM-dd HH:mm";
	/**
	 * Mask shown in place of the password; the save request sends pwd_text only when the editable
	 * field no longer holds exactly this mask.
	 */
	public static final String PWD_LOCK = "********"; 

	/**
	 * Password record passed in as "auth_member"; it supplies the pwd_no, pwd_type, mobile, remark
	 * and stored validity range.
	 */
	private PwdBean mAuthMem;
	private String mLockId;
	private String mKeyId;
	private Key mKey;
	/**
	 * True when the record's pwd_type is "3"; only then are the range selector shown and validity
	 * times sent.
	 */
	private boolean isOnlinePwd = false;
	/**
	 * True when the key's locker user id is "00".
	 */
	private boolean isWifiConnected = false;
	/**
	 * True when the logged-in user id equals the record's created_by; it gates editing of the
	 * remark and, via isPwdCanModify, of the password and times.
	 */
	private boolean isCreateByMe = false;
	/**
	 * Whether the real password is currently displayed; toggled by the show button.
	 */
	private boolean isShownPwd = false;
	long mSourceStartTime;
	/**
	 * End of the key's own authorization; preset tabs cap the end time to it and save rejects an
	 * end after it for online passwords.
	 */
	long mSourceEndTime;
	DateTimePicker mDTPicker;
	private TextView mPhoneText;
	private TextView mRemarkText;
	private EditText mRemarkEdit;
	private TextView pwdText;
	private TextView pwdEdit;
	private Button mShowPwdBtn;
	private View mOneDay;
	private View mOneMonth;
	private View mOneWeek;
	private View mOneYear;
	private View mUserInput;
	
	/**
	 * endDateTime and the two Long fields are written by onClick and again by the save listener,
	 * which recomputes them from the text fields, so save never relies on onClick's values.
	 */
	String endDateTime;
	Long startDateTimeLong;
	Long endDateTimeLong;
	private View mSubmit;
	
	private TextView mStartDate;
    private TextView mStartTime;
    private TextView mEndDate;
    private TextView mEndTime;
	
	
	/**
     * 选项卡指示条
     */
    private View mTabIndicator;
	/**
	 * Left offsets of the tabs in pixels, recorded once by initRedLine and used by butClick as the
	 * indicator's target.
	 */
	private int mDayX;
	private int mMouthX;
	private int mYearX;
	private int mWeekX;
	private int mUserInputX;
	
	/**
     * within 1 day
     */
    private static final int DAY = 1;
    
    /**
     * within 1 week
     */
    private static final int WEEK = 2;
    
    /**
     * within 1 month
     */
    private static final int MONTH = 3;
    
    /**
     * within 1 year
     */
    private static final int YEAR = 4;
    
    /**
     * Tab code for a custom range; also chosen when the picker reports a change or when initTime
     * finds no preset that matches the stored range.
     */
    private static final int USER_INPUT = 5;
    
    
    /**
     * Without both a key and a record it returns right after setContentView, so init never runs
     * and no views or listeners are bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bundle args = intent.getBundleExtra("extra");
		if (args != null) {
			mKeyId = args.getString("PARAM_KEY_ID");
			if (!TextUtils.isEmpty(mKeyId)) {
				mKey = KeyManager.getInstance().getKeyById(mKeyId);
			}
			mAuthMem = (PwdBean) args.getSerializable("auth_member");
		}
		
		setContentView(R.layout.old_activity_new_period_pwd_detail);
		setTitle("时效密码");
		if (mKey == null || mAuthMem == null) {
			return;
		}
		
		mLockId = mKey.getLockerId();
		mSourceStartTime = mKey.getStartTime();
		mSourceEndTime = mKey.getEndTime();
		// The flags must be set before init, which reads them to choose which views are visible.
		isOnlinePwd = "3".equals(mAuthMem.getPwd_type());
		
		// WIFI锁就都是00====
		isWifiConnected = "00".equals(mKey.getLockerUserId());

		// If no user id is stored locally the user is never treated as creator.
		if (StringUtils.isEmpty(LockManager.getInstance().getUserId()) || !LockManager.getInstance().getUserId().equals(mAuthMem.getCreated_by())) {
			isCreateByMe = false;
		}else{
			isCreateByMe = true;
		}
		init();
    }
    
    /**
     * Save handler: validates the fields, then posts the update to ApiUrls.UPDATE_PWD_URL with the
     * result handled by mDistributeCallback.
     */
    private View.OnClickListener mSubmitClickListener = new SafeClickListener() {
		@Override
		public void onNoMoreClick(View v) {
			// checkInput shows its own dialog on failure, so this only returns.
			if (!checkInput(true)) {
				return;
			}
			// 处理备注信息
			if (mRemarkEdit.getText().toString().isEmpty()) {
				showDialog(PeriodPwdDetailActivity.this.getString(R.string.old_period_pwd_no_remark));
				return;
			}
			
			
			String startDate = mStartDate.getText().toString();
			String endDate = mEndDate.getText().toString();
			String startTime = mStartTime.getText().toString();
			String endTime = mEndTime.getText().toString();
			String startDateTime = startDate + " " + startTime;
			endDateTime = endDate + " " + endTime;
			
			// sdf is used only to format the key's end time in the error message.
			SimpleDateFormat sdf = new SimpleDateFormat(TOTAL_FORMAT, Locale.CHINESE);
			startDateTimeLong = ByteUtils.parseDateMillis(startDateTime,TOTAL_FORMAT);
			endDateTimeLong = ByteUtils.parseDateMillis(endDateTime,TOTAL_FORMAT);
			
			if (isOnlinePwd) {
				// For online passwords the new end may equal the key's end but not exceed it.
				if (mSourceEndTime < endDateTimeLong) {
					String content = getString(R.string.old_period_detail_check_3, sdf.format(new Date(mSourceEndTime)));
					showDialog(content);
					return;
				}
				
				// base is local midnight of today. A start earlier than it is rejected.
				Calendar today = Calendar.getInstance();
				today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 0, 0, 0);
				today.set(Calendar.MILLISECOND, 0);
				long base = today.getTimeInMillis();
				if (startDateTimeLong < base) {
					String content = getString(R.string.old_period_detail_check_4);
					showDialog(content);
					return;
				}
			}
			
			// The progress dialog is dismissed in both callback methods of mDistributeCallback.
			showProgressDialogIntederminate(false);
			String url = ApiUrls.UPDATE_PWD_URL;
			RequestParams params = new RequestParams(url);
			params.addQueryStringParameter("pwd_type", mAuthMem.getPwd_type());
			params.addQueryStringParameter("lock_id", mLockId);
			params.addQueryStringParameter("pwd_no", mAuthMem.getPwd_no());
			// The password is sent only when it is editable and was changed from the mask, for
			// example after the show button filled in the real value and the user edited it.
			if(pwdEdit.getVisibility()==View.VISIBLE&&!PWD_LOCK.equals(pwdEdit.getText().toString())){
				params.addQueryStringParameter("pwd_text", pwdEdit.getText().toString());
			}
			params.addQueryStringParameter("pwd_user_name", mRemarkEdit.getText().toString());
			//只有在线密码才带有时间========
			if(isOnlinePwd){
				params.addQueryStringParameter("valid_time_start", startDateTimeLong+"");
				params.addQueryStringParameter("valid_time_end", endDateTimeLong+"");
			}
			NetworkHttps.postHttpRequest(params, mDistributeCallback);
		}
	};
	/**
	 * Reply handler for the save request; "HH0000" is the success code checked by every request in
	 * this class.
	 */
	private HttpCallback mDistributeCallback = new HttpCallback() {
		@Override
		public void onSuccess(String result) {
			dismissProgressDialog();
			Response rst = new Response(result);
			if ("HH0000".equalsIgnoreCase(rst.getReturnCode())) {
				showDialog("保存成功").setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Sets static flags that the list screens read to reload, then closes this
						// screen once the user dismisses the dialog.
						NewBlePwdFragment.isRefreshPeriodList = true;
						PeriodPwdListActivity.isRefresh = true;
						PeriodPwdDetailActivity.this.finish();
					}
				});
			} else {
				showDialog(rst.getErrorMsg());
			}
		}

		@Override
		public void onFinished(String result) {
			// onFinished always shows the network failure text here.
			dismissProgressDialog();
	        showDialog("保存失败，请检查网络是否畅通");
		}
	};
	
	/**
	 * Gives the four fields provisional values: start is now, end is now plus seven days capped at
	 * the key's end. initTime later replaces them with the stored range.
	 */
	private void _initTimeLimit() {
		mDTPicker = new DateTimePicker(this);
        mDTPicker.setDateFormat(DATE_FORMAT);
        mDTPicker.setTimeFormat(TIME_FORMAT);
        GoPlusDataTimeSelect goPlusDataTimeSelect = new GoPlusDataTimeSelect();
        // Any picker change switches the tab highlight to USER_INPUT.
        mDTPicker.setOnDateTimeChangeListener(goPlusDataTimeSelect);
        SimpleDateFormat dateformat = new SimpleDateFormat(DATE_FORMAT, Locale.CHINESE);
        Date curDate = new Date(System.currentTimeMillis());
        mStartDate.setText(dateformat.format(curDate));
        
        SimpleDateFormat timeformat = new SimpleDateFormat(TIME_FORMAT, Locale.CHINESE);
        mStartTime.setText(timeformat.format(new Date()));
        
        // 604800000 ms is 7 × 24 × 3600 × 1000, one week.
        long time = System.currentTimeMillis() + 604800000L;
        if (time > mSourceEndTime) {
        	time = mSourceEndTime;
        }
        Date endDate = new Date(time);
        mEndDate.setText(dateformat.format(endDate));
        // Formatting a long works because SimpleDateFormat.format accepts a Number as a
        // millisecond time.
        mEndTime.setText(timeformat.format(time));
        
        mStartDate.setOnClickListener(this);
        mStartTime.setOnClickListener(this);
        mEndDate.setOnClickListener(this);
        mEndTime.setOnClickListener(this);
	}
	/**
	 * Returns false when the end is not strictly after the start; for example start "… 09:00" and
	 * end the same day "… 09:00" give equal millis and fail. showDlg decides whether the user sees
	 * the reason.
	 */
	private boolean checkInput(boolean showDlg) {
		String startDate = mStartDate.getText().toString();
		String endDate = mEndDate.getText().toString();
		String startTime = mStartTime.getText().toString();
		String endTime = mEndTime.getText().toString();
		
		String startDateTime = startDate + " " + startTime;
		String endDateTime = endDate + " " + endTime;
		boolean result = true;
		int messageId = -1;
		long startLong = ByteUtils.parseDateMillis(startDateTime,TOTAL_FORMAT);
		long endLong = ByteUtils.parseDateMillis(endDateTime,TOTAL_FORMAT);
		if (endLong <= startLong ) {
			result = false;
			messageId = R.string.old_pwd_period_invalid_time;
		} 
		if (!result && showDlg) {
			showDialog(getString(messageId));
		}
		return result;
	}

	/**
	 * Bridge from the date/time picker: any change marks the range as custom.
	 */
	class GoPlusDataTimeSelect implements DateTimeChangeListener {

        @Override
        public void onDataTimeChange() {
            PeriodPwdDetailActivity.this.butClick(USER_INPUT);
        }
    }

    /**
     * Binds views and sets visibility from the flags; the start/end TextViews must be found before
     * _initTimeLimit, and initRedLine runs last because it needs the tabs and indicator.
     */
    private void init() {
    	mPhoneText = ((CommonItemView) findViewById(R.id.citv_card)).getmCenterTextView();
    	mPhoneText.setText(mAuthMem.getPwd_user_mobile());

    	
    	CommonItemView itemView = ((CommonItemView) findViewById(R.id.citv_remark));
    	
    	mRemarkEdit = itemView.getmCenterEdit();
    	mRemarkText = itemView.getmCenterTextView();
		mRemarkEdit.setText(mAuthMem.getPwd_user_name());
		mRemarkText.setText(mAuthMem.getPwd_user_name());
    	
    	mOneDay = (View)findViewById(R.id.one_day);
        mOneMonth = (View)findViewById(R.id.one_month);
        mOneWeek = (View)findViewById(R.id.one_week);
        mOneYear = (View)findViewById(R.id.one_year);
        mUserInput = (View)findViewById(R.id.user_input);
        
        CommonItemView pwdItemView = ((CommonItemView) findViewById(R.id.citv_pwd));
        pwdText = pwdItemView.getmCenterTextView();
        pwdEdit = pwdItemView.getmCenterEdit();
    	pwdText.setText(PWD_LOCK);
        pwdEdit.setText(PWD_LOCK);
        
        // Password editing, the dice control and the edit layout appear only for an online
        // password on a "00" locker created by the current user.
        if (isPwdCanModify()) {
        	pwdEdit.setVisibility(View.VISIBLE);
        	pwdText.setVisibility(View.GONE);
        	findViewById(R.id.pwd_dice).setVisibility(View.VISIBLE);
        	findViewById(R.id.edit_pwd_layout).setVisibility(View.VISIBLE);
        }else{
        	pwdEdit.setVisibility(View.GONE);
        	pwdText.setVisibility(View.VISIBLE);
        	findViewById(R.id.pwd_dice).setVisibility(View.GONE);
        	findViewById(R.id.edit_pwd_layout).setVisibility(View.GONE);
        }
        
        // Only the creator gets the editable remark; others see read-only text.
        if (isCreateByMe) {
        	mRemarkEdit.setVisibility(View.VISIBLE);
        	mRemarkText.setVisibility(View.GONE);
        	
		}else{
			mRemarkEdit.setVisibility(View.GONE);
			mRemarkText.setVisibility(View.VISIBLE);
		}
        
        TextView timeText = ((TextView) findViewById(R.id.tv_time));
    	// Non-online passwords show the stored range as fixed text, "start" + old_to + "end",
    	// instead of the tab and picker selector.
    	if (isOnlinePwd) {
        	findViewById(R.id.select_container).setVisibility(View.VISIBLE);
        	timeText.setVisibility(View.GONE);
		}else{
			findViewById(R.id.select_container).setVisibility(View.GONE);
			timeText.setVisibility(View.VISIBLE);
			SimpleDateFormat format = new SimpleDateFormat(TOTAL_FORMAT, Locale.CHINESE);
			 // Formatting errors are caught and logged, leaving the text empty.
			 try {
				 timeText.setText(format.format(mAuthMem.getValid_time_start())
						 + getString(R.string.old_to)
						 + format.format(mAuthMem.getValid_time_end()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    	
    	mTabIndicator = (View)findViewById(R.id.tab_indicator);
    	mStartDate = (TextView)findViewById(R.id.start_date);
        mStartTime = (TextView)findViewById(R.id.start_time);
        mEndDate = (TextView)findViewById(R.id.end_date);
        mEndTime = (TextView)findViewById(R.id.end_time);
        
        mSubmit = findViewById(R.id.btn_save);
        mSubmit.setOnClickListener(mSubmitClickListener);
        
        mShowPwdBtn = (Button)findViewById(R.id.btn_show_pwd);
        // Toggles between fetching the real password from the server and restoring the mask in
        // both the text and edit views.
        mShowPwdBtn.setOnClickListener(new SafeClickListener() {
			@Override
			public void onNoMoreClick(View v) {
				if (!isShownPwd) {
					getShowPwd();
				}else{
					mShowPwdBtn.setText(R.string.old_show);
					isShownPwd = false;
					pwdText.setText(PWD_LOCK);
					pwdEdit.setText(PWD_LOCK);
				}
			}
		});
        
        // The tab listeners are registered after the fields have their provisional values.
        _initTimeLimit();
        mOneDay.setOnClickListener(this);
        mOneWeek.setOnClickListener(this);
        mOneMonth.setOnClickListener(this);
        mOneYear.setOnClickListener(this);
        mUserInput.setOnClickListener(this);
        
        initRedLine();
	}

    /**
     * Each tab gets a one-shot layout listener that records its x offset once layout gives a
     * usable value, then removes itself.
     */
    private void initRedLine() {
        // This listener waits on mOneDay's width rather than its own view's size.
        mUserInput.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        //onGlobalLayout方法可能会被多次调用，所以要判断值是否大于0
                        int width = mOneDay.getWidth();
                        if (width > 0) {
                            mUserInputX = (int) mUserInput.getX();
                            //对于只需要执行一次操作的，在操作完成以后，要将监听移除
                            mUserInput.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                }
        );

        // The day tab is checked by width, not x, because as the leftmost tab its x can be 0. It
        // also sizes the indicator to the tab width minus two icon widths and reveals it.
        mOneDay.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        //onGlobalLayout方法可能会被多次调用，所以要判断值是否大于0
                        int width = mOneDay.getWidth();
                        if (width > 0) {
                            mDayX = (int) mOneDay.getX();

                            ViewGroup.LayoutParams layoutParams = mTabIndicator.getLayoutParams();
                            layoutParams.width = width - 2 * getResources().getDimensionPixelOffset(R.dimen.period_pwd_icon_width);
                            mTabIndicator.setLayoutParams(layoutParams);
                            mTabIndicator.setVisibility(View.VISIBLE);

                            //对于只需要执行一次操作的，在操作完成以后，要将监听移除
                            mOneDay.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                }
        );
        mOneWeek.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        //onGlobalLayout方法可能会被多次调用，所以要判断值是否大于0
                        int x = (int) mOneWeek.getX();
                        // x > 0 means the week tab has been placed; butClick(WEEK) then moves the
                        // indicator as a default until initTime picks the real tab.
                        if (x > 0) {
                            mWeekX = x;
                            //对于只需要执行一次操作的，在操作完成以后，要将监听移除
                            mOneWeek.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            butClick(WEEK);
                        }
                    }
                }
        );
        mOneMonth.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        //onGlobalLayout方法可能会被多次调用，所以要判断值是否大于0
                        int x = (int) mOneMonth.getX();
                        if (x > 0) {
                            mMouthX = x;
                            //对于只需要执行一次操作的，在操作完成以后，要将监听移除
                            mOneMonth.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                }
        );
        mOneYear.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        //onGlobalLayout方法可能会被多次调用，所以要判断值是否大于0
                        int x = (int) mOneYear.getX();
                        if (x > 0) {
                            mYearX = x;
                            //对于只需要执行一次操作的，在操作完成以后，要将监听移除
                            mOneYear.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            // initTime runs once the year offset is known, so the indicator can
                            // reach any tab.
                            initTime();
                        }
                    }
                }
        );

		// initTime is also handed to postDelayed with 50; it only rewrites the fields from
		// mAuthMem, so more than one run gives the same result.
		postDelayed(new Runnable() {
  	       @Override
  	       public void run() {
  	    	   initTime();
  	       }
  	    }, 50);
    }

	/**
	 * Shows the stored range and highlights the matching preset. Each preset end is computed with
	 * Calendar from the stored start, so a start at 09:00 and an end at 09:00 seven calendar days
	 * later selects WEEK.
	 */
	private void initTime(){

		SimpleDateFormat dateformat = new SimpleDateFormat(DATE_FORMAT, Locale.CHINESE);
		SimpleDateFormat timeformat = new SimpleDateFormat(TIME_FORMAT, Locale.CHINESE);

		long valid_time_start = mAuthMem.getValid_time_start();
		long valid_time_end = mAuthMem.getValid_time_end();

		mEndDate.setText(dateformat.format(valid_time_end));
		mEndTime.setText(timeformat.format(valid_time_end));

		mStartDate.setText(dateformat.format(valid_time_start));
		mStartTime.setText(timeformat.format(valid_time_start));

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(valid_time_start);
		c.add(Calendar.DAY_OF_MONTH,1);
		long oneDayStartL = c.getTimeInMillis();
		c.setTimeInMillis(valid_time_start);
		c.add(Calendar.DAY_OF_MONTH,7);
		long oneWeekStartL = c.getTimeInMillis();

		c.setTimeInMillis(valid_time_start);
		c.add(Calendar.MONTH,1);
		long oneMonthStartL = c.getTimeInMillis();

		c.setTimeInMillis(valid_time_start);
		c.add(Calendar.YEAR,1);
		long oneYearStartL = c.getTimeInMillis();

		// Equality is exact to the millisecond; an end even one minute off falls through to
		// USER_INPUT.
		if(valid_time_end==oneDayStartL){
			butClick(DAY);
		}else if(valid_time_end==oneWeekStartL){
			butClick(WEEK);
		}else if(valid_time_end==oneMonthStartL){
			butClick(MONTH);
		}else if(valid_time_end==oneYearStartL){
			butClick(YEAR);
		}else{
			butClick(USER_INPUT);
		}
	}
    
    private boolean isPwdCanModify(){
    	// All three flags must hold; the same check gates onClick, so time fields and tabs are
    	// read-only otherwise.
    	return isWifiConnected && isOnlinePwd && isCreateByMe;
    }
    
	/**
	 * Asks the server for the plain password of this pwd_no on this lock and shows it; failures
	 * while parsing the reply are only logged.
	 */
	private void getShowPwd() {
		String url = Urls.PWD_NO;
		showProgressDialogIntederminate(true);
		RequestParams params = new RequestParams(url);
		params.addQueryStringParameter("lock_id", mLockId);
    	params.addQueryStringParameter("pwd_no", mAuthMem.getPwd_no());
		NetworkHttps.postHttpRequest(params, new HttpCallback() {

			@Override
			public void onSuccess(String result) {
				dismissProgressDialog();
				try {
					 Response rst = new Response(result);
					 if ("HH0000".equalsIgnoreCase(rst.getReturnCode())) {
						 JSONObject data = rst.getDatas().getJSONObject("data");
						 String pwdStr = data.getString("pwd_text");
						 // The text view gets the grouped form for reading, while the edit view
						 // keeps the raw value so it can be edited and resent.
						 pwdText.setText(getFormatString(pwdStr));
						 pwdEdit.setText(data.getString("pwd_text"));
						 isShownPwd = true;
						 mShowPwdBtn.setText(R.string.old_hide);
					}else{
						showDialog(rst.getErrorMsg());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFinished(String result) {
				dismissProgressDialog();
			}
		});
	}
	/**
	 * Splits a 15-character password into three groups of five, e.g. "123451234512345" becomes
	 * "12345 - 12345 - 12345". Any other length is returned unchanged and an empty value becomes
	 * "".
	 */
	private String getFormatString(String pwd) {
		if (StringUtils.isEmpty(pwd)) {
			return "";
		}
		if (pwd.length() != 15) {
			return pwd;
		}
		
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < pwd.length(); i++) {
			char c = pwd.charAt(i);
			builder.append(c);
			// (i+1) % 5 == 0 marks the end of a group; the i check keeps a separator off the end.
			if ((i+1) % 5 == 0 && i != pwd.length()-1) {
				builder.append(" - ");
			}
		}
		return builder.toString();
	}
    /**
     * Posts the disable request for this pwd_no on success of the confirm dialog, then flags the
     * lists for refresh and closes, mirroring the save flow.
     */
    private void doDeleteUser() {
		String url = Urls.PWD_DISABLE;
		
		showProgressDialogIntederminate(false);
		RequestParams params = new RequestParams(url);
		params.addQueryStringParameter("lock_id", mLockId);
		params.addQueryStringParameter("pwd_no", mAuthMem.getPwd_no());
		NetworkHttps.postHttpRequest(params, new HttpCallback() {
			@Override
			public void onSuccess(String result) {
				dismissProgressDialog();
				Response rst = new Response(result);
				if ("HH0000".equalsIgnoreCase(rst.getReturnCode())) {
					showDialog(getString(R.string.old_period_detail_remove_succ)).setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							NewBlePwdFragment.isRefreshPeriodList = true;
							PeriodPwdListActivity.isRefresh = true;
							PeriodPwdDetailActivity.this.finish();
						}
					});
				} else {
					showDialog(rst.getErrorMsg());
				}
			}

			@Override
			public void onFinished(String result) {
				dismissProgressDialog();
				showDialog("删除失败，请检查网络是否畅通");
			}
		});
	}
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.old_menu_password_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Deletion always goes through a confirm dialog; only the positive button calls
        // doDeleteUser.
        if (id == R.id.action_delete) {
        	DialogUtils dialog = new DialogUtils(this);
            dialog.content(getString(R.string.old_period_detail_remove_tip));
            dialog.hint(getString(R.string.old_period_detail_remove_info));
            dialog.positiveText(R.string.old_confirm);
            dialog.negativeText(R.string.old_cancel);
            dialog.onPositive(new DialogUtils.ButtonCallback() {
                @Override
                public boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction which) {
                	doDeleteUser();
                    return true;
                }
            });
            dialog.show();
        } else {
        	super.onOptionsItemSelected(item);
        }
        // Returns true for every item, including the ones passed to super.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * fromX is where the indicator currently rests and toX the target; together they carry state
     * between butClick calls.
     */
    int fromX;
    int toX;

    /**
     * Marks exactly one tab as selected and slides the indicator to its recorded x over 200 ms. An
     * unknown type changes no tab and reuses the last toX.
     */
    public void butClick(int type) {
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
        // Both Y values are the same, so the animation moves only horizontally.
        final int curY = (int)mTabIndicator.getY();
        TranslateAnimation translateAnimation = new TranslateAnimation(fromX, toX, curY, curY);
        translateAnimation.setFillAfter(true);// 动画结束后是否停留在动画结束的位置
        translateAnimation.setFillEnabled(true);// 是否使用fillAfter设置的值
        translateAnimation.setDuration(200);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // fromX advances only when an animation ends, so a call made within the 200 ms
                // window starts from the previous resting position.
                fromX = toX;
            }
        });
        mTabIndicator.startAnimation(translateAnimation);
    }

	@Override
	public void onClick(View arg0) {
		// The current date and minute are computed before the guard and are reused by every preset
		// case.
		SimpleDateFormat tempDateFormat =   new SimpleDateFormat(DATE_FORMAT, Locale.CHINESE);
		Calendar cal   =   Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT, Locale.CHINESE);
		String currentDate = tempDateFormat.format(new Date(System.currentTimeMillis()));
		String currentTime = sdf.format(new Date(System.currentTimeMillis()));
		String startDateTime = currentDate + " " + currentTime;
		if (!isPwdCanModify()) {
			return;
		}
		switch (arg0.getId()) {
		case R.id.start_date:
			// Each picker is bound to the TextView it writes into.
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
			// DAY doubles as a day count here, so this adds exactly one day.
			cal.add(Calendar.DATE, DAY);
			endDateTime = tempDateFormat.format(cal.getTime());
			// The end keeps the current minute, so a preset spans now to now plus the period.
			endDateTime += " " + currentTime;
			startDateTimeLong = ByteUtils.parseDateMillis(startDateTime,TOTAL_FORMAT);
			endDateTimeLong = ByteUtils.parseDateMillis(endDateTime,TOTAL_FORMAT);
			// An end past the key's authorization is clamped to it with a toast; in both branches
			// the start is set to now.
			if(endDateTimeLong>mSourceEndTime){
				endDateTimeLong = mSourceEndTime;
	        	showToast("超出钥匙授权时间，已自动调整为可授权时间");
	        	mEndDate.setText(tempDateFormat.format(endDateTimeLong));
	    		mEndTime.setText(sdf.format(endDateTimeLong));
	    		mStartDate.setText(currentDate);
	    		mStartTime.setText(currentTime);
			}else{
				mEndDate.setText(tempDateFormat.format(endDateTimeLong));
	    		mEndTime.setText(sdf.format(endDateTimeLong));
	    		mStartDate.setText(currentDate);
	    		mStartTime.setText(currentTime);
			}
			break;
		case R.id.one_week:
			butClick(WEEK);
			cal.add(Calendar.DATE, 7);
			endDateTime = tempDateFormat.format(cal.getTime());
			endDateTime += " " + currentTime;
			startDateTimeLong = ByteUtils.parseDateMillis(startDateTime,TOTAL_FORMAT);
			endDateTimeLong = ByteUtils.parseDateMillis(endDateTime,TOTAL_FORMAT);
			if(endDateTimeLong>mSourceEndTime){
				endDateTimeLong = mSourceEndTime;
	        	showToast("超出钥匙授权时间，已自动调整为可授权时间");
	        	mEndDate.setText(tempDateFormat.format(endDateTimeLong));
	    		mEndTime.setText(sdf.format(endDateTimeLong));
	    		mStartDate.setText(currentDate);
	    		mStartTime.setText(currentTime);
			}else{
				mEndDate.setText(tempDateFormat.format(endDateTimeLong));
	    		mEndTime.setText(sdf.format(endDateTimeLong));
	    		mStartDate.setText(currentDate);
	    		mStartTime.setText(currentTime);
			}
			break;
		case R.id.one_month:
			butClick(MONTH);
			cal.add(Calendar.MONTH, 1);
			endDateTime = tempDateFormat.format(cal.getTime());
			endDateTime += " " + currentTime;
			startDateTimeLong = ByteUtils.parseDateMillis(startDateTime,TOTAL_FORMAT);
			endDateTimeLong = ByteUtils.parseDateMillis(endDateTime,TOTAL_FORMAT);
			if(endDateTimeLong>mSourceEndTime){
				endDateTimeLong = mSourceEndTime;
	        	showToast("超出钥匙授权时间，已自动调整为可授权时间");
	        	mEndDate.setText(tempDateFormat.format(endDateTimeLong));
	    		mEndTime.setText(sdf.format(endDateTimeLong));
	    		mStartDate.setText(currentDate);
	    		mStartTime.setText(currentTime);
			}else{
				mEndDate.setText(tempDateFormat.format(endDateTimeLong));
	    		mEndTime.setText(sdf.format(endDateTimeLong));
	    		mStartDate.setText(currentDate);
	    		mStartTime.setText(currentTime);
			}
			break;
		case R.id.one_year:
			butClick(YEAR);
			cal.add(Calendar.YEAR, 1);
			endDateTime = tempDateFormat.format(cal.getTime());
			endDateTime += " " + currentTime;
			startDateTimeLong = ByteUtils.parseDateMillis(startDateTime,TOTAL_FORMAT);
			endDateTimeLong = ByteUtils.parseDateMillis(endDateTime,TOTAL_FORMAT);
			if(endDateTimeLong>mSourceEndTime){
				endDateTimeLong = mSourceEndTime;
	        	showToast("超出钥匙授权时间，已自动调整为可授权时间");
	        	mEndDate.setText(tempDateFormat.format(endDateTimeLong));
	    		mEndTime.setText(sdf.format(endDateTimeLong));
	    		mStartDate.setText(currentDate);
	    		mStartTime.setText(currentTime);
			}else{
				mEndDate.setText(tempDateFormat.format(endDateTimeLong));
	    		mEndTime.setText(sdf.format(endDateTimeLong));
	    		mStartDate.setText(currentDate);
	    		mStartTime.setText(currentTime);
			}
			break;
		// Resets start and end to the same minute, so checkInput rejects saving until the user
		// picks a later end.
		case R.id.user_input:
			butClick(USER_INPUT);

			mEndDate.setText(currentDate);
    		mEndTime.setText(currentTime);
    		mStartDate.setText(currentDate);
    		mStartTime.setText(currentTime);
			
			break;

		default:
			break;
		}
	}
}
