/*
 * Adapts a list of OrgBean to the framework's one-line list row, showing each organisation's name.
 */
package cn.lorbevio.locker.newble.gateway;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The organisations of the hand-over form's popup, by name.
 */
public class OrgListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Never null: resetList swaps a null list for an empty one, so getCount returns 0 instead of
     * failing.
     */
    private List<OrgBean> orgList = new ArrayList<OrgBean>();

    public OrgListAdapter(Context context, List<OrgBean> orgList) {
        this.context = context;
        resetList(orgList);
    }

    public void resetList(List<OrgBean> list) {
        // Keeps the caller's list by reference and does not call notifyDataSetChanged, so a list
        // already on screen redraws only when the caller notifies it.
        orgList = list == null ? new ArrayList<OrgBean>() : list;
    }

    @Override
    public int getCount() {
        return orgList.size();
    }

    @Override
    public Object getItem(int position) {
        return orgList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A reused row keeps its text1 view; only the text is replaced.
            convertView = View.inflate(context, android.R.layout.simple_list_item_1, null);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(orgList.get(position).getName());
        return convertView;
    }
}
