/*
 * Shows a list of PwdResult.Pwd records in a RecyclerView, choosing one of four row layouts for
 * each record. getItemViewType turns each record's pwd_type (and, for type "4", its v_time) into a
 * view type. onCreateViewHolder inflates the matching holder, and onBindViewHolder hands the
 * record to that holder's bind. Every holder reads the shared pwdList to hide the divider on the
 * final row, and sends row clicks to the one registered OnPwdClickListener. The list must be
 * replaced through setPwdList so the view is redrawn.
 */
package cn.lorbevio.locker.mvp.ui.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bean.result.PwdResult;
import cn.lorbevio.locker.utils.DateUtils2;
import cn.lorbevio.locker.utils.ResourceUtils;

import java.util.ArrayList;

public class PwdAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Read when the click happens rather than at bind time, so a listener set or cleared after
     * rows are bound still takes effect; null means clicks are ignored.
     */
    private OnPwdClickListener listener;
    /**
     * Stored as given by setPwdList; a null list gives zero rows, and the holders read its size on
     * every bind.
     */
    private ArrayList<PwdResult.Pwd> pwdList;

    /**
     * Swaps the whole list and redraws every row. Passing null empties the view because
     * getItemCount then reports 0.
     */
    public void setPwdList(ArrayList<PwdResult.Pwd> pwdList) {
        this.pwdList = pwdList;
        notifyDataSetChanged();
    }

    public void setOnPwdClickListener(OnPwdClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return pwdList == null ? 0 : pwdList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // RecyclerView only asks for positions below getItemCount, so pwdList is non-null here.
        PwdResult.Pwd pwd = pwdList.get(position);
        String type = pwd.getPwd_type();
        // Type codes are compared as strings with the literal first, so a null pwd_type falls
        // through every check to view type 0. Example: "4" with v_time 0 gives 3, "4" with v_time
        // 7 gives 4, and "2" gives 0.
        if ("0".equals(type) || "3".equals(type))
            return 1;
        if ("1".equals(type))
            return 2;
        if ("4".equals(type)) {
            if (pwd.getV_time() == 0)
                return 3;
            else
                return 4;
        }
        return 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Stays null only for a view type outside 0..4, which getItemViewType never returns.
        RecyclerView.ViewHolder holder = null;

        switch (viewType) {
            case 0:
            // Types 0 and 1 share one layout and holder, so records of an unrecognised type render
            // the same way as "0" and "3" records.
            case 1: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_pwd_permanent_temporarily, parent, false);
                holder = new PermanentPwdHolder(view);
                break;
            }
            case 2: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_pwd_expring, parent, false);
                holder = new ExpiringPwdHolder(view);
                break;
            }
            case 3: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_pwd_period, parent, false);
                holder = new PeriodPwdHolder(view);
                break;
            }
            case 4: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_pwd_usage_limit, parent, false);
                holder = new UsageLimitPwdHolder(view);
                break;
            }
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PwdResult.Pwd pwd = pwdList.get(position);
        // Dispatches on the holder's class rather than the view type. Each holder's bind is
        // private but reachable here because the holders are inner classes.
        if (holder instanceof PermanentPwdHolder) {
            ((PermanentPwdHolder) holder).bind(pwd, position);
        } else if (holder instanceof ExpiringPwdHolder) {
            ((ExpiringPwdHolder) holder).bind(pwd, position);
        } else if (holder instanceof PeriodPwdHolder) {
            ((PeriodPwdHolder) holder).bind(pwd, position);
        } else if (holder instanceof UsageLimitPwdHolder) {
            ((UsageLimitPwdHolder) holder).bind(pwd, position);
        }
    }

    /**
     * Row for view types 0 and 1. Only the name is shown.
     */
    protected class PermanentPwdHolder extends RecyclerView.ViewHolder {
        View backgroundView;
        View dividerView;
        TextView nameView;

        public PermanentPwdHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.pwd_permanent_name_tv);
            backgroundView = itemView.findViewById(R.id.layout_pwd_permanent);
            dividerView = itemView.findViewById(R.id.divider_pwd_permanent);
        }

        /**
         * Needs the outer pwdList and listener, which is why the holder is an inner class rather
         * than a static one.
         */
        private void bind(final PwdResult.Pwd pwd, int position) {
            backgroundView.setBackgroundResource(R.drawable.ui_list_item_bg_rect_corner_all);
            nameView.setText(pwd.getName());

            // Both branches are needed because holders are recycled: a row that was last and hid
            // its divider may later be bound to a middle position. With three records, only
            // position 2 hides it.
            if (position == pwdList.size() - 1)
                dividerView.setVisibility(View.INVISIBLE);
            else
                dividerView.setVisibility(View.VISIBLE);

            // A fresh listener is set on every bind so it captures this record, not the one a
            // recycled view showed before.
            backgroundView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onPwdClick(pwd);
                }
            });
        }
    }

    /**
     * Row for view type 2. It shows the name plus valid_time_end, formatted as hours and minutes,
     * inside the common_expired_formatter string.
     */
    protected class ExpiringPwdHolder extends RecyclerView.ViewHolder {
        View backgroundView;
        View dividerView;
        TextView nameView;
        TextView timeView;

        public ExpiringPwdHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.pwd_expiring_name_tv);
            timeView = (TextView) itemView.findViewById(R.id.pwd_expiring_time_tv);
            backgroundView = itemView.findViewById(R.id.layout_pwd_expiring);
            dividerView = itemView.findViewById(R.id.divider_pwd_expiring);
        }

        private void bind(final PwdResult.Pwd pwd, int position) {
            backgroundView.setBackgroundResource(R.drawable.ui_list_item_bg_rect_corner_all);
            nameView.setText(pwd.getName());
            // Only the time of day is formatted, so the date part of valid_time_end does not
            // appear in this row.
            timeView.setText(ResourceUtils.getFormattedString(R.string.common_expired_formatter,
                    DateUtils2.formatDateWithPattern(pwd.getValid_time_end(), "HH:mm")));

            if (position == pwdList.size() - 1)
                dividerView.setVisibility(View.INVISIBLE);
            else
                dividerView.setVisibility(View.VISIBLE);

            backgroundView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onPwdClick(pwd);
                }
            });
        }
    }

    /**
     * Row for view type 3 (pwd_type "4" with v_time 0). It shows the name and the start-to-end
     * validity window.
     */
    protected class PeriodPwdHolder extends RecyclerView.ViewHolder {
        View backgroundView;
        View dividerView;
        TextView nameView;
        TextView timeView;

        public PeriodPwdHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.validity_tv);
            timeView = (TextView) itemView.findViewById(R.id.pwd_period_time_tv);
            backgroundView = itemView.findViewById(R.id.layout_pwd_period);
            dividerView = itemView.findViewById(R.id.divider_pwd_period);
        }

        private void bind(final PwdResult.Pwd pwd, int position) {
            backgroundView.setBackgroundResource(R.drawable.ui_list_item_bg_rect_corner_all);

            // Both ends use the full date-and-minute pattern; start is the first format argument
            // and end the second.
            timeView.setText(ResourceUtils.getFormattedString(R.string.common_valid_period_formatter,
                    DateUtils2.formatDateWithPattern(pwd.getValid_time_start(), "yyyy-MM-dd HH:mm"),
                    DateUtils2.formatDateWithPattern(pwd.getValid_time_end(), "yyyy-MM-dd HH:mm")));

            nameView.setText(pwd.getName());

            if (position == pwdList.size() - 1)
                dividerView.setVisibility(View.INVISIBLE);
            else
                dividerView.setVisibility(View.VISIBLE);

            backgroundView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onPwdClick(pwd);
                }
            });
        }
    }

    /**
     * Row for view type 4 (pwd_type "4" with non-zero v_time). Like the type 0/1 row, it shows
     * only the name, but in its own layout.
     */
    protected class UsageLimitPwdHolder extends RecyclerView.ViewHolder {
        View backgroundView;
        View dividerView;
        TextView nameView;

        public UsageLimitPwdHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.pwd_usage_limit_name_tv);
            backgroundView = itemView.findViewById(R.id.layout_pwd_usage_limit);
            dividerView = itemView.findViewById(R.id.divider_pwd_usage_limit);
        }

        private void bind(final PwdResult.Pwd pwd, int position) {
            backgroundView.setBackgroundResource(R.drawable.ui_list_item_bg_rect_corner_all);
            nameView.setText(pwd.getName());

            if (position == pwdList.size() - 1)
                dividerView.setVisibility(View.INVISIBLE);
            else
                dividerView.setVisibility(View.VISIBLE);

            backgroundView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onPwdClick(pwd);
                }
            });
        }
    }

    /**
     * Receives the record behind a tapped row; it is called from the view's click callback on the
     * main thread.
     */
    public interface OnPwdClickListener {
        void onPwdClick(PwdResult.Pwd pwd);
    }
}
