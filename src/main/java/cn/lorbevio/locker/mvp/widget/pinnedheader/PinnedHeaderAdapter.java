package cn.lorbevio.locker.mvp.widget.pinnedheader;

import android.support.v7.widget.RecyclerView;

/**
 * An adapter whose header rows (one per group) stay pinned at the top while their group scrolls.
 */
public abstract class PinnedHeaderAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public abstract boolean isHeaderPosition(int position);
}
