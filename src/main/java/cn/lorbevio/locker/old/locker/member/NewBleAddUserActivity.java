/*
 * Lets the holder of a lock key grant another phone number access to that lock for a chosen time
 * window, then submits the grant to the server. onCreate loads the key named in the launching
 * intent and, only when it is found, init wires the views. A tab row of presets (day, week, month,
 * year, custom) fills the start and end fields and slides a red indicator under the chosen tab.
 * The submit handler validates the form against the key's own validity window, posts the request,
 * and the callback closes the screen on success. Several fields are shared state that the tab
 * clicks, the pickers and the submit step all read and overwrite.
 */
package cn.lorbevio.locker.old.locker.member;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.widget.CommonItemView;
import cn.lorbevio.locker.old.locker.OldBaseActivity;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.old.network.https.HttpCallback;
import cn.lorbevio.locker.old.network.https.NetworkHttps;
import cn.lorbevio.locker.old.utils.ContactUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.locker.utils.StatisticsUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.base.widget.SwitchButton;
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

public class NewBleAddUserActivity extends OldBaseActivity implements View.OnClickListener {
	/**
	 * Tab codes accepted by butClick; each selects one tab view and its recorded x position.
	 */
	private static final int DAY = 1;
	private static final int WEEK = 2;
	private static final int MONTH = 3;
	private static final int YEAR = 4;
	private static final int USER_INPUT = 5;
	private static final String TIME_FORMAT = "HH:mm";
	private static final String DATE_FORMAT = "yyyy-MM-dd";
	private static final String TOTAL_FORMAT = DATE_FORMAT + " " + TIME_FORMAT;

	/**
	 * Left x positions of the five tabs, captured once by the layout listeners in initRedLine;
	 * they stay 0 until layout has run.
	 */
	private int mDayX;
	private int mWeekX;
	private int mMouthX;
	private int mYearX;
	private int mUserInputX;

	private View mOneDay;
	private View mOneMonth;
	private View mOneWeek;
	private View mOneYear;
	private View mUserInput;
	private View mTabIndicator;
	private View mSubmit;
	private View mNauLayout;

	private TextView mStartDate;
	private TextView mStartTime;
	private TextView mEndDate;
	private TextView mEndTime;
	
	private EditText mPhoneEdit;
	private EditText mRemarkEdit;
	private View mSelectPhone;
	
	private String mKeyId;
	private Key mKey;
	
	private String mLockId;
	
	/**
	 * Permission flags sent as Y/N with the grant. The two password flags start from the caller's
	 * own permissions in onCreate, and the switches overwrite all three.
	 */
	private boolean mAllowAuth = true;
	private boolean mAllowSetPwd = true;
	private boolean mAllowSendPeriodPwd = true;
	
	/**
	 * Whether the current key holder may pass these permissions on; updateAuthItemLayout hides the
	 * matching switch rows when false.
	 */
	private boolean isHasAuthSendPeriodPwd = false;
	private boolean isHasAuthSetPwd = false;

	DateTimePicker mDTPicker;

	private SwitchButton mEnableManager;
	private SwitchButton mEnableSetPwd;
	private SwitchButton mEnableSendPeriodPwd;

	/**
	 * Scratch values written by the preset tabs and by submit; submit re-derives them from the
	 * text fields before sending, so it does not depend on the values the tabs left behind.
	 */
	String endDateTime;
	Long startDateTimeLong;
	Long endDateTimeLong;

