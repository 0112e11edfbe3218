/*
 * An indeterminate spinner whose start and stop only change its visibility.
 */
package cn.lorbevio.locker.mvp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

/**
 * A round spinner shown while a lock works.
 */
public class CircleLoadingView extends ProgressBar {

    public CircleLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }

    public void startLoading() {
        setVisibility(View.VISIBLE);
    }

    public void stopLoading() {
        // INVISIBLE rather than GONE keeps the spinner's space, so the layout does not shift.
        setVisibility(View.INVISIBLE);
    }
}
