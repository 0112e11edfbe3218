package cn.lorbevio.locker.old.widget.WheelViewWidget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The address wheel of the lock screens; its listeners hear it through their WheelHomeView
 * overloads.
 */
public class WheelHomeView extends WheelView {

    public WheelHomeView(Context context) {
        super(context);
    }

    public WheelHomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
