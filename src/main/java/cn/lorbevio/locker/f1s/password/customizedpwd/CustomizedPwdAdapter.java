/*
 * Lists an F1s lock's custom passwords in two-line rows, the name above the password number. A
 * tapped row opens F1sCustomizedPwdDetailsActivity with the key id, name and number in its bundle.
 * setData only replaces the list reference, so the caller must notify the adapter to redraw.
 */
package cn.lorbevio.locker.f1s.password.customizedpwd;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.newble.locker.password.PwdBean;
import cn.lorbevio.locker.widget.SafeClickListener;

import java.util.List;

/**
 * Custom passwords of an F1s lock: name and number; a row opens the password's page.
 */
public class CustomizedPwdAdapter extends BaseAdapter {
    private Context context;
    private List<PwdBean> data;
    private Key key;

    public CustomizedPwdAdapter(Context context, List<PwdBean> data, Key key) {
        this.context = context;
        this.data = data;
        this.key = key;
    }

    public void setData(List<PwdBean> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no row is requested before a list is supplied.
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
        // A recycled row keeps its layout; the texts and the click listener are replaced below, so
        // a reused row never opens the password it showed before.
        if (convertView == null) {
            convertView = View.inflate(context, android.R.layout.simple_list_item_2, null);
        }
        // Declared final so the click listener captures this row's password.
        final PwdBean pwd = data.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(pwd.getName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(pwd.getPwd_no());
        convertView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("PARAM_KEY_ID", key.getKeyId());
                // These string keys are how the name and number reach the detail screen; changing
                // one here means changing it where it is read.
                bundle.putString("F1sCustomizedPwdDetailsActivity.NAME", pwd.getName());
                bundle.putString("F1sCustomizedPwdDetailsActivity.PWD_NO", pwd.getPwd_no());
                ActivityUtils.startActivity(context, F1sCustomizedPwdDetailsActivity.class, bundle);
            }
        });
        return convertView;
    }
}
