/*
 * A centred dialog for long text, set up through its nested builder. build() passes the builder to
 * the private constructor, which inflates dialog_update_firmware, sizes the window and binds the
 * values in bindViews. The message scrolls inside a MyTextView. A mask view is shown while more
 * text may lie below and hidden once the bottom is reached. Each button runs its listener, if one
 * is set, and then dismisses.
 */
package cn.lorbevio.locker.mvp.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.interfaces.OnScrollListener;

import com.blankj.utilcode.util.SizeUtils;

public class ScrollableMessageDialog extends Dialog {

    private TextView negativeButton;
    private TextView positiveButton;
    private TextView titleView;
    private MyTextView contentView;
    private View dividerView;
    private View maskView;

    /**
     * Private, so instances come only from ScrollableDialogBuilder.build().
     */
    private ScrollableMessageDialog(Context context, ScrollableDialogBuilder builder) {
        super(context, R.style.dialog_scrollable);
        setContentView(R.layout.dialog_update_firmware);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.CENTER;
            // The width is the display width less SizeUtils.dp2px(62.0F).
            lp.width = window.getWindowManager().getDefaultDisplay().getWidth() - SizeUtils.dp2px(62.0F);
            // For example, a 1080-pixel-wide display at density 3 gives 1080 − 186 = 894 px.
            window.setAttributes(lp);
        }

        bindViews(builder);
    }

    private void bindViews(final ScrollableDialogBuilder builder) {
        titleView = (TextView) findViewById(R.id.title);
        contentView = (MyTextView) findViewById(R.id.message);
        negativeButton = (TextView) findViewById(R.id.btnCancel);
        positiveButton = (TextView) findViewById(R.id.btnOK);
        maskView = findViewById(R.id.view_alpha);
        dividerView = findViewById(R.id.divider);

        // The title row shows only after setTitle, even with an empty string.
        titleView.setVisibility(builder.hasTitle ? View.VISIBLE : View.GONE);
        titleView.setText(builder.title);
        contentView.setText(builder.message);
        // ScrollingMovementMethod lets the text scroll within the view's max height.
        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());

        dividerView.setVisibility(builder.showDivider ? View.VISIBLE : View.GONE);

        positiveButton.setText(builder.positiveText);
        negativeButton.setText(builder.negativeText);

        // The first check waits 50 ms so the text has been measured. The mask shows when the
        // measured height has reached the max height, meaning the text may overflow.
        contentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                maskView.setVisibility(contentView.getMeasuredHeight() >= contentView.getMaxHeight() ?
                        View.VISIBLE : View.GONE);
            }
        }, 50);
        // After each scroll, the mask hides once the view cannot scroll further down and reappears
        // otherwise.
        contentView.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
                maskView.setVisibility(!contentView.canScrollVertically(1) ? View.GONE : View.VISIBLE);
            }
        });

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss; the dismiss then fires any dismiss listener.
                if (builder.positiveListener != null) {
                    builder.positiveListener.onClick(v);
                }
                dismiss();
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (builder.negativeListener != null) {
                    builder.negativeListener.onClick(v);
                }
                dismiss();
            }
        });

        // No cancelable flag is set here, so cancelling is left to Dialog and the
        // dialog_scrollable style.
        if (builder.dismissListener != null) {
            setOnDismissListener(builder.dismissListener);
        }
    }

    /**
     * Defaults: the buttons read 确定 and 取消, with no title and no divider. Each setter returns the
     * builder for chaining before build().
     */
    public static class ScrollableDialogBuilder {
        private Context context;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private View.OnClickListener positiveListener;
        private View.OnClickListener negativeListener;
        private DialogInterface.OnDismissListener dismissListener;
        private boolean hasTitle = false;
        private boolean showDivider = false;

        public ScrollableDialogBuilder(Context context) {
            this.context = context;
            positiveText = "确定";
            negativeText = "取消";
        }

        public ScrollableMessageDialog build() {
            return new ScrollableMessageDialog(context, this);
        }

        public ScrollableDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public ScrollableDialogBuilder setNegativeText(String text) {
            negativeText = text;
            return this;
        }

        public ScrollableDialogBuilder setPositiveListener(View.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        public ScrollableDialogBuilder setPositiveText(String text) {
            positiveText = text;
            return this;
        }

        public ScrollableDialogBuilder setShowDivider() {
            showDivider = true;
            return this;
        }

        public ScrollableDialogBuilder setTitle(String title) {
            hasTitle = true;
            this.title = title;
            return this;
        }
    }
}
