/*
 * Lists password-history entries. The adapter keeps one entry per key id, in the order each id
 * first appeared. Each row is inflated fresh, and shows the mobile number, a name and either the
 * end time (expired == 0, greyed) or the remaining time in hours and minutes.
 */
package cn.lorbevio.locker.first.locker.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.base.utils.ViewUtils;
import cn.lorbevio.locker.GoPlusApplication;
import cn.lorbevio.locker.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("deprecation")
public class LockerPasswdAdapter extends BaseAdapter {
    /**
     * Holds the latest item for each key id, while mKeyIds keeps display order; a repeated id
     * replaces the item but keeps its first position.
     */
    private HashMap<String, PassWordHistoryItem> mKeys = new HashMap<String, PassWordHistoryItem>();
    private ArrayList<String> mKeyIds = new ArrayList<String>();
    Context context;

    public LockerPasswdAdapter(Context context) {
        this.context = context;
    }

    /**
     * Null entries are skipped, e.g. adding A, B, then A again gives two rows, where row 0 shows
     * the second A.
     */
    public void addKeys(ArrayList<PassWordHistoryItem> keys) {
        if (keys != null) {
            for (PassWordHistoryItem key : keys) {
                if (key == null) {
                    continue;
                }
                String keyId = key.getKeyId();
                if (!mKeys.containsKey(keyId)) {
                    mKeyIds.add(keyId);
                }
                mKeys.put(keyId, key);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mKeyIds.size();
    }

    @Override
    public PassWordHistoryItem getItem(int position) {
        // position must be below getCount(), or mKeyIds.get throws.
        return mKeys.get(mKeyIds.get(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Does not notify the list; the next addKeys does.
     */
    public void reset() {
        mKeys.clear();
        mKeyIds.clear();
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PassWordHistoryItem key = getItem(position);
        // convertView is ignored, so every call inflates a new row.
        View view = View.inflate(GoPlusApplication.getApplication(), R.layout.adapter_passwd_locker_item, null);
        ViewHolder holder = new ViewHolder();


        holder.name = (TextView) view.findViewById(R.id.name);
        holder.phoneType = (TextView) view.findViewById(R.id.phone_type);
        holder.time = (TextView) view.findViewById(R.id.time);

        holder.phoneType.setText(key.getMobile());


        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd HH:mm");
        System.currentTimeMillis();
        // validTime is treated as milliseconds, e.g. 5,400,000 gives 1 hour and 90 % 60 = 30
        // minutes, shown as "剩余1小时30分钟".
        int mHourHp = (int) (key.getValidTime() / 3600000);
        int mMinutsHp = (int) (key.getValidTime() / 60000 % 60);
        // For expired == 0 the end time is shown as MM-dd HH:mm, and all three texts take the
        // divider color.
        if (key.getExpired() == 0) {
            String time = simpleDateFormat.format(key.getEndTime());
            holder.time.setText(time);
            holder.time.setTextColor(holder.time.getResources().getColor(R.color.divider));
            holder.name.setTextColor(holder.name.getResources().getColor(R.color.divider));
            holder.phoneType.setTextColor(holder.phoneType.getResources().getColor(R.color.divider));
        } else {
            holder.time.setText("剩余" + mHourHp + "小时" + mMinutsHp + "分钟");
        }
        // Uses the remark name if it is set, else the door name if that is set, else the empty
        // remark name.
        if (TextUtils.isEmpty(key.getRemarkUserName())) {
            if (TextUtils.isEmpty(key.getDoorName())) {
                holder.name.setText(key.getRemarkUserName());
            } else {
                holder.name.setText(key.getDoorName());
            }
        } else {
            holder.name.setText(key.getRemarkUserName());
        }
        // The returned ripple wrapper is the row view, and it carries the holder tag.
        View rippleView = ViewUtils.applyRippleEffect(view, Color.argb(0x10, 0, 0, 0));
        rippleView.setTag(holder);
        PlatformUtils.applyFonts(GoPlusApplication.getApplication(), rippleView);
        return rippleView;
    }

    class ViewHolder {
        TextView name; // 名字
        TextView phoneType; // 类型:手机号
        TextView time; // 时间


    }
}
