/*
 * Binds the keys held by the KeyManager singleton to list rows. Each row shows the lock's comment
 * or name, a battery text and icon, a role icon, and a role-plus-validity label. getCount and
 * getItem read straight from KeyManager, so the adapter keeps no copy of the data, and
 * notifyDataSetChanged is enough to show changes made there. Tapping a row's body opens
 * UnlockActivity, or TestCmdActivity in test mode. Tapping the role icon opens LockHomeActivity
 * with the key's fields in a Bundle. Row height is measured once, and that value becomes the role
 * icon's width on every row.
 */
package cn.lorbevio.locker.key;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.base.utils.ResourceUtils;
import cn.lorbevio.base.utils.StatisticUtil;
import cn.lorbevio.base.utils.ViewUtils;
import cn.lorbevio.locker.GoPlusApplication;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.locker.LockHomeActivity;
import cn.lorbevio.locker.locker.UnlockActivity;
import cn.lorbevio.locker.test.TestCmdActivity;
import cn.lorbevio.locker.utils.StatisticsUtils;

/**
 * 列表适配器
 */
public class KeyAdapter extends BaseAdapter {
    /**
     * Row height in pixels taken from the first laid-out row, -1 until then. Every row inflated
     * before that layout pass registers its own listener, and rows inflated after it reuse this
     * value directly.
     */
    private int mItemHeight = -1;

    /**
     * When true, tapping a row opens the command test screen instead of the manual unlock.
     */
    private boolean testMode = false;

    /**
     * The click listener reads the field when the tap happens, so the change applies to rows
     * already on screen without rebinding.
     */
    public void setTestMode(boolean test){
        testMode = test;
    }

    @Override
    public int getCount() {
        return KeyManager.getInstance().getCount();
    }

