/*
 * Fills a locker header view from a Key: the background color and icon by key type, then the name
 * and address texts. The two-argument form passes the key's own type to the three-argument form,
 * which lets a caller show a different type. A null key leaves the view untouched. The root view
 * must contain all four IDs looked up here.
 */
package cn.lorbevio.locker.utils;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.key.Key;

/**
 * 头部显示工具类
 */
public class HeaderUtils {
    /**
     * 对头部实现相关的布局显示
     * @param mRootView 执行view对象
     * @param key       当前key对象
     */
    public static void applyHeader(View mRootView,Key key) {
        if (key != null) {
            applyHeader(mRootView, key, key.getType());
        }
    }

    public static void applyHeader(View mRootView,Key key,int keyType) {
        if (key != null) {
            View headerBg = mRootView.findViewById(R.id.locker_info_header_bg);
            ImageView lockerIcon = (ImageView) mRootView.findViewById(R.id.locker_icon);
            // Only types 1, 2 and 3 are handled; any other value leaves the current background and
            // icon as they were.
            switch (keyType) {
                case 1: // owner
                    headerBg.setBackgroundResource(R.color.owner_color);
                    lockerIcon.setImageResource(R.drawable.locker_owner_online);
                    break;
                case 2: // manager
                    headerBg.setBackgroundResource(R.color.manager_color);
                    lockerIcon.setImageResource(R.drawable.locker_manager_online);
                    break;
                case 3: // normal
                    headerBg.setBackgroundResource(R.color.normal_color);
                    lockerIcon.setImageResource(R.drawable.locker_normal_online);
                    break;
            }

            TextView lockName = ((TextView) mRootView.findViewById(R.id.lock_name));
            // The locker comment, when non-empty, is shown in place of the locker name.
            if (TextUtils.isEmpty(key.getLockerComment())) {
                lockName.setText(key.getLockerName());
            } else {
                lockName.setText(key.getLockerComment());
            }

            TextView lockAddress = ((TextView) mRootView.findViewById(R.id.lock_address));
            lockAddress.setText(key.getAddress());
        }
    }
}
