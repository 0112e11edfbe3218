/*
 * Adapts password history items for a list, keyed by key id. addKeys merges items into mKeys while
 * mKeyIds keeps the order in which each id first arrived, and getItem maps a position to an id and
 * then to the stored item. getView builds a row showing the device model, a name, and either an
 * end time or the remaining hours and minutes. reset empties both collections without notifying
 * the list.
 */
package cn.lorbevio.locker.old.locker.password;

import cn.lorbevio.locker.first.locker.setting.PassWordHistoryItem;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lorbevio.base.AppContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import cn.lorbevio.locker.R;

/**
 * 密码列表
 * 
 * 
 */
public class LockerPasswdAdapter extends BaseAdapter {

	/**
	 * Maps each key id to the latest item received for it.
	 */
	private HashMap<String, PassWordHistoryItem> mKeys = new HashMap<String, PassWordHistoryItem>();

	/**
	 * Display order: each id appears once and the ids match the keys of mKeys, so getCount and
	 * getItem stay consistent.
	 */
	private ArrayList<String> mKeyIds = new ArrayList<String>();
	private Context context;

	public LockerPasswdAdapter(Context context) {
		this.context = context;
	}

	/**
	 * 添加钥匙,但是更新了数据
	 * 
	 * @param keys
	 */
	public void addKeys(final ArrayList<PassWordHistoryItem> keys) {
		// A null list only notifies; null items are skipped.
		if (keys != null) {
			for (PassWordHistoryItem mCommonKey : keys) {
				if (mCommonKey != null) {
					String key = mCommonKey.getKeyId();
					// A repeated id keeps its original position, and only its item is replaced by
					// the newer one.
					if (!mKeys.containsKey(key)) {
						mKeyIds.add(key);
					}
					mKeys.put(key, mCommonKey);
				}
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {

		return mKeyIds.size();
	}

	@Override
	public PassWordHistoryItem getItem(int position) {
		String keyId = mKeyIds.get(position);
		return mKeys.get(keyId);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {

		PassWordHistoryItem passWordHistoryItem = getItem(i);

		// A new row is inflated from the application context on every call; the passed view is not
		// reused.
		view = View.inflate(AppContext.getAppContext(), cn.lorbevio.locker.R.layout.locker_passwd_list_item,
				null);
		ViewHolder holder = new ViewHolder();

		holder.name = (TextView) view.findViewById(cn.lorbevio.locker.R.id.name);
		holder.phoneType = (TextView) view.findViewById(cn.lorbevio.locker.R.id.phone_type);
		holder.time = (TextView) view.findViewById(R.id.time);

		// 设备型号
		holder.phoneType.setText(passWordHistoryItem.getMobile());

		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm",
				Locale.CHINESE);
		// getValidTime is split as milliseconds: 5,400,000 gives hr 1 and min 30, because min
		// takes whole minutes modulo 60, so the row reads "剩余1小时30分钟".
		int hr = (int) (passWordHistoryItem.getValidTime() / 3600000);
		int min = (int) (passWordHistoryItem.getValidTime() / 60000 % 60);
		String tmp = "";

		// When getExpired() is 0 the end time is shown as MM-dd HH:mm and all three texts take the
		// control message color; otherwise the remaining time is shown in the default colors.
		if (passWordHistoryItem.getExpired() == 0) {
			tmp = dateFormat.format(passWordHistoryItem.getEndTime());
			holder.time.setText(tmp);// 结束时间

			holder.time.setTextColor(holder.time.getResources().getColor(
					cn.lorbevio.locker.R.color.color_locker_state_control_meg));
			holder.name.setTextColor(holder.name.getResources().getColor(
					cn.lorbevio.locker.R.color.color_locker_state_control_meg));
			holder.phoneType.setTextColor(holder.phoneType.getResources()
					.getColor(
							cn.lorbevio.locker.R.color.color_locker_state_control_meg));
		} else {
			tmp = "剩余" + hr + "小时" + min + "分钟";
			holder.time.setText(tmp);
		}

		// 设备名称
		if (TextUtils.isEmpty(passWordHistoryItem.getRemarkUserName())
				&& !TextUtils.isEmpty(passWordHistoryItem.getDoorName())) {
			// The door name is used only when the remark name is empty and the door name is not;
			// in every other case the remark name is shown, even if it is empty.
			holder.name.setText(passWordHistoryItem.getDoorName());
		} else {
			holder.name.setText(passWordHistoryItem.getRemarkUserName());
		}

		view.setTag(holder);

		return view;
	}

	/**
	 * 重置
	 */
	public void reset() {
		// Does not call notifyDataSetChanged, so the caller must refresh the list afterwards.
		mKeys.clear();
		mKeyIds.clear();
	}

	class ViewHolder {
		TextView name;
		TextView phoneType;// 设备型号
		TextView time;
	}

}
