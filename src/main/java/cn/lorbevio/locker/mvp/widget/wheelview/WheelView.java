/*
 * Adapts the platform NumberPicker as a wheel. setAdapter turns the adapter's numbers into
 * displayed strings over the indices 0 to count-1 and keeps the minimum as an offset.
 * setCurrentItem and the listener therefore deal in indices, while getCurrentItem returns the
 * number shown.
 */
package cn.lorbevio.locker.mvp.widget.wheelview;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.NumberPicker;

/**
 * A wheel of the adapter's items; the current item is set by index and read as the number shown.
 */
public class WheelView extends NumberPicker {

    /**
     * The adapter's minimum, added to an index to get the number shown.
     */
    private int start;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Blocks the picker's inner text field from taking focus, so the wheel cannot be typed
        // into and does not bring up the keyboard.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    public void setAdapter(NumericWheelAdapter adapter) {
        String[] items = new String[adapter.getItemsCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = adapter.getItem(i);
        }
        start = adapter.getMinValue();
        // Clears the old labels first so that an old array shorter than the new range is never
        // paired with it.
        setDisplayedValues(null);
        setMinValue(0);
        // An adapter with no items gives -1 here, and NumberPicker rejects a negative maximum with
        // IllegalArgumentException.
        setMaxValue(items.length - 1);
        setDisplayedValues(items);
    }

    /** size in sp. */
    public void setTextSize(float size) {
        // NumberPicker.setTextSize exists only from Android 10 (API 29), so on older versions the
        // call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // That setter takes pixels, so the sp size is converted first.
            super.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
        }
    }

    public void setCyclic(boolean cyclic) {
        setWrapSelectorWheel(cyclic);
    }

    public void setCurrentItem(int index) {
        setValue(index);
    }

    public int getCurrentItem() {
        // Turns the index back into a number, e.g. minimum 2020 with index 4 gives 2024.
        return start + getValue();
    }

    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        setOnValueChangedListener(new OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Passes the raw index, not the number shown, unlike getCurrentItem.
                listener.onItemSelected(newVal);
            }
        });
    }
}
