package cn.lorbevio.locker.old.widget.WheelViewWidget;

import android.content.Context;

/**
 * The text adapter of the old address wheels: widget.WheelViewWidget's, under the old package.
 */
public abstract class AbstractWheelTextAdapter extends cn.lorbevio.locker.widget.WheelViewWidget.AbstractWheelTextAdapter {

    /** No text view id: the item layout itself is the text view. */
    protected static final int NO_RESOURCE = 0;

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
