package cn.lorbevio.locker.widget.WheelViewWidget;

import android.content.Context;

/**
 * The text adapter under its other name; see {@link AbstractWheelAdapter}.
 */
public abstract class AbstractWheelTextAdapter extends AbstractWheelAdapter {

    protected AbstractWheelTextAdapter(Context context) {
        super(context);
    }

    protected AbstractWheelTextAdapter(Context context, int itemResource) {
        super(context, itemResource);
    }

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        super(context, itemResource, itemTextResource);
    }
}
