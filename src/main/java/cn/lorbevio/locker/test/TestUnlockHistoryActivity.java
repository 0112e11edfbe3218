/*
 * Builds a statistics screen from the saved unlock rows when the screen is created and offers a
 * menu item that deletes them. loadStatistics opens the shared database and counts all rows. When
 * there are any, it adds one line per listed status with its count and share, the average duration
 * of successful unlocks, and counts of successful unlocks in one-second ranges, with divider views
 * between the groups. It closes the database when done, and the clear action reopens it through
 * init.
 */
package cn.lorbevio.locker.test;

import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.base.utils.DialogBuilder;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.test.TestSaveUnlockHistory.UnlockStatus;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

public class TestUnlockHistoryActivity extends BaseActivity {

	private LinearLayout statusContainer;

	private void loadStatistics() {
		// Only these eight statuses get a line; rows with NOT_FOUND_DEVICE or FETCH_CMD_FAILED
		// count toward the total but are not listed.
		final UnlockStatus[] statuses = new UnlockStatus[] { UnlockStatus.SUCC, UnlockStatus.FAILED, UnlockStatus.CONNECT_FAILED,
				UnlockStatus.INIT_FAILED, UnlockStatus.SEND_FAILED, UnlockStatus.SEND_TIMEOUT, UnlockStatus.LOCKER_NO_RESPONSE, UnlockStatus.UNKNOWN };

		DbUtils db = TestSaveUnlockHistory.init();
		long totalCount = 0;
		try {
			// If reading fails, the total stays 0 and the screen stays empty.
			totalCount = db.findAll(TestSaveUnlockHistory.class).size();
		} catch (Exception e) {
		}
		if (totalCount > 0) {
			for (UnlockStatus status : statuses) {
				// Rows are matched by the stored label text, which is what toString returns.
				WhereBuilder whereBuilder = WhereBuilder.b().and("status", "==", status.toString());
				Selector selector = Selector.from(TestSaveUnlockHistory.class).where(whereBuilder);
				try {
					long count = db.count(selector);
					View logItemView = View.inflate(this, R.layout.activity_test_unlock_statistic_item, null);
					((TextView) logItemView.findViewById(R.id.unlock_status)).setText(status.toString());
					((TextView) logItemView.findViewById(R.id.count)).setText("" + count);
					((TextView) logItemView.findViewById(R.id.ratio)).setText(String.format("%.2f%%", count * 1.0f / totalCount * 100));
					statusContainer.addView(logItemView);
				} catch (DbException e) {
					e.printStackTrace();
					Toast.makeText(this, "统计失败: " + status.toString(), Toast.LENGTH_SHORT).show();
				}
			}
			View divivew = new View(this);
			divivew.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3));
			divivew.setBackgroundColor(getResources().getColor(R.color.dividor));
			statusContainer.addView(divivew);
			Cursor cursor;
			try {
				// Divides the sum of durations by the count of rows, both limited to the success
				// label, e.g. 900, 1100 and 1300 ms give 1100; the table name is written out as
				// the class's full name with underscores.
				cursor = db.execQuery("select sum(duration)/(select count(*) from cn_lorbevio_locker_test_TestSaveUnlockHistory where status=\"开锁成功\" ) from cn_lorbevio_locker_test_TestSaveUnlockHistory where status=\"开锁成功\"");
				cursor.moveToFirst();
				int averageTime = cursor.getInt(0);
				cursor.close();
				View logItemView = View.inflate(this, R.layout.activity_test_unlock_statistic_item, null);
				((TextView) logItemView.findViewById(R.id.unlock_status)).setText(String.format("平均开锁时间 %s毫秒", averageTime));
				statusContainer.addView(logItemView);
			} catch (Exception e) {
			}
			divivew = new View(this);
			divivew.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3));
			divivew.setBackgroundColor(getResources().getColor(R.color.dividor));
			statusContainer.addView(divivew);
			// One-second buckets of successful unlock durations; the last one is open-ended
			for (int i = 0; i < 6; i++) {
				int startTime = i * 1000;
				int endTime = i * 1000 + 1000;
				String timeHint = i + "至" + (i + 1) + "秒";
				// Ranges are half-open, e.g. i=2 counts durations from 2000 up to but not
				// including 3000; the last range starts at 5000 with a large fixed upper bound.
				if (i == 5) {
					endTime = 100000000;
					timeHint = i + "秒以上";
				}
				try {
					cursor = db.execQuery(String.format("select * from cn_lorbevio_locker_test_TestSaveUnlockHistory where status='开锁成功' and duration >= %d and duration < %d", startTime, endTime));
					cursor.moveToFirst();
					// The cursor's row count is the size of the range; as with the status lines,
					// its share is over all rows, not only successes.
					int count = cursor.getCount();
					cursor.close();
					View logItemView = View.inflate(this, R.layout.activity_test_unlock_statistic_item, null);
					((TextView) logItemView.findViewById(R.id.unlock_status)).setText(timeHint);
					((TextView) logItemView.findViewById(R.id.count)).setText("" + count);
					((TextView) logItemView.findViewById(R.id.ratio)).setText(String.format("%.2f%%", count * 1.0f / totalCount * 100));
					statusContainer.addView(logItemView);
				} catch (Exception e) {
				}
			}
		}
		// Closed even when nothing was shown; later calls to init open it again.
		TestSaveUnlockHistory.deinit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_unlock_statistic);
		statusContainer = (LinearLayout) findViewById(R.id.log_root);
		loadStatistics();
		ActivityUtils.adjustInsets(this, statusContainer);
		setTitle("开锁统计数据");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.add("clear");
		menuItem.setIcon(android.R.drawable.ic_menu_delete);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		// Home goes back; the only other item is the clear action, which asks for confirmation
		// first.
		if (item.getItemId() == android.R.id.home)
			onBackPressed();
		else {
			DialogBuilder logDialogBuilder = new DialogBuilder(this);
			logDialogBuilder.setContent("删除所有开门日志缓存。");
			logDialogBuilder.setPositiveText(R.string.confirm);
			logDialogBuilder.setNegativeText(R.string.cancel);
			logDialogBuilder.setPositiveCallback(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog dialog, DialogAction which) {
					try {
						// init reopens the database that loadStatistics closed.
						DbUtils db = TestSaveUnlockHistory.init();
						db.deleteAll(TestSaveUnlockHistory.class);
					} catch (DbException e) {
						e.printStackTrace();
					}
					// The displayed statistics are removed rather than recomputed, leaving an
					// empty screen.
					statusContainer.removeAllViews();
				}
			});
			logDialogBuilder.show();
		}
		return true;
	}
}