    @Override
    public Key getItem(int position) {
        return KeyManager.getInstance().getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow a key when the KeyManager list
        // changes order or size.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The key can be null. The tap listener then does nothing, and texts and icons are left as
        // they were, which on a recycled row means the previous key's values.
        final Key key = getItem(position);

        ViewHolder holder;

        // A new row looks up its child views once into a holder kept as the view's tag. Recycled
        // rows just read that holder back.
        if (convertView == null) {
            convertView = View.inflate(GoPlusApplication.getApplication(), R.layout.fragment_key_item, null);
            //规格图标拉伸
            holder = new ViewHolder();
            holder.lockName = (TextView) convertView.findViewById(R.id.locker_name);
            holder.keyType = (TextView) convertView.findViewById(R.id.key_type);
            holder.lockPower = (TextView) convertView.findViewById(R.id.locker_power_number);
            holder.keyTypeIcon = (ImageView) convertView.findViewById(R.id.key_type_icon);
            holder.lockPowerIcon = (ImageView) convertView.findViewById(R.id.power_icon);
            holder.keyItem = convertView.findViewById(R.id.key_ll);
            ViewUtils.applyRippleEffect(holder.keyItem, Color.argb(16, 0, 0, 0));
            PlatformUtils.applyFonts(GoPlusApplication.getApplication(), convertView);
            final View tView = convertView;
            // The height is unknown before the first layout. The listener waits for a nonzero
            // height, stores it, widens this row's icon, and then removes itself. A height of 0
            // keeps it registered for the next layout pass.
            if (mItemHeight < 0) {
                tView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int height = tView.getHeight();
                        if (height > 0) {
                            mItemHeight = height;
                            // The tag is read at layout time, after setTag below has already run
                            // in this same getView call.
                            ViewHolder tHolder = (ViewHolder) tView.getTag();
                            ViewGroup.LayoutParams layoutParams = tHolder.keyTypeIcon.getLayoutParams();
                            layoutParams.width = height;
                            tHolder.keyTypeIcon.setLayoutParams(layoutParams);
                            tView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });

            } else {
                // Once a height is known, later rows apply it at once with no listener.
                ViewGroup.LayoutParams layoutParams = holder.keyTypeIcon.getLayoutParams();
                layoutParams.width = mItemHeight;
                holder.keyTypeIcon.setLayoutParams(layoutParams);
            }
            // Must be set before layout, because the layout listener above gets the holder from
            // this tag.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The listener is replaced on every bind so a recycled row opens the key it now shows, not
        // the one it was first inflated for.
        holder.keyItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (key!=null) {
                    Bundle bundle = new Bundle();
                    // This bundle is used only by the unlock branch. The test branch builds its
                    // own bundle under a different key name.
                    bundle.putString("PARAM_KEY_ID", key.getKeyId());
                    if(testMode){
                        Bundle nbundle = new Bundle();
                        nbundle.putString("TestCmdActivity.PARAM_KEY_ID", key.getKeyId());
                        PlatformUtils.startActivity(GoPlusApplication.getApplication(), TestCmdActivity.class, nbundle);
                    }else{
                        PlatformUtils.startActivity(GoPlusApplication.getApplication(),UnlockActivity.class,"UnlockActivity.ACTION_MANUAL_UNLOCK", bundle);
                    }
                }
            }
        });

        if (key != null) {
            //如果有备注显示备注，否则显示锁名
            if (!TextUtils.isEmpty(key.getLockerComment())) {
                holder.lockName.setText(key.getLockerComment());
            } else {
                holder.lockName.setText(key.getLockerName());
            }
            int power = key.getLockerPower();
            // A negative level shows the unknown-power text and also falls into the lowest icon
            // band below, because it is less than 20.
            if (power < 0) {
                holder.lockPower.setText(R.string.locker_unknown_power);
            } else {
                holder.lockPower.setText(power + ResourceUtils.getString(R.string.percent));
            }
            // Five 20-point bands: 0-19, 20-39, 40-59, 60-79, 80 and up. For example, 45 fails the
            // first two tests and gets battery_power_60.
            if (power < 20) {
                holder.lockPowerIcon.setImageResource(R.drawable.battery_power_10);
            } else if (power < 40) {
                holder.lockPowerIcon.setImageResource(R.drawable.battery_power_40);
            } else if (power < 60) {
                holder.lockPowerIcon.setImageResource(R.drawable.battery_power_60);
            } else if (power < 80) {
                holder.lockPowerIcon.setImageResource(R.drawable.battery_power_80);
            } else {
                holder.lockPowerIcon.setImageResource(R.drawable.battery_power_100);
            }
            // A type other than the three constants leaves the icon unchanged, which on a recycled
            // row is the previous key's icon.
            switch (key.getType()) {
                case KeyFragment.TYPE_OWNER:
                    holder.keyTypeIcon.setImageResource(R.drawable.locker_owner);
                    break;
                case KeyFragment.TYPE_MANAGER:
                    holder.keyTypeIcon.setImageResource(R.drawable.locker_manager);
                    break;
                case KeyFragment.TYPE_NORMAL:
                    holder.keyTypeIcon.setImageResource(R.drawable.locker_normal);
                    break;
                default:
                    break;
            }
            // On an icon tap, the key's ids, names and comment are copied under the KeyFragment
            // bundle keys. Normal-user keys also log a details event and add TYPE_OWNER=1. Owner
            // and manager keys open the same screen without those two.
            holder.keyTypeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (key!=null) {
                        int keyType = key.getType();
                        Bundle bundle=new Bundle();
                        bundle.putInt(KeyFragment.TYPE, key.getType());
                        bundle.putString(KeyFragment.LOCKER_ID, key.getLockerId());
                        bundle.putString(KeyFragment.LOCKER_NAME, key.getLockerName());
                        bundle.putString(KeyFragment.KEY_ID, key.getKeyId());
                        bundle.putString(KeyFragment.LOCK_NO, key.getLockerNo());
                        bundle.putString(KeyFragment.KEY_NAME, key.getKeyName());
                        bundle.putString(KeyFragment.LOCKER_COMMENT, key.getLockerComment());
                        if (keyType == KeyFragment.TYPE_NORMAL){
                            StatisticUtil.onEvent(StatisticsUtils.click_lock_details, null);
                            bundle.putInt("TYPE_OWNER", 1);
                            PlatformUtils.startActivity(GoPlusApplication.getApplication(), LockHomeActivity.class, bundle);
                        }else {
                            PlatformUtils.startActivity(GoPlusApplication.getApplication(), LockHomeActivity.class, bundle);
                        }
                    }
                }
            });
            //获取各种类型的名字 如管理员。。。
            String keyTypeStr = ResourceUtils.getString(R.string.key_type_normal);
            // Owner and manager replace the default label. Any other type keeps the normal-user
            // label.
            int keyType = key.getType();
            if (keyType == KeyFragment.TYPE_OWNER) {
                keyTypeStr = ResourceUtils.getString(R.string.key_home_owner);
            } else if (keyType == KeyFragment.TYPE_MANAGER) {
                keyTypeStr = ResourceUtils.getString(R.string.key_type_manager);
            }
            //获取有效期日数
            long times=System.currentTimeMillis();
            // Validity is judged against the current time. A start in the future means not yet
            // valid. An end at or before now means expired, so an end equal to now already counts
            // as expired. Otherwise the days left come from getLeftTime.
            if (key.getStartTime() > times) {
                holder.keyType.setText(R.string.key_no);
            } else if (key.getEndTime() <= times) {
                holder.keyType.setText(R.string.key_no_lose);
            } else {
                holder.keyType.setText( ResourceUtils.getString(R.string.key_left_day_without_bracket,key.getLeftTime()));
            }
            // Reads back the validity text just set and prefixes the role label, giving "<role>
            // <validity>". It must therefore run after the three branches above.
            holder.keyType.setText(keyTypeStr + " " + holder.keyType.getText());
        }
        return convertView;
    }


    /**
     * Caches one row's child views so binding a recycled row skips findViewById.
     */
    class ViewHolder {
        TextView lockName;
        TextView keyType;
        TextView lockPower;
        ImageView keyTypeIcon;
        ImageView lockPowerIcon;
        View keyItem;
    }
}
