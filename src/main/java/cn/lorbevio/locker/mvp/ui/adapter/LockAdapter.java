/*
 * Lists the user's locks in a RecyclerView, one row per Lock showing name, type icon, battery,
 * connection status, owner label and default marker. addLocks appends to the backing list and
 * redraws, while clearLocks empties it without notifying. The readOnly flag, read by both the
 * adapter and its inner LockViewHolder, turns off long-press and hides the default marker; a
 * change takes effect only when rows are bound again. Taps and long presses are passed to the
 * LockItemListener set through setListener.
 */
package cn.lorbevio.locker.mvp.ui.adapter;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.constraint.Group;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.config.LockAuthType;

import java.util.ArrayList;
import java.util.List;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.old.Constants;

public class LockAdapter extends RecyclerView.Adapter<LockAdapter.LockViewHolder> {

    /**
     * Accumulates across addLocks calls; it is created here and only ever cleared, so it is never
     * null.
     */
    private List<Lock> locks = new ArrayList<>();

    /**
     * Read during binding by onBindViewHolder and setDefaultVisible; setReadOnly does not notify,
     * so rows already on screen keep their previous state until rebound.
     */
    private boolean readOnly = false;

    private LockItemListener listener;

    public void addLocks(List<Lock> locks) {
        this.locks.addAll(locks);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public LockViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_lock_list, viewGroup, false);
        return new LockViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull LockViewHolder lockViewHolder, int i) {
        final Lock lock = locks.get(i);
        lockViewHolder.bindLock(lock);
        // Rebound on every bind with this position's lock, so a recycled row reports the lock it
        // currently shows.
        lockViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(lock);
                }
            }
        });
        if (!readOnly) {
            lockViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        listener.onItemLongClick(lockViewHolder.itemView, lock);
                    }
                    // Returning true consumes the long press, so the plain click listener does not
                    // also fire afterwards.
                    return true;
                }
            });
        } else {
            // A recycled row may still carry a long-click listener from an earlier editable bind,
            // so read-only mode removes it and disables long-clicking outright.
            lockViewHolder.itemView.setOnLongClickListener(null);
            lockViewHolder.itemView.setLongClickable(false);
        }
    }

    /**
     * Does not call notifyDataSetChanged; the screen is redrawn only by the next addLocks call or
     * another notify from the caller.
     */
    public void clearLocks() {
        locks.clear();
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public int getItemCount() {
        return locks == null ? 0 : locks.size();
    }

    /**
     * Non-static so setDefaultVisible can read the adapter's readOnly flag.
     */
    public class LockViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private ImageView iconView;
        private TextView powerText;
        private TextView statusText;
        private TextView ownerText;
        private Group group;
        /**
         * The root row view passed to the constructor, kept for getContext in the power and status
         * helpers.
         */
        private View itemView;

        public LockViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameText = itemView.findViewById(R.id.tv_lock_name);
            iconView = itemView.findViewById(R.id.iv_lock_icon);
            powerText = itemView.findViewById(R.id.tv_lock_power);
            statusText = itemView.findViewById(R.id.tv_lock_status);
            ownerText = itemView.findViewById(R.id.tv_lock_owner);
            group = itemView.findViewById(R.id.group_lock_default);
        }

        /**
         * For the two BLE types a non-empty room code wins; otherwise the remark name is used, and
         * if that is empty too, the lock number. Example: a BLE lock with an empty room code and
         * remark "Gate" shows "Gate", while an F0 lock shows its remark even when it has a room
         * code.
         */
        private String getDisplayName(Lock lock) {
            String displayName = "";
            if (lock.getLockType() == Constants.LOCKER_TYPE_BLE || lock.getLockType() == Constants.LOCKER_TYPE_BLE_INSIDE) {
                if (!TextUtils.isEmpty(lock.getRoom_code())) {
                    displayName = lock.getRoom_code();
                }
            }
            if (TextUtils.isEmpty(displayName)) {
                if (!TextUtils.isEmpty(lock.getRemarkName())) {
                    displayName = lock.getRemarkName();
                } else {
                    displayName = lock.getLockNo();
                }
            }
            return displayName;
        }

        private void bindLock(Lock lock) {
            nameText.setText(getDisplayName(lock));
            // Every branch sets the icon, battery, owner label and default marker; they differ in
            // icon and in connection status. BLE, BLE-inside, type 24 and F0 hide the status text,
            // while F1S and all other types show the Wi-Fi state from getComu_status.
            switch (lock.getLockType()) {
                case Constants.LOCKER_TYPE_BLE:
                case Constants.LOCKER_TYPE_BLE_INSIDE:
                    iconView.setImageResource(R.drawable.lock_item_ble);
                    setStatusVisible(false);
                    setPower(lock.getPower(), lock.getPower_update_time());
                    setOwnerVisible(lock.getUserAuthType() == LockAuthType.OWENR);
                    setDefaultVisible("Y".equals(lock.getDefaultFlag()));
                    break;
                case 24:
                    iconView.setImageResource(R.drawable.lock_item_f0v3);
                    setStatusVisible(false);
                    setPower(lock.getPower(), lock.getPower_update_time());
                    setOwnerVisible(lock.getUserAuthType() == LockAuthType.OWENR);
                    setDefaultVisible("Y".equals(lock.getDefaultFlag()));
                    break;
                case Constants.LOCKER_TYPE_F0:
                    iconView.setImageResource(R.drawable.lock_item_f0);
                    setStatusVisible(false);
                    setPower(lock.getPower(), lock.getPower_update_time());
                    setOwnerVisible(lock.getUserAuthType() == LockAuthType.OWENR);
                    setDefaultVisible("Y".equals(lock.getDefaultFlag()));
                    break;
                case Constants.LOCKER_TYPE_F1S:
                    iconView.setImageResource(R.drawable.lock_item_f1s);
                    setComuStatus(lock.getComu_status());
                    setPower(lock.getPower(), lock.getPower_update_time());
                    setOwnerVisible(lock.getUserAuthType() == LockAuthType.OWENR);
                    setDefaultVisible("Y".equals(lock.getDefaultFlag()));
                    break;
                default:
                    iconView.setImageResource(R.drawable.lock_item_f2);
                    setComuStatus(lock.getComu_status());
                    setPower(lock.getPower(), lock.getPower_update_time());
                    setOwnerVisible(lock.getUserAuthType() == LockAuthType.OWENR);
                    setDefaultVisible("Y".equals(lock.getDefaultFlag()));
                    break;
            }
        }

        /**
         * The marker group is hidden whenever readOnly is set, whatever the lock's default flag
         * says.
         */
        private void setDefaultVisible(boolean visible) {
            if (!readOnly) {
                group.setVisibility(visible ? View.VISIBLE : View.GONE);
            } else {
                group.setVisibility(View.GONE);
            }
        }

        private void setOwnerVisible(boolean visible) {
            ownerText.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        private void setStatusVisible(boolean visible) {
            statusText.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        /**
         * A power update time of 0 means no level has been reported, so the row shows the unknown
         * text and unknown battery icon instead of a percentage.
         */
        private void setPower(int power, long powerUpdateTime) {
            Drawable drawable = null;
            if (powerUpdateTime != 0L) {
                powerText.setText(power + itemView.getContext().getString(R.string.percent_unit));

                // Normal color is applied first so a row recycled from a low-battery lock does not
                // keep the error color once power is above 20.
                powerText.setTextColor(itemView.getContext().getResources().getColor(R.color.update_status_normal));
                // Buckets: 0 gives the empty icon, 20 or less (including negatives) the 20 icon,
                // 21 to 60 the 50 icon and above 60 the full icon; only the first two use the
                // error color. Example: power 45 shows "45" plus the percent unit, in normal color
                // with the 50 icon.
                if (power == 0) {
                    drawable = itemView.getContext().getResources().getDrawable(R.drawable.lock_list_batter_0);
                    powerText.setTextColor(itemView.getContext().getResources().getColor(R.color.update_status_error));
                } else if (power <= 20) {
                    drawable = itemView.getContext().getResources().getDrawable(R.drawable.lock_list_batter_20);
                    powerText.setTextColor(itemView.getContext().getResources().getColor(R.color.update_status_error));
                } else if (power > 20 && power <= 60) {
                    drawable = itemView.getContext().getResources().getDrawable(R.drawable.lock_list_batter_50);
                } else if (power > 60) {
                    drawable = itemView.getContext().getResources().getDrawable(R.drawable.lock_list_batter_100);
                }

            } else {
                powerText.setText(itemView.getContext().getString(R.string.unknown));
                powerText.setTextColor(itemView.getContext().getResources().getColor(R.color.update_status_normal));
                drawable = itemView.getContext().getResources().getDrawable(R.drawable.lock_list_batter_unknown);
            }
            if (drawable != null) {
                // The battery icon is drawn above the text at its intrinsic size.
                powerText.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            }
        }

        /**
         * Makes the status text visible first, undoing a hide left by an earlier BLE or F0 bind.
         * "00" means connected and "01" disconnected, matched case-insensitively; any other value,
         * null included, shows the idle text with the unknown icon and error color.
         */
        private void setComuStatus(String status) {
            setStatusVisible(true);
            Drawable drawable = null;
            if ("00".equalsIgnoreCase(status)) {
                statusText.setText(R.string.wifi_status_connected);
                drawable = itemView.getContext().getResources().getDrawable(R.drawable.lock_home_wifi_online);
                statusText.setTextColor(itemView.getContext().getResources().getColor(R.color.update_status_normal));
            } else if ("01".equalsIgnoreCase(status)) {
                statusText.setText(R.string.wifi_status_disconnected);
                drawable = itemView.getContext().getResources().getDrawable(R.drawable.lock_home_wifi_offline);
                statusText.setTextColor(itemView.getContext().getResources().getColor(R.color.lock_status_offline));
            } else {
                statusText.setText(R.string.wifi_status_idle);
                drawable = itemView.getContext().getResources().getDrawable(R.drawable.lock_home_wifi_unknown);
                statusText.setTextColor(itemView.getContext().getResources().getColor(R.color.update_status_error));
            }
            if (drawable != null) {
                statusText.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            }
        }
    }

    public void setListener(LockItemListener listener) {
        this.listener = listener;
    }

    public interface LockItemListener {
        void onItemClick(Lock lock);

        void onItemLongClick(View view, Lock lock);
    }
}
