/*
 * Tracks a drag that starts within mEdgeSize pixels of the left edge. onInterceptTouchEvent takes
 * the gesture from child views once the finger moves right by more than half that width, and
 * onTouchEvent then shifts the first child by the finger's offset. On release the child either
 * snaps back, or scrollToFinishActivity finishes the activity given to attachToActivity. mDownX
 * and mDragging are shared by both handlers.
 */
package cn.lorbevio.base.widget.swipeback;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Root of a screen that closes when the user drags it from the left edge to the right. The
 * content follows the finger; let go past a third of the width and the screen finishes, short of
 * that it springs back.
 */
public class SwipeBackLayout extends FrameLayout {

    private static final int EDGE_SIZE_DP = 24;

    private Activity mActivity;
    private boolean mEnable = true;
    private boolean mDragging;
    private float mDownX;
    private final int mEdgeSize;

    public SwipeBackLayout(Context context) {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 24 dp in pixels. At density 3 this is 72 px, so a drag must start within 72 px of the
        // edge and travel more than 36 px before it is taken.
        mEdgeSize = (int) (EDGE_SIZE_DP * context.getResources().getDisplayMetrics().density);
    }

    public void attachToActivity(Activity activity) {
        mActivity = activity;
    }

    public void setEnableGesture(boolean enable) {
        mEnable = enable;
    }

    public boolean isEnableGesture() {
        return mEnable;
    }

    /**
     * Closes the screen, as a finished swipe does.
     */
    public void scrollToFinishActivity() {
        // Does nothing without attachToActivity or while the activity is already finishing; 0, 0
        // turns off the exit animation.
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.finish();
            mActivity.overridePendingTransition(0, 0);
        }
    }

    private View getContent() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!mEnable) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // mEdgeSize / 2 is integer division. The check repeats on each move until it
                // holds, and mDragging then stays true until the next down or release.
                if (mDownX <= mEdgeSize && event.getX() - mDownX > mEdgeSize / 2) {
                    mDragging = true;
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View content = getContent();
        if (!mEnable || content == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                // A down outside the edge returns false, so this view gets no further events of
                // that gesture.
                return mDownX <= mEdgeSize;
            case MotionEvent.ACTION_MOVE:
                // Clamped at 0, so the content never moves left of its resting place.
                content.setTranslationX(Math.max(0, event.getX() - mDownX));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                // Example: on a layout 1080 px wide the screen closes once the content is past 360
                // px. mDragging is reset above, so the next gesture starts fresh.
                if (content.getTranslationX() > getWidth() / 3f) {
                    scrollToFinishActivity();
                } else {
                    content.setTranslationX(0);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
