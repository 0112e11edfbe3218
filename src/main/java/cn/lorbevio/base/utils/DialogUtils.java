/*
 * A small dialog builder of its own, separate from MaterialDialog, that fills the dialog_base
 * layout. Setters only store values. build creates a new Dialog and fills it with a custom view,
 * or with text and an optional icon, then adds the hint, title, fonts and buttons. The builder
 * itself listens to both buttons: onClick works out which was pressed, runs its ButtonCallback and
 * dismisses unless the callback returns false. Each build replaces the stored dialog and button
 * references, so one instance only controls the dialog it built last.
 */
package cn.lorbevio.base.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorbevio.base.R;

import com.afollestad.materialdialogs.DialogAction;

public class DialogUtils implements View.OnClickListener {

    /**
     * Zero means no custom view, so the text area is used instead.
     */
    private int mCustomizeViewResId = 0;

    /**
     * Set only by build, and only when a custom layout id was given.
     */
    private View mCustomizeView;

    private Dialog mDialog;

    private Context mContext;

    /**
     * By default the dialog can be closed with back but not by an outside touch.
     */
    private boolean mCancelable = true;
    private boolean mCanceledOnTouchOutside = false;
    /**
     * A null button text hides that button; if both are null, the whole button row is hidden.
     */
    private CharSequence mPositiveText = null;
    private CharSequence mNegativeText = null;
    private CharSequence mContent = null;
    private CharSequence mTitle = null;
    private CharSequence mHint = null;

    private Button mConfirmBtn;
    private Button mCancelBtn;

    private TextView mDialogText;
    private TextView mDialogTitle;

    private FrameLayout mContentArea;
    private View mDialogTextArea;

    private Drawable mTypeIcon = null;

    private ButtonCallback mConfirmCallback;
    private ButtonCallback mCancelCallback;

    public DialogUtils(Context context) {
        mContext = context;
    }

    public DialogUtils setCustomizeView(int viewResId) {
        mCustomizeViewResId = viewResId;
        return this;
    }

