/*
 * Shows the unlock records of one locker, fetched page by page from the server for a date range
 * and handed to UnlockHistoryAdapter, which groups them by day. onCreate looks up the Key for the
 * locker id in the extras and builds the screen only when one is found. initHistoryList then
 * queries from the later of the key's start time and 30 days ago, up to now. The date pickers feed
 * startSearch, which checks the range, resets the adapter and paging state, and bumps
 * mQueryGeneration before calling getHistory. Reaching the last row asks for the next page of the
 * same range. mInLoadingNextPage blocks a second page request while one is pending, and the
 * generation counter makes answers for an older query be ignored.
 */
package cn.lorbevio.locker.old.locker.history;

import cn.lorbevio.locker.first.history.UnlockHistoryItem;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.old.locker.OldBaseActivity;
import cn.lorbevio.locker.network.Response;
import cn.lorbevio.locker.network.Urls;
import cn.lorbevio.locker.old.network.https.HttpCallback;
import cn.lorbevio.locker.old.network.https.NetworkHttps;
import cn.lorbevio.base.utils.DialogUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.base.utils.ViewUtils;
import cn.lorbevio.locker.widget.SafeClickListener;
import cn.lorbevio.locker.utils.DateTimeChangeListener;
import cn.lorbevio.locker.utils.DateTimePicker;
import cn.lorbevio.locker.utils.PickerType;
import cn.lorbevio.locker.utils.ByteUtils;
import cn.lorbevio.locker.utils.ResourceUtils;
import cn.lorbevio.locker.utils.log.Logger;

import com.afollestad.materialdialogs.DialogAction;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshPinnedSectionListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.xutils.http.RequestParams;
import cn.lorbevio.locker.R;

public class UnlockHistoryActivity extends OldBaseActivity {

	DateTimePicker mDTPicker;
	/**
	 * Milliseconds in one day, 86,400,000. startSearch adds it to the end date and divides day
	 * gaps by it.
	 */
	public final static long oneDay = 24 * 60 * 60 * 1000L;
	/**
	 * Thirty days in milliseconds: the widest gap startSearch allows between the chosen start and
	 * now.
	 */
	long thirtyDays = 30 * oneDay;
	int rippleColor = ResourceUtils.getColor(R.color.ripple_color);
	
	private View mSearch;
	
	private View mSelectSearch; //查询历史按钮的父布局
	private View mStartDateLl;  //起始日期按钮的父布局
	private View mEndDateLl;    //结束日期按钮的视图
	private TextView mEndDate;
	private View mSelectTime;
	private TextView mStartDate;
    private String mDateFormat = DATE_FORMAT;
    private static final String DATE_FORMAT = "yyyy-MM-dd";

	
	private PullToRefreshPinnedSectionListView mList;
	private UnlockHistoryAdapter mUnlockHistoryAdapter;
    private Key mKey;
    
