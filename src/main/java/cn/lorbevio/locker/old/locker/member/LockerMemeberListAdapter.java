/*
 * Backs a lock's member list, keeping the row order as key ids in a list and the Key objects in a
 * map by the same ids. Each addKeys call replaces the whole contents, so only the latest load is
 * shown. getItem maps a position through the id list to its Key, and getView shows that key's
 * remark name.
 */
package cn.lorbevio.locker.old.locker.member;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.old.utils.LockerUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class LockerMemeberListAdapter extends BaseAdapter {
    public static final String KEY_TYPES = "keyTypes";

    private HashMap<String, Key> mKeys = new HashMap<String, Key>();
    private ArrayList<String> mKeyIds = new ArrayList<String>();
    private Context context;

    public LockerMemeberListAdapter(Context context) {
        this.context = context;
    }

    /**
     * 添加
     *
     * @param keys
     */
    public void addKeys(ArrayList<Key> keys) {
        if (keys == null) {
            return;
        }
        // Both collections are emptied first, so calling addKeys again replaces the list instead
        // of appending to it; a null list returns before this and keeps the current rows.
        if (mKeys != null) {
            mKeys.clear();
        }
        if (mKeyIds != null) {
            mKeyIds.clear();
        }
        for (Key key : keys) {
            if (key != null) {
                String keyId = key.getKeyId();
                // Keys of type 1 are kept in the map but get no row. Within one call, a repeated
                // id keeps its first row while the later Key replaces the data. E.g. A(type 1),
                // B(type 2), then B again gives one row, showing the second B.
                if (!mKeys.containsKey(keyId) && key.getType() != 1) {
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
    public Key getItem(int arg0) {
        String keyId = mKeyIds.get(arg0);
        return mKeys.get(keyId);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            // Rows are inflated with the application context and reused through the ViewHolder
            // tag, and only the name text is filled.
            convertView = View.inflate(AppContext.getContext(), R.layout.lock_member_item, null);
            holder = new ViewHolder();
            holder.keyName = (TextView) convertView.findViewById(R.id.key_name);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Key key = getItem(position);
        String keyName = LockerUtils.getF1MemberRemarkName(key);
        holder.keyName.setText(keyName);
        return convertView;
    }

    class ViewHolder {
        TextView keyName;
        TextView keyTypes;
    }


    /**
     * 删除单个item
     *
     * @param keyId
     */
    public void removeItem(String keyId) {
        // Drops the id from both the row order and the map; the next addKeys clears both
        // collections anyway.
        mKeyIds.remove(keyId);
        mKeys.remove(keyId);
    }

}
