/*
 * Shows the members authorized on a lock as a RecyclerView list, one CommonItemView row per
 * AuthInfoResult. setAuthList supplies both the list and the reference time used to judge each
 * member's expiry, then forces a full rebind. onBindViewHolder derives each row's label, color,
 * validity range, avatar and divider from that shared state. Row taps go to the
 * OnAuthClickListener registered through setListener.
 */
package cn.lorbevio.locker.mvp.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.AuthInfoResult;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.mvp.widget.CommonItemView;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.utils.AccountUtils;
import cn.lorbevio.locker.utils.DateUtils2;
import cn.lorbevio.locker.utils.imageloader.CircleCropTransformation;
import cn.lorbevio.locker.utils.imageloader.GlideRequestHelper;

import java.util.List;
import cn.lorbevio.locker.R;

public class AuthInfoAdapter extends RecyclerView.Adapter<AuthInfoAdapter.AuthInfoViewHolder> {

    private List<AuthInfoResult> authList;

    private OnAuthClickListener listener;

    private Context context;

    /**
     * Reference instant for expiry checks, set only by setAuthList; a passed 0 becomes the device
     * clock in milliseconds, so auth end times are compared in that unit.
     */
    private long currentTime;

    public AuthInfoAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public AuthInfoViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_lock_member, viewGroup, false);
        return new AuthInfoViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull AuthInfoViewHolder authInfoViewHolder, int i) {
        final AuthInfoResult authInfo = authList.get(i);
        // A remark name takes precedence; without one the row shows the mobile number after
        // maskPhoneNumber.
        if (TextUtils.isEmpty(authInfo.getRemark_user_name())) {
            String mobile = AccountUtils.maskPhoneNumber(authInfo.getMobile());
            authInfoViewHolder.itemView.setText(mobile);
        } else {
            authInfoViewHolder.itemView.setText(authInfo.getRemark_user_name());
        }
        // Expired means strictly later than the end time, so an end equal to currentTime still
        // counts as valid.
        boolean isOverTime = currentTime > authInfo.getAuth_time_end();
        authInfoViewHolder.itemView.setTextColor(isOverTime ? R.color.member_expired : R.color.door_status_normal);
        authInfoViewHolder.itemView.setExpired(isOverTime);

        Lock lock = LockManager.getCurrentLock();
        // The validity range appears only for still-valid members of an F0 lock; every other case
        // calls hideDes so a recycled row never keeps the previous member's range.
        if (!isOverTime && lock != null && lock.getLockType() == Constants.LOCKER_TYPE_F0) {
            String desc = String.format("%s 至 %s", DateUtils2.formatDateTimeMinute(authInfo.getAuth_time_start()), DateUtils2.formatDateTimeMinute(authInfo.getAuth_time_end()));
            authInfoViewHolder.itemView.setDes(desc);
        } else {
            authInfoViewHolder.itemView.hideDes();
        }

        ImageView avatarImage = authInfoViewHolder.itemView.getImageView();
        // Without an image URL the default header is set explicitly, because a recycled ImageView
        // would otherwise keep the last avatar drawn into it.
        if (avatarImage != null && !TextUtils.isEmpty(authInfo.getHeader_img())) {
            com.bumptech.glide.DrawableTypeRequest<String> request = GlideRequestHelper.with(context).load(authInfo.getHeader_img());
            request.placeholder(R.drawable.default_header);
            request.transform(new CircleCropTransformation(context));
            request.into(avatarImage);
        } else if (avatarImage != null) {
            avatarImage.setImageResource(R.drawable.default_header);
        }

        // Only the last row hides its divider: with three members, positions 0 and 1 show it and
        // position 2 does not.
        authInfoViewHolder.itemView.setDividerVisible(i != authList.size() - 1);

        // Rebound on every bind with this position's authInfo, so a recycled row reports the
        // member it now shows; with no listener set, taps do nothing.
        authInfoViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAuthClick(authInfo);
                }
            }
        });
    }

    public void setListener(OnAuthClickListener listener) {
        this.listener = listener;
    }

    public void setAuthList(List<AuthInfoResult> authList, long currentTime) {
        this.currentTime = 0 == currentTime ? System.currentTimeMillis() : currentTime;
        this.authList = authList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return authList == null ? 0 : authList.size();
    }

    public class AuthInfoViewHolder extends RecyclerView.ViewHolder {
        /**
         * Shadows ViewHolder.itemView: this is the member_item child of the inflated layout, so
         * text, state and the click listener all go on that widget.
         */
        private CommonItemView itemView;

        public AuthInfoViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView.findViewById(R.id.member_item);
        }
    }

    public interface OnAuthClickListener {
        void onAuthClick(AuthInfoResult authInfo);
    }
}
