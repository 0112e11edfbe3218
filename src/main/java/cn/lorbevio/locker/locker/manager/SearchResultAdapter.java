/*
 * Shows the keys found by a lock search in a plain list, one text row per key with the text from
 * LockManager.getLockerName. The adapter keeps its own list: setKeys replaces the contents, and
 * clear empties them. Neither method calls notifyDataSetChanged, so the caller does that
 * afterwards to redraw the list.
 */
package cn.lorbevio.locker.locker.manager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lorbevio.locker.key.Key;

import java.util.ArrayList;
import java.util.List;

/**
 * The keys a lock search found, one lock name a row.
 */
public class SearchResultAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * The adapter's own list: setKeys copies into it, so later changes to the caller's list do not
     * reach the rows.
     */
    private List<Key> mKeys = new ArrayList<>();

    public SearchResultAdapter(Context context) {
        mContext = context;
    }

    public void setKeys(List<Key> keys) {
        mKeys.clear();
        // A null list leaves the adapter empty, the same as clear.
        if (keys != null) {
            mKeys.addAll(keys);
        }
    }

    public void clear() {
        mKeys.clear();
    }

    @Override
    public int getCount() {
        return mKeys.size();
    }

    @Override
    public Key getItem(int position) {
        return mKeys.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused as it is, and only its text is replaced.
            convertView = View.inflate(mContext, android.R.layout.simple_list_item_1, null);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(LockerManager.getLockerName(getItem(position)));
        return convertView;
    }
}
