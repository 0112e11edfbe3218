/*
 * Draws a grey full ring with a red arc over it whose sweep is progress out of max, starting at
 * the top. setProgress clamps the value, schedules a redraw and calls both kinds of listener at
 * once. onDraw reads progress and max only when the redraw runs.
 */
package cn.lorbevio.locker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise as progress goes from 0 to max, and tells a listener each new
 * progress.
 */
public class RoundProgressBar extends View {

    public interface OnProgressChangedListener {
        void onProgressChanged(int progress);
    }

    public interface ProgressListener extends OnProgressChangedListener {
    }

    public interface OnProgressChanged {
        void onProgressChanged(int progress, int max);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int max = 100;
    private int progress = 0;
    private long updateInterval = 0;
    private OnProgressChangedListener progressListener;
    private OnProgressChanged progressChanged;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Each overload fills its own slot, so one listener of each kind can be set and both are
     * called; a ProgressListener goes to this one.
     */
    public void setOnProgressChanged(OnProgressChangedListener listener) {
        progressListener = listener;
    }

    public void setOnProgressChanged(OnProgressChanged listener) {
        progressChanged = listener;
    }

    /**
     * Neither reclamps the current progress nor redraws; call setProgress afterwards.
     */
    public void setMax(int max) {
        this.max = max;
    }

    public int getMax() {
        return max;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * The shortest time between two redraws of the ring, in ms.
     */
    public void setUpdateInterval(long updateInterval) {
        this.updateInterval = updateInterval;
    }

    public void setProgress(int progress) {
        // With max 100, a value of 130 becomes 100 and -5 becomes 0; a negative max forces 0.
        this.progress = Math.max(0, Math.min(progress, max));
        postInvalidateDelayed(updateInterval);
        if (progressListener != null) {
            progressListener.onProgressChanged(this.progress);
        }
        if (progressChanged != null) {
            progressChanged.onProgressChanged(this.progress, max);
        }
    }

    public void reset() {
        setProgress(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a twelfth of the shorter side, at least 4px, so a 120px view gets 10px;
        // the oval is inset by that stroke.
        float stroke = Math.max(4f, Math.min(getWidth(), getHeight()) / 12f);
        paint.setStrokeWidth(stroke);
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.rgb(0xE5, 0x39, 0x35));
        // A sweep of 360 * progress / max degrees from -90 runs clockwise from the top, so 25 of
        // 100 gives 90. Math.max keeps a max of 0 from dividing by zero.
        canvas.drawArc(oval, -90, 360f * progress / Math.max(max, 1), false, paint);
    }
}