    public DialogUtils setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        return this;
    }

    public DialogUtils setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.mCanceledOnTouchOutside = canceledOnTouchOutside;
        return this;
    }

    public DialogUtils positiveText(@StringRes int postiveRes) {
        // An id of 0 is ignored, so the previous text, or null, stays in place.
        if (postiveRes != 0) {
            positiveText(mContext.getText(postiveRes));
        }
        return this;
    }

    public DialogUtils positiveText(@NonNull CharSequence message) {
        mPositiveText = message;
        return this;
    }

    public DialogUtils negativeText(@StringRes int negativeRes) {
        if (negativeRes != 0) {
            return negativeText(mContext.getText(negativeRes));
        }
        return this;
    }

    public DialogUtils negativeText(@NonNull CharSequence message) {
        mNegativeText = message;
        return this;
    }

    public DialogUtils onPositive(ButtonCallback positiveCallback) {
        mConfirmCallback = positiveCallback;
        return this;
    }

    public DialogUtils onNegative(ButtonCallback negativeCallback) {
        mCancelCallback = negativeCallback;
        return this;
    }

    public DialogUtils content(@StringRes int contentResId) {
        // Unlike the button setters, zero isn't skipped here; the id goes straight to getString
        // and must be valid.
        content(mContext.getString(contentResId));
        return this;
    }

    public DialogUtils content(CharSequence content) {
        mContent = content;
        return this;
    }

    /**
     * A smaller line of advice under the content.
     */
    public DialogUtils hint(CharSequence hint) {
        mHint = hint;
        return this;
    }

    public DialogUtils title(@StringRes int titleResId) {
        title(mContext.getString(titleResId));
        return this;
    }

    public DialogUtils title(CharSequence title) {
        mTitle = title;
        return this;
    }

    public DialogUtils typeIcon(@DrawableRes int typeIconResId) {
        // The drawable is resolved now, so the id must be valid when this is called, not only when
        // the dialog is built.
        mTypeIcon = mContext.getResources().getDrawable(typeIconResId);
        return this;
    }

    /**
     * Null until build has inflated a custom layout.
     */
    public View getCustomizeView() {
        return mCustomizeView;
    }

    public Dialog build() {
        Dialog dialog = new Dialog(mContext);
        // The window's own title bar is removed; the title is shown in the layout's dialog_title
        // view instead.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(mCancelable);
        dialog.setCanceledOnTouchOutside(mCanceledOnTouchOutside);

        dialog.setContentView(R.layout.dialog_base);
        mContentArea = (FrameLayout) dialog.findViewById(R.id.content_area);
        mDialogTextArea = dialog.findViewById(R.id.dialog_text_area);
        mDialogText = (TextView) dialog.findViewById(R.id.dialog_text_content);
        mDialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        // If inflating the custom layout or filling the text fails, the stack trace is printed and
        // the dialog is still built without that part.
        try {
            if (mCustomizeViewResId != 0) {
                mCustomizeView = View.inflate(mContext, mCustomizeViewResId, null);
                mContentArea.addView(mCustomizeView);
            } else {
                mDialogTextArea.setVisibility(View.VISIBLE);
                mDialogText.setText(mContent);
                if (mTypeIcon != null) {
                    ImageView typeIcon = (ImageView) dialog.findViewById(R.id.type_icon);
                    typeIcon.setImageDrawable(mTypeIcon);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The hint is shown only when non-empty, and in both custom-view and text mode.
        if (!TextUtils.isEmpty(mHint)) {
            TextView hintView = (TextView) dialog.findViewById(R.id.dialog_text_hint);
            hintView.setText(mHint);
            hintView.setVisibility(View.VISIBLE);
        }

        // An empty title leaves whatever dialog_title shows in the layout.
        if (!TextUtils.isEmpty(mTitle)) {
            mDialogTitle.setText(mTitle);
        }
        PlatformUtils.applyFonts(mContext, dialog.findViewById(R.id.dialog_root_area));

        mConfirmBtn = (Button) dialog.findViewById(R.id.confirm);
        // Both buttons share this builder as their listener; onClick tells them apart by view id.
        mConfirmBtn.setOnClickListener(this);
        if (mPositiveText != null) {
            mConfirmBtn.setVisibility(View.VISIBLE);
            mConfirmBtn.setText(mPositiveText);
        } else {
            mConfirmBtn.setVisibility(View.GONE);
        }

        mCancelBtn = (Button) dialog.findViewById(R.id.cancel);
        mCancelBtn.setOnClickListener(this);
        if (mNegativeText != null) {
            mCancelBtn.setVisibility(View.VISIBLE);
            mCancelBtn.setText(mNegativeText);
        } else {
            mCancelBtn.setVisibility(View.GONE);
        }

        mDialog = dialog;

        if (mPositiveText == null && mNegativeText == null) {
            // With no buttons, the dialog closes only with back, if cancelable, or through
            // dismiss().
            mDialog.findViewById(R.id.btn_area).setVisibility(View.GONE);
        }
        return mDialog;
    }

    public Dialog show() {
        // Every call builds a new dialog, so show() twice gives two dialogs and keeps only the
        // second.
        mDialog = build();
        mDialog.show();
        return mDialog;
    }

    public void dismiss() {
        // Errors from dismiss are ignored; the reference is cleared only when the dismiss
        // succeeds.
        if (mDialog != null) {
            try {
                mDialog.dismiss();
                mDialog = null;
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onClick(View v) {
        DialogAction dialogAction = null;
        ButtonCallback callback = null;
        int id = v.getId();
        // Ids are compared with the buttons of the last built dialog; any other view leaves
        // dialogAction null and does nothing.
        if (id == mConfirmBtn.getId()) {
            dialogAction = DialogAction.POSITIVE;
            callback = mConfirmCallback;
        } else if (id == mCancelBtn.getId()) {
            dialogAction = DialogAction.NEGATIVE;
            callback = mCancelCallback;
        }

        if (dialogAction != null) {
            // With no callback the dialog closes; a callback that returns false keeps it open.
            boolean shouldDismiss = true;
            if (callback != null) {
                shouldDismiss = callback.onClick(mDialog, dialogAction);
            }
            if (shouldDismiss) {
                try {
                    mDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public static Dialog showInfoDialog(@NonNull Context context, @StringRes int contentRes,
            @StringRes int titleRes, @StringRes int confirmRes, ButtonCallback confirmCallback) {

        // All three ids are turned into strings before delegating, so each must be a valid string
        // resource.
        return showInfoDialog(context, context.getString(contentRes), context.getString(titleRes),
                context.getString(confirmRes), confirmCallback);
    }

    public static Dialog showInfoDialog(@NonNull Context context, String content, String title,
            String confirmText, ButtonCallback confirmCallback) {
        DialogUtils dialogUtils = new DialogUtils(context);
        dialogUtils.content(content);
        // An empty or null confirm text falls back to the standard confirm string, so an info
        // dialog always has one button.
        if (TextUtils.isEmpty(confirmText))
            dialogUtils.positiveText(R.string.confirm);
        else
            dialogUtils.positiveText(confirmText);
        if (!TextUtils.isEmpty(title)) {
            dialogUtils.title(title);
        }
        dialogUtils.onPositive(confirmCallback);
        // Info dialogs always show the description icon and come up at once.
        dialogUtils.typeIcon(R.drawable.description_hint_icon);
        return dialogUtils.show();
    }

    /**
     * A callback used for the positive and negative button clicks in a dialog.
     */
    public interface ButtonCallback {

        /**
         * Fired when the positive or negative button is clicked.
         *
         * @param dialog
         *            The dialog this callback was invoked in.
         *
         * @param which
         *            The button that was clicked: POSITIVE or NEGATIVE.
         *
         * @return true to dismiss the dialog after the click, false to keep it shown.
         */
        boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction which);
    }
}
