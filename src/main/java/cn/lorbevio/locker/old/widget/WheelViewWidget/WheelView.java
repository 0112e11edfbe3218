/*
 * Adapts the shared wheel widget to the old listener interfaces. Each add method wraps the old
 * listener in a listener of the shared package. The wrapper forwards every event with this wheel,
 * typed as WheelHomeView when it is one, so the old listener's matching overload runs. The wheel
 * argument the base passes in is not used; WheelView.this is passed on instead.
 */
package cn.lorbevio.locker.old.widget.WheelViewWidget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * widget.WheelViewWidget's wheel, taking the old listeners.
 */
public class WheelView extends cn.lorbevio.locker.widget.WheelViewWidget.WheelView {

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addChangingListener(final OnWheelChangedListener listener) {
        addChangingListener(new cn.lorbevio.locker.widget.WheelViewWidget.OnWheelChangedListener() {
            @Override
            public void onChanged(cn.lorbevio.locker.widget.WheelViewWidget.WheelView wheel, int oldValue, int newValue) {
                // The instanceof check picks the overload at run time: Java chooses overloads by
                // static type, so a WheelHomeView passed as WheelView would reach the WheelView
                // overload.
                if (WheelView.this instanceof WheelHomeView) {
                    listener.onChanged((WheelHomeView) WheelView.this, oldValue, newValue);
                } else {
                    listener.onChanged(WheelView.this, oldValue, newValue);
                }
            }
        });
    }

    /**
     * Start and finish events are routed the same way as changes, each with its own instanceof
     * check.
     */
    public void addScrollingListener(final OnWheelScrollListener listener) {
        addScrollingListener(new cn.lorbevio.locker.widget.WheelViewWidget.OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(cn.lorbevio.locker.widget.WheelViewWidget.WheelView wheel) {
                if (WheelView.this instanceof WheelHomeView) {
                    listener.onScrollingStarted((WheelHomeView) WheelView.this);
                } else {
                    listener.onScrollingStarted(WheelView.this);
                }
            }

            @Override
            public void onScrollingFinished(cn.lorbevio.locker.widget.WheelViewWidget.WheelView wheel) {
                if (WheelView.this instanceof WheelHomeView) {
                    listener.onScrollingFinished((WheelHomeView) WheelView.this);
                } else {
                    listener.onScrollingFinished(WheelView.this);
                }
            }
        });
    }
}
