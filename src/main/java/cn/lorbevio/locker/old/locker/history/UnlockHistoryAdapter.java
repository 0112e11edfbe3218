/*
 * Turns a flat list of unlock records into a day-grouped list for a pinned-section ListView. Each
 * day gives one header row, which the list pins, followed by that day's records, newest first.
 * addHistory appends a page and rebuilds every row from all records held so far, giving each row
 * the list and section positions that the SectionIndexer methods read. getView picks one of two
 * layouts by row kind, and reset drops all records before a new query.
 */
package cn.lorbevio.locker.old.locker.history;

import cn.lorbevio.locker.first.history.UnlockHistoryItem;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.lorbevio.base.AppContext;

import com.handmark.pulltorefresh.library.PinnedSectionListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import cn.lorbevio.locker.R;

public class UnlockHistoryAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter, SectionIndexer {

	/**
	 * All records received since the last reset; mItems and mSectionItems are rebuilt from it.
	 */
	private ArrayList<UnlockHistoryItem> mHistoryItems = new ArrayList<UnlockHistoryItem>();
	/**
	 * Rows as shown, with header items and record items interleaved.
	 */
	private ArrayList<Item> mItems = new ArrayList<Item>();
	private ArrayList<Item> mSectionItems = new ArrayList<Item>();
	
	/**
	 * Shared formatters: df gives the day key used for grouping and for the header text, and tf
	 * gives the hour and minute on each record row.
	 */
	static DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
	static DateFormat tf = new SimpleDateFormat("HH:mm", Locale.CHINESE);
	
