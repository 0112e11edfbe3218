/*
 * Backs a list view of door cards with its own copy of the list, binding each row through a
 * recycled view holder. A row tap opens that card's details page for a result with request code
 * 11, but only when the key's type is 1, and the arrow icon shows under the same condition.
 * Changes arrive through remove, setData or reset, and each of them refreshes the view.
 */
package cn.lorbevio.locker.f1s.doorcard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.old.bean.DoorCardBean;
import cn.lorbevio.locker.widget.SafeClickListener;

import java.util.ArrayList;

/**
 * Door cards of an F1s lock. The owner (key type 1) opens a card's page by tapping its row;
 * F1sDoorCardListActivity reloads the list when the page answers RESULT_OK.
 */
public class DoorCardAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Owned by the adapter: reset copies the caller's items in, so later changes to the caller's
     * list do not show until the next reset.
     */
    private ArrayList<DoorCardBean> mDoorCardList = new ArrayList<DoorCardBean>();
    private Key mKey;

    public DoorCardAdapter(Context context, ArrayList<DoorCardBean> list, Key key) {
        this.mContext = context;
        this.mKey = key;
        reset(list);
    }

    /**
     * The context must be an Activity, because it is cast for startActivityForResult; the card
     * itself travels serialised alongside its id, name and position.
     */
    private void gotoDoorCardDetails(int position, DoorCardBean doorCard) {
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_KEY_ID", mKey.getKeyId());
        bundle.putString("NAME", doorCard.getName());
        bundle.putString("LockerMemeberManagerFragment.DOOR_ID", doorCard.getId());
        bundle.putInt("DOOR_CARD_POSITION", position);
        bundle.putSerializable("DOOR_CARD", doorCard);
        ActivityUtils.startActivityForResult((Activity) mContext, F1sDoorCardMemeberDetailsAcitivty.class, bundle, 11);
    }

    @Override
    public int getCount() {
        return mDoorCardList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDoorCardList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_door_card_manager, null);
            holder = new ViewHolder();
            holder.doorCardName = (TextView) convertView.findViewById(R.id.adapter_renturn_door_card_reason);
            holder.rightArrow = (ImageView) convertView.findViewById(R.id.right_arrow);
            // Set only when a row is first inflated, and recycled rows keep it; this works because
            // the key is the same for every row.
            holder.rightArrow.setVisibility(mKey.getType() == 1 ? View.VISIBLE : View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final DoorCardBean doorCard = (DoorCardBean) getItem(position);
        holder.doorCardName.setText(doorCard.getName());
        // Recycled rows keep their old listener, so a new one is attached for each position; for
        // any other key type no listener is set.
        if (mKey.getType() == 1) {
            convertView.setOnClickListener(new SafeClickListener() {
                @Override
                public void onNoMoreClick(View v) {
                    gotoDoorCardDetails(position, doorCard);
                }
            });
        }
        return convertView;
    }

    static class ViewHolder {
        TextView doorCardName;
        ImageView rightArrow;
    }

    public void remove(DoorCardBean doorCard) {
        // Removes the first card equal to the argument; a card not in the list leaves the list
        // unchanged, but the view is still refreshed.
        mDoorCardList.remove(doorCard);
        notifyDataSetChanged();
    }

    public void setData(ArrayList<DoorCardBean> list) {
        reset(list);
    }

    public void reset(ArrayList<DoorCardBean> list) {
        mDoorCardList.clear();
        // A null list leaves the adapter empty instead of failing.
        if (list != null) {
            mDoorCardList.addAll(list);
        }
        notifyDataSetChanged();
    }
}
