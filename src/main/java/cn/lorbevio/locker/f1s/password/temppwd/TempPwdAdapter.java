/*
 * Lists temporary passwords, the name above its validity window, with both ends formatted to the
 * minute. A tapped row opens F1sTempPwdDetailsActivity with the key id, the whole PwdBean as a
 * Serializable, and the two formatted times. setData only swaps the list, so the caller must
 * notify the adapter.
 */
package cn.lorbevio.locker.f1s.password.temppwd;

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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Temporary passwords of an F1s lock: name and validity window; a row opens the password's page.
 */
public class TempPwdAdapter extends BaseAdapter {
    private Context context;
    private List<PwdBean> data;
    private Key key;

    public TempPwdAdapter(Context context, List<PwdBean> data, Key key) {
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
        if (convertView == null) {
            convertView = View.inflate(context, android.R.layout.simple_list_item_2, null);
        }
        final PwdBean pwd = data.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(pwd.getName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(formatTime(pwd.getValid_time_start()) + " - " + formatTime(pwd.getValid_time_end()));
        convertView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("PARAM_KEY_ID", key.getKeyId());
                // The bean travels as a Serializable next to the two formatted strings, so PwdBean
                // must implement Serializable.
                bundle.putSerializable("PWDBEAN", pwd);
                bundle.putString("START_TIME", formatTime(pwd.getValid_time_start()));
                bundle.putString("END_TIME", formatTime(pwd.getValid_time_end()));
                ActivityUtils.startActivity(context, F1sTempPwdDetailsActivity.class, bundle);
            }
        });
        return convertView;
    }

    /**
     * Seconds and milliseconds are dropped; the formatter uses the device's default locale and
     * time zone, so the same value can show a different clock time on another device.
     */
    private static String formatTime(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
    }
}
