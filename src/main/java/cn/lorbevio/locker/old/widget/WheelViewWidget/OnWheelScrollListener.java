package cn.lorbevio.locker.old.widget.WheelViewWidget;

/**
 * Told when an old wheel starts and stops moving; a WheelHomeView reports through its own
 * overloads.
 */
public interface OnWheelScrollListener {

    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);

    void onScrollingStarted(WheelHomeView wheel);

    void onScrollingFinished(WheelHomeView wheel);
}
