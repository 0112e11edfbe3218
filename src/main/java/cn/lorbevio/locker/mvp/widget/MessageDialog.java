/*
 * A centred alert dialog set up through its nested builder. The builder collects the title,
 * message, button texts, listeners and flags. build() passes the builder to the private
 * constructor, which inflates dialog_new_common and copies those values onto the views in
 * bindViews. Text and flags are copied once, but the button listeners are read from the builder at
 * click time. Each button runs its listener, if one is set, and then dismisses.
 */
package cn.lorbevio.locker.mvp.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.utils.EditTextUtils;

import com.blankj.utilcode.util.Utils;

public class MessageDialog extends Dialog {

    private TextView negativeButton;
    private TextView positiveButton;
    private TextView titleView;
    private View dividerView;
    private TextView messageView;

    /**
     * Private, so instances come only from MessageDialogBuilder.build().
     */
    private MessageDialog(Context context, MessageDialogBuilder builder) {
        super(context, R.style.dialog_common);
        setContentView(R.layout.dialog_new_common);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.CENTER;
            window.setAttributes(lp);
        }

        bindViews(builder);
    }

    private void bindViews(final MessageDialogBuilder builder) {
        titleView = (TextView) findViewById(R.id.title);
        messageView = (TextView) findViewById(R.id.message);
        negativeButton = (TextView) findViewById(R.id.btnCancel);
        positiveButton = (TextView) findViewById(R.id.btnOK);
        dividerView = findViewById(R.id.divider);

        // The title row shows only if a setTitle overload was called, even with null or empty
        // text.
        titleView.setVisibility(builder.hasTitle ? View.VISIBLE : View.GONE);
        titleView.setText(builder.title);
        messageView.setText(builder.message);
        // The size is applied as raw pixels, matching the builder's default, which dip2px already
        // converted from 15dp.
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, builder.messageTextSize);

        dividerView.setVisibility(builder.showDivider ? View.VISIBLE : View.GONE);

        positiveButton.setText(builder.positiveText);
        negativeButton.setText(builder.negativeText);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, so it sees the dialog still open; the dismiss
                // that follows also fires any dismiss listener.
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

        if (builder.dismissListener != null) {
            setOnDismissListener(builder.dismissListener);
        }

        // One flag governs both back-key cancel and touch-outside cancel; it defaults to true.
        setCancelable(builder.cancelable);
        setCanceledOnTouchOutside(builder.cancelable);
    }

    /**
     * Defaults: the buttons read 确定 and 取消, there is no title and no divider, and the dialog is
     * cancelable. Every setter returns the builder so calls can be chained before build().
     */
    public static class MessageDialogBuilder {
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
        private boolean cancelable = true;
        private int messageTextSize;

        public MessageDialogBuilder(Context context) {
            this.context = context;
            positiveText = "确定";
            negativeText = "取消";
            // The default message size is computed once here from this context, in pixels.
            this.messageTextSize = EditTextUtils.dip2px(context, 15.0F);
        }

        public MessageDialog build() {
            return new MessageDialog(context, this);
        }

        public MessageDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * The int overloads resolve ids through Utils.getApp()'s resources, not through the builder's
         * context.
         */
        public MessageDialogBuilder setMessage(int messageRes) {
            return setMessage(Utils.getApp().getResources().getString(messageRes));
        }

        public MessageDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public MessageDialogBuilder setNegativeListener(View.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        public MessageDialogBuilder setNegativeText(int textRes) {
            return setNegativeText(Utils.getApp().getResources().getString(textRes));
        }

        public MessageDialogBuilder setNegativeText(String text) {
            negativeText = text;
            return this;
        }

        public MessageDialogBuilder setPositiveListener(View.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        public MessageDialogBuilder setPositiveText(int textRes) {
            return setPositiveText(Utils.getApp().getResources().getString(textRes));
        }

        public MessageDialogBuilder setPositiveText(String text) {
            positiveText = text;
            return this;
        }

        /**
         * Once set, the divider cannot be turned off again through the builder.
         */
        public MessageDialogBuilder setShowDivider() {
            showDivider = true;
            return this;
        }

        public MessageDialogBuilder setTitle(int titleRes) {
            return setTitle(Utils.getApp().getResources().getString(titleRes));
        }

        public MessageDialogBuilder setTitle(String title) {
            hasTitle = true;
            this.title = title;
            return this;
        }
    }
}