    private int 	mCurrentId = 0;
	private View.OnClickListener mSearchOnClickListener =  new SafeClickListener() {
        @Override
        public void onNoMoreClick(final View v) {
            startSearch();
        }
    };
    /**
     * True from the moment getHistory sends a request until a callback of the current generation
     * finishes. While it is set, further getHistory calls only dismiss the progress dialog and
     * return.
     */
    private boolean mInLoadingNextPage = false;
    /**
     * startSearch increments this for every new range. getHistory captures it, and both callbacks
     * return at once if it has changed, so a late answer for an older range never touches the list
     * or the flags.
     */
    private int mQueryGeneration = 0;
    /**
     * Set once the server reports that the current page equals the total page count. It stops the
     * last-row listener from asking for more pages until startSearch clears it.
     */
    private boolean mLoadHistoryFinished = false;
	/**
	 * One-based page number sent as current_page. It is advanced after each parsed page and
	 * restored on a parse error, so the same page is asked for again.
	 */
	private int mCurrentPageIndex = 1;
	private int mPageCountSize = 20;
	/**
	 * Query range in epoch milliseconds, kept so that each next-page request reuses the range of
	 * the current search.
	 */
	private long 	mEndDay;
    private long 	mStartDay;
	private String mLockerId;
	private Toast mHintToast = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_unlock_history);
		setTitle(R.string.unlock_history);
		// Without a locker id or a matching Key, init is skipped, and no listener, list adapter or
		// request is set up.
		Bundle b = getExtra();
		if(b != null){
			mLockerId = b.getString("PARAM_LOCKER_ID");
		}
		
		if (mLockerId != null) {
			mKey = KeyManager.getInstance().getKeyById(mLockerId);
		}		
		if (mKey != null) {
	        init();
		}
	}
	
	/**
	 * Returns midnight, in the device time zone, of the day 30 days before today. For example,
	 * called at 15:00 on the 31st of a 31-day month, it returns 00:00 on the 1st.
	 */
	private long getDefaultStartTime(){
        Calendar first = Calendar.getInstance();
        first.add(Calendar.DATE,-30);
        first.set(Calendar.HOUR_OF_DAY, 00);
        first.set(Calendar.MINUTE, 00);
        first.set(Calendar.SECOND, 00);
        first.set(Calendar.MILLISECOND, 0);
		return first.getTimeInMillis();
	}
	
	/**
	 * Requests one page of records for the range at mCurrentPageIndex. Each early return also
	 * dismisses the progress dialog, since the search paths show it before calling.
	 */
	private void getHistory(long begin, long end) {
		if(begin >= end){
			this.dismissProgressDialog();
			showToast(R.string.dialog_history_time_error);
			return;
		}
		// Rejects a start 31 or more days before now, counted in fractional days. The default
		// start, midnight 30 days ago, lies between 30 and 31 days back and passes; startSearch
		// has already refused anything over 30 days.
		if((System.currentTimeMillis() - begin)/(24 * 60 * 60 * 1000f) >= 31){
			this.dismissProgressDialog();
			showToast(R.string.dialog_history_time_more_30);
			return;
		}
		if(mInLoadingNextPage){
			this.dismissProgressDialog();
			return;
		}
		mInLoadingNextPage = true;
		// Captured so the callbacks can tell whether startSearch began a new query while this
		// request was pending. requestedPage lets a parse error roll the page index back.
		final int generation = mQueryGeneration;
		final int requestedPage = mCurrentPageIndex;
	    SimpleDateFormat dateForaatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);	
    	Logger.debug("查询历史记录：" + dateForaatter.format(new Date(begin)) + "至" + dateForaatter.format(new Date(end)));
		final ArrayList<UnlockHistoryItem> items = new ArrayList<UnlockHistoryItem>();
		
        String url = Urls.GET_UNLOCK_HISTORY;
    	RequestParams params = new RequestParams(url);

        params.addQueryStringParameter("lock_id", mLockerId);
        params.addQueryStringParameter("search_time_start", begin+ "");
        params.addQueryStringParameter("search_time_end", end + "");
        params.addQueryStringParameter("current_page", mCurrentPageIndex + "");
        params.addQueryStringParameter("page_size", mPageCountSize  + ""); 

		NetworkHttps.postHttpRequest(params, new HttpCallback() {			
			@Override
			public void onFinished(String result) {
				// The network-error dialog and the flag reset apply only to the current query.
				if (generation != mQueryGeneration) {
					return;
				}
				dismissProgressDialog();
                showDialog("无法获取开门记录，请检查您的网络。");
                mList.setRefreshing(false);
                mInLoadingNextPage = false;
			}
			
			@Override
			public void onSuccess(String resultObject) {
				if (generation != mQueryGeneration) {
					return;
				}
		        final Response response = new Response(resultObject);
		        // Only this return code leads to parsing. Any other code shows the server's error
		        // message instead.
		        if ("HH0000".equals(response.getReturnCode())) {
		        	JSONObject result = response.getDatas();
		        	if (result != null) {
		        		try {
		        			JSONObject jdata = result.getJSONObject("data");
		        			final int currentPage = jdata.getIntValue("current_page");
		        			int totalPage = jdata.getIntValue("total_page");
		        			// When the last page arrives, the finished flag stops further
		        			// next-page requests and a hint is shown.
		        			if(currentPage == totalPage){
		        				mLoadHistoryFinished = true;
		        				postDelayed(new Runnable(){
									@Override
									public void run() {
								    	showHint(R.string.load_unlock_history_finish);										
									}
		                        	
		                        });
		        			}
		        			// Advanced before the rows are parsed; the catch block below restores
		        			// it if parsing throws.
		        			mCurrentPageIndex++;
		        		   JSONArray array= jdata.getJSONArray("rows");
		        		   // An empty page still falls through to the adapter update, which then
		        		   // adds nothing.
		        		   if(array.isEmpty()){
		        		   		showInfoDialog(getString(R.string.load_no_unlock_history),"");
		        		   }
		        		   for(int i = 0; i < array.size(); i++){
		        			   JSONObject unlockRecord = array.getJSONObject(i);
		                       UnlockHistoryItem item = new UnlockHistoryItem();
		                       item.time = unlockRecord.getLong("op_time");
		                       item.user = unlockRecord.getString("user_name");
		                       int openWay  =unlockRecord.getIntValue("op_way");
		                       // op_way codes 0 to 7 map to display text, with codes 1 and 2
		                       // worded differently for F1S locks. Any other code hits continue,
		                       // which skips the row so it never reaches items.
		                       switch (openWay) {
							case 0:
								item.type =  getString(R.string.open_type_app);
								break;
							case 1:
								item.type = mKey.getLockerType() == Constants.LOCKER_TYPE_F1S? getString(R.string.open_type_pwd_f1s):getString(R.string.open_type_pwd);
								break;
							case 2:
								item.type =  mKey.getLockerType() == Constants.LOCKER_TYPE_F1S? getString(R.string.open_type_one_pwd_f1s):getString(R.string.open_type_one_pwd);
								break;
							case 3:
								item.type = getString(R.string.open_type_distance);
								break;
							case 4:
								item.type =  getString(R.string.open_type_period_pwd);
								break;
							case 5:
								item.type =  getString(R.string.open_type_card);
								break;
							case 6:
								item.type = getString(R.string.open_type_key_locker);
								break;
							case 7:
								item.type = getString(R.string.open_type_finger);
								break;
							default:
								continue;
							}
		                       items.add(item);
		        		   }
		                   // Rows are handed over in one batch, and the adapter re-sorts
		                   // everything it holds. On the first page the list is also scrolled back
		                   // to the top, so a new search starts at its newest record.
		                   postDelayed(new Runnable(){
                               @Override
                               public void run() {
                                   mUnlockHistoryAdapter.addHistory(items);
                                   mUnlockHistoryAdapter.notifyDataSetChanged();
                                   if (currentPage == 1) {
                                       //刷新list的位置为顶端
                                       ((ListView) mList.getRefreshableView()).smoothScrollToPosition(0);
                                   }
                               }
                           });

						} catch (Exception e) {
							// A parse error keeps the page number and is shown. The dialog is still
							// dismissed and the flags below are still reset.
							e.printStackTrace();
							mCurrentPageIndex = requestedPage;
							postDelayed(new Runnable() {
								public void run() {
									showDialog("无法获取开门记录。");
								}
							});
						}
		        		// Reached after both successful and failed parsing whenever the response
		        		// carried data.
		        		dismissProgressDialog();
		        	}
		        } else {
						// The server's message is shown, and the progress dialog dismissed, on the
						// posted Runnable.
						postDelayed(new Runnable() {
							@Override
							public void run() {
								dismissProgressDialog();
								showDialog("无法获取开门记录, "
										+ response.getErrorMsg());
							}
						});

				}
	    		// Cleared for every response of the current generation, which lets the next page
	    		// load.
	    		mList.setRefreshing(false);
	    		mInLoadingNextPage = false;
			}
	    });
	}	
	
	/**
	 * Binds the filter views. The select-search button and the start-date row open the start
	 * picker, whose confirm chains into the end picker. The end-date row opens the end picker
	 * alone, and the search icon re-runs startSearch with the dates already shown.
	 */
	private void init(){
		mDTPicker = new DateTimePicker(this);
		mDTPicker.setDateFormat(DATE_FORMAT);	
		mSearch = findViewById(R.id.search_icon);
		mSelectSearch = findViewById(R.id.select_search_bt);
		mStartDateLl = findViewById(R.id.start_date_ll);
		mEndDateLl = findViewById(R.id.end_date_ll);
		mEndDate = (TextView) findViewById(R.id.tv_end_date);
		mSelectTime = findViewById(R.id.select_time);
		mStartDate = (TextView) findViewById(R.id.tv_start_date);
		
		ViewUtils.applyRippleEffect(mSearch, rippleColor);
		ViewUtils.applyRippleEffect( mStartDateLl, rippleColor);
		ViewUtils.applyRippleEffect( mEndDateLl, rippleColor);
		
		mSelectSearch.setOnClickListener(new SafeClickListener(){

			@Override
			public void onNoMoreClick(View v) {
				pickDate(mStartDate);
			}
			
		});
		
		mStartDateLl.setOnClickListener(new SafeClickListener() {
			
			@Override
			public void onNoMoreClick(View v) {
				pickDate(mStartDate);
			}
		});
		
		mEndDateLl.setOnClickListener(new SafeClickListener() {
			
			@Override
			public void onNoMoreClick(View v) {
				pickEndDate(mEndDate);
			}
		});
		
		mSearch.setOnClickListener(mSearchOnClickListener);
		
		initHistoryList();
	}
	
	/**
	 * Pull-to-refresh is disabled; paging is driven by the last-item-visible listener instead.
	 */
	private void initHistoryList(){
		mUnlockHistoryAdapter = new UnlockHistoryAdapter();
		mList = (PullToRefreshPinnedSectionListView) findViewById(R.id.history_list);
		mList.setMode(PullToRefreshBase.Mode.DISABLED);
		mList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			
			@Override
			public void onLastItemVisible() {
				// The hint shows only when no request is pending. loadNextPage is called either
				// way, and getHistory drops the call while a request is still pending.
				if(!mLoadHistoryFinished){
					if(!mInLoadingNextPage){
						showHint(R.string.load_next_page_unlock_history);
					}
					loadNextPage();
				}
			}
		});
		
		mList.setAdapter(mUnlockHistoryAdapter);
		((ListView)mList.getRefreshableView()).setDividerHeight(0);
		long endTime = System.currentTimeMillis();
		long defaultStartTime = getDefaultStartTime();
		long keyStartTime = mKey.getStartTime();
		// Uses the later of the two starts. For example, a key valid from 5 days ago queries only
		// those 5 days.
		long startTime = keyStartTime > defaultStartTime? keyStartTime : defaultStartTime;
		showProgressDialogIntederminate(false);
		mStartDay =  startTime;
		mEndDay = endTime;
		loadNextPage();
		
	}
	
	private void loadNextPage(){
		getHistory(mStartDay,mEndDay);
	}
	
	/**
	 * Cancels the previous hint first, so repeated hints replace each other instead of queuing.
	 */
	private void showHint(int resId){
		if(mHintToast != null){
			mHintToast.cancel();
		}
		
		mHintToast = Toast.makeText(this,resId,Toast.LENGTH_SHORT);
		mHintToast.setGravity(Gravity.BOTTOM,0,0);
		mHintToast.show();
	}
	
	/**
	 * Reads the two date labels, checks the range against the limits below, then resets paging,
	 * the adapter and the flags for a fresh query.
	 */
	private void startSearch(){
        String start = mStartDate.getText().toString();
        String end = mEndDate.getText().toString();
        long startTime = ByteUtils.parseDateMillis(start, DATE_FORMAT);
        long endTime = ByteUtils.parseDateMillis(end, DATE_FORMAT);
        // Moves the end one day later, so records on the chosen end date fall inside the range.
        endTime += oneDay;
        long nowTime = System.currentTimeMillis();
        if (startTime >= endTime) {
        	showInfoDialog(getString(R.string.dialog_history_time_error),  "");
            return;
        }
        // Stricter than getHistory's 31-day check: a start more than 30×24 hours before now is
        // refused.
        if ((nowTime - startTime) > thirtyDays) {
        	showInfoDialog(getString(R.string.dialog_history_time_more_30), "");
            return;
        }

        //部分锁型下，起始日期早于钥匙开始时间一天以上时不允许查询
        if ((mKey.getLockerType() == Constants.LOCKER_TYPE_BLE || mKey.getLockerType() == Constants.LOCKER_TYPE_F0) && mKey.getType() != 1) {
            // Integer division counts whole days between the chosen start and the key's start
            // time. With a key starting at 10:00 on some day, a start at midnight that day gives a
            // 10-hour gap, 0 days, and is allowed. Midnight the day before gives 34 hours, 1 day,
            // and is refused. A start after the key's start gives a negative gap and passes.
            long gap = mKey.getStartTime() - startTime;
            long days = gap / oneDay;
            if (days > 0) {
                SimpleDateFormat formatter = new SimpleDateFormat(mDateFormat, Locale.CHINESE);
                showInfoDialog(getString(R.string.dialog_history_time_than_expire), String.format(getString(R.string.dialog_history_time_expire_start),
                        formatter.format(mKey.getStartTime())));
                return;
            }
        }
        
        showProgressDialogIntederminate(false);
		mUnlockHistoryAdapter.reset();
		mCurrentPageIndex = 1;
        mStartDay =  startTime;
        mEndDay = endTime;
		mLoadHistoryFinished = false;
		// Bumping the generation makes any answer still pending for the old range be ignored.
		// Clearing the loading flag lets this request go out even though that old one has not
		// answered.
		mQueryGeneration++;
		mInLoadingNextPage = false;
        loadNextPage();
	}
	
    /**
     * Opens a date dialog preset to today. Confirming writes the start-date label in DATE_FORMAT
     * and opens the end-date picker right away.
     */
    public void pickDate(View view) {
        Calendar c = Calendar.getInstance();
        final DatePickerDialog mDialog = new DatePickerDialog(this, null, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
        mDialog.setTitle(getString(R.string.dialog_time_start));
        mDialog.setButton(DialogInterface.BUTTON_POSITIVE, "完成", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DatePicker datePicker  = mDialog.getDatePicker();
                Calendar picked = Calendar.getInstance();
                picked.set(datePicker.getYear(), datePicker.getMonth(),datePicker.getDayOfMonth());
                SimpleDateFormat formatter = new SimpleDateFormat(mDateFormat, Locale.CHINESE);

                mStartDate.setText(formatter.format(picked.getTime()));
                pickEndDate(mEndDate);
            }
        });
        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                System.out.println("BUTTON_NEGATIVE~~");
            }
        });
        mDialog.show();
    }
    
    public void pickEndDate(View view) {
        Calendar c = Calendar.getInstance();
        final DatePickerDialog mDialog = new DatePickerDialog(this, null, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
        mDialog.setTitle(getString(R.string.dialog_time_end));
        mDialog.setButton(DialogInterface.BUTTON_POSITIVE, "完成", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DatePicker datePicker  = mDialog.getDatePicker();
                Calendar picked = Calendar.getInstance();
                picked.set(datePicker.getYear(), datePicker.getMonth(),datePicker.getDayOfMonth());
                SimpleDateFormat formatter = new SimpleDateFormat(mDateFormat, Locale.CHINESE);

                mEndDate.setText(formatter.format(picked.getTime()));
                // Confirming the end date searches at once, then swaps the select-search button
                // for the date row; the swap happens whatever startSearch decides.
                startSearch();
                mSelectSearch.setVisibility(View.GONE);
                mSelectTime.setVisibility(View.VISIBLE);
            }
        });
        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                System.out.println("BUTTON_NEGATIVE~~");
            }
        });
        mDialog.show();
    }
    
    /**
     * Shows a one-button dialog. The hint line is added only when hint is non-empty, so callers
     * pass an empty string to leave it out.
     */
    public void showInfoDialog(String summary, String hint) {
        final DialogUtils dialog = new DialogUtils(this);
        dialog.content(summary);
        if (!StringUtils.isEmpty(hint)) {
        	dialog.hint(hint);
        }
        dialog.positiveText(R.string.i_know);
        dialog.onPositive(new DialogUtils.ButtonCallback() {
            @Override
            public boolean onClick(@NonNull Dialog mDailog, @NonNull DialogAction which) {
            	mDailog.dismiss();
            	return true;
            }
        });
        dialog.show();
    }
}
