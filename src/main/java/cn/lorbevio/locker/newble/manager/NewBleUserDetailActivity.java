/*
 * Shows one authorized member of a lock key and, for child users, lets the grant window and remark
 * be edited. onCreate reads the key and member from the intent bundle, then init wires the views,
 * calls _initTimeLimit and then initRedLine. Its layout listeners record the tab positions, select
 * the week tab, and then initTime restores the member's stored window and picks the matching tab.
 * butClick slides the indicator and shares fromX/toX with TabAnimationListener.
 * SubmitClickListener and DistributeCallback read and write this activity's package fields to
 * validate and send the update, while deleting the member runs NewBleUserDeleteActivity and
 * finishes on success.
 */
package cn.lorbevio.locker.newble.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.utils.DateTimeChangeListener;
import cn.lorbevio.locker.utils.DateTimePicker;
import cn.lorbevio.locker.utils.PickerType;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.widget.CommonItemView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class NewBleUserDetailActivity extends BaseActivity implements OnClickListener {
	private String mKeyId;
	private Key mKey;
	
	/**
	 * Copied from the key in onCreate and sent as lock_id on submit and PARAM_LOCKER_ID on delete.
	 */
	String mLockId;
	private View mAuthLayout;
	private View mAddLayout;

	/**
	 * Compared with the member's child flag in onCreate; the resulting isChild gates editing, the
	 * add layout and the delete menu item.
	 */
	public static final String CHILD_FLAG = "Y";// 是否子用户标识

	private boolean isChild=false; //是否子用户
	
	/**
	 * Request code matched in onActivityResult when the delete screen returns.
	 */
	public static final int REQUEST_DELETE_USER = 1;
	public static final int REQUEST_SELECT_PHONE = 1;
	
	/**
	 * Tab codes passed to butClick; each branch there matches one of these values.
	 */
	private static final int YEAR = 4;
	private static final int MONTH = 3;
	private static final int WEEK = 2;
	private static final int DAY = 1;
	private static final int USER_INPUT = 5;

	View mOneDay;
	View mOneWeek;
	View mOneMonth;
	View mOneYear;
	View mUserInput;

	TextView mStartDate;
	TextView mStartTime;
	TextView mEndDate;
	TextView mEndTime;

	EditText mRemarkEdit;
	private TextView mPhoneText;
	private TextView mAuthorText;
	private View mSubmit;

	/**
	 * Boxed and null until a preset tab is clicked or the form is submitted; submit recomputes
	 * both from the four text fields.
	 */
	Long startDateTimeLong;
	Long endDateTimeLong;

	/**
	 * Equals DATE_FORMAT and TIME_FORMAT joined by a space, matching how the text fields are
	 * concatenated before parsing.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd";
	private static final String TIME_FORMAT = "HH:mm";
	private static final String TOTAL_FORMAT = "yyyy-MM-dd HH:mm";

	AuthMemberBean mAuthMem;
	DateTimePicker mDTPicker;
	View mTabIndicator;

	/**
	 * toX is the indicator's target offset and fromX its current one; fromX only catches up when
	 * an animation ends.
	 */
	int toX;
	int fromX;
	/**
	 * Tab x positions in pixels, left at 0 until the layout listeners in initRedLine record them.
	 */
	int mDayX;
	int mWeekX;
	int mMouthX;
	int mYearX;
	int mUserInputX;

	private boolean mAllowAuth = false;
	private OnClickListener mSubmitClickListener = new SubmitClickListener(NewBleUserDetailActivity.this);

    ResponseCallback mDistributeCallback = new DistributeCallback(NewBleUserDetailActivity.this);
    /**
     * The key's own validity window in milliseconds, set in onCreate; defaults and presets are
     * clamped to the end, and submit rejects windows outside either bound.
     */
    long mSourceEndTime;
    long mSourceStartTime;
    /**
     * Shared with SubmitClickListener, which overwrites it with the end text it submits.
     */
    String endDateTime;
    
	/**
	 * Any edit made through the date/time picker moves the highlight to the custom tab, since the
	 * window no longer matches a preset.
	 */
	class GoPlusDataTimeSelect implements DateTimeChangeListener {

		@Override
		public void onDataTimeChange() {
			butClick(USER_INPUT);
		}
	}

	/**
	 * Needs the four date/time views already found by init; fills start with now and end with one
	 * week later, bounded by the key's end.
	 */
	private void _initTimeLimit() {
		mDTPicker = new DateTimePicker(this);
		mDTPicker.setDateFormat(DATE_FORMAT);
		mDTPicker.setTimeFormat(TIME_FORMAT);
		mDTPicker.setOnDateTimeChangeListener(new GoPlusDataTimeSelect());
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		Date date = new Date(System.currentTimeMillis());

		mStartDate.setText(format.format(date));
		SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT);
		mStartTime.setText(timeFormat.format(new Date()));

		// 默认授权一周
		long endTime = System.currentTimeMillis() + 7 * 24 * 60 * 60 * 1000L;

		// 7*24*60*60 is 604800 as an int, and the trailing 1000L makes the last product a long:
		// 604,800,000 ms. If the key expires in three days, the end fields show the key's end
		// instead.
		if (endTime > mSourceEndTime) {
			endTime = mSourceEndTime;
		}

		date = new Date(endTime);
		mEndDate.setText(format.format(date));
		// DateFormat.format accepts a Number, which it treats as epoch milliseconds, so the raw
		// long works here.
		mEndTime.setText(timeFormat.format(endTime));

		mStartDate.setOnClickListener(this);
		mStartTime.setOnClickListener(this);
		mEndDate.setOnClickListener(this);
		mEndTime.setOnClickListener(this);
	}

	/**
	 * Builds start and end from the four text fields, parses them with TOTAL_FORMAT and accepts
	 * only an end strictly after the start; ignoreInput decides whether a failure also shows a
	 * dialog.
	 */
	final boolean checkInput(boolean ignoreInput) {
		boolean result = true;
		int dialogIndex = -1;
		String dateStart = mStartDate.getText().toString();
		String dateEnd = mEndDate.getText().toString();
		String timeStart = mStartTime.getText().toString();
		String timeEnd = mEndTime.getText().toString();
		String dateTimeStart = dateStart + " " + timeStart;
		String dateTimeEnd = dateEnd + " " + timeEnd;
		long dateStartLong = DateUtils.toMillis(dateTimeStart, TOTAL_FORMAT);
		long dateEndLong = DateUtils.toMillis(dateTimeEnd, TOTAL_FORMAT);

		// 判断授权结束时间小于开始时间
		if (dateEndLong <= dateStartLong) {
			// Equal times fail too: start and end both at 10:00 on the same day gives false.
			result = false;
			dialogIndex = R.string.key_distribute_error_time_limit;
		}

		// dialogIndex is set whenever result is false, so getString always receives the error
		// string id here.
		if (!result && ignoreInput) {
			String content = getString(dialogIndex);
			showDialog(content);
		}
		return result;
	}

	/**
	 * Requires mKey and mAuthMem to be non-null, which onCreate checks before calling.
	 */
	private void init() {
		mPhoneText = ((CommonItemView) findViewById(R.id.nau_phone)).getmCenterTextView();
		mPhoneText.setText(mAuthMem.getMobile());
		mRemarkEdit = ((CommonItemView) findViewById(R.id.nau_remark)).getmCenterEdit();
		// The remark shows the member's remark name, falling back to the member's name when that
		// is empty.
		mRemarkEdit.setText(StringUtils.isEmpty(mAuthMem.getRemark_user_name()) ? mAuthMem.getName() : mAuthMem.getRemark_user_name());
		mOneDay = findViewById(R.id.one_day);
		mOneWeek = findViewById(R.id.one_week);
		mOneMonth = findViewById(R.id.one_month);
		mOneYear = findViewById(R.id.one_year);
		mUserInput = findViewById(R.id.user_input);
		mTabIndicator = findViewById(R.id.tab_indicator);

		mStartDate = (TextView) findViewById(R.id.start_date);
		mStartTime = (TextView) findViewById(R.id.start_time);
		mEndDate = (TextView) findViewById(R.id.end_date);
		mEndTime = (TextView) findViewById(R.id.end_time);
		mSubmit = (View) findViewById(R.id.nau_add_button);
		
		mSubmit.setOnClickListener(mSubmitClickListener);
		mAuthLayout = (View) findViewById(R.id.nau_auth_layout);
		mAddLayout = (View) findViewById(R.id.nau_add_layout);
		
		// Non-child members get a read-only remark with no hint, no add layout and no time icons.
		if (isChild) {
			mAddLayout.setVisibility(View.VISIBLE);
			mRemarkEdit.setFocusable(true);
		} else {
			mAddLayout.setVisibility(View.GONE);
			mRemarkEdit.setFocusable(false);
			mRemarkEdit.setHint("");
			findViewById(R.id.start_time_image).setVisibility(View.GONE);
			findViewById(R.id.end_time_image).setVisibility(View.GONE);
		}

		mAuthorText = (TextView) findViewById(R.id.nau_author_name_text);

		// For key type 1 the author line shows the granting user's name, and the send layout
		// depends on allow_auth; for other types only the auth layout depends on it.
		if (mKey.getType() == 1) {
			mAuthLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.nau_author_layout).setVisibility(View.VISIBLE);
			mAuthorText.setText(String.format(getString(R.string.author_text), mAuthMem.getFrom_user_name()));
			
			if ("Y".equals(mAuthMem.getAllow_auth())) {
				findViewById(R.id.nau_auth_send_layout).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.nau_auth_send_layout).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.nau_author_layout).setVisibility(View.GONE);
			if ("Y".equals(mAuthMem.getAllow_auth())) {
				mAuthLayout.setVisibility(View.VISIBLE);
			} else {
				mAuthLayout.setVisibility(View.GONE);
			}
		}

		// Runs after the text views are bound and before the tab listeners, whose initTime later
		// overwrites these defaults.
		_initTimeLimit();

		mOneDay.setOnClickListener(this);
		mOneWeek.setOnClickListener(this);
		mOneMonth.setOnClickListener(this);
		mOneYear.setOnClickListener(this);
		mUserInput.setOnClickListener(this);

		initRedLine();
	}

	/**
	 * Each listener waits for a real layout pass, records one position and removes itself so it
	 * runs only once.
	 */
	private void initRedLine() {
		/** 获取各个tab的坐标 */
		mUserInput.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// The custom tab is read once the day tab has a width, a sign that the row has
				// been measured.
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
					ViewGroup.LayoutParams params = mTabIndicator.getLayoutParams();
					// The indicator is the day tab's width minus dividor_padding on each side; a
					// 200px tab with 10px padding gives 180px.
					params.width = width - getResources().getDimensionPixelOffset(R.dimen.dividor_padding) * 2;
					mTabIndicator.setLayoutParams(params);
					mTabIndicator.setVisibility(View.VISIBLE);
					mOneDay.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		});
		mOneWeek.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				int x = (int) mOneWeek.getX();
				// An x of 0 is treated as not yet laid out; the day tab uses its width instead.
				if (x > 0) {
					mWeekX = x;
					mOneWeek.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					// Selects the week tab by default once its position is known.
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
					// Runs after the year position is recorded, replacing the defaults with the
					// member's stored window.
					initTime();
				}
			}
		});
	}

	/**
	 * The member's auth times are millisecond strings; Long.parseLong throws NumberFormatException
	 * if one is null or not numeric.
	 */
	final void initTime() {
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
		SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT);
		long start = Long.parseLong(mAuthMem.getAuth_time_start());
		long end = Long.parseLong(mAuthMem.getAuth_time_end());
		mEndDate.setText(dateFormat.format(end));
		mEndTime.setText(timeFormat.format(end));
		mStartDate.setText(dateFormat.format(start));
		mStartTime.setText(timeFormat.format(start));

		/** 判断所选时间类型 */
		Calendar calen = Calendar.getInstance();
		// Each candidate end is computed from start with calendar arithmetic and compared exactly.
		// An end saved as start plus seven calendar days selects WEEK; one minute off falls
		// through to USER_INPUT.
		calen.setTimeInMillis(start);
		calen.add(Calendar.DATE, 1);
		long endDay = calen.getTimeInMillis();
		calen.setTimeInMillis(start);
		calen.add(Calendar.DATE, 7);
		long endWeek = calen.getTimeInMillis();
		calen.setTimeInMillis(start);
		calen.add(Calendar.MONTH, 1);
		long endMonth = calen.getTimeInMillis();
		calen.setTimeInMillis(start);
		calen.add(Calendar.YEAR, 1);
		long endYear = calen.getTimeInMillis();

		if (end == endDay) {
			butClick(DAY);
		} else if (end == endWeek) {
			butClick(WEEK);
		} else if (end == endMonth) {
			butClick(MONTH);
		} else if (end == endYear) {
			butClick(YEAR);
		} else {
			butClick(USER_INPUT);
		}
	}

	/**
	 * Clears every tab, selects the one for v, and animates the indicator from fromX to that tab's
	 * recorded x.
	 */
	public void butClick(int v) {
		mOneDay.setSelected(false);
		mOneMonth.setSelected(false);
		mOneWeek.setSelected(false);
		mOneYear.setSelected(false);
		mUserInput.setSelected(false);

		// A code matching no branch leaves toX as it was.
		if (v == DAY) {
			mOneDay.setSelected(true);
			toX = mDayX;
		} else if (v == WEEK) {
			mOneWeek.setSelected(true);
			toX = mWeekX;
		} else if (v == MONTH) {
			mOneMonth.setSelected(true);
			toX = mMouthX;
		} else if (v == YEAR) {
			mOneYear.setSelected(true);
			toX = mYearX;
		} else if (v == USER_INPUT) {
			mUserInput.setSelected(true);
			toX = mUserInputX;
		}

		int fromY = (int) mTabIndicator.getY();

		// Both Y arguments are fromY, so the animation moves the indicator horizontally only.
		TranslateAnimation animation = new TranslateAnimation(fromX, toX, fromY, fromY);

		// Fill-after keeps the indicator at toX after the 200 ms run, since the view itself never
		// moves.
		animation.setFillAfter(true);
		animation.setFillEnabled(true);
		animation.setDuration(200);
		animation.setAnimationListener(new TabAnimationListener());

		mTabIndicator.startAnimation(animation);

	}

	class TabAnimationListener implements AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {
			// The next animation then starts from where this one ended.
			fromX = toX;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode){
		case REQUEST_DELETE_USER:
			// Only a successful delete refreshes the member list and closes this screen.
			if(resultCode == Activity.RESULT_OK){
				NewBleUserFragment.isRefresh = true;
				finish();				
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Every click on a date field or tab is refused for non-child members.
		if (!isChild) {
			showToast("不能更改非子用户信息");
		} else {
			SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
			/** 判断所选时间类型 */
			Calendar calen = Calendar.getInstance();
			SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT);
			// Now is captured as minute-precision strings; presets keep the current time of day
			// and drop seconds when parsed back.
			String dateCureent = dateFormat.format(new Date(System.currentTimeMillis()));
			String timeCureent = timeFormat.format(new Date(System.currentTimeMillis()));
			String dateStartCurrent = dateCureent + " " + timeCureent;
			switch (v.getId()) {
			// The picker writes into the given view and reports changes through
			// GoPlusDataTimeSelect.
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
				// 授权结束时间-yyyy-MM-dd
				calen.add(Calendar.DATE, 1);
				// End is today plus the period at the current time of day, then parsed to
				// milliseconds.
				endDateTime = dateFormat.format(calen.getTime()) + " " + timeCureent;
				startDateTimeLong = DateUtils.toMillis(dateStartCurrent, TOTAL_FORMAT);
				endDateTimeLong = DateUtils.toMillis(endDateTime, TOTAL_FORMAT);
				// An end past the key's own end is cut back to it, with a toast.
				if (endDateTimeLong > mSourceEndTime) {
					endDateTimeLong = mSourceEndTime;
					showToast("超出钥匙授权时间，已自动调整为可授权时间");
				}
				mEndDate.setText(dateFormat.format(endDateTimeLong));
				mEndTime.setText(timeFormat.format(endDateTimeLong));
				// The start fields are reset to now for every preset.
				mStartDate.setText(dateCureent);
				mStartTime.setText(timeCureent);
				break;
			case R.id.one_week:
				butClick(WEEK);
				calen.add(Calendar.DATE, 7);
				// 授权结束时间-yyyy-MM-dd
				endDateTime = dateFormat.format(calen.getTime()) + " " + timeCureent;
				startDateTimeLong = DateUtils.toMillis(dateStartCurrent, TOTAL_FORMAT);
				endDateTimeLong = DateUtils.toMillis(endDateTime, TOTAL_FORMAT);
				if (endDateTimeLong > mSourceEndTime) {
					endDateTimeLong = mSourceEndTime;
					showToast("超出钥匙授权时间，已自动调整为可授权时间");
				}

				mEndDate.setText(dateFormat.format(endDateTimeLong));
				mEndTime.setText(timeFormat.format(endDateTimeLong));
				mStartDate.setText(dateCureent);
				mStartTime.setText(timeCureent);
				break;
			case R.id.one_month:
				butClick(MONTH);
				calen.add(Calendar.MONTH, 1);
				// 授权结束时间-yyyy-MM-dd
				endDateTime = dateFormat.format(calen.getTime()) + " " + timeCureent;
				startDateTimeLong = DateUtils.toMillis(dateStartCurrent, TOTAL_FORMAT);
				endDateTimeLong = DateUtils.toMillis(endDateTime, TOTAL_FORMAT);
				if (endDateTimeLong > mSourceEndTime) {
					endDateTimeLong = mSourceEndTime;
					showToast("超出钥匙授权时间，已自动调整为可授权时间");
				}
				mEndDate.setText(dateFormat.format(endDateTimeLong));
				mEndTime.setText(timeFormat.format(endDateTimeLong));
				mStartDate.setText(dateCureent);
				mStartTime.setText(timeCureent);
				break;
			case R.id.one_year:
				butClick(YEAR);
				calen.add(Calendar.YEAR, 1);
				// 授权结束时间-yyyy-MM-dd
				endDateTime = dateFormat.format(calen.getTime()) + " " + timeCureent;
				startDateTimeLong = DateUtils.toMillis(dateStartCurrent, TOTAL_FORMAT);
				endDateTimeLong = DateUtils.toMillis(endDateTime, TOTAL_FORMAT);
				if (endDateTimeLong > mSourceEndTime) {
					endDateTimeLong = mSourceEndTime;
					showToast("超出钥匙授权时间，已自动调整为可授权时间");
				}
				mEndDate.setText(dateFormat.format(endDateTimeLong));
				mEndTime.setText(timeFormat.format(endDateTimeLong));
				mStartDate.setText(dateCureent);
				mStartTime.setText(timeCureent);
				break;
			case R.id.user_input:
				butClick(USER_INPUT);
				// All four fields become now, so start equals end and checkInput rejects the form
				// until the user picks a later end.
				mEndDate.setText(dateCureent);
				mEndTime.setText(timeCureent);
				mStartDate.setText(dateCureent);
				mStartTime.setText(timeCureent);
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 获取传入的参数
		Bundle bundle = getIntent().getBundleExtra("extra");
		// With no bundle, both mKey and mAuthMem stay null.
		if (null != bundle) {
			mKeyId = bundle.getString("PARAM_KEY_ID");
			if (!TextUtils.isEmpty(mKeyId)) {
                mKey = KeyManager.getInstance().getKey(mKeyId);
			}
			mAuthMem = (AuthMemberBean) bundle.getSerializable("auth_member");
		}
		
		setContentView(R.layout.activity_newble_user_detail);
		setTitle(getString(R.string.user_detail));
		// The layout is set, but init is skipped when the key or member is missing, so no views
		// are wired.
		if (mKey == null || mAuthMem == null) {
			return;
		}
		mLockId = mKey.getLockerId();
		// A member counts as a child only when the flag is exactly Y.
		isChild = CHILD_FLAG.equals(mAuthMem.getChild_flag());
		mSourceStartTime = mKey.getStartTime();
		mSourceEndTime = mKey.getEndTime();
	
		init();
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
		switch (id) {
		case R.id.menu_user_delete:
			//删除用户
			Bundle bundle = new Bundle();
			bundle.putString("PARAM_LOCKER_ID", mLockId);
			bundle.putString("PARAM_RCV_ID", mAuthMem.getUser_id());
			// PARAM_RCV_ID identifies the member; the result comes back to onActivityResult under
			// REQUEST_DELETE_USER.
			ActivityUtils.launchForResult(this, NewBleUserDeleteActivity.class, bundle, REQUEST_DELETE_USER);
			break;
		default:
			super.onOptionsItemSelected(item);
			break;
		}
		// Returns true for every item, including those passed to super.
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The delete item is shown only for child members.
		menu.findItem(R.id.menu_user_delete).setVisible(this.isChild);
		return super.onPrepareOptionsMenu(menu);
	}
}
