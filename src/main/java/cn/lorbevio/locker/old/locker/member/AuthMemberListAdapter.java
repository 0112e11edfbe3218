/*
 * Shows authorised members as list rows, each with a display name and a phone number. It keeps its
 * own list: the constructor and addNodeList append the caller's elements, while resetNodeList
 * replaces them, and both list methods refresh the view. Two flags select the row layout and the
 * red-dot visibility, and they are read only when rows are built or bound.
 */
package cn.lorbevio.locker.old.locker.member;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.old.utils.LockerUtils;

import java.util.ArrayList;

public class AuthMemberListAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Holds references to the caller's beans, not the caller's list, so later adds or removals on
     * that list are not seen until it is passed in again.
     */
    private ArrayList<AuthMemberBean> mNodeList;
    private boolean isOutDate = false;
    private boolean isShowRedCircle = false;

    public AuthMemberListAdapter(Context context, ArrayList<AuthMemberBean> nodeList) {
        this.mContext = context;
        if (mNodeList == null) {
            mNodeList = new ArrayList<AuthMemberBean>();
        }
        if (nodeList != null && nodeList.size() > 0) {
            mNodeList.addAll(nodeList);
        }
    }

    /**
     * 重新添加一组数据，不会清除原有数据
     */
    public void addNodeList(ArrayList<AuthMemberBean> nodeList) {
        if (nodeList != null && nodeList.size() > 0) {
            mNodeList.addAll(nodeList);
        }
        notifyDataSetChanged();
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
        // Uses the position as the id, so ids shift after a reset or an append in the middle.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // The layout is chosen only when a row is first inflated, and recycled rows keep
            // theirs. Both layouts must contain the three ids looked up below.
            if (isOutDate) {
                convertView = View.inflate(mContext, R.layout.list_node_item_scan_current, null);
            } else {
                convertView = View.inflate(mContext, R.layout.friend_auth_item, null);
            }
            holder = new ViewHolder();
            holder.child_image = (ImageView) convertView.findViewById(R.id.child_image);
            holder.name = (TextView) convertView.findViewById(R.id.auth_member_name_tv);
            holder.number = (TextView) convertView.findViewById(R.id.auth_member_number_tv);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The background is set again on every bind, so recycled rows always get the selector.
        convertView.setBackgroundResource(R.drawable.item_selector);
        AuthMemberBean child_node = mNodeList.get(position);

        if (isShowRedCircle) {
            holder.child_image.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the dot's space, so the name and number stay
            // aligned either way.
            holder.child_image.setVisibility(View.INVISIBLE);
        }

        // The display name comes from the LockerUtils helper given the whole bean, not directly
        // from one field.
        holder.name.setText(LockerUtils.getNewBleAndF1sMemberRemarkName(child_node));
        holder.number.setText(child_node.getMobile());

        return convertView;
    }

    class ViewHolder {
        ImageView child_image;
        TextView name;
        TextView number;
    }

    /**
     * 添加数据到适配器（将会清除原适配器中的所有数据）
     */
    public void resetNodeList(ArrayList<AuthMemberBean> nodeList) {
        mNodeList.clear();
        if (nodeList != null && nodeList.size() > 0) {
            mNodeList.addAll(nodeList);
        }
        notifyDataSetChanged();
    }

    /**
     * 设置是否使用另一种item布局
     */
    public void setOutDate(boolean isOutDate) {
        // Neither setter calls notifyDataSetChanged, so a change shows only when rows are next
        // bound.
        this.isOutDate = isOutDate;
    }

    //是否显示红点
    public void setShowRedCircle(boolean isShowRedCircle) {
        this.isShowRedCircle = isShowRedCircle;
    }

}
