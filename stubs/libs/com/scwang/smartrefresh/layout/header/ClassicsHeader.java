// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, not on Maven Central): ClassicsHeader, an arrow or progress image and a state text.
package com.scwang.smartrefresh.layout.header;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshHeader;

public class ClassicsHeader extends LinearLayout implements RefreshHeader {

    public static String REFRESH_HEADER_PULLING = "下拉可以刷新";
    public static String REFRESH_HEADER_RELEASE = "释放立即刷新";
    public static String REFRESH_HEADER_REFRESHING = "正在刷新...";

    private final ImageView arrowView;
    private final ImageView progressView;
    private final TextView titleText;

    public ClassicsHeader(Context context) {
        this(context, null);
    }

    public ClassicsHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setOrientation(HORIZONTAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        // Both images stay empty until a drawable is set, and the header never shows a last-update
        // time. The library's ClassicsHeader draws its own arrow and spinner and shows that time
        // line.
        arrowView = new ImageView(context);
        progressView = new ImageView(context);
        progressView.setVisibility(GONE);
        titleText = new TextView(context);
        titleText.setText(REFRESH_HEADER_PULLING);
        addView(arrowView);
        addView(progressView);
        addView(titleText);
    }

    public ClassicsHeader setArrowDrawable(Drawable drawable) {
        arrowView.setImageDrawable(drawable);
        return this;
    }

    public ClassicsHeader setProgressDrawable(Drawable drawable) {
        progressView.setImageDrawable(drawable);
        return this;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onStateChanged(boolean refreshing, boolean releaseToRefresh) {
        arrowView.setVisibility(refreshing ? GONE : VISIBLE);
        progressView.setVisibility(refreshing ? VISIBLE : GONE);
        titleText.setText(refreshing ? REFRESH_HEADER_REFRESHING : releaseToRefresh ? REFRESH_HEADER_RELEASE : REFRESH_HEADER_PULLING);
    }
}
