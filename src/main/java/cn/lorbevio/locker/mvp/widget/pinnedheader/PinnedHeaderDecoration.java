/*
 * Draws over the list a copy of the nearest header at or above the first visible row. One view
 * holder is kept and reused, rebuilt only when the header's view type changes and rebound and
 * re-measured only when the header position changes. When the next visible header reaches the
 * pinned one, the pinned header is drawn shifted up by the overlap. Lists whose adapter is not a
 * PinnedHeaderAdapter are left untouched.
 */
package cn.lorbevio.locker.mvp.widget.pinnedheader;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the header of the topmost group over the list; the next group's header pushes it up.
 */
public class PinnedHeaderDecoration extends RecyclerView.ItemDecoration {

    /**
     * Private view holder used only for drawing; it is never attached to the list.
     */
    private RecyclerView.ViewHolder headerHolder;
    private int headerType = -1;
    /**
     * -1 means nothing is bound yet, so the next draw binds.
     */
    private int boundPosition = -1;

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (!(parent.getAdapter() instanceof PinnedHeaderAdapter) || parent.getChildCount() == 0) {
            return;
        }
        PinnedHeaderAdapter adapter = (PinnedHeaderAdapter) parent.getAdapter();
        // A first child that is being removed has position NO_POSITION (-1), and the test below
        // then skips the draw.
        int header = parent.getChildAdapterPosition(parent.getChildAt(0));
        // Walks back from the first visible row to the header of its group.
        while (header >= 0 && !adapter.isHeaderPosition(header)) {
            header--;
        }
        if (header < 0) {
            return;
        }
        int type = adapter.getItemViewType(header);
        if (headerHolder == null || headerType != type) {
            headerHolder = adapter.createViewHolder(parent, type);
            headerType = type;
            // A new holder has no data, so the bound position is reset to force a bind below.
            boundPosition = -1;
        }
        View view = headerHolder.itemView;
        if (boundPosition != header) {
            adapter.bindViewHolder(headerHolder, header);
            boundPosition = header;
            // Width matches the list exactly, while height is left free for the header to take its
            // natural size.
            view.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // Laid out at 0,0 because it is only drawn onto the canvas, never placed in the list.
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        int offset = 0;
        // Looks for the first header among the rows below the first one; only that header can push
        // the pinned one.
        for (int i = 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION && adapter.isHeaderPosition(position)) {
                if (child.getTop() < view.getHeight()) {
                    // The overlap becomes a negative shift, e.g. a 48 px header with the next
                    // header's top at 30 px is drawn at -18.
                    offset = child.getTop() - view.getHeight();
                }
                break;
            }
        }
        canvas.save();
        canvas.translate(0, offset);
        view.draw(canvas);
        canvas.restore();
    }
}
