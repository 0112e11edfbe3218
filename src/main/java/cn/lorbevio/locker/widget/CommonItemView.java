package cn.lorbevio.locker.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorbevio.locker.utils.EditTextUtils;

/**
 * One form row: a label on the left (android:text in the layout, or setLeftText), a value 12dp
 * beside it (shown as text, or typed into the edit field) and an icon on the right (an arrow
 * unless another image is set), hidden until an image is set or the code shows it. The edit field
 * (its hint: android:hint in the layout) is hidden until the code asks for it with
 * getmCenterEdit().
 */
public class CommonItemView extends LinearLayout {

    private TextView mLeftTextView;
    private TextView mCenterTextView;
    private EditText mCenterEdit;
    private ImageView mRightImageView;

    public CommonItemView(Context context) {
        this(context, null);
    }

    public CommonItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mLeftTextView = new TextView(context);
        mCenterTextView = new TextView(context);
        mCenterEdit = new EditText(context);
        mRightImageView = new ImageView(context);
        mRightImageView.setId(cn.lorbevio.locker.R.id.common_right_image);
        mRightImageView.setImageResource(cn.lorbevio.locker.R.drawable.right_arrow);
        mRightImageView.setVisibility(GONE);
        mCenterEdit.setVisibility(GONE);
        // a gap between the label and the value beside it
        mLeftTextView.setPadding(0, 0, EditTextUtils.dip2px(context, 12), 0);
        addView(mLeftTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(mCenterTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(mCenterEdit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(mRightImageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text, android.R.attr.hint});
            mLeftTextView.setText(array.getText(0));
            mCenterEdit.setHint(array.getText(1));
            array.recycle();
        }
    }

    public void setLeftText(String text) {
        mLeftTextView.setText(text);
    }

    public void setCenterText(String text) {
        mCenterTextView.setText(text);
    }

    public void setCenterTextColor(int colorResId) {
        mCenterTextView.setTextColor(getResources().getColor(colorResId));
    }

    public void setRightImage(int resId) {
        mRightImageView.setImageResource(resId);
        mRightImageView.setVisibility(VISIBLE);
    }

    public TextView getmCenterTextView() {
        return mCenterTextView;
    }

    public EditText getmCenterEdit() {
        mCenterEdit.setVisibility(VISIBLE);
        return mCenterEdit;
    }

    public ImageView getmRightImageView() {
        return mRightImageView;
    }
}
