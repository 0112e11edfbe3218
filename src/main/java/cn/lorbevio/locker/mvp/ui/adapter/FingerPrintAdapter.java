/*
 * Lists fingerprints by name in a RecyclerView of CommonItemView rows and passes the tapped entry
 * to an OnFingerPrintClickListener. The list starts null, giving zero rows, until setNewData
 * supplies one and redraws every row.
 */
package cn.lorbevio.locker.mvp.ui.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bean.result.FingerPrintInfoResult;
import cn.lorbevio.locker.mvp.widget.CommonItemView;

import java.util.List;

public class FingerPrintAdapter extends RecyclerView.Adapter<FingerPrintAdapter.FingerPrintViewHolder> {

    private List<FingerPrintInfoResult> fingerPrints;

    private OnFingerPrintClickListener listener;

    @Override
    public void onBindViewHolder(@NonNull FingerPrintViewHolder holder, int position) {
        final FingerPrintInfoResult fingerPrint = fingerPrints.get(position);
        // The divider is hidden only on the last row: with three items, positions 0 and 1 show it
        // and position 2 does not.
        holder.itemView.setDividerVisible(position != (fingerPrints.size() - 1));
        holder.itemView.setText(fingerPrint.getName());
        // The fingerprint is captured at bind time; a click with no listener set does nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(fingerPrint);
                }
            }
        });
    }

    @NonNull
    @Override
    public FingerPrintViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_item_finger_print_result, parent, false);
        return new FingerPrintViewHolder(view);
    }

    public void setOnFingerPrintClickListener(OnFingerPrintClickListener listener) {
        this.listener = listener;
    }


    @Override
    public int getItemCount() {
        return (fingerPrints == null) ? 0 : fingerPrints.size();
    }

    /**
     * Replaces the list reference and redraws all rows; passing null empties the list.
     */
    public void setNewData(List<FingerPrintInfoResult> fingerPrints) {
        this.fingerPrints = fingerPrints;
        notifyDataSetChanged();
    }

    class FingerPrintViewHolder extends RecyclerView.ViewHolder {
        /**
         * Shadows ViewHolder.itemView with the same root view cast to CommonItemView, so the row
         * layout's root must be a CommonItemView.
         */
        private CommonItemView itemView;

        FingerPrintViewHolder(View itemView) {
            super(itemView);
            this.itemView = (CommonItemView) itemView;
        }
    }

    public interface OnFingerPrintClickListener {
        void onClick(FingerPrintInfoResult fingerPrint);
    }
}
