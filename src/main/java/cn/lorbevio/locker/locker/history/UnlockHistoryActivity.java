/*
 * Shows one lock's unlock records, fetched page by page from the server for a time range. onCreate
 * resolves the lock's key; only then does initViews wire up the date pickers and the search icon,
 * and initList set up the list and load a default range of about thirty days. Choosing a start and
 * end date, or tapping the search icon, runs searchByDateRange, which checks the dates and resets
 * paging; reloadHistory always calls loadUnlockHistory with the stored range. Reaching the last
 * row of the list fetches the next page. queryGeneration, loading, currentPage and lastPageReached
 * are shared between the request callbacks, the scroll listener and the search.
 */
package cn.lorbevio.locker.locker.history;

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

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.DialogBuilder2;
import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.base.utils.ResourceUtils;
import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.base.utils.ViewUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.first.history.UnlockHistoryAdapter;
import cn.lorbevio.locker.first.history.UnlockHistoryItem;
import cn.lorbevio.locker.inputs.DateHelper;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyManager;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.widget.SafeClickListener;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshPinnedSectionListView;

import org.xutils.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class UnlockHistoryActivity extends BaseActivity {

	/**
	 * Lock id from the PARAM_LOCKER_ID extra; it is also the lock_id sent with every history
	 * request.
	 */
	private String lockerId;
	/**
	 * Key looked up for lockerId. When it is null, initViews never runs and every view field stays
	 * null.
	 */
	private Key lockKey;
	
	//加载新数据的时间间隔
	long maxRangeMillis = 30 * 24 * 60 * 60 * 1000l;
	int rippleColor = ResourceUtils.getColor(R.color.ripple_color);
	private String datePattern = "yyyy-MM-dd";
	private int selectedIndex = 0;
	private TextView megViewStart;
	private TextView megViewEnd;
    private View searchIcon;
    private View searchButton;
	private View selectTimeView;
	private View megViewStartlayout;
	private View megViewEndlayout; 
	private PullToRefreshPinnedSectionListView historyList;
    private UnlockHistoryAdapter historyAdapter;
    DateHelper dateSelector;
    
    /**
     * Range that reloadHistory sends again; initList sets it for the default view and
     * searchByDateRange for a picked one, so paging stays within the current range.
     */
    private long queryStartTime;
    private long queryEndTime;
    
    private void initViews(){
    	
    	dateSelector = new DateHelper(this);
        dateSelector.setPattern("yyyy-MM-dd");
        
    	searchIcon = findViewById(R.id.search_icon);
        searchButton = findViewById(R.id.select_search_bt);
    	megViewStartlayout = findViewById(R.id.start_date_ll);
    	megViewEndlayout = findViewById(R.id.end_date_ll);
    	megViewEnd = (TextView) findViewById(R.id.end_date);
    	selectTimeView = findViewById(R.id.select_time);
    	megViewStart = (TextView) findViewById(R.id.start_date);

    	
        ViewUtils.setRippleColor(searchIcon, rippleColor);
        ViewUtils.setRippleColor(megViewStartlayout, rippleColor);
        ViewUtils.setRippleColor(megViewEndlayout, rippleColor);
        
        // The search button and the start-date row both open the start picker, whose confirm
        // chains into the end picker and then the search.
        searchButton.setOnClickListener(new SafeClickListener() {
			@Override
			public void onNoMoreClick(View v) {
				pickDate(megViewStart);
			}
		});
        megViewStartlayout.setOnClickListener(new SafeClickListener() {
			@Override
			public void onNoMoreClick(View v) {
				pickDate(megViewStart);
			}
		});
        // The end-date row opens only the end picker, which still runs the search on confirm,
        // using whatever start date is shown.
        megViewEndlayout.setOnClickListener(new SafeClickListener() {
			@Override
			public void onNoMoreClick(View v) {
				pickEndDate(megViewEnd);
			}
        });
        // The search icon runs the search again with the dates currently shown.
        searchIcon.setOnClickListener(noMoreClickListener);
        
        initList();
    }
    
    private Toast toast = null;
    /**
     * Cancels the previous toast first, so repeated page-load messages replace each other instead
     * of queueing.
     */
    private void showResToast(int resId) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, resId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
    }
    private View.OnClickListener noMoreClickListener = new SafeClickListener() {
		@Override
		public void onNoMoreClick(View v) {
			searchByDateRange();
		}
	};
    
    /**
     * True while a request is out; loadUnlockHistory drops new calls until a reply or onFinished
     * clears it.
     */
    private boolean loading = false;
    /**
     * Bumped by each new search. A reply whose captured value differs is ignored, so a late page
     * from an old range can't land in the reset list.
     */
    private int queryGeneration = 0;
    /**
     * Set when the server reports current_page equal to total_page; it stops the scroll listener
     * from fetching more.
     */
    private boolean lastPageReached = false;
    /**
     * 1-based page sent as current_page; it is advanced after each parsed reply and reset to 1 by
     * a new search.
     */
    private int currentPage = 1;
    private int pageSize = 20;

    /**
     * Sends one page request for startTime to thisTime in milliseconds and appends the parsed rows
     * to the adapter. Each early return also closes the progress dialog, because initList and
     * searchByDateRange open it before calling.
     */
    private void loadUnlockHistory(long startTime, long thisTime){
    	
    	if (startTime >= thisTime) {
			//时间错误
    		dismissProgressDialog();
    		showToast(R.string.dialog_history_time_error);
			return;
		}
    	
    	// maxRangeMillis is 30 days, 2,592,000,000 ms, which is above Integer.MAX_VALUE; the long
    	// suffix on 1000 keeps the product from overflowing. The limit is measured from now, not
    	// from thisTime.
    	if (System.currentTimeMillis() - startTime > maxRangeMillis) {
			//时间错误
    		dismissProgressDialog();
    		showToast(R.string.dialog_history_time_more_30);
			return;
		}
    	// A second trigger while a page is in flight, such as another scroll to the bottom, is
    	// dropped here and not queued.
    	if (loading) {
    		dismissProgressDialog();
			return;
		}
    	loading = true;
    	// Captured so the callbacks can detect a newer search and, after a parse failure, roll
    	// back the page.
    	final int generation = queryGeneration;
    	final int requestedPage = currentPage;
    	
    	SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	LogUtils.info("查询历史记录："+sf.format(new Date(startTime))+"至"+sf.format(new Date(thisTime)));
        final ArrayList<UnlockHistoryItem> records = new ArrayList<UnlockHistoryItem>();
        
        String url = ApiUrls.UNLOCK_HISTORY;
		RequestParams params = new RequestParams(url);
        params.addBodyParameter("lock_id", lockerId);
        params.addBodyParameter("search_time_start", "" + startTime);
        params.addBodyParameter("search_time_end", "" + thisTime);
        params.addBodyParameter("current_page", "" + currentPage);
        params.addBodyParameter("page_size", "" + pageSize);
        
        HttpClient.send(params, new HttpCallback() {
			@Override
			public void onSuccess(final String response) {
				// Stale reply from before the last search. Returning without touching loading
				// keeps the flag that the newer request has set.
				if (generation != queryGeneration) {
					return;
				}
				final ApiResponse apiResponse = new ApiResponse(response);
				// HH0000 is the only code handled as success; any other code shows the server's
				// message.
				if("HH0000".equals(apiResponse.getCode())){
	                JSONObject jo = apiResponse.getJson(); 
	                if (jo != null) {
						try {
							final JSONObject data = jo.getJSONObject("data");
							final int pageNumber = data.getIntValue("current_page");
							int totalPage = data.getIntValue("total_page");
							// Example: with total_page 3, the third reply sets lastPageReached and
							// shows the finished toast.
							if (pageNumber == totalPage) {
								lastPageReached = true;
								UnlockHistoryActivity.this.postDelayed(new Runnable() {
									public void run() {
										showResToast(R.string.load_unlock_history_finish);
									}
								});
							}
							// Advances on any well-formed HH0000 reply, even one with no rows, so the next
							// scroll asks for the following page.
							currentPage += 1;//成功获取一页就+1
							
		                    JSONArray rows = data.getJSONArray("rows");
		                    // An empty rows array shows the no-records dialog, whatever the page.
		                    if(rows.isEmpty()){
		                    	showConfirmDialog(getString(R.string.load_no_unlock_history), "");
		                    }
		                    for(int i=0; i< rows.size(); i++){
		                        JSONObject openLockInfo = rows.getJSONObject(i);
		                        UnlockHistoryItem openLockRecord = new UnlockHistoryItem();
		                        //0—电话开门、1-电子密码、2 —实时密码、3—距离开门、4—时效密码、5—门禁卡、6—钥匙卡、7-录入指纹
		                        openLockRecord.time = openLockInfo.getLong("op_time");
		                        openLockRecord.user = openLockInfo.getString("user_name");
		                        
		                        // op_way values 0 to 7 map to labels; for 1 and 2 the wording
		                        // depends on whether the lock is the F1S type. Any other value
		                        // skips the row, so a page can add fewer items than the server
		                        // returned.
		                        switch(openLockInfo.getIntValue("op_way")){
		                        case 0:
		                        	openLockRecord.type = getString(R.string.open_type_app);
		                        	break;
		                        case 1:
		                        	if (lockKey.getLockerType() == Constants.LOCKER_TYPE_F1S) {
		                        		openLockRecord.type = getString(R.string.open_type_pwd_f1s);
									}else{
		                        		openLockRecord.type = getString(R.string.open_type_pwd);
									}
		                        	break;
		                        case 2:
		                        	if (lockKey.getLockerType() == Constants.LOCKER_TYPE_F1S) {
		                        		openLockRecord.type = getString(R.string.open_type_one_pwd_f1s);
									}else{
										openLockRecord.type = getString(R.string.open_type_one_pwd);
									}
		                        	break;
		                        case 3:
		                        	openLockRecord.type = getString(R.string.open_type_distance);
		                        	break;
		                        case 4:
		                        	openLockRecord.type = getString(R.string.open_type_period_pwd);
		                        	break;
		                        case 5:
		                        	openLockRecord.type = getString(R.string.open_type_card);
		                        	break;
		                        case 6:
		                        	openLockRecord.type = getString(R.string.open_type_key_locker);
		                        	break;
		                        case 7:
		                        	openLockRecord.type = getString(R.string.open_type_finger);
		                        	break;
		                        default:
		                        	//当作无效数据
		                        	continue;
		                        }
		                        records.add(openLockRecord);
		                    }
		                    // records is filled before posting and the Runnable only appends it;
		                    // the list is scrolled back to the top only for page 1.
		                    UnlockHistoryActivity.this.postDelayed(new Runnable() {
								@Override
								public void run() {
			                    	historyAdapter.addHistory(records);
				                    historyAdapter.notifyDataSetChanged();
				                    //更新完以后移到顶部
				                    if (pageNumber == 1) {
				                    	((ListView)historyList.getRefreshableView()).smoothScrollToPosition(0);
				                    }
								}
							});
						} catch (Exception e) {
							// Undoes the increment so the next scroll asks for the same page
							// again. A missing data or rows field throws and ends up here.
							currentPage = requestedPage;
							UnlockHistoryActivity.this.postDelayed(new Runnable() {
								public void run() {
									showDialog("无法获取开门记录。");
								}
							});
						}
	                    
	                    dismissProgressDialog();
					}
				}else{
					UnlockHistoryActivity.this.postDelayed(new Runnable() {
						public void run() {
		                    dismissProgressDialog();
							showDialog("无法获取开门记录, "+apiResponse.getMessage());
						}
					});
				}
				// Both branches for a parsed reply reach this point, so loading is cleared even
				// for error codes, which lets the next scroll retry.
				historyList.setRefreshing(false);
				loading = false;				
			}
			
			@Override
			public void onFinished(String msg) {
				if (generation != queryGeneration) {
					return;
				}
				dismissProgressDialog();
				showDialog("无法获取开门记录，请检查您的网络。");
				historyList.setRefreshing(false);
				loading = false;				
			}
        });
	}
    
    /**
     * Mode DISABLED turns off the pull gesture; pages are loaded only by the last-item listener.
     */
    private void initList() {
        historyAdapter = new UnlockHistoryAdapter();

        historyList = (PullToRefreshPinnedSectionListView) findViewById(R.id.history_list);
        historyList.setMode(PullToRefreshBase.Mode.DISABLED);
        historyList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
        	@Override
            public void onLastItemVisible() {
        		// reloadHistory is called even while loading, where the guard in loadUnlockHistory
        		// drops it; the toast appears only when no request is pending.
        		if (!lastPageReached) {
					if (!loading) {
						showResToast(R.string.load_next_page_unlock_history);
					}
        			reloadHistory();
				}
            }
        });
        historyList.setAdapter(historyAdapter);
        ((ListView)historyList.getRefreshableView()).setDividerHeight(0);
        // Default start worked through: shift by the zone's raw offset (28,800,000 ms for UTC+8),
        // step back 29 days 23h55m, round down to a midnight, then subtract the offset again to
        // land on a local midnight.
        long thisTime = System.currentTimeMillis();
        
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, -2);
        //默认起始时间：约30天前那一天的零点（按本地时区偏移）
        long startTime = (thisTime + TimeZone.getDefault().getRawOffset() - (maxRangeMillis - 1000 * 60 * 5) + 24 * 60 * 60 * 1000)/(24*60*60*1000)*(24*60*60*1000) - TimeZone.getDefault().getRawOffset();
        //不早于钥匙的开始时间
        long deadline = lockKey.getStartTime();
        startTime = deadline > startTime ? deadline : startTime;
        // Closed by the guards in loadUnlockHistory or by its reply handlers.
        showProgressDialogIntederminate(false);
        this.queryStartTime = startTime;
        this.queryEndTime = thisTime;
        reloadHistory();
    }
    
    /**
     * Reads both shown dates, checks them and starts a fresh query from page 1. Adding one day to
     * the end makes the end date inclusive: the same date for both gives a 24-hour range.
     */
    private void searchByDateRange(){
    	String startText = megViewStart.getText().toString();
    	String endText = megViewEnd.getText().toString();
    	
    	long rangeStart = DateUtils.parseMillis(startText, "yyyy-MM-dd");
    	long rangeEnd = DateUtils.parseMillis(endText, "yyyy-MM-dd") + 24 * 3600 * 1000;
    	
    	long thisTime = System.currentTimeMillis();
    	if (rangeStart >= rangeEnd) {
			//时间错误
    		showConfirmDialog(getString(R.string.dialog_history_time_error), "");
			return;
		}
    	
    	// The same 30-day limit as in loadUnlockHistory, checked here as well so the error shows
    	// as a dialog and not a toast.
    	if (thisTime - rangeStart > maxRangeMillis) {
			//时间错误
    		showConfirmDialog(getString(R.string.dialog_history_time_more_30), "");
			return;
		}
    	// Only locker types 1 and 64 check the query against the key's start, and key type 1 is
    	// exempt. Integer division truncates. A key starting 36 h after rangeStart gives days = 1 and
    	// is rejected; 20 h later gives 0 and is allowed.
    	if (lockKey.getLockerType() == Constants.LOCKER_TYPE_BLE || lockKey.getLockerType() == Constants.LOCKER_TYPE_F0) {
    		//获取开始时间戳
    		long startTime = lockKey.getStartTime();
    		long days = (startTime - rangeStart) / 1000 / 60 / 60 / 24;
    		if (lockKey.getType() != Key.TYPE_OWNER) {//类型为1时不验证时间
    			if (days > 0) {
    				//查询之前的时间戳
    				SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
    				showConfirmDialog(getString(R.string.dialog_history_time_than_expire),String.format(getString(R.string.dialog_history_time_expire_start), sdf.format(startTime)));
    				return;
				}
			}
		}
    	// Order matters: the list and paging are reset and queryGeneration is bumped before
    	// reloadHistory, and loading is cleared so the new request passes the in-flight guard even
    	// while an older reply is still pending.
    	showProgressDialogIntederminate(false);
    	historyAdapter.reset();
    	currentPage = 1;
    	this.queryStartTime = rangeStart;
    	this.queryEndTime = rangeEnd;
    	lastPageReached = false;
    	queryGeneration++;
    	loading = false;
    	reloadHistory();
    }
    
    private void reloadHistory() {
    	loadUnlockHistory(this.queryStartTime, this.queryEndTime);
	}

	/**
	 * message becomes the dialog title and titleMsg, when it is not empty, the body; the single
	 * button only closes the dialog.
	 */
	public void showConfirmDialog(String message, String titleMsg){
        DialogBuilder2 builder = new DialogBuilder2(this);
        builder.setTitle(message);
        if (!StringUtils.isEmpty(titleMsg)) {
            builder.setMessage(titleMsg);
		}
        builder.setPositiveText(R.string.i_know);
        builder.setCallback(new DialogBuilder2.DialogClickListener() {
        	@Override
        	public boolean onClick (@NonNull Dialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction which){
        		dialog.dismiss();
        		return true;
        	}
        });
        builder.show();
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_unlock_history);
        setTitle(R.string.unlock_history);

        Bundle bundle = getExtra();
        if (bundle != null) {
        	this.lockerId = bundle.getString("PARAM_LOCKER_ID");
        }
        if (this.lockerId != null) {
        	this.lockKey = KeyManager.getInstance().getKeyById(this.lockerId);
		}
        if (this.lockKey != null) {
        	this.initViews();
		}
    }
    
    /**
     * Opens on today's date. Confirming writes the date to the start field and goes straight on to
     * the end picker; cancelling only closes the dialog.
     */
    public void pickDate(View view) {
        Calendar calendar = Calendar.getInstance();
        final DatePickerDialog dialog = new DatePickerDialog(this, null, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // 设置标题
        dialog.setTitle(getString(R.string.dialog_time_start));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "完成",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        DatePicker datePicker = dialog.getDatePicker();
                        Calendar cal = Calendar.getInstance();
                        // Only year, month and day are set, so the time of day stays the current
                        // one, but only the date is formatted.
                        cal.set(datePicker.getYear(), datePicker.getMonth(),
                                datePicker.getDayOfMonth());
                        SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
                        megViewStart.setText(sdf.format(cal.getTime()));
                        
                        pickEndDate(megViewEnd);
                    }
                });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        System.out.println("BUTTON_NEGATIVE~~");
                    }
                });
        dialog.show();
    }
    
    /**
     * Confirming writes the end date, runs the search, then swaps the search button for the
     * date-range bar; the swap happens even when the search rejects the range.
     */
    public void pickEndDate(View view) {
        Calendar calendar = Calendar.getInstance();
        final DatePickerDialog dialog = new DatePickerDialog(this, null, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // 设置标题
        dialog.setTitle(getString(R.string.dialog_time_end));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "完成",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        DatePicker datePicker = dialog.getDatePicker();
                        Calendar cal = Calendar.getInstance();
                        cal.set(datePicker.getYear(), datePicker.getMonth(),
                                datePicker.getDayOfMonth());
                        SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
                        megViewEnd.setText(sdf.format(cal.getTime()));
                        
                        searchByDateRange();
                        searchButton.setVisibility(View.GONE);
                        selectTimeView.setVisibility(View.VISIBLE);
                    }
                });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        System.out.println("BUTTON_NEGATIVE~~");
                    }
                });
        dialog.show();
    }
}
