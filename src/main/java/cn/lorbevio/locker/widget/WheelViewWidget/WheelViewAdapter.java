package cn.lorbevio.locker.widget.WheelViewWidget;

import android.view.View;
import android.view.ViewGroup;

/**
 * The items a {@link WheelView} shows: how many there are and the view of each.
 */
public interface WheelViewAdapter {

    int getItemsCount();

    View getItem(int index, View convertView, ViewGroup parent);
}
