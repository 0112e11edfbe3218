/*
 * Builds a settings row in code: a weighted label, a value view the caller fills through
 * getTvShowContent, and an 8 dp red oval dot. The label comes from the csivLabel XML attribute or
 * from setLabel. The dot starts INVISIBLE, and setRemindTipStatus takes any View visibility
 * constant.
 */
package cn.lorbevio.locker.mvp.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorbevio.locker.R;

/**
 * A settings row: a label (attribute csivLabel, or setLabel), the value shown at its end
 * (getTvShowContent) and a red remind dot (setRemindTipStatus).
 */
public class CommonSettingItemView extends LinearLayout {

    private TextView tvLabel;
    private TextView tvShowContent;
    private View remindTip;

    public CommonSettingItemView(Context context) {
        this(context, null);
    }

    public CommonSettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = dp(12);
        setPadding(padding, padding, padding, padding);
        // The row is clickable as a whole, so a click listener on it receives taps anywhere in the
        // row.
        setClickable(true);

        tvLabel = new TextView(context);
        // Weight 1 at width 0 pushes the value and the dot to the end of the row.
        addView(tvLabel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        tvShowContent = new TextView(context);
        addView(tvShowContent, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        remindTip = new View(context);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(getResources().getColor(R.color.mainRedColor));
        // The dot is a drawn oval in the app's main red, not an image.
        remindTip.setBackground(dot);
        LayoutParams dotParams = new LayoutParams(dp(8), dp(8));
        // The 6 dp left margin keeps the dot apart from the value text.
        dotParams.leftMargin = dp(6);
        addView(remindTip, dotParams);
        // INVISIBLE keeps the dot's space, so the value text does not shift when the dot appears;
        // GONE through setRemindTipStatus frees that space.
        remindTip.setVisibility(INVISIBLE);

        // attrs is null when the row is built in code, and then the label stays empty until
        // setLabel is called.
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CommonSettingItemView);
            tvLabel.setText(array.getString(R.styleable.CommonSettingItemView_csivLabel));
            array.recycle();
        }
    }

    public TextView getTvShowContent() {
        return tvShowContent;
    }

    public void setLabel(String label) {
        tvLabel.setText(label);
    }

    /**
     * @param visibility View.VISIBLE, INVISIBLE or GONE for the red dot
     */
    public void setRemindTipStatus(int visibility) {
        remindTip.setVisibility(visibility);
    }

    private int dp(float value) {
        // The pixel value is truncated, not rounded, so the result can be one pixel less than
        // CommonItemView's dp; e.g. 8 dp at density 1.33 is 10.64, which gives 10.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
