/*
 * Backs a list view of door entries, one row per distinct key id, each labelled with a display
 * name. addKeys fills a map from key id to the latest DoorList and an id list that fixes row
 * order. removeItem and clear change both structures together, and getCount, getItem and getView
 * read rows through the list. Each getView call inflates and prepares a new row view.
 */
package cn.lorbevio.locker.first.member;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.base.utils.ViewUtils;
import cn.lorbevio.locker.GoPlusApplication;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.key.DoorList;

import java.util.ArrayList;
import java.util.HashMap;

public class LockerDoorListAdapter extends BaseAdapter {

    Context context;
    private HashMap<String, DoorList> mKeys = new HashMap<>();
    private ArrayList<String> mKeyIds = new ArrayList<>();



    public LockerDoorListAdapter(Context context) {
        this.context = context;

    }


    /**
     * Null lists and null entries are skipped. A repeated id replaces the stored door but keeps
     * its existing row.
     */
    public void addKeys(ArrayList<DoorList> keys) {
        if (keys != null) {
            for (DoorList key : keys) {
                if (key != null) {
                    String keyId = key.getKeyId();
                    if (!mKeys.containsKey(keyId)) {
                        mKeyIds.add(keyId);
                    }
                    mKeys.put(keyId, key);
                }
            }
        }
    }


    /**
     * 根据id删除key
     *
     * @param keyId
     */
    public void removeItem(String keyId) {
        mKeyIds.remove(keyId);
        mKeys.remove(keyId);

    }

    /**
     * Empties the list before a reload, both collections together.
     */
    public void clear() {
        mKeyIds.clear();
        mKeys.clear();
    }

    @Override
    public int getCount() {
        return mKeyIds.size();
    }

    @Override
    public DoorList getItem(int position) {
        // Throws for positions outside 0 to getCount() minus one.
        return mKeys.get(mKeyIds.get(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DoorList key = getItem(position);

        // convertView is not reused here; every call builds, wraps and styles a fresh row.
        View view = View.inflate(GoPlusApplication.getApplication(), R.layout.locker_memeber_list_item, null);
        LockerDoorListAdapter.ViewHolder holder = new LockerDoorListAdapter.ViewHolder();
        holder.name = (TextView) view.findViewById(R.id.manager_name);
        holder.type = (TextView) view.findViewById(R.id.type);

        // The remark name is used when it is non-empty, otherwise the door name. When both are
        // empty, the name view is set to the empty remark value.
        if (TextUtils.isEmpty(key.getRemarkUserName())) {
            if (TextUtils.isEmpty(key.getDoorName())) {
                holder.name.setText(key.getRemarkUserName());
            } else {
                holder.name.setText(key.getDoorName());
            }
        } else {
            holder.name.setText(key.getRemarkUserName());
        }

        // The wrapped view from applyRippleEffect replaces view, so the tag and fonts go on the
        // view that is returned.
        view = ViewUtils.applyRippleEffect(view, Color.argb(16, 0, 0, 0));

        view.setTag(holder);
        PlatformUtils.applyFonts(GoPlusApplication.getApplication(), view);

        return view;
    }

    class ViewHolder {
        TextView name;
        TextView type;
    }

}
