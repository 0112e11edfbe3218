/*
 * AppCompatTextView that forwards every onScrollChanged callback, after the default handling, to
 * an optional OnScrollListener with the new and old horizontal and vertical scroll positions.
 */
package cn.lorbevio.locker.mvp.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import cn.lorbevio.locker.interfaces.OnScrollListener;

/**
 * 自定义的TextView 用处：主要是做滑动监听
 *
 */
public class MyTextView extends AppCompatTextView {

    OnScrollListener scrollListener;

    public OnScrollListener getOnScrollListener() {
        return scrollListener;
    }
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // With no listener set, scrolling is handled only by the superclass.
        if (scrollListener != null) {
            scrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }
    public void setOnScrollListener(OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }
    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
