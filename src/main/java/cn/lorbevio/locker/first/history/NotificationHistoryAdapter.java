/*
 * Builds a pinned-section list from batches of notification history records, with one header row
 * for each calendar day followed by that day's records. addHistory sorts each batch newest first
 * and groups it by day. It then appends each SectionItem and its NotificationItem rows to mItems,
 * stamping every row with its list index and section index. mSectionItems holds the headers alone.
 * getView, the SectionIndexer methods and the pinning callback all read these two lists, and reset
 * empties them. Each batch is appended after the rows already present rather than merged into
 * them.
 */
package cn.lorbevio.locker.first.history;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.locker.GoPlusApplication;
import cn.lorbevio.locker.R;

import com.handmark.pulltorefresh.library.PinnedSectionListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class NotificationHistoryAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter, SectionIndexer {
	/**
	 * Produces the grouping key and header text in the default time zone, so the day a timestamp
	 * falls on depends on the device's zone.
	 */
	static DateFormat df = new SimpleDateFormat("yyyy-MM-dd"); 
	/**
	 * Formats the time of day shown on each record row, down to the second.
	 */
	static DateFormat tf = new SimpleDateFormat("HH:mm:ss");
	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, so entry 0 is the Sunday name.
	 */
	static String[] weekDays = {
		"星期日", 
	    "星期一",
	    "星期二",
	    "星期三",
	    "星期四",
	    "星期五",
	    "星期六"
	};
	
	@Override
	public int getItemViewType(int position) {
		// Returns Item.ITEM (0) or Item.SECTION (1). Both are below getViewTypeCount, which the
		// list needs in order to recycle views by type.
		return getItem(position).type;
	}
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	/**
	 * Holds all rows in display order, with each header directly followed by its records.
	 */
	private ArrayList<Item> mItems = new ArrayList<Item>();
	/**
	 * Holds only the headers; a header's index here equals its sectionPosition.
	 */
	private ArrayList<Item> mSectionItems = new ArrayList<Item>();
	@Override
	public boolean isEnabled(int position) {
		// No row responds to taps.
		return false;
	}
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	@Override
	public int getCount() {
		return mItems.size();
	}
	@Override
	public Item getItem(int position) {
		return mItems.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item item = getItem(position);
		// The list only passes back a recycled view of this position's own type, so the layout
		// inflated here matches what is bound below.
		if(convertView == null){
			if(item instanceof NotificationItem){
				convertView = View.inflate(GoPlusApplication.getApplication(), R.layout.activity_first_notification_history_item, null);
			}else {
				convertView = View.inflate(GoPlusApplication.getApplication(), R.layout.activity_first_notification_history_section_item, null);
			}
			PlatformUtils.applyFonts(GoPlusApplication.getApplication(), convertView);
		}
		if(item instanceof NotificationItem){
			TextView type = (TextView)convertView.findViewById(R.id.type);
			type.setText(((NotificationItem)item).item.type);
			
			TextView content = (TextView)convertView.findViewById(R.id.content);
			content.setText(((NotificationItem)item).item.content);
			
			TextView time = (TextView)convertView.findViewById(R.id.time);
			// The Long time is unboxed here, so a record with a null time fails at this point.
			time.setText(tf.format(new Date(((NotificationItem)item).item.time)));
		}else {
			TextView date = (TextView)convertView.findViewById(R.id.date);
			date.setText(((SectionItem)item).key);
			
			TextView week = (TextView)convertView.findViewById(R.id.week);
			week.setText(((SectionItem)item).week);
			
			LinearLayout area = (LinearLayout)convertView.findViewById(R.id.date_area);
		}
		
		return convertView;
	}
	@Override
	public Item[] getSections() {
		return mSectionItems.toArray(new Item[0]);
	}
	@Override
	public int getPositionForSection(int sectionIndex) {
		// An index past the end is clamped to the last header.
		if(sectionIndex >= mSectionItems.size()){
			sectionIndex = mSectionItems.size() - 1;
		}
		// For example, with headers at list positions 0 and 3, section 1 yields 3.
		return mSectionItems.get(sectionIndex).listPosition;
	}
	@Override
	public int getSectionForPosition(int position) {
		if(position >= getCount()){
			// A position past the end is clamped to the last row.
			position = getCount() - 1;
		}
		Item item = getItem(position);
		// Headers and records both carry their section index, so a header row returns its own
		// section.
		return item.sectionPosition;
	}

	/**
	 * Drops all rows and notifies the list.
	 */
	public void reset(){
		mItems.clear();
		mSectionItems.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Only the given batch is sorted. The two counters start from the current list sizes, so new
	 * rows continue the numbering after the existing ones.
	 */
	public void addHistory(ArrayList<NotificationHistoryItem> historyItems){
		if(historyItems == null){
			return;
		}
		Object[] hItems = historyItems.toArray();
		// Newest first
		Arrays.sort(hItems, new Comparator<Object>(){
			@Override
			public int compare(Object lhs, Object rhs) {
				if(lhs == null || rhs == null){
					return 0;
				}
				// Comparing rhs to lhs sorts by descending time, so each day's first record seen
				// is its newest and days come out newest first.
				return ((NotificationHistoryItem)rhs).time.compareTo(((NotificationHistoryItem)lhs).time);
			}
		});
		ArrayList<SectionItem> sectionItems = new ArrayList<SectionItem>();
		// Maps a day key to its records in sorted order, while sectionItems keeps the days in
		// first-seen order, which the HashMap alone would not give.
		HashMap<String, ArrayList<NotificationHistoryItem>> mHistoryItemsMap = new HashMap<String, ArrayList<NotificationHistoryItem>>(); 
		for(Object item: hItems){
			NotificationHistoryItem hItem = (NotificationHistoryItem)item;
			String key = df.format(new Date(hItem.time));
			ArrayList<NotificationHistoryItem> sectionHistoryItems = mHistoryItemsMap.get(key);
			if(sectionHistoryItems == null){
				sectionHistoryItems = new ArrayList<NotificationHistoryItem>();
				mHistoryItemsMap.put(key, sectionHistoryItems);
				// The header takes its time from the day's newest record.
				sectionItems.add(new SectionItem(hItem.time));
			}
			sectionHistoryItems.add(hItem);
		}
		// Example: records t3 > t2 on day X and t1 on day Y, added to an empty adapter, give
		// header X (0,0), t3 (1,0), t2 (2,0), header Y (3,1) and t1 (4,1) as (list, section).
		int listPosition = mItems.size();
		int sectionPosition = mSectionItems.size();
		for(SectionItem sectionItem: sectionItems){
			sectionItem.sectionPosition = sectionPosition;
			sectionItem.listPosition = listPosition++;
			mSectionItems.add(sectionItem);
			mItems.add(sectionItem);
			for(NotificationHistoryItem item: mHistoryItemsMap.get(sectionItem.key)){
				NotificationItem h = new NotificationItem();
				h.item = item;
				h.sectionPosition = sectionPosition;
				h.listPosition = listPosition++;
				mItems.add(h);
			}
			sectionPosition++;
		}
		notifyDataSetChanged();
	}
	
	/**
	 * type is fixed at construction, and both positions are filled in by addHistory.
	 */
	static class Item{
		static final int ITEM = 0;
		static final int SECTION = 1;
		final int type;
		int sectionPosition;
		int listPosition;
		
		Item(int type){
			this.type = type;
		}
	}
	
	static class SectionItem extends Item{
		long time;
		String key;
		String week;
		
		SectionItem(long time){
			super(SECTION);
			this.time = time;
			
			Calendar c = Calendar.getInstance();
			Date date = new Date(this.time);
			c.setTime(date);
			key = df.format(date);
			// DAY_OF_WEEK runs from 1 to 7, so w is 0 to 6.
			int w = c.get(Calendar.DAY_OF_WEEK) - 1;
			week = weekDays[w % 7];
		}
	}
	
	static class NotificationItem extends Item{
		NotificationHistoryItem item;
		
		NotificationItem(){
			super(ITEM);
		}
	}
	@Override
	public boolean isItemViewTypePinned(int viewType) {
		// Only headers (type 1) stay pinned to the top while scrolling.
		return viewType == 1;
	}
}
