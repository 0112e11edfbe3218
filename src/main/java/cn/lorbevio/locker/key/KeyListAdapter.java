/*
 * Lists KeyManager's owner and manager keys as plain text rows. Each row shows the lock's comment,
 * or the lock's name when the comment is empty.
 */
package cn.lorbevio.locker.key;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The keys the user may give on: the owner's and the managers' keys.
 */
class KeyListAdapter extends BaseAdapter {

    private final Context context;

    KeyListAdapter(Context context) {
        this.context = context;
    }

    /**
     * The list is filtered afresh on every call, so the count and the items follow KeyManager. For
     * example, keys owner, member, manager give two rows, and position 1 is the manager key.
     */
    private List<Key> keys() {
        List<Key> keys = new ArrayList<>();
        for (Key key : KeyManager.getInstance().getKeys()) {
            if (key.getType() == Key.TYPE_OWNER || key.getType() == Key.TYPE_MANAGER) {
                keys.add(key);
            }
        }
        return keys;
    }

    @Override
    public int getCount() {
        return keys().size();
    }

    @Override
    public Key getItem(int position) {
        return keys().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled TextView when one is passed in, and otherwise creates a new one.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        Key key = getItem(position);
        view.setPadding(32, 32, 32, 32);
        view.setText(TextUtils.isEmpty(key.getLockerComment()) ? key.getLockerName() : key.getLockerComment());
        return view;
    }
}