	/**
	 * Validity window of the key being shared, in epoch milliseconds; the grant may not start
	 * before the start or end after the end.
	 */
	long mSourceStartTime;
	long mSourceEndTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The caller passes its arguments inside a nested bundle under "extra"; without it no key
		// is loaded and the permission flags keep their defaults.
		Bundle bundle = getIntent().getBundleExtra("extra");
		if (bundle != null) {
			mKeyId = bundle.getString("PARAM_KEY_ID");
			isHasAuthSendPeriodPwd = bundle.getBoolean("SEND_PERIOD_PWD");
			isHasAuthSetPwd = bundle.getBoolean("SET_PWD");

			// The permissions offered start out equal to what the holder has, so a hidden switch
			// still sends the holder's own value.
			mAllowSendPeriodPwd = isHasAuthSendPeriodPwd;
			mAllowSetPwd = isHasAuthSetPwd;

            if(!TextUtils.isEmpty(mKeyId)){
                mKey = KeyManager.getInstance().getKeyById(mKeyId);
            }
		}
        setContentView(R.layout.activity_ble_add_user);
		setTitle(getString(R.string.new_locker_user_add_user));
		// When the key id is missing or unknown, the layout is shown but init is skipped, so no
		// view gets listeners.
		if(mKey != null) {
			mLockId = mKey.getLockerId();
			mSourceStartTime = mKey.getStartTime();
			mSourceEndTime = mKey.getEndTime();
			init();
		}
	}

	/**
	 * Any change made through the date/time picker moves the selection to the custom tab, so the
	 * indicator never suggests a preset that no longer matches the fields.
	 */
	class GoPlusDataTimeSelect implements DateTimeChangeListener {
		@Override
		public void onDataTimeChange() {
			// A manually picked date or time selects the custom tab
			butClick(USER_INPUT);
		}
	}

	/**
	 * Indicator animation endpoints; fromX becomes toX only when an animation ends.
	 */
	int fromX;
	int toX;
	/**
	 * Prefills the window as now to now plus 604800000 ms (seven days), with the end clamped to
	 * the key's end. If the key expires in three days, the end fields show the key's expiry
	 * instead of next week.
	 */
	private void _initTimeLimit(){
		mDTPicker = new DateTimePicker(NewBleAddUserActivity.this);
		mDTPicker.setDateFormat(DATE_FORMAT);
		mDTPicker.setTimeFormat(TIME_FORMAT);
		mDTPicker.setOnDateTimeChangeListener(new GoPlusDataTimeSelect());

		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.CHINESE);
		Date curDate = new Date(System.currentTimeMillis());
		mStartDate.setText(sdf.format(curDate));
		SimpleDateFormat tsdf = new SimpleDateFormat(TIME_FORMAT, Locale.CHINESE);
		mStartTime.setText(tsdf.format(new Date()));

		long endTime = System.currentTimeMillis() + 604800000;
		if(endTime > mSourceEndTime){
			endTime = mSourceEndTime;
		}
		curDate = new Date(endTime);
		mEndDate.setText(sdf.format(curDate));
		mEndTime.setText(tsdf.format(endTime));

		mStartDate.setOnClickListener(this);
		mStartTime.setOnClickListener(this);
		mEndDate.setOnClickListener(this);
		mEndTime.setOnClickListener(this);
	}
	
	/**
	 * Validates in order and reports only the first problem: the phone format first, then the time
	 * order. When showDialog is false it only returns the result.
	 */
	private boolean checkInput(boolean showDialog) {
		int resId = -1;
		boolean isPass = false;
		
		if(!StringUtils.isValidPhone(mPhoneEdit.getText().toString())) {
			resId = R.string.input_phone_invalidate;
		} else {
			String startDate = mStartDate.getText().toString();
			String endDate = mEndDate.getText().toString();
			String startTimeString = mStartTime.getText().toString();
			String endTimeString = mEndTime.getText().toString();
			startDate = startDate + " " + startTimeString;
			endDate = endDate + " " + endTimeString;
			// Date and time live in separate fields, so they are joined into one "yyyy-MM-dd
			// HH:mm" string before parsing.
			long tmpStartTime = ByteUtils.parseDateMillis(startDate, TOTAL_FORMAT);
			long endTime = ByteUtils.parseDateMillis(endDate, TOTAL_FORMAT);
			// The end must be strictly after the start. The custom tab sets both to the current
			// minute, so it fails here until the user moves the end.
			if(endTime <= tmpStartTime) {
				resId = R.string.auth_time_invalidate;
			} else {
				isPass = true;
			}
		}
		if(!isPass && showDialog) {
			showDialog(getString(resId));
		}
		return isPass;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 matches the contact picker started from the select-phone button; a
		// cancelled pick returns without RESULT_OK and is ignored.
		if(requestCode == 1 && resultCode == RESULT_OK) {
			Uri uri = data.getData();

			// Index 0 is written to the remark field and index 1 to the phone field.
			String name = ContactUtils.getContactInfo(uri, 0);
			String phone = ContactUtils.getContactInfo(uri, 1);
			mRemarkEdit.setText(name);
			mPhoneEdit.setText(phone);
		}
	}
	
	private void init() {
		CommonItemView phoneItem = (CommonItemView) findViewById(R.id.user_add_phone);
		mPhoneEdit = phoneItem.getmCenterEdit();
		// Numeric input type keeps the soft keyboard numeric; the format itself is checked only at
		// submit.
		mPhoneEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		mSelectPhone = findViewById(R.id.user_add_select_phone);
		
		CommonItemView nicknameItem = (CommonItemView) findViewById(R.id.user_add_nick_name);
		mRemarkEdit = nicknameItem.getmCenterEdit();

		mOneDay = findViewById(R.id.ble_add_key_one_day);
		mOneMonth = findViewById(R.id.ble_add_key_month);
		mOneWeek = findViewById(R.id.ble_add_key_one_week);
		mOneYear = findViewById(R.id.ble_add_key_one_year);
		mUserInput = findViewById(R.id.ble_add_key_user_custom);
		mTabIndicator = findViewById(R.id.ble_add_key_red_tab);
		// The tab views must be found before initRedLine, because its listeners read their
		// positions.
		initRedLine();

		// The four date/time views must be found before _initTimeLimit, which writes the default
		// window into them.
		mStartDate = (TextView) findViewById(R.id.ble_add_key_start_date);
		mStartTime = (TextView) findViewById(R.id.ble_add_key_start_time);
		mEndDate = (TextView) findViewById(R.id.ble_add_key_end_date);
		mEndTime = (TextView) findViewById(R.id.ble_add_key_end_time);

		mEnableManager = (SwitchButton) findViewById(R.id.enable_manager);
		mSubmit = findViewById(R.id.ble_add_key_submit_button);
		mSubmit.setOnClickListener(mSubmitClickListener);

		_initTimeLimit();

		mOneDay.setOnClickListener(this);
		mOneWeek.setOnClickListener(this);
		mOneMonth.setOnClickListener(this);
		mOneYear.setOnClickListener(this);
		mUserInput.setOnClickListener(this);
		mSelectPhone.setOnClickListener(this);

		// Each switch stores its new state and, when turned off, shows a notice naming the
		// permission being withheld.
		mEnableManager.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean flag) {
				mAllowAuth = flag;
				if(!mAllowAuth){
					showNotAllowAuthDialog(getString(R.string.locker_manager), null);
				}
			}
		});

		mEnableSendPeriodPwd = (SwitchButton) findViewById(R.id.enable_send_period_pwd);
		mEnableSendPeriodPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mAllowSendPeriodPwd = isChecked;
				if(!mAllowSendPeriodPwd){
					showNotAllowAuthDialog(getString(R.string.key_auth_allow_period_pwd_send), null);
				}
			}
		});
		mEnableSetPwd = (SwitchButton) findViewById(R.id.enable_set_pwd);
		mEnableSetPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mAllowSetPwd = isChecked;
				if(!mAllowSetPwd){
					showNotAllowAuthDialog(getString(R.string.key_auth_allow_pwd_set), getString(R.string.key_auth_allow_pwd_set_tip));
				}
			}
		});

		mNauLayout = findViewById(R.id.nau_layout);
		// The layout row with id nau_layout is hidden for LOCKER_TYPE_F0 locks and shown for every
		// other type.
		if(mKey.getLockerType() == Constants.LOCKER_TYPE_F0) {
			mNauLayout.setVisibility(View.GONE);
		} else {
			mNauLayout.setVisibility(View.VISIBLE);
		}
		updateAuthItemLayout();
		// Selects the week tab to match the seven-day default window; at this point the tab
		// positions may still be 0.
		butClick(WEEK);
	}

	/**
	 * Tab positions are known only after layout, so one-shot global layout listeners record each x
	 * and then remove themselves.
	 */
	private void initRedLine() {
		mUserInput.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				// This listener waits on the day tab's width, not on its own view, before reading
				// the custom tab's x.
				int width = mOneDay.getWidth();
				if (width > 0) {
					mUserInputX = (int) mUserInput.getX();
					mUserInput.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		});
		
		mOneDay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				int width = mOneDay.getWidth();
				// The day listener tests width rather than x, so the first tab still records a
				// position of 0.
				if (width > 0) {
					mDayX = (int) mOneDay.getX();
					ViewGroup.LayoutParams params = mTabIndicator.getLayoutParams();
					// The indicator is as wide as the day tab minus spacing_xhuge on both sides,
					// and it stays invisible until this width is set.
					params.width = width - getResources().getDimensionPixelOffset(R.dimen.spacing_xhuge) * 2;
					mTabIndicator.setLayoutParams(params);
					mTabIndicator.setVisibility(View.VISIBLE);
					
					mOneDay.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		});
		
		mOneWeek.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				int x = (int) mOneWeek.getX();
				if (x > 0) {
					mWeekX = x;
					mOneWeek.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					// Once the week tab's position is known, butClick moves the indicator under
					// it, since the call made in init may have used a position of 0.
					butClick(WEEK);
				}
			}
		});
		
		mOneMonth.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				int x = (int) mOneMonth.getX();
				if (x > 0) {
					mMouthX = x;
					mOneMonth.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		});
		
		mOneYear.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				int x = (int) mOneYear.getX();
				if (x > 0) {
					mYearX = x;
					mOneYear.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		});
		// A second delayed selection, 50 ms later, places the indicator under the week tab in case
		// the listeners fired before this runs.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				butClick(WEEK);
			}
		}, 50);
	}
	
	/**
	 * Builds a dialog that has only a dismiss button. The optional center text is added only when
	 * it is non-empty.
	 */
	private void showNotAllowAuthDialog(String top,String center) {
		RedPointDialogUtils redPointDialogUtils = new RedPointDialogUtils(this);
		redPointDialogUtils.content(R.string.auth_tip);
		redPointDialogUtils.contentTop(top);
		if(!StringUtils.isEmpty(center)) {
			redPointDialogUtils.contentCenter(center);
		}
		redPointDialogUtils.positiveText(R.string.label_i_know);
		redPointDialogUtils.onPositive(new RedPointDialogUtils.ButtonCallback() {
			@Override
			public boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction which) {
				dialog.dismiss();
				return true;
			}
		});
		redPointDialogUtils.show();
	}

	private void updateAuthItemLayout(){
		if(isHasAuthSendPeriodPwd){
			findViewById(R.id.enable_send_period_pwd_title).setVisibility(View.VISIBLE);
			findViewById(R.id.divider_send_period_pwd).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.enable_send_period_pwd_title).setVisibility(View.GONE);
			findViewById(R.id.divider_send_period_pwd).setVisibility(View.GONE);
		}
		if(isHasAuthSetPwd){
			findViewById(R.id.enable_set_pwd_title).setVisibility(View.VISIBLE);
			findViewById(R.id.divider_set_pwd).setVisibility(View.VISIBLE);
		}else {
			findViewById(R.id.enable_set_pwd_title).setVisibility(View.GONE);
			findViewById(R.id.divider_set_pwd).setVisibility(View.GONE);
		}
	}

	/**
	 * Clears all five tab selections, selects one, and slides the indicator from fromX to that
	 * tab's recorded x over 200 ms. An unknown code keeps the previous toX.
	 */
	public void butClick(int what) {
		mOneDay.setSelected(false);
		mOneMonth.setSelected(false);
		mOneWeek.setSelected(false);
		mOneYear.setSelected(false);
		mUserInput.setSelected(false);

		switch(what) {
		case DAY:
			mOneDay.setSelected(true);
			toX = mDayX;
			break;
		case WEEK:
			mOneWeek.setSelected(true);
			toX = mWeekX;
			break;
		case MONTH:
			mOneMonth.setSelected(true);
			toX = mMouthX;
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
		TranslateAnimation animation = new TranslateAnimation(fromX, toX, toY, toY);
		// Fill-after keeps the indicator at its end point; the view's layout position itself never
		// moves.
		animation.setFillAfter(true);
		animation.setFillEnabled(true);
		animation.setDuration(200);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// fromX advances only when an animation finishes. A tap during an animation
				// therefore starts the next slide from the previous origin.
				fromX = toX;
			}
		});
		mTabIndicator.startAnimation(animation);
	}

	@Override
	public void onClick(View v) {
		DateTimePicker dialog;
		TextView view;
		PickerType type;

		// All presets anchor to the same instant, so the start and end keep the same clock minute.
		long curTimeStamp = System.currentTimeMillis();
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.CHINESE);
		Calendar cal = java.util.Calendar.getInstance();
		SimpleDateFormat tsdf = new SimpleDateFormat(TIME_FORMAT, Locale.CHINESE);
		String currentDate = sdf.format(new Date(curTimeStamp));
		String currentTime = tsdf.format(new Date(curTimeStamp));
		String currentDateTime = currentDate + " " + currentTime;

		switch (v.getId()) {
		case R.id.ble_add_key_one_day:
			butClick(DAY);
			// Start is now and end is tomorrow at the same minute. Like the other presets, the end
			// is clamped to the key's end and a toast explains the change.
			cal.add(Calendar.DATE, 1);
			endDateTime = sdf.format(cal.getTime()) + " " + currentTime;
			startDateTimeLong = ByteUtils.parseDateMillis(currentDateTime, TOTAL_FORMAT);
			endDateTimeLong = ByteUtils.parseDateMillis(endDateTime, TOTAL_FORMAT);
			if(endDateTimeLong > mSourceEndTime) {
				endDateTimeLong = mSourceEndTime;
				showToast("超出钥匙授权时间，已自动调整为可授权时间");
				mEndDate.setText(sdf.format(endDateTimeLong));
				mEndTime.setText(tsdf.format(endDateTimeLong));
				mStartDate.setText(currentDate);
				mStartTime.setText(currentTime);
			} else {
				mEndDate.setText(sdf.format(endDateTimeLong));
				mEndTime.setText(tsdf.format(endDateTimeLong));
				mStartDate.setText(currentDate);
				mStartTime.setText(currentTime);
			}
			break;

		case R.id.ble_add_key_one_week:
			butClick(WEEK);
			// Week preset: the end is seven calendar days ahead, at the same minute as the start.
			cal.add(Calendar.DATE, 7);
			endDateTime = sdf.format(cal.getTime()) + " " + currentTime;
			startDateTimeLong = ByteUtils.parseDateMillis(currentDateTime, TOTAL_FORMAT);
			endDateTimeLong = ByteUtils.parseDateMillis(endDateTime, TOTAL_FORMAT);
			if(endDateTimeLong > mSourceEndTime) {
				endDateTimeLong = mSourceEndTime;
				showToast("超出钥匙授权时间，已自动调整为可授权时间");
				mEndDate.setText(sdf.format(endDateTimeLong));
				mEndTime.setText(tsdf.format(endDateTimeLong));
				mStartDate.setText(currentDate);
				mStartTime.setText(currentTime);
			} else {
				mEndDate.setText(sdf.format(endDateTimeLong));
				mEndTime.setText(tsdf.format(endDateTimeLong));
				mStartDate.setText(currentDate);
				mStartTime.setText(currentTime);
			}
			break;

		case R.id.ble_add_key_month:
			butClick(MONTH);
			// Calendar clamps the day of month, so adding one month to the 31st lands on the last
			// day of a shorter month.
			cal.add(Calendar.MONTH, 1);
			endDateTime = sdf.format(cal.getTime()) + " " + currentTime;
			startDateTimeLong = ByteUtils.parseDateMillis(currentDateTime, TOTAL_FORMAT);
			endDateTimeLong = ByteUtils.parseDateMillis(endDateTime, TOTAL_FORMAT);
			if(endDateTimeLong > mSourceEndTime) {
				endDateTimeLong = mSourceEndTime;
				showToast("超出钥匙授权时间，已自动调整为可授权时间");
				mEndDate.setText(sdf.format(endDateTimeLong));
				mEndTime.setText(tsdf.format(endDateTimeLong));
				mStartDate.setText(currentDate);
				mStartTime.setText(currentTime);
			} else {
				mEndDate.setText(sdf.format(endDateTimeLong));
				mEndTime.setText(tsdf.format(endDateTimeLong));
				mStartDate.setText(currentDate);
				mStartTime.setText(currentTime);
			}
			break;

		case R.id.ble_add_key_one_year:
			butClick(YEAR);
			// Year preset: the end is one calendar year ahead, with the same day-of-month clamping
			// by Calendar.
			cal.add(Calendar.YEAR, 1);
			endDateTime = sdf.format(cal.getTime()) + " " + currentTime;
			startDateTimeLong = ByteUtils.parseDateMillis(currentDateTime, TOTAL_FORMAT);
			endDateTimeLong = ByteUtils.parseDateMillis(endDateTime, TOTAL_FORMAT);
			if(endDateTimeLong > mSourceEndTime) {
				endDateTimeLong = mSourceEndTime;
				showToast("超出钥匙授权时间，已自动调整为可授权时间");
				mEndDate.setText(sdf.format(endDateTimeLong));
				mEndTime.setText(tsdf.format(endDateTimeLong));
				mStartDate.setText(currentDate);
				mStartTime.setText(currentTime);
			} else {
				mEndDate.setText(sdf.format(endDateTimeLong));
				mEndTime.setText(tsdf.format(endDateTimeLong));
				mStartDate.setText(currentDate);
				mStartTime.setText(currentTime);
			}
			break;

		// Custom tab sets the start and end to the same minute, which checkInput rejects until the
		// user picks a later end.
		case R.id.ble_add_key_user_custom:
			butClick(USER_INPUT);
			mEndDate.setText(currentDate);
			mEndTime.setText(currentTime);
			mStartDate.setText(currentDate);
			mStartTime.setText(currentTime);
			break;

		// The shared picker is bound to the tapped field and writes its value back there, and its
		// listener then selects the custom tab.
		case R.id.ble_add_key_start_date:
			dialog = mDTPicker;
			view = mStartDate;
			type = PickerType.DATE;
			dialog.show(view, type);
			break;

		case R.id.ble_add_key_start_time:
			dialog = mDTPicker;
			view = mStartTime;
			type = PickerType.TIME;
			dialog.show(view, type);
			break;

		case R.id.ble_add_key_end_date:
			dialog = mDTPicker;
			view = mEndDate;
			type = PickerType.DATE;
			dialog.show(view, type);
			break;

		case R.id.ble_add_key_end_time:
			dialog = mDTPicker;
			view = mEndTime;
			type = PickerType.TIME;
			dialog.show(view, type);
			break;
			
		case R.id.user_add_select_phone:
			// Request code 1 routes the picked contact back through onActivityResult.
			ContactUtils.startContactSelectActivity(NewBleAddUserActivity.this, 1);
			break;
		}
	}

	private View.OnClickListener mSubmitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			SimpleDateFormat simpleDateTimeFormat = new SimpleDateFormat(TOTAL_FORMAT, Locale.CHINESE);

			StatisticUtil.onEvent(StatisticsUtils.click_ble_add_user, null);

			// Checks the phone and time order first, then the remark field, then the window
			// against the key's bounds; each failure shows one dialog and stops.
			if (!checkInput(true)) {
				return;
			}

			if(mRemarkEdit.getText().toString().isEmpty()) {
				showDialog(getString(R.string.key_auth_invalid_tip));
				return;
			}

			String startDate = mStartDate.getText().toString();
			String endDate = mEndDate.getText().toString();
			String startTimeString = mStartTime.getText().toString();
			String endTimeString = mEndTime.getText().toString();
			startDate = startDate + " " + startTimeString;
			endDate = endDate + " " + endTimeString;

			endDateTime = endDate;
			// Times are parsed again from the visible fields, so edits made with the picker after
			// a preset tap are what get sent.
			startDateTimeLong = ByteUtils.parseDateMillis(startDate, TOTAL_FORMAT);
			endDateTimeLong = ByteUtils.parseDateMillis(endDateTime, TOTAL_FORMAT);
			// The grant must lie inside the key's own window. The dialog shows the violated bound
			// formatted as "yyyy-MM-dd HH:mm".
			if (mSourceEndTime < endDateTimeLong) {
				showDialog(getString(R.string.auth_time_large, simpleDateTimeFormat.format(new Date(mSourceEndTime))));
				return;
			}
			if (mSourceStartTime > startDateTimeLong) {
				showDialog(getString(R.string.auth_time_small, simpleDateTimeFormat.format(new Date(mSourceStartTime))));
				return;
			}
			// The progress dialog shown here is dismissed in both callback methods.
			showProgressDialogIntederminate(false);
			RequestParams params = new RequestParams(Urls.DISTRIBUTION_KEY);

			params.addQueryStringParameter("lock_id", mLockId);
			// Sends op_type 0, the phone and the remark. The three permission flags go as Y or N,
			// and the times as epoch milliseconds in decimal text.
			params.addQueryStringParameter("op_type", "0");
			params.addQueryStringParameter("mobile", mPhoneEdit.getText().toString());
			params.addQueryStringParameter("allow_auth", mAllowAuth ? "Y" : "N");
			params.addQueryStringParameter("allow_custom_pwd", mAllowSetPwd ? "Y" : "N");
			params.addQueryStringParameter("allow_operate_pwd", mAllowSendPeriodPwd ? "Y" : "N");
			params.addQueryStringParameter("remark_user_name", mRemarkEdit.getText().toString());
			params.addQueryStringParameter("auth_time_start", "" + (startDateTimeLong));
			params.addQueryStringParameter("auth_time_end", "" + (endDateTimeLong));

			NetworkHttps.postHttpRequest(params, mDistributeCallback);
		}
	};

	/**
	 * Handles the grant request's response. Only a return code equal to HH0000, ignoring case,
	 * counts as success; any other code shows the server's error message.
	 */
	private HttpCallback mDistributeCallback = new HttpCallback() {
		@Override
		public void onSuccess(String result) {
			dismissProgressDialog();
			Response response = new Response(result);
			if ("HH0000".equalsIgnoreCase(response.getReturnCode())) {
				showDialog("授权成功").setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// The refresh flag on NewBleUserFragment is set only after the user
						// dismisses the success dialog, just before the screen closes.
						NewBleUserFragment.isRefresh = true;
						finish();
					}
				});
			} else {
				showDialog(response.getErrorMsg());
			}
		}

		@Override
		public void onFinished(String result) {
			dismissProgressDialog();
			showDialog("授权失败，请检查网络是否畅通");
		}
	};
}
