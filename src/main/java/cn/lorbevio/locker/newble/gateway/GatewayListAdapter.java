/*
 * Backs a list view of gateway nodes with its own ArrayList. The caller's nodes are copied in, so
 * later changes to the caller's list show only after addNodeList or resetNodeList. Each row shows
 * the remark name, or the node number when the remark is empty, plus a signal icon.
 */
package cn.lorbevio.locker.newble.gateway;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.locker.manager.LockerManager;

import java.util.ArrayList;

/**
 * 描述：网关列表适配器
 **/
public class GatewayListAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<Node> mNodeList;

    /**
     * mNodeList is always null at this point, so a new list is created; a null or empty argument
     * gives an empty adapter.
     */
    public GatewayListAdapter(Context context, ArrayList<Node> nodes) {
        mContext = context;
        if (mNodeList == null) {
            mNodeList = new ArrayList<>();
        }

        if (nodes != null && nodes.size() > 0) {
            mNodeList.addAll(nodes);
        }
    }

    /**
     * Appends to the current rows, whereas resetNodeList replaces them; both notify the view even
     * when nothing was added.
     */
    public void addNodeList(ArrayList<Node> nodes) {
        if (nodes != null && nodes.size() > 0) {
            mNodeList.addAll(nodes);
        }

        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mNodeList.size();
    }

    @Override
    public Object getItem(int position) {
        return mNodeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow a node across appends or resets.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a new row is inflated and its views are cached once in a ViewHolder
        // tag, and reused rows fetch the holder back instead of looking the views up again.
        ViewHolder view = null;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.gateway_list_item, null);
            view = new ViewHolder();
            view.name = (TextView) convertView.findViewById(R.id.gateway_no);
            view.rssi = (ImageView) convertView.findViewById(R.id.gateway_rssi);
            convertView.setTag(view);
        } else {
            view = (ViewHolder) convertView.getTag();
        }

        convertView.setBackgroundResource(R.drawable.button_selector);
        Node node = mNodeList.get(position);
        view.name.setText(StringUtils.isEmpty(node.getRemark_name()) ? node.getNode_no() : node.getRemark_name());
        view.rssi.setImageResource(LockerManager.getRssiIcon(node.getComu_status(), node.getWifi_rssi()));
        return convertView;
    }

    class ViewHolder {
        TextView name;
        ImageView rssi;
    }

    /**
     * Replaces every row; a null or empty argument clears the list.
     */
    public void resetNodeList(ArrayList<Node> nodes) {
        mNodeList.clear();
        if (nodes != null && nodes.size() > 0) {
            mNodeList.addAll(nodes);
        }
        this.notifyDataSetChanged();
    }
}
