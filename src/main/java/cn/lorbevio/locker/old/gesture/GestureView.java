/*
 * Draws the lines of a 3x3 gesture pattern over cells whose bounds arrive through setRects.
 * Callers add cell indices as they are reached, and each new segment's direction is computed once
 * and kept. Each line runs from the edge of one cell's inscribed circle to the edge of the next,
 * drawn in the correct or the wrong color. The rects are treated as window-global: onDraw
 * subtracts this view's global visible origin, which onLayout records.
 */
package cn.lorbevio.locker.old.gesture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import cn.lorbevio.locker.R;

import java.util.ArrayList;
import java.util.HashSet;

public class GestureView extends View {

    /**
     * Three parallel collections. The list keeps the order, the set rejects repeats quickly, and
     * mAngles holds one entry per segment, where mAngles[i-1] is the direction from index i-1 to
     * index i.
     */
    private ArrayList<Integer> mGestureIndex = new ArrayList<Integer>();
    private HashSet<Integer> mGestureIndexSet = new HashSet<Integer>();
    private ArrayList<Integer> mAngles = new ArrayList<Integer>();
    private int mOffsetX;
    private int mOffsetY;

    private boolean mShowWrong = false;

    private Paint mPaint;
    private ArrayList<Rect> mRects;

    public GestureView(Context context) {
        super(context);
    }

    public GestureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GestureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Needs at least two indices. A cell index maps to row index/3 and column index%3. The angle
     * is in degrees, with 0 pointing right and 90 pointing down. Example: from 0 to 4 both row and
     * column rise by 1, atan(1) gives 45, and the result is 45. From 2 to 3 the row rises by 1 and
     * the column falls by 2, atan(0.5) gives 26, and the result is 180-26 = 154.
     */
    private int getAngle() {
        int size = mGestureIndex.size();
        int index2 = mGestureIndex.get(size - 1);
        int index1 = mGestureIndex.get(size - 2);
        int line1 = index1 / 3;
        int column1 = index1 % 3;
        int line2 = index2 / 3;
        int column2 = index2 % 3;
        int angle = 0;
        if (line1 == line2) {
            angle = column2 < column1 ? 180 : 0;
        } else if (column1 == column2) {
            angle = line2 > line1 ? 90 : 270;
        } else {
            double a = Math.atan(Math.abs((line2 - line1) * 1.0 / (column2 - column1)));
            angle = (int) (a * 180 / Math.PI);
            if (line2 > line1) {
                angle = column2 > column1 ? angle : 180 - angle;
            } else {
                angle = column2 > column1 ? -angle : 180 + angle;
            }
        }
        return angle;
    }

    /**
     * Returns the point on the circle inscribed in the rect at the given angle. Because y uses sin
     * without negation, positive angles go downward, matching getAngle.
     */
    private Point getPoint(Rect rect, int angle) {
        int cx = (rect.left + rect.right) / 2;
        int cy = (rect.top + rect.bottom) / 2;
        int radius = (rect.right - rect.left - 1) / 2;
        Point p = new Point();
        p.x = (int) (cx + radius * Math.cos(angle * Math.PI / 180));
        p.y = (int) (cy + radius * Math.sin(angle * Math.PI / 180));
        return p;

    }

    /**
     * setRects must be called first, since the bounds check reads mRects. Out-of-range or repeated
     * indices are ignored. postInvalidate allows the call from a non-UI thread.
     */
    public void addGesture(int index) {
        if (index < 0 || index >= mRects.size() || mGestureIndexSet.contains(index)) {
            return;
        }
        mGestureIndex.add(index);
        mGestureIndexSet.add(index);
        if (mGestureIndex.size() > 1) {
            mAngles.add(getAngle());
        }
        postInvalidate();
    }

    public void clear() {
        mGestureIndex.clear();
        mGestureIndexSet.clear();
        mAngles.clear();
        mShowWrong = false;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setStrokeWidth(3);
        }
        if (mShowWrong) {
            mPaint.setColor(getResources().getColor(R.color.wrong_line));
        }else{
            mPaint.setColor(getResources().getColor(R.color.correct_line));
        }
        // Each segment starts on the previous cell's circle along the stored angle and ends on the
        // next cell's circle at the opposite angle, angle+180, so the line stops at both circle
        // edges.
        if(mGestureIndex.size()>1){
            int index1 = mGestureIndex.get(0);
            for (int i = 1; i < mGestureIndex.size(); i++) {
                int index2 = mGestureIndex.get(i);
                Rect rect = mRects.get(index1);
                Point point = getPoint(rect, mAngles.get(i - 1));
                int sX = point.x - mOffsetX;
                int sY = point.y - mOffsetY;
                point = getPoint(mRects.get(index2), mAngles.get(i - 1) + 180);
                int eX = point.x - mOffsetX;
                int eY = point.y - mOffsetY;
                canvas.drawLine(sX, sY, eX, eY, mPaint);
                index1 = index2;
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Rect rect = new Rect();
        // The visible origin in window coordinates is kept here so onDraw can turn the global
        // rects into this view's local coordinates.
        getGlobalVisibleRect(rect);
        mOffsetX = rect.left;
        mOffsetY = rect.top;
    }

    public void setRects(ArrayList<Rect> rects) {
        mRects = rects;
    }

    /**
     * The wrong color stays until clear() resets it.
     */
    public void setWrong() {
        mShowWrong = true;
        postInvalidate();
    }
}
