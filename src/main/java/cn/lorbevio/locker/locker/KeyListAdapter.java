/*
 * Backs the key ListView by keeping two structures in step: a map from key id to the latest Key,
 * and an ordered id list that alone decides row positions, count and getItem. addKeys merges keys
 * into both structures and removeItem deletes from both. Neither one notifies the list, so callers
 * must call notifyDataSetChanged afterwards. getView binds each row: a display name with
 * fallbacks, a type label and icon, and a validity line based on the current clock.
 */
package cn.lorbevio.locker.locker;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.base.utils.ResourceUtils;
import cn.lorbevio.base.utils.ViewUtils;
import cn.lorbevio.locker.GoPlusApplication;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.key.Key;

import java.util.ArrayList;
import java.util.HashMap;

public class KeyListAdapter extends BaseAdapter {
	public static final String KEY_TYPES = "keyTypes";
	
	private int mKeyListSize;
	
	/**
	 * Latest Key for each id; re-adding an id replaces the stored Key, so its row shows the newer
	 * data without moving.
	 */
	private HashMap<String, Key> mKeys = new HashMap<String, Key>();



	/**
	 * Row order: position i shows the key whose id is mKeyIds.get(i), and ids are appended once in
	 * the order they are first seen.
	 */
	private ArrayList<String> mKeyIds = new ArrayList<String>();
	
	Context context;
	public KeyListAdapter(Context context) {
		this.context = context;
	}
	
	public void addKeys(ArrayList<Key> keyList){
		
		if(keyList != null){
			for (Key key : keyList) {
				if(key != null){
					String keyId = key.getKeyId();
					// owner keys are kept in the map but not listed
					if(!mKeys.containsKey(keyId) && key.getType() != Key.TYPE_OWNER ){
						mKeyIds.add(keyId);
					}
					// This put also runs for ids that are already listed, which refreshes their
					// data in place.
					mKeys.put(keyId, key);
				}
			}
		}
	}
	
	/**
	 * Removes by value from the id list and the map; an unknown or null id leaves both unchanged.
	 */
	public void removeItem(String keyId) {
		mKeyIds.remove(keyId);
		mKeys.remove(keyId);
	}
	
	@Override
	public int getCount() {
		return mKeyIds.size() ;
	}

	@Override
	public Key getItem(int position) {
		return mKeys.get(mKeyIds.get(position));
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift after any removal.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			convertView = View.inflate(GoPlusApplication.getApplication(),
					R.layout.fragment_key_list_item, null);
			 holder = new ViewHolder();
			holder.keyName = (TextView) convertView.findViewById(R.id.key_name);
			holder.keyTypes = (TextView) convertView.findViewById(R.id.key_list_type);
			holder.endValidTime = (TextView) convertView.findViewById(R.id.end_time);
			holder.keyTypeIcon = (ImageView) convertView.findViewById(R.id.key_type_list_icon);
			holder.listItemClik = (RelativeLayout) convertView.findViewById(R.id.key_list_item_rl);
			// The ripple helper may return a different view, so the tag is set on the returned
			// view so that recycled rows can find their holder.
			convertView = ViewUtils.applyRippleEffect(convertView, Color.argb(16, 0, 0, 0));
			convertView.setTag(holder);
			PlatformUtils.applyFonts(GoPlusApplication.getApplication(), convertView);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		final Key key = getItem(position);
		// Name fallback: remark name if non-empty, else locker name, else mobile.
		if (TextUtils.isEmpty(key.getRemarkUserName())) {
			if (TextUtils.isEmpty(key.getLockerName())) {
				holder.keyName.setText(key.getMobile());
			} else {
				holder.keyName.setText(key.getLockerName());
			}
		} else {
			holder.keyName.setText(key.getRemarkUserName());
		}

		// Normal is the default label; manager and owner replace it, and any other type keeps it
		// with the normal icon.
		String keyType =  ResourceUtils.getString(R.string.key_type_normal) ;
		int type = key.getType();
		if(type == Key.TYPE_OWNER){
			keyType =  ResourceUtils.getString(R.string.key_home_owner);
			holder.keyTypeIcon.setImageResource(R.drawable.locker_owner);
		}else if(type == Key.TYPE_MANAGER){
			keyType =  ResourceUtils.getString(R.string.key_type_manager);
			holder.keyTypeIcon.setImageResource(R.drawable.locker_manager);
		}else{
			holder.keyTypeIcon.setImageResource(R.drawable.locker_normal);
		}
		// Example: a start time after now shows key_no, an end time at or before now shows
		// key_no_lose, and otherwise the row shows the days left from getLeftTime.
		long times = System.currentTimeMillis();
		if(key.getStartTime() > times){
			holder.endValidTime.setText(R.string.key_no);
		}else if(key.getEndTime() <= times){
			holder.endValidTime.setText(R.string.key_no_lose);
		}else{
			holder.endValidTime.setText( ResourceUtils.getString(R.string.key_left_day_without_bracket, key.getLeftTime()));
		}
		holder.keyTypes.setText(keyType);
		return convertView;
	}
	
	class ViewHolder{
		TextView keyName;
		TextView keyType;
		TextView keyTypes;
		TextView endValidTime;
		ImageView keyTypeIcon;
		RelativeLayout listItemClik;
	}
	
}
