/*
 * A plain RecyclerView with only the two constructors, the list that a PinnedHeaderDecoration
 * draws over.
 */
package cn.lorbevio.locker.mvp.widget.pinnedheader;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The list a PinnedHeaderDecoration draws its pinned header over.
 */
public class PinnedHeaderRecyclerView extends RecyclerView {

    public PinnedHeaderRecyclerView(Context context) {
        super(context);
    }

    public PinnedHeaderRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
