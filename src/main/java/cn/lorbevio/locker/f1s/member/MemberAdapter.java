/*
 * Shows an F1s lock's members in two-line rows, the display name above the mobile number. The list
 * is held by reference and setData swaps it without notifying, so the caller must call
 * notifyDataSetChanged afterwards.
 */
package cn.lorbevio.locker.f1s.member;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lorbevio.base.utils.StringUtils;
import cn.lorbevio.locker.newble.manager.AuthMemberBean;

import java.util.List;

/**
 * Members of an F1s lock, admins (may authorise others) or users: the name and the phone number.
 * F1sMemberListActivity reads the row id as the index into its list.
 */
public class MemberAdapter extends BaseAdapter {
    private Context context;
    private List<AuthMemberBean> data;
    private boolean admin;

    public MemberAdapter(Context context, List<AuthMemberBean> data, boolean admin) {
        this.context = context;
        this.data = data;
        this.admin = admin;
    }

    public void setData(List<AuthMemberBean> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so nothing is drawn before a list is supplied.
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The built-in two-line layout supplies text1 and text2, which getView fills on every
            // call, so a recycled row shows no text from its previous member.
            convertView = View.inflate(context, android.R.layout.simple_list_item_2, null);
        }
        AuthMemberBean member = data.get(position);
        // The remark name wins when it is set; a null or empty remark falls back to the member's
        // own name, so an empty remark with the name "Tom" shows "Tom".
        String name = StringUtils.isEmpty(member.getRemark_user_name()) ? member.getName() : member.getRemark_user_name();
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(name);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(member.getMobile());
        return convertView;
    }
}
