package cn.lorbevio.locker.newble.manager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.R;

import java.util.ArrayList;

public class AuthMemberListAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<AuthMemberBean> mNodeList;
    private boolean isOutDate = false;
    private boolean isShowRedCircle = false;

    /**
     * Copies the given beans into a fresh internal list, so later changes to the caller's list are
     * not seen here. A null or empty list gives an empty adapter.
     */
    public AuthMemberListAdapter(Context context, ArrayList<AuthMemberBean> nodeList) {
        mContext = context;
        if (mNodeList == null) {
            mNodeList = new ArrayList<AuthMemberBean>();
        }
        if (nodeList != null && nodeList.size() > 0) {
            mNodeList.addAll(nodeList);
        }
    }

    public void addNodeList(ArrayList<AuthMemberBean> nodeList){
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
        // The position doubles as the id, so an id can point to a different member after
        // addNodeList or resetNodeList.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // isOutDate is read only here, when a new row is inflated. Recycled rows keep whichever
        // layout they were built with, so set the flag before the list is first drawn.
        if (convertView == null) {
            if(isOutDate){
                convertView = View.inflate(mContext,R.layout.authmeber_outdate_list_item,null);
            }else{
                convertView = View.inflate(mContext, R.layout.authmeber_list_item, null);
            }
            holder = new ViewHolder(this);
            holder.child_image = (ImageView) convertView.findViewById(R.id.auth_image);
            holder.name = (TextView) convertView.findViewById(R.id.auth_name);
            holder.number = (TextView) convertView.findViewById(R.id.auth_number);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        AuthMemberBean myNodeListBean = mNodeList.get(position);
        if(isShowRedCircle){
            holder.child_image.setVisibility(View.VISIBLE);
        }else{
            holder.child_image.setVisibility(View.INVISIBLE);
        }
        // For example, an empty or null remark name with a name of "A" shows "A", while a remark
        // name of "B" shows "B" whatever the name is.
        String name = StringUtils.isEmpty(myNodeListBean.getRemark_user_name()) ? myNodeListBean.getName() : myNodeListBean.getRemark_user_name();
        holder.name.setText(name);
        holder.number.setText(myNodeListBean.getMobile());
        return convertView;
    }

    public void resetNodeList(ArrayList<AuthMemberBean> nodeList) {
        mNodeList.clear();
        if (nodeList != null && nodeList.size() > 0) {
            mNodeList.addAll(nodeList);
        }
        notifyDataSetChanged();
    }

    public void setOutDate(boolean outDate) {
        isOutDate = outDate;
    }

    /**
     * Like setOutDate, this does not call notifyDataSetChanged, so the new value only shows on
     * rows drawn afterwards.
     */
    public void setShowRedCircle(boolean showRedCircle) {
        isShowRedCircle = showRedCircle;
    }

    static class ViewHolder {
        ImageView child_image;
        TextView name;
        TextView number;
        final AuthMemberListAdapter adapter;

        ViewHolder(AuthMemberListAdapter author) {
            adapter = author;
        }
    }
}
