/*
 * Lists door cards as labelled setting rows in a RecyclerView and forwards row clicks to a
 * DoorCardClickListener. The list passed in is held as given, with null replaced by an empty list.
 * Each bind reads the card at that position to set the row's label and listener.
 */
package cn.lorbevio.locker.mvp.ui.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bean.result.DoorCardResult;
import cn.lorbevio.locker.interfaces.DoorCardClickListener;
import cn.lorbevio.locker.mvp.widget.CommonSettingItemView;

import java.util.ArrayList;
import java.util.List;

public class DoorCardAdapter extends RecyclerView.Adapter<DoorCardAdapter.DoorCardViewHolder> {

    private List<DoorCardResult> cards;

    private DoorCardClickListener listener;

    public DoorCardAdapter(List<DoorCardResult> data) {
        // Null becomes an empty list so get() and size() need no checks; a non-null list is shared
        // with the caller, not copied.
        this.cards = (data == null) ? new ArrayList<>() : data;
    }

    @Override
    public void onBindViewHolder(@NonNull final DoorCardViewHolder holder, int position) {
        final DoorCardResult card = cards.get(position);
        // A null card or null name gets a blank label and any earlier listener is cleared. Only named
        // cards get a click listener in this method.
        if (card == null || card.getName() == null) {
            holder.settingItemView.setLabel("");
            holder.settingItemView.setOnClickListener(null);
        } else {
            holder.settingItemView.setLabel(card.getName());
            holder.settingItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // The position is read when the tap happens, so the card reported is
                        // whichever one now sits at the holder's place, not the one present at
                        // bind time.
                        listener.onCardClick(cards.get(holder.getAdapterPosition()));
                    }
                }
            });
        }
    }

    @NonNull
    @Override
    public DoorCardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_item_door_card, parent, false);
        return new DoorCardViewHolder(view);
    }

    public void setOnCardClickListener(DoorCardClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return (cards == null) ? 0 : cards.size();
    }

    class DoorCardViewHolder extends RecyclerView.ViewHolder {
        CommonSettingItemView settingItemView;

        DoorCardViewHolder(View itemView) {
            super(itemView);
            // The row layout is expected to hold a CommonSettingItemView under csiv_card.
            settingItemView = (CommonSettingItemView) itemView.findViewById(R.id.csiv_card);
        }
    }
}
