/*
 * Lists door entries, keeping the row order as key ids in a list and the DoorList objects in a map
 * by the same ids. addKeys appends new entries and refreshes existing ones in place without
 * duplicating rows. getView builds a fresh row for each position and shows the remark name, or the
 * door name when the remark is empty.
 */
package cn.lorbevio.locker.old.locker.member;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.old.bean.DoorList;

import java.util.ArrayList;
import java.util.HashMap;

public class LockerDoorListAdapter extends BaseAdapter {
    private HashMap<String, DoorList> mKeys = new HashMap<String, DoorList>();
    private ArrayList<String> mKeyIds = new ArrayList<String>();
    private Context context;

    public LockerDoorListAdapter(Context context) {
        this.context = context;
    }

    /**
     * 添加
     *
     * @param keys
     */
    public void addKeys(ArrayList<DoorList> keys) {
        if (keys == null) {
            return;
        }
        for (DoorList key : keys) {
            if (key != null) {
                String keyId = key.getKeyId();
                // No type is filtered out here: each new key id gets one row, and a repeated id
                // only replaces the stored object.
                if (!mKeys.containsKey(keyId)) {
                    mKeyIds.add(keyId);
                }
                mKeys.put(keyId, key);
            }
        }
    }

    @Override
    public int getCount() {
        return mKeyIds.size();
    }

    @Override
    public DoorList getItem(int arg0) {
        String keyId = mKeyIds.get(arg0);
        return mKeys.get(keyId);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DoorList doorList = getItem(position);
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.lock_member_item, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.name = (TextView) view.findViewById(R.id.key_name);
        holder.type = (TextView) view.findViewById(R.id.key_types);
        // The remark name is shown unless it is empty and a door name exists. E.g. remark "" with
        // door "Front" shows "Front", while remark "" with no door name shows the empty remark.
        holder.name.setText(TextUtils.isEmpty(doorList.getRemarkUserName()) && !TextUtils.isEmpty(doorList.getDoorName()) ? doorList.getDoorName() : doorList.getRemarkUserName());
        view.setTag(holder);
        return view;
    }

    class ViewHolder {
        TextView name, type;
    }

    /**
     * Drops the id from both the row order and the map, so a later addKeys with the same id adds
     * it back as the last row.
     */
    public void removeItem(String keyId) {
        mKeyIds.remove(keyId);
        mKeys.remove(keyId);
    }

    public void clear() {
        mKeyIds.clear();
        mKeys.clear();
    }
}
