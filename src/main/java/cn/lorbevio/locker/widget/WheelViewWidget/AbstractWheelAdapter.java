/*
 * Supplies wheel rows that each show one text. Subclasses give the item count and the text per
 * index, and getItem builds or reuses the row view, finds its TextView, fills it and styles it.
 * When the parent is a WheelView, the row at its current index turns bold and dark. The view's own
 * colours, taken the first time that happens, are put back on the other rows.
 */
package cn.lorbevio.locker.widget.WheelViewWidget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A wheel adapter that shows one text per item: in a plain TextView, or in the TextView
 * itemTextResource of the layout itemResource when one is given.
 */
public abstract class AbstractWheelAdapter implements WheelViewAdapter {

    protected Context context;
    protected int itemResource;
    /** No text view inside the item layout: the item view itself is the text. */
    protected static final int NO_RESOURCE = 0;
    /**
     * 0 means the item view itself must be the TextView; with any other id, a row without that
     * child gets no text.
     */
    protected int itemTextResource;
    /**
     * TextView.setTextSize(float) reads this value as sp.
     */
    private int textSize = 16;
    private ColorStateList defaultTextColors;
    private Typeface defaultTypeface;

    protected AbstractWheelAdapter(Context context) {
        this(context, 0, 0);
    }

    protected AbstractWheelAdapter(Context context, int itemResource) {
        this(context, itemResource, 0);
    }

    protected AbstractWheelAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.itemResource = itemResource;
        this.itemTextResource = itemTextResource;
    }

    protected abstract CharSequence getItemText(int index);

    public void setItemResource(int itemResource) {
        this.itemResource = itemResource;
    }

    public void setItemTextResource(int itemTextResource) {
        this.itemTextResource = itemTextResource;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        // Out-of-range indexes, including every index when the count is 0, return null.
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        View view = convertView;
        if (view == null) {
            // attachToRoot is false because the wheel adds the view itself; without a layout, a
            // bare TextView is used.
            view = itemResource != 0
                    ? LayoutInflater.from(context).inflate(itemResource, parent, false)
                    : new TextView(context);
        }
        TextView textView = null;
        if (itemTextResource != 0) {
            textView = (TextView) view.findViewById(itemTextResource);
        } else if (view instanceof TextView) {
            textView = (TextView) view;
        }
        if (textView != null) {
            CharSequence text = getItemText(index);
            textView.setText(text == null ? "" : text);
            textView.setTextSize(textSize);
            // The wheel's current row reads darker and bold; the others keep the default text colour.
            if (parent instanceof WheelView && ((WheelView) parent).getCurrentItem() == index) {
                if (defaultTextColors == null) {
                    // Taken from the first highlighted view before it is restyled, so later rows
                    // can get the layout's own colour and typeface back.
                    defaultTextColors = textView.getTextColors();
                    defaultTypeface = textView.getTypeface();
                }
                // Black with alpha 0xDE.
                textView.setTextColor(0xDE000000);
                textView.setTypeface(Typeface.DEFAULT_BOLD);
            } else if (defaultTextColors != null) {
                textView.setTextColor(defaultTextColors);
                textView.setTypeface(defaultTypeface);
            }
        }
        return view;
    }
}
