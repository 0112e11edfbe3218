/*
 * Wraps a single content child and adds an empty-state view and an error-state view, switching
 * which one is visible. The state views are inflated in the constructor, filled from the
 * EmptyLayout attributes, and appended as children in onFinishInflate; each show method makes one
 * target visible and sets every other child to GONE. Clicking the empty view reports false and the
 * error view reports true to the optional OnActionClickListener.
 */
package cn.lorbevio.locker.mvp.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorbevio.locker.R;

public class EmptyLayout extends FrameLayout {

    private ImageView emptyIcon;
    private TextView emptyText;
    private ImageView errorIcon;
    private TextView errorText;

    private View emptyView;
    private View errorView;
    private View contentView;
    private Context context;

    /**
     * Guards onFinishInflate so the two state views are added only once.
     */
    boolean viewsAdded = false;

    private OnActionClickListener listener;

    public EmptyLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptyLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.contentView = getChildAt(0);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.EmptyLayout);

        initStateViews();

        // 属性索引：0 空图标，1 空文字，2 错误图标，3 错误文字
        if (ta.hasValue(1)) {
            emptyText.setText(ta.getString(1));
        }
        if (ta.hasValue(3)) {
            errorText.setText(ta.getString(3));
        }
        if (ta.hasValue(0)) {
            emptyIcon.setImageDrawable(ta.getDrawable(0));
        }
        if (ta.hasValue(2)) {
            errorIcon.setImageDrawable(ta.getDrawable(2));
        }
        // Recycling hands the TypedArray back, so it must come after the last read.
        ta.recycle();
    }

    private void initStateViews() {
        // Inflated without a parent, so these views take default layout params when addView
        // attaches them in onFinishInflate.
        emptyView = LayoutInflater.from(context).inflate(R.layout.layout_empty, null);
        emptyText = emptyView.findViewById(R.id.empty_text);
        emptyIcon = emptyView.findViewById(R.id.empty_icon);
        errorView = LayoutInflater.from(context).inflate(R.layout.layout_error, null);
        errorText = errorView.findViewById(R.id.error_text);
        errorIcon = errorView.findViewById(R.id.error_icon);
        emptyView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onActionClick(false);
                }
            }
        });
        errorView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onActionClick(true);
                }
            }
        });
        // Both start hidden so the content child stays visible until a show method is called.
        emptyView.setVisibility(GONE);
        errorView.setVisibility(GONE);

    }

    public void showContent() {
        // Nothing changes when there is no content child.
        if (contentView != null) {
            contentView.setVisibility(VISIBLE);
            for (int i = 0; i < getChildCount(); i++) {
                View itemView = getChildAt(i);
                if (contentView != itemView) {
                    itemView.setVisibility(GONE);
                }
            }
        }
    }

    public void showEmpty() {
        emptyView.setVisibility(VISIBLE);
        for (int i = 0; i < getChildCount(); i++) {
            View itemView = getChildAt(i);
            if (emptyView != itemView) {
                itemView.setVisibility(GONE);
            }
        }
    }

    /**
     * An empty or null message keeps the current text, which may come from the empty text
     * attribute.
     */
    public void showEmptyMessage(String message) {
        if (!TextUtils.isEmpty(message))
            emptyText.setText(message);
        showEmpty();
    }

    public void showError() {
        errorView.setVisibility(VISIBLE);
        for (int i = 0; i < getChildCount(); i++) {
            View itemView = getChildAt(i);
            if (errorView != itemView) {
                itemView.setVisibility(GONE);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The content child is read here because XML children are attached only once inflation
        // finishes.
        contentView = getChildAt(0);
        if (!viewsAdded) {
            addView(emptyView);
            addView(errorView);
            viewsAdded = true;
        }
        // One XML child plus the empty and error views makes 3; a second XML child makes 4 and
        // throws.
        if (getChildCount() > 3) {
            throw new IllegalStateException("EmptyLayout can host only one direct child");
        }
    }

    public void setListener(OnActionClickListener listener) {
        this.listener = listener;
    }

    public interface OnActionClickListener {
        void onActionClick(boolean isError);
    }

}
