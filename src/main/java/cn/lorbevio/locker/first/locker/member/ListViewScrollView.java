/*
 * ListView that always measures with the largest AT_MOST height, so it grows to the full height of
 * its rows instead of limiting itself to its parent.
 */
package cn.lorbevio.locker.first.locker.member;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListViewScrollView extends ListView {
    public ListViewScrollView(Context context) {
        super(context);
    }

    public ListViewScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shifted right by two because a MeasureSpec keeps its mode in the top two bits, so the
        // size must fit in the remaining 30.
        int expandSpec = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
