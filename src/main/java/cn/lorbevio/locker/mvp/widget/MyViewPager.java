/*
 * ViewPager whose swiping can be switched off: setNoScroll(true) makes both touch methods return
 * false, so the pager neither intercepts nor handles touches, while setCurrentItem still changes
 * pages from code.
 */
package cn.lorbevio.locker.mvp.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 *
 *  ViewPager禁止左右滑动
 *
 */

public class MyViewPager extends ViewPager {

	// 为true时禁止滑动
	private boolean isCanScroll = true;

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The argument is stored directly; false restores normal swiping.
	 */
	public void setNoScroll(boolean noScroll) {
		isCanScroll = noScroll;
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (isCanScroll) {
			return false;
		} else {
			return super.onInterceptTouchEvent(ev);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (isCanScroll) {
			return false;
		} else {
			return super.onTouchEvent(ev);
		}
	}

	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		super.setCurrentItem(item, smoothScroll);
	}

}
