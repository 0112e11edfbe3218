/*
 * Shows a paged list of notification records for one locker, fetched from a server by time range.
 * onCreate reads the locker ID and, only when it is present, wires the date pickers and the list.
 * initList then starts a first query running from a fixed start time up to now. Picking a start
 * date and then an end date runs searchHistory, which resets paging and the adapter before
 * querying. Scrolling to the last item fetches the next page until the server reports the final
 * one, and queryHistory guards every request with the loading flag and requestSeq.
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
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;
import cn.lorbevio.locker.first.history.NotificationHistoryAdapter;
import cn.lorbevio.locker.first.history.NotificationHistoryItem;
import cn.lorbevio.locker.inputs.DateHelper;
import cn.lorbevio.locker.inputs.DateUtils;
import cn.lorbevio.locker.widget.SafeClickListener;

import com.afollestad.materialdialogs.DialogAction;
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

public class NotificationHistoryActivity extends BaseActivity {

	DateHelper dateHelper;

	/** 查询日期格式 */
	private String dateFormatPattern = "yyyy-MM-dd";
	private String lockerId;
	/** 列表view */
	private PullToRefreshPinnedSectionListView historyList;

	/**
	 * Maps a server notification type code to a short label. Codes outside the switch, such as 6,
	 * 8 or any negative value, fall back to "未知".
	 */
	public static String getNotificationTypeText(int type) {
		String text = "未知";
		switch (type) {
			// 0-多次密码错误，请注意安全
			case 0:
				text = "多次密码错误";
				break;
			// 1暴力撬锁
			case 1:
				text = "暴力撬锁";
				break;
			// 2-低电量，请及时更换
			case 2:
				text = "低电量";
				break;
			// 3-门未关好
			case 3:
				text = "门未关好";
				break;
			// 4-多日未开锁
			case 4:
				text = "多日未开锁";
				break;
			// 5-门锁断网
			case 5:
				text = "门锁断网";
				break;
			// 7-解除授权用户
			case 7:
				text = "解除授权用户";
				break;
			// 9-解除授权门卡
			case 9:
				text = "解除授权门卡";
				break;
			// 10-成员退出
			case 10:
				text = "成员退出";
				break;
			// 11-门锁钥匙开门
			case 11:
				text = "门锁钥匙开门";
				break;
			// 12-安全模式异常开锁
			case 12:
				text = "安全模式异常开锁";
				break;
			// 13-管理员清除过期用户
			case 13:
				text = "清除所有过期用户";
				break;
		}
		return text;
	}

	/** 起始时间戳 */
	private long startTime;

	/** 结束时间戳 */
	private long endTime;
	/**
	 * Holds the next page to request. It starts at 1, grows by one after each page that parses,
	 * and searchHistory resets it to 1.
	 */
	private int currentPage = 1;// 当前页码
	private int pageSize = 20;// 单页条数
	/**
	 * At most one request is in flight. Both callbacks of the current request clear this flag, and
	 * queryHistory drops calls made while it is set.
	 */
	private boolean loading = false;// 标识是否正在拉取
	/**
	 * Set once the server's current_page equals its total_page. After that, last-item scrolling
	 * stops fetching until a new search clears the flag.
	 */
	private boolean noMoreData = false;// 标识是否还有数据
	/**
	 * Each new search increments this. A query captures the value, and any callback whose captured
	 * value no longer matches is ignored, so pages from an older range can't land in the reset
	 * list.
	 */
	private int requestSeq = 0;// 当前查询序号
	private int reserved = 0;
	private Toast toast = null;

	/**
	 * Sends one page request for the given range, using currentPage and pageSize, then appends the
	 * parsed rows to the adapter. A range with start >= end only shows an error toast. A call made
	 * while a request is in flight only dismisses the progress dialog.
	 */
	private void queryHistory(long startTimestamp, final long endTimestamp) {

		if (startTimestamp >= endTimestamp) {
			dismissProgressDialog();
			showToast(R.string.dialog_history_time_error);
			return;
		}

		if (loading) {
			dismissProgressDialog();
			return;
		}
		loading = true;
		final int seq = requestSeq;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		LogUtils.log("查询历史记录："
				+ simpleDateFormat.format(new Date(startTimestamp)) + "至"
				+ simpleDateFormat.format(new Date(endTimestamp)));
		final ArrayList<NotificationHistoryItem> records = new ArrayList<>();
		RequestParams params = new RequestParams(ApiUrls.QUERY_NOTIFICATION_HISTORY);
		params.addBodyParameter("lock_id", lockerId);
		params.addBodyParameter("search_time_start", startTimestamp + "");
		params.addBodyParameter("search_time_end", endTimestamp + "");
		params.addBodyParameter("current_page", currentPage + "");
		params.addBodyParameter("page_size", pageSize + "");
		HttpClient.send(params, new HttpCallback() {
			@Override
			public void onSuccess(String json) {
				// A stale reply returns here without clearing loading, because searchHistory has
				// already reset that flag for the new sequence.
				if (seq != requestSeq) {
					return;
				}

				final ApiResponse response = new ApiResponse(json);
				// Only the code "HH0000" counts as success; any other code shows the server's
				// message in a dialog. A success with no JSON body skips parsing and the progress
				// dismissal, but refreshing and loading are still cleared below.
				if ("HH0000".equals(response.getCode())) {
					JSONObject jsonObject = response.getJson();
					if (jsonObject != null) {
						try {
							JSONObject data = jsonObject.getJSONObject("data");
							final int page = data.getIntValue("current_page");
							final int totalPage = data
									.getIntValue("total_page");
							// 无更多数据可加载
							if (page == totalPage) {
								noMoreData = true;
								postDelayed(new Runnable() {

									@Override
									public void run() {
										showCenterToast(R.string.load_notification_history_finish);

									}
								});
							}
							// The page counter advances before the rows are read. If reading the
							// rows throws, the next call still asks for the following page.
							currentPage++;
							JSONArray jsonArray = data.getJSONArray("rows");
							if (jsonArray.isEmpty()) {
								showMessageDialog(getString(R.string.load_no_notification_history));
							}
							for (int i = 0; i < jsonArray.size(); i++) {
								JSONObject item = jsonArray.getJSONObject(i);
								NotificationHistoryItem record = new NotificationHistoryItem();
								JSONObject originData = item
										.getJSONObject("content");
								record.time = originData.getLong("op_time");
								record.content = originData.getString("msg");
								String type = getNotificationTypeText(item
										.getIntValue("type"));
								record.setType(type);
								records.add(record);
							}

							postDelayed(new Runnable() {
								@Override
								public void run() {
									adapter.addHistory(records);
									adapter.notifyDataSetChanged();
								}
							});
						} catch (Exception e) {
							// Any parse error, including a missing data or rows field, shows a
							// generic failure dialog instead of adding records.
							postDelayed(new Runnable() {
								@Override
								public void run() {
									showDialog("无法获取消息记录。");
								}
							});
						}
						dismissProgressDialog();
					}
				} else {
					postDelayed(new Runnable() {

						@Override
						public void run() {
							dismissProgressDialog();
							showDialog("无法获取消息记录, " + response.getMessage());
						}
					});
				}
				// This runs after both the success branch and the error-code branch, releasing the
				// refresh indicator and the loading flag.
				historyList.setRefreshing(false);
				loading = false;
			}

			@Override
			public void onFinished(String rawResponse) {
				if (seq != requestSeq) {
					return;
				}
				dismissProgressDialog();
				showDialog("无法获取消息记录，请检查您的网络。");
				historyList.setRefreshing(false);
				loading = false;
			}
		});
	}

	private View.OnClickListener searchClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			searchHistory();
		}
	};

	private View searchIcon;
	private View searchButton;
	private View startDateLayout;
	private TextView startDateView;
	private View endDateLayout;
	private TextView endDateView;
	private View selectTimeLayout;

	/**
	 * Builds the search controls. The search button and the start-date row both open the start
	 * picker, the end-date row opens only the end picker, and the search icon reruns the search
	 * with the current fields. It finishes by calling initList, which creates the adapter that
	 * searchHistory and the callbacks use.
	 */
	private void initDateViews() {
		dateHelper = new DateHelper(this);
		dateHelper.setPattern("yyyy-MM-dd");
		searchIcon = findViewById(R.id.search_icon);
		searchButton = findViewById(R.id.select_search_bt);
		startDateLayout = findViewById(R.id.start_date_ll);
		endDateLayout = findViewById(R.id.end_date_ll);
		endDateView = (TextView) findViewById(R.id.end_date);
		selectTimeLayout = findViewById(R.id.select_time);
		startDateView = (TextView) findViewById(R.id.start_date);
		searchButton.setOnClickListener(new SafeClickListener() {

			@Override
			public void onNoMoreClick(View v) {
				// 选择日期
				pickDate(startDateView);
			}
		});

		startDateLayout.setOnClickListener(new SafeClickListener() {

			@Override
			public void onNoMoreClick(View v) {
				// 选择日期
				pickDate(startDateView);
			}
		});
		
		endDateLayout.setOnClickListener(new SafeClickListener() {

			@Override
			public void onNoMoreClick(View v) {
				pickEndDate(endDateView);
			}
		});
		searchIcon.setOnClickListener(searchClickListener);
		initList();
	}

	/**
	 * Cancels any toast still showing, so repeated calls replace the message instead of queuing.
	 * The new toast is placed at the bottom edge.
	 */
	private void showCenterToast(int stringID) {
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(this, stringID, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.show();
	}

	/**
	 * Parses both date labels as yyyy-MM-dd and adds one day (24*60*60*1000 = 86,400,000 ms) to
	 * the end, which makes the end date inclusive. Picking the same day for both gives a window
	 * from that day's midnight to the next midnight.
	 */
	private void searchHistory() {
		String startDate = startDateView.getText().toString();
		String endDate = endDateView.getText().toString();
		long startTimestamp = DateUtils.parseToMillis(startDate, "yyyy-MM-dd");
		long endTimestamp = DateUtils.parseToMillis(endDate, "yyyy-MM-dd")
				+ 24 * 60 * 60 * 1000;
		if (startTimestamp >= endTimestamp) {
			showMessageDialog(getString(R.string.dialog_history_time_error));
			return;
		}
		// Order matters here. Clearing the list and bumping requestSeq makes replies from the old
		// range ignored. Clearing loading next stops the new query from being dropped by the
		// now-stale guard. Paging is reset before the query runs.
		adapter.reset();
		requestSeq++;
		loading = false;
		showProgressDialogIntederminate(false);
		currentPage = 1;// 重置
		startTime = startTimestamp;// 搜索时间赋值为开始时间
		endTime = endTimestamp;// 结束时间
		noMoreData = false;// 拉取状态重置为false, 继续拉取
		reloadHistory();
	}

	private void reloadHistory() {
		queryHistory(startTime, endTime);
	}

	private NotificationHistoryAdapter adapter;

	/**
	 * Creates the adapter before any query so the callbacks have a target. It disables pull
	 * gestures, so pages load only through last-item scrolling. It then starts the first query
	 * from a fixed start time up to the current time.
	 */
	public void initList() {
		adapter = new NotificationHistoryAdapter();
		historyList = (PullToRefreshPinnedSectionListView) findViewById(R.id.history_list);
		historyList.setMode(PullToRefreshBase.Mode.DISABLED);
		// 设置刷新事件监听者
		historyList
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						// Nothing is fetched once the last page has arrived. While a request is in
						// flight, the toast is skipped but reloadHistory is still called, and
						// queryHistory drops that call.
						if (noMoreData) {
							return;
						}
						if (!loading) {
							showCenterToast(R.string.load_next_page_unlock_history);
						}
						reloadHistory();
					}
				});
		historyList.setAdapter(adapter);
		ListView list = (ListView) historyList.getRefreshableView();
		list.setDividerHeight(0);
		long endTimestamp = System.currentTimeMillis();
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(calendar.DAY_OF_MONTH, -2);// 向前间隔两天
		long startTimestamp = 1262275200000l;// 2010年开始
		showProgressDialogIntederminate(false);

		startTime = startTimestamp;
		endTime = endTimestamp;
		reloadHistory();
	}

	public void showMessageDialog(String message) {
		DialogBuilder2 dialogBuilder = new DialogBuilder2(this);
		dialogBuilder.setContent(message);
		dialogBuilder.setPositiveText(R.string.i_know);
		dialogBuilder.setOnPositiveClick(new DialogBuilder2.DialogClickListener() {

			@Override
			public boolean onClick(@NonNull Dialog dialog,
					@NonNull DialogAction which) {
				dialog.dismiss();
				return true;
			}
		});
		dialogBuilder.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_notification_history);
		setTitle(R.string.notification_center);
		Bundle param = getExtra();
		if (param != null) {
			lockerId = param.getString("PARAM_LOCKER_ID");
		}
		if (lockerId != null) {
			initDateViews();
		}
	}

	/**
	 * Opens a picker starting at today for the start date. It has no date-set listener, so the
	 * values are read from its DatePicker when 完成 is pressed. Confirming writes the formatted
	 * start date and immediately opens the end-date picker, chaining into a search. 取消 only prints
	 * to stdout and leaves both fields unchanged.
	 */
	public void pickDate(View v) {
		final Calendar c = Calendar.getInstance();
		final DatePickerDialog dialog = new DatePickerDialog(this, null,
				c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
		dialog.setTitle(getString(R.string.dialog_time_start));

		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "完成",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						DatePicker datePicker = dialog.getDatePicker();
						int year = datePicker.getYear();
						int month = datePicker.getMonth();
						int day = datePicker.getDayOfMonth();
						Calendar calendar = Calendar.getInstance();
						calendar.set(datePicker.getYear(),
								datePicker.getMonth(),
								datePicker.getDayOfMonth());
						SimpleDateFormat sdf = new SimpleDateFormat(
								dateFormatPattern);
						startDateView.setText(sdf.format(calendar.getTime()));
						pickEndDate(endDateView);
					}

				});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						System.out.println("BUTTON_NEGATIVE~~");
					}
				});
		dialog.show();
	}

	/**
	 * Works like the start picker but for the end date. Confirming writes the end date and runs
	 * searchHistory with whatever the start label holds, then replaces the search button with the
	 * date-range row.
	 */
	public void pickEndDate(View v) {
		final Calendar c = Calendar.getInstance();
		final DatePickerDialog dialog = new DatePickerDialog(this, null,
				c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
		dialog.setTitle(getString(R.string.dialog_time_end));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "完成",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						DatePicker datePicker = dialog.getDatePicker();
						int year = datePicker.getYear();
						int month = datePicker.getMonth();
						int day = datePicker.getDayOfMonth();
						Calendar calendar = Calendar.getInstance();
						calendar.set(datePicker.getYear(),
								datePicker.getMonth(),
								datePicker.getDayOfMonth());
						SimpleDateFormat sdf = new SimpleDateFormat(
								dateFormatPattern);
						endDateView.setText(sdf.format(calendar.getTime()));
						searchHistory();
						// 选完日期之后
						searchButton.setVisibility(View.GONE);
						selectTimeLayout.setVisibility(View.VISIBLE);
					}

				});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						System.out.println("BUTTON_NEGATIVE~~");
					}
				});
		dialog.show();
	}

}
