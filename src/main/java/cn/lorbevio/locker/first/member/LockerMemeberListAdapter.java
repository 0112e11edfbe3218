/*
 * Backs a list view of member keys, each row showing a display name. Keys arrive in batches
 * through addKeys. They are held in a map from key id to the latest Key and in a list of ids that
 * fixes row order and count, and the two must stay in step. removeItem and clear change both
 * together. getCount, getItem and getView read rows only through the id list, so keys kept in the
 * map without a listed id get no row. Rows reuse recycled views through a holder kept in the view
 * tag.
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
import cn.lorbevio.locker.key.Key;

import java.util.ArrayList;
import java.util.HashMap;

public class LockerMemeberListAdapter extends BaseAdapter {

    Context context;
    /**
     * Latest Key for each id, including ids that have no row.
     */
    private HashMap<String, Key> mKeys = new HashMap<>();
    /**
     * Row order: position n shows the key whose id sits at index n, and each id is listed at most
     * once.
     */
    private ArrayList<String> mKeyIds = new ArrayList<>();
    private int mKeyListSize;
    public static final String KEY_TYPES = "keyTypes";
    public LockerMemeberListAdapter(Context context) {
        this.context = context;

    }


    /**
     * Null lists and null entries are skipped. A repeated key id replaces the stored key but keeps
     * its row position. An id first seen with type 1 stays hidden until clear(), even if it later
     * arrives with another type.
     */
    public void addKeys(ArrayList<Key> keys) {
        if (keys != null) {
            for (Key key : keys) {
                if (key != null) {
                    String keyId = key.getKeyId();
                    if (!mKeys.containsKey(keyId)) {
                        // keys of type 1 are stored but not listed
                        if (key.getType() != 1) {
                            mKeyIds.add(keyId);

                        }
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
        // Removing a hidden id also drops it from the map, so a later addKeys call treats it as
        // new and lists it if its type is not 1.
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
    public Key getItem(int position) {
        // Positions outside 0 to getCount() minus one throw from the list lookup.
        return mKeys.get(mKeyIds.get(position));
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so it does not stay with a key when a removal shifts later
        // rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(GoPlusApplication.getApplication(), R.layout.locker_memeber_list_item, null);
            holder = new ViewHolder();
            holder.keyName = (TextView) convertView.findViewById(R.id.manager_name);
            holder.keyTypes = (TextView) convertView.findViewById(R.id.key_list_type);
            convertView = ViewUtils.applyRippleEffect(convertView, Color.argb(16, 0, 0, 0));
            // The tag is set on the view returned by applyRippleEffect, because that view comes
            // back later as convertView.
            convertView.setTag(holder);
            PlatformUtils.applyFonts(GoPlusApplication.getApplication(), convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Key key = getItem(position);
        // The name falls back from remark name to locker name to mobile. For example, with no
        // remark name and no locker name, the mobile is shown.
        if (TextUtils.isEmpty(key.getRemarkUserName())) {
            if (TextUtils.isEmpty(key.getLockerName())) {
                holder.keyName.setText(key.getMobile());
            } else {
                holder.keyName.setText(key.getLockerName());
            }
        } else {
            holder.keyName.setText(key.getRemarkUserName());
        }

        return convertView;
    }

    class ViewHolder {
        TextView keyName;
        TextView keyTypes;
    }

}
