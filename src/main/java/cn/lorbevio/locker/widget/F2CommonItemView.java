/*
 * Builds a horizontal row in code: a text that fills the free width and an icon at the right end.
 * The label is read from android:text when the view is inflated from a layout.
 */
package cn.lorbevio.locker.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row of the F2 member and settings pages: a text (android:text in the layout, or setText)
 * and an arrow icon.
 */
public class F2CommonItemView extends LinearLayout {

    private TextView textView;
    private ImageView imageView;

    public F2CommonItemView(Context context) {
        this(context, null);
    }

    public F2CommonItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        textView = new TextView(context);
        imageView = new ImageView(context);
        imageView.setImageResource(android.R.drawable.ic_media_play);
        // Width 0 with weight 1 makes the text take all the space the icon leaves, which pushes
        // the icon to the right edge.
        addView(textView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            textView.setText(array.getText(0));
            array.recycle();
        }
    }

    public void setText(String text) {
        textView.setText(text);
    }

    /**
     * Takes a colour resource id, not a colour value, and resolves it through the view's
     * resources.
     */
    public void setTextColor(int colorResId) {
        textView.setTextColor(getResources().getColor(colorResId));
    }

    /**
     * Expects View.VISIBLE, INVISIBLE or GONE; GONE lets the text take the whole row.
     */
    public void setImgVisibility(int visibility) {
        imageView.setVisibility(visibility);
    }
}
