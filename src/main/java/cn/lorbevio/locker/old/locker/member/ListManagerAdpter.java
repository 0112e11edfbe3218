/*
 * Backs a list of member keys, keeping the row order as key ids in a list and the Key objects in a
 * map under the same ids. addKeys appends new ids and refreshes keys that are already stored, so
 * loading again does not duplicate rows. getItem maps a row position to its id and then to its
 * Key, and getView shows that key's remark name.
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

public class ListManagerAdpter extends BaseAdapter {
    private HashMap<String, Key> mKeys = new HashMap<String, Key>();
    private ArrayList<String> mKeyIds = new ArrayList<String>();
    private Context context;

    public ListManagerAdpter(Context context) {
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
        for (Key key : keys) {
            if (key != null) {
                String keyId = key.getKeyId();
                // A key of type 3 goes into the map but gets no row, and an id already in the map
                // keeps its row position while only its Key is replaced. E.g. loading A(type 1),
                // B(type 3), then A again gives one row, A, showing the second A's data.
                if (!mKeys.containsKey(keyId) && key.getType() != 3) {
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
            // Rows are inflated once with the application context and reused through the holder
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
        // Both collections must drop the id, because an id left in the map would make addKeys
        // treat it as present and never give it a row again.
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

}
