/*
 * Builds a row in code as a vertical layout. A horizontal line holds an optional image, a weighted
 * label column, a tip and an arrow, with a divider below. The label column has the title line
 * (text, a small mark and the expired label) and an optional description. Setters change single
 * parts. Hidden parts start GONE and appear only through their setters or getImageView.
 */
package cn.lorbevio.locker.mvp.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A list row: an image, a label (android:text) with a small mark beside it and a description
 * under it, a tip at the end, an arrow, and a divider line at the bottom.
 */
public class CommonItemView extends LinearLayout {

    private final ImageView imageView;
    private final TextView textView;
    private final ImageView textImg;
    private final TextView desView;
    private final TextView expiredView;
    private final TextView tipView;
    private final ImageView arrowView;
    private final View divider;

    public CommonItemView(Context context) {
        this(context, null);
    }

    public CommonItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Every inner padding is 12 dp, turned into pixels by dp.
        int padding = dp(12);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(padding, padding, padding, padding);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        imageView = new ImageView(context);
        imageView.setVisibility(GONE);
        row.addView(imageView, new LayoutParams(dp(36), dp(36)));

        LinearLayout labels = new LinearLayout(context);
        labels.setOrientation(VERTICAL);
        labels.setPadding(padding, 0, padding, 0);
        // Width 0 with weight 1 lets the label column take all the space left, which pushes the
        // tip and arrow to the end.
        row.addView(labels, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        LinearLayout titleRow = new LinearLayout(context);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        labels.addView(titleRow);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleRow.addView(textView);
        textImg = new ImageView(context);
        textImg.setVisibility(GONE);
        // The mark is an 8 dp square placed right after the title; it stays GONE until
        // setTextImgVisibility shows it.
        titleRow.addView(textImg, new LayoutParams(dp(8), dp(8)));
        expiredView = new TextView(context);
        // This fixed label is the text setExpired shows or hides.
        expiredView.setText("已过期");
        // An opaque ARGB colour literal.
        expiredView.setTextColor(0xFFE53935);
        expiredView.setPadding(dp(6), 0, 0, 0);
        expiredView.setVisibility(GONE);
        titleRow.addView(expiredView);

        desView = new TextView(context);
        desView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        desView.setVisibility(GONE);
        labels.addView(desView);

        tipView = new TextView(context);
        row.addView(tipView);
        arrowView = new ImageView(context);
        arrowView.setImageResource(android.R.drawable.ic_media_play);
        // The arrow is a built-in platform icon at 16 dp; setImgVisibility hides it.
        row.addView(arrowView, new LayoutParams(dp(16), dp(16)));

        divider = new View(context);
        divider.setBackgroundColor(0xFFDDDDDD);
        // The divider is 1 pixel high, not 1 dp, so it stays one pixel thick at any density.
        addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, 1));

        // Only android:text is read, at index 0 of this one-entry array; without that attribute
        // the title starts empty.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        textView.setText(a.getText(0));
        a.recycle();
    }

    private int dp(int value) {
        // Rounds to the nearest pixel, e.g. 12 dp at density 1.33 is 15.96 + 0.5 = 16.46, which
        // gives 16.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    public ImageView getImageView() {
        // Getting the image also makes it visible, so a caller that only wants to read it still
        // shows it.
        imageView.setVisibility(VISIBLE);
        return imageView;
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    /** colorRes is a colour resource id. */
    public void setTextColor(int colorRes) {
        // The value is resolved as a resource; a raw ARGB colour passed here makes getColor throw
        // Resources.NotFoundException.
        textView.setTextColor(getResources().getColor(colorRes));
    }

    public void setTextImgResource(int resId) {
        textImg.setImageResource(resId);
    }

    public void setTextImgVisibility(int visibility) {
        textImg.setVisibility(visibility);
    }

    public void setExpired(boolean expired) {
        expiredView.setVisibility(expired ? VISIBLE : GONE);
    }

    public void setDes(CharSequence des) {
        desView.setText(des);
        // Setting a description always shows its line, even when the text is empty; hideDes is the
        // only way to hide it again.
        desView.setVisibility(VISIBLE);
    }

    public void hideDes() {
        desView.setVisibility(GONE);
    }

    public void setTipText(CharSequence tip) {
        tipView.setText(tip);
    }

    /** The arrow at the end of the row. */
    public void setImgVisibility(int visibility) {
        arrowView.setVisibility(visibility);
    }

    public void setDividerVisible(boolean visible) {
        divider.setVisibility(visible ? VISIBLE : GONE);
    }
}
