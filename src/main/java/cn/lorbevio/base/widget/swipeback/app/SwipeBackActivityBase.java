/*
 * Contract for an activity that can be closed by swiping right: it exposes its SwipeBackLayout,
 * turns the gesture on or off, and can run the swipe that finishes it.
 */
package cn.lorbevio.base.widget.swipeback.app;

import cn.lorbevio.base.widget.swipeback.SwipeBackLayout;

public interface SwipeBackActivityBase {
    /**
     * 本方法需要代理Activity的findViewById()，为了方便实现，请直接在Activity里实现
     */
    public SwipeBackLayout getSwipeBackLayout();

    /**
     * 设置是否可以向右滑动时结束当前Activity
     */
    public void setSwipeBackEnable(boolean enable);

    /**
     * 向右滑动并结束本Activity
     */
    public void scrollToFinishActivity();


}
