/*
 * Binds the activity's scannedLockers list to a ListView. Each row shows a lock number and an
 * install label, and the label's text and colour come from the installedStatus map.
 */
package cn.lorbevio.locker.first.locker.install;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lorbevio.base.utils.ResourceUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.ble.BleDevice;

/**
 * The scanned locks the server has answered for; installed ones are greyed out.
 */
class LockerListAdapter extends BaseAdapter {
    private final InstallLockerActivity activity;

    LockerListAdapter(InstallLockerActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns null for positions outside the list, so callers such as the click handler can stop
     * there instead of throwing.
     */
    BleDevice getLockerAt(int position) {
        if (position >= 0 && position < getCount()) {
            return activity.scannedLockers.get(position);
        }
        return null;
    }

    @Override
    public int getCount() {
        return activity.scannedLockers.size();
    }

    @Override
    public Object getItem(int position) {
        return getLockerAt(position);
    }

    @Override
    public long getItemId(int position) {
        // The row's position is used as its id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and only a null convertView inflates a new layout; both text
        // views are rewritten below for every bound lock.
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.scan_locker_list_item, null);
        }
        TextView lockerNo = (TextView) convertView.findViewById(R.id.locker_no);
        TextView installed = (TextView) convertView.findViewById(R.id.installed_status);
        BleDevice locker = getLockerAt(position);
        if (locker != null) {
            lockerNo.setText(locker.getLockNo());
            int color;
            // A lock missing from installedStatus is shown as addable in black, the same as an
            // explicit false.
            if (Boolean.TRUE.equals(activity.installedStatus.get(locker.getLockNo()))) {
                installed.setText("已安装");
                color = ResourceUtils.getColor(R.color.hint_text_grey);
            } else {
                installed.setText("添加");
                color = ResourceUtils.getColor(R.color.common_text_black);
            }
            installed.setTextColor(color);
            lockerNo.setTextColor(color);
        }
        return convertView;
    }
}
