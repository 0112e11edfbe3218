package cn.lorbevio.locker.old.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * One tile of the old lock home grid: a tappable label.
 */
public class LockerHomeGridItem extends TextView {

    public LockerHomeGridItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
    }

    public void setGridText(String text) {
        setText(text);
    }
}
