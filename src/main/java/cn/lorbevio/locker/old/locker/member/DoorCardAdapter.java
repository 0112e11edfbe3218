/*
 * Lists the door cards of one key. Only for keys of type 1 does each row show an arrow and open a
 * details screen on click. That screen is started for result with code 11 and receives the key id,
 * the card's name and id, its row position and the card itself. reset copies in a new list, and
 * remove drops one card, both refreshing the list.
 */
package cn.lorbevio.locker.old.locker.member;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.old.bean.DoorCardBean;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.locker.widget.SafeClickListener;

import java.util.ArrayList;

/**
 * 门卡管理适配器
 */
public class DoorCardAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<DoorCardBean> mDoorCardList;
    private Key mKey;

    /**
     * The key is fixed for the adapter's life, so the type check per row always gives the same
     * answer.
     */
    public DoorCardAdapter(Context context, ArrayList<DoorCardBean> list, Key key) {
        this.mContext = context;
        this.mKey = key;
        if (null == mDoorCardList) {
            mDoorCardList = new ArrayList<DoorCardBean>();
        }
        reset(list);
    }


    /**
     * 跳转f0门卡信息
     *
     * @param doorCard
     */
    private void gotoF0DooCardDetails(int position, DoorCardBean doorCard) {

        // These bundle keys must match the names the details screen reads. The result comes back
        // to the hosting Activity's onActivityResult with code 11, and mContext must be an
        // Activity for the cast below.
        String id = mKey.getKeyId();
        String doorCardName = doorCard.getName();
        String doorCardId = doorCard.getId();
        //跳转f0
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_KEY_ID", id);
        bundle.putString("NAME", doorCardName);
        bundle.putString("LockerMemeberManagerFragment.DOOR_ID", doorCardId);
        // The position lets the result handler tell which row the returned card belongs to.
        bundle.putInt("DOOR_CARD_POSITION", position);
        bundle.putSerializable("DOOR_CARD", doorCard);

        PlatformUtils.startActivityForResult((Activity) mContext, F0DoorCardMemeberDetailsActivity.class, bundle, 11);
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
            holder.doorCardName = (TextView) convertView.findViewById(R.id.adapter_renturn_door_card_reason);//门卡名字
            holder.rightArrow = (ImageView) convertView.findViewById(R.id.right_arrow);

            // Set only at inflation, which is enough because the key type cannot change between
            // binds.
            if (mKey.getType() == 1) {
                holder.rightArrow.setVisibility(View.VISIBLE);
            } else {
                holder.rightArrow.setVisibility(View.GONE);
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }
        final DoorCardBean doorCard = (DoorCardBean) getItem(position);
        holder.doorCardName.setText(doorCard.getName());

        // The listener is replaced on every bind so a recycled row opens its current card and
        // position. Rows of other key types never get a listener, so they are not clickable.
        if (mKey.getType() == 1) {
            convertView.findViewById(R.id.item).setBackgroundResource(R.drawable.item_selector);
            convertView.findViewById(R.id.item).setOnClickListener(new SafeClickListener() {

                @Override
                public void onNoMoreClick(View v) {
                    gotoF0DooCardDetails(position, doorCard);
                }
            });
        }
        return convertView;
    }

    class ViewHolder {
        TextView doorCardName;
        ImageView rightArrow;
    }

    /**
     * Removes the first element equal to the given card by DoorCardBean.equals. Nothing changes if
     * no element matches.
     */
    public void remove(DoorCardBean doorCard) {
        mDoorCardList.remove(doorCard);
        notifyDataSetChanged();

    }


    /**
     * Clears first, so a null or empty list leaves the adapter empty. The constructor also goes
     * through here.
     */
    public void reset(ArrayList<DoorCardBean> list) {
        mDoorCardList.clear();
        if (null != list && list.size() > 0) {
            mDoorCardList.addAll(list);
        }
        notifyDataSetChanged();

    }
}
