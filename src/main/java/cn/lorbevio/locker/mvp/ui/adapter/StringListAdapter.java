/*
 * Feeds a list of strings to an AdapterView, one adapter_item_scan row per string, with a distinct
 * background on the first row.
 */
package cn.lorbevio.locker.mvp.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lorbevio.locker.R;

import java.util.List;

public class StringListAdapter extends BaseAdapter {
    private Context context;
    private List<String> items;

    public StringListAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is ignored, so no recycled row
        // carries over an old background or label.
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_item_scan, parent, false);
        // Only position 0 gets the left-line selector; every other row uses the normal one.
        view.setBackgroundResource(position == 0 ? R.drawable.selector_popup_item_left_line : R.drawable.selector_popup_item_normal);
        TextView labelTextView = (TextView) view.findViewById(R.id.tv_label);
        labelTextView.setText(items.get(position));
        return view;
    }
}