	/**
	 * Rebuilds everything rather than appending, so rows stay sorted across pages. Example:
	 * records at 09:00 and 18:00 on one day and at 12:00 the day before give rows [later day's
	 * header (list 0, section 0), 18:00 (1), 09:00 (2), earlier day's header (3, section 1), 12:00
	 * (4)].
	 */
	public synchronized void addHistory(ArrayList<UnlockHistoryItem> items) {
		if(items == null) {
			return;
		}
        mHistoryItems.addAll(items);
        //重新排序
        mItems.clear();
        mSectionItems.clear();
        Object[] contentList = mHistoryItems.toArray();
        // Compares rhs against lhs, so records sort by time descending and the newest comes first.
        Arrays.sort(contentList, new Comparator<Object>() {

            @Override
            public int compare(Object lhs, Object rhs) {
                if (lhs == null || rhs == null) {
                    return 0;
                }
                return ((UnlockHistoryItem) rhs).time.compareTo(((UnlockHistoryItem) lhs).time);
            }

        });
        
        ArrayList<SectionItem> sectionList = new ArrayList<SectionItem>();
        // The map only finds a day's bucket. Header order comes from sectionList, which follows
        // the sorted order, so days also run newest first.
        HashMap<String, ArrayList<UnlockHistoryItem>> itemMaps = new HashMap<String, ArrayList<UnlockHistoryItem>>();
        ArrayList<UnlockHistoryItem> subItems = null;
		for (Object obj : contentList) {
			UnlockHistoryItem item = (UnlockHistoryItem) obj;
            String c = df.format(new Date(item.time));
            subItems = itemMaps.get(c);
            if (subItems == null) {
            	subItems = new ArrayList<UnlockHistoryItem>();
                itemMaps.put(c, subItems);
                sectionList.add(new SectionItem(item.time));
			}
            subItems.add(item);
		}
		
		// Both lists were just cleared, so the positions here start at 0.
		int oldListPosition = mItems.size();
		int oldSectionPosition = mSectionItems.size();
		int curSectionPosition = oldSectionPosition;
		int curListPosition = oldListPosition;
		for (SectionItem titem : sectionList) {
			titem.sectionPosition = curSectionPosition;
			titem.listPosition = curListPosition++;
			mSectionItems.add(titem);
			mItems.add(titem);
			subItems = itemMaps.get(titem.key);
			for (UnlockHistoryItem item : subItems) {
				HistoryItem history = new HistoryItem();
				history.item = item;
				history.sectionPosition = curSectionPosition;
				history.listPosition = curListPosition++;
				// Marks the final record of each day, so getView hides its under-line.
				if(subItems.indexOf(item)==(subItems.size()-1))
				{
					history.item.setLastItem(true);
				}
				else
				{
					history.item.setLastItem(false);
				}
				mItems.add(history);
			}

			curSectionPosition++;
		}
		
		notifyDataSetChanged();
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
	public int getItemViewType(int position) {
		// Returns Item.ITEM (0) or Item.SECTION (1), matching getViewTypeCount of 2, so a recycled
		// view always has the layout of its kind.
		return getItem(position).type;
	}
	
	@Override
	public int getPositionForSection(int sectionIndex) {
		// Section indexes past the end are clamped to the last section.
		if (sectionIndex >= mSectionItems.size()) {
			sectionIndex = mSectionItems.size() - 1;
		}
		return mSectionItems.get(sectionIndex).listPosition;
	}
	
	@Override
	public int getSectionForPosition(int position) {
		if (position >= getCount()) {
			position = getCount() - 1;
		}
		return getItem(position).sectionPosition;
	}
	
	@Override
	public Item[] getSections() {
		return mSectionItems.toArray(new Item[0]);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item item = getItem(position);
	    // A recycled view is reused as it is. ListView recycles only within one view type, so it
	    // already has the right layout.
	    if (convertView == null) {
            if (item instanceof HistoryItem) {
                convertView = View.inflate(AppContext.getAppContext(), R.layout.activity_first_unlock_history_item, null);
            } else {
                convertView = View.inflate(AppContext.getAppContext(), R.layout.activity_first_unlock_history_section_item, null);
            }
        }
	    
        if (item instanceof HistoryItem) {
            TextView user = (TextView) convertView.findViewById(R.id.user);
            HistoryItem hItem = ((HistoryItem) item);
            user.setText(hItem.item.user);
            TextView type = (TextView) convertView.findViewById(R.id.type);
            type.setText(hItem.item.type);
            TextView time = (TextView) convertView.findViewById(R.id.time);
            time.setText(tf.format(new Date(hItem.item.time)));
            View line = convertView.findViewById(R.id.under_line);
            line.setVisibility(hItem.item.isLastItem() ? View.GONE : View.VISIBLE);
        } else {
            TextView date = (TextView) convertView.findViewById(R.id.date);
            SectionItem sItem = ((SectionItem) item);
            date.setText(sItem.key);
            TextView week = (TextView) convertView.findViewById(R.id.week);
            week.setText(sItem.week);
        }

        return convertView;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// No row is clickable.
		return false;
	}
	
	@Override
	public boolean isItemViewTypePinned(int viewType) {
	    // Only header rows, of type SECTION, are pinned.
	    return viewType == 1;
	}
	
	public void reset(){
		mHistoryItems.clear();
		mItems.clear();
        mSectionItems.clear();
        notifyDataSetChanged();
	}
	
	static class Item {
        static final int ITEM = 0;
        static final int SECTION = 1;

        final int type;	
        int sectionPosition;
        int listPosition;

        Item(int viewType) {
            type = viewType;
        }

    }
	
	 static class SectionItem extends Item {
	        
	        String key;
	        long time;
	        String week;
	        
	        SectionItem(long time) {
	            super(SECTION);
	            this.time = time;
	            Calendar calendar = Calendar.getInstance();
	            Date date = new Date(this.time);
	            calendar.setTime(date);
	            key = df.format(date);
	            // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes weekDays, which
	            // starts with Sunday. For example, Wednesday is 4, which gives index 3.
	            int w = calendar.get(Calendar.DAY_OF_WEEK) - 1;
	            week = weekDays[w % 7];
	        }
	        
	    }
	 
	 private static String[] weekDays = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
	 
     static class HistoryItem extends Item {
         UnlockHistoryItem item;

         HistoryItem() {
             super(ITEM);
         }

     }
}
