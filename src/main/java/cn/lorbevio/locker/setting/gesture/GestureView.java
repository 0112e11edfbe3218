/*
 * Draws the lines of a nine-cell gesture pattern over cell rectangles supplied by setRects.
 * addNode appends a cell index, skipping repeats and out-of-range values, and stores the angle
 * from the previous cell. reset clears that state, and showError switches the drawing colour.
 * onDraw joins each consecutive pair of cells with a line between their circle borders, shifted by
 * the on-screen offset that onLayout records. setRects must be called before any node is added.
 */
package cn.lorbevio.locker.setting.gesture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import cn.lorbevio.base.utils.ResourceUtils;
import cn.lorbevio.locker.R;

import java.util.ArrayList;
import java.util.HashSet;

public class GestureView extends View {

	/**
	 * 手势的控件的区域，九宫格
	 */
	private ArrayList<Rect> rects;
	/**
	 * 画笔
	 */
	private Paint paint;
	/**
	 * 用户绘制手势用的手指滑过的节点的集合
	 */
	private ArrayList<Integer> visitedNodes = new ArrayList<Integer>();
	/**
	 * 上面节点集合的集合版本，用以快速判定集合中是否已经有了某一个点
	 */
	private HashSet<Integer> visitedSet = new HashSet<Integer>();
	/**
	 * 组成手势时点和节点的连线的角度
	 */
	private ArrayList<Integer> angles = new ArrayList<Integer>();
	/**
	 * 是否以错误状态显示手势
	 */
	private boolean error = false;

	/**
	 * 相对于屏幕左上角的x方向的偏移量，在onLayout中更新
	 */
	private int offsetX;
	/**
	 * 同上，y方向的偏移量
	 */
	private int offsetY;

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
	 * 求出圆边的上基于某一个角度的点的坐标
	 * 
	 * @param rect 控件的矩形区域
	 * @param angle 角度
	 * @return 点
	 */
	private Point pointOnCircle(Rect rect, int angle) {
		final int centerX = (rect.left + rect.right) / 2;
		final int centerY = (rect.top + rect.bottom) / 2;
		// Only the width sets the radius, so the point lies on a circle fitted to the cell's
		// width; e.g. a rect from x 0 to 100 gives centre 50 and radius 49, and angle 0 yields x
		// 99.
		final int radius = (int) ((rect.right - rect.left - 1) / 2);

		Point p = new Point();
		p.x = (int) (centerX + radius * Math.cos(angle * Math.PI / 180));
		p.y = (int) (centerY + radius * Math.sin(angle * Math.PI / 180));
		return p;
	}

	/**
	 * 计算最后两个节点之间连线的角度（单位为度）
	 * 
	 * @return 角度
	 */
	private int getAngle() {
		final int size = visitedNodes.size();
		final int from = visitedNodes.get(size - 2);
		// A node index n splits into n / 3 and n % 3; e.g. node 5 gives 1 and 2.
		final int fromX = from / 3;
		final int fromY = from % 3;
		final int to = visitedNodes.get(size - 1);
		final int toX = to / 3;
		final int toY = to % 3;
		// With the same n / 3 part the result is 0 when the n % 3 part grows (node 0 to 1) and 180
		// when it shrinks; with the same n % 3 part it is 90 when n / 3 grows (node 0 to 3) and
		// 270 otherwise, so the division below never divides by zero.
		if (fromX == toX) {
			return toY < fromY ? 180 : 0;
		} else if (fromY == toY) {
			return toX > fromX ? 90 : 270;
		}

		// Diagonal case: node 0 to node 4 has both differences 1, atan(1) gives 45 and both parts
		// grow, so 45 stays; node 2 to node 4 has n / 3 growing and n % 3 shrinking, giving 180 -
		// 45 = 135.
		int angle = (int) (Math.atan(Math.abs((toX - fromX) * 1.0 / (toY - fromY))) * 180 / Math.PI);
		if (toX > fromX) {
			angle = toY > fromY ? angle : 180 - angle;
		} else {
			angle = toY > fromY ? -angle : 180 + angle;
		}
		return angle;
	}

	/**
	 * 显示手势错误的效果
	 */
	public void showError() {
		error = true;
		// postInvalidate lets these public methods be called off the UI thread.
		postInvalidate();
	}

	/**
	 * 增加一个节点，用来显示的原则是，由当前一个点到该点画线
	 * 
	 * @param value 节点的序号
	 */
	public void addNode(int value) {
		// rects.size() is read here, so setRects must have run first; invalid indexes and cells
		// already visited are ignored, so each cell appears at most once.
		if (value < 0 || value >= rects.size()) {
			return;
		}
		if (visitedSet.contains(value)) {
			return;
		}

		visitedNodes.add(value);
		visitedSet.add(value);
		// angles gets one entry per segment, so angles.get(i - 1) belongs to the line from node i
		// - 1 to node i; the first node adds none.
		if (visitedNodes.size() > 1) {
			angles.add(getAngle());
		}
		postInvalidate();
	}

	/**
	 * 重置为默认的值
	 */
	public void reset() {
		visitedNodes.clear();
		visitedSet.clear();
		angles.clear();
		error = false;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The Paint is made on the first draw and reused; its colour is set on every draw so
		// showError and reset take effect on the next frame.
		if (paint == null) {
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStrokeWidth(3);
		}
		paint.setColor(ResourceUtils.getColor(error ? R.color.goplus_red : R.color.gesture_color_selected));
		if (visitedNodes.size() > 1) {
			int index1 = visitedNodes.get(0);
			for (int index = 1; index < visitedNodes.size(); index++) {
				int index2 = visitedNodes.get(index);
				Rect rect1 = rects.get(index1);
				Rect rect2 = rects.get(index2);
				final int angle1 = angles.get(index - 1);
				// The end point sits on the second circle's opposite side, so the line runs
				// between the two circle borders instead of through the centres.
				final int angle2 = angle1 + 180;
				Point point1 = pointOnCircle(rect1, angle1);
				// Subtracting the offset recorded in onLayout maps the rect coordinates, taken in
				// the frame of getGlobalVisibleRect, onto this view's canvas.
				int x1 = point1.x - offsetX;
				int y1 = point1.y - offsetY;
				Point point2 = pointOnCircle(rect2, angle2);
				int x2 = point2.x - offsetX;
				int y2 = point2.y - offsetY;
				canvas.drawLine(x1, y1, x2, y2, paint);

				index1 = index2;
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		Rect rect = new Rect();
		getGlobalVisibleRect(rect);
		// 记录控件在屏幕上的偏移量
		offsetX = rect.left;
		offsetY = rect.top;
	}

	/**
	 * 设置给控件的区域的参数
	 * 
	 * @param rects 区域
	 */
	public void setRects(ArrayList<Rect> rects) {
		// The list is kept by reference; its indexes are the node numbers passed to addNode.
		this.rects = rects;
	}
}
