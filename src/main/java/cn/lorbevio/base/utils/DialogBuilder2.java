/*
 * Gives DialogUtils the setter names callers use. Each setter forwards to a DialogUtils method and
 * returns this so calls chain, and many names are plain aliases of the same setter. build() calls
 * DialogUtils.build(), keeps the result in mBuilt and, when asked, puts a ProgressBar into the
 * content area. Because mBuilt is kept, setPositiveListener can still reveal the confirm button on
 * a dialog that is already built. The static helpers show a one-button message dialog through
 * showInfoDialog without creating an instance.
 */
package cn.lorbevio.base.utils;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import cn.lorbevio.base.R;

/**
 * {@link DialogUtils} with the setter names most screens use: a plain dialog from dialog_base with
 * title, message or custom layout, an icon and up to two buttons. Listeners may be set after
 * build(); they are read when a button is clicked.
 */
public class DialogBuilder2 extends DialogUtils {

    /**
     * Button click: return true to close the dialog.
     */
    public interface DialogClickListener extends ButtonCallback {
    }

    /**
     * Adds nothing to ButtonCallback; a listener of this type can be passed wherever a
     * ButtonCallback is taken.
     */
    public interface OnButtonClickListener extends ButtonCallback {
    }

    /**
     * Kept only to create the ProgressBar in build().
     */
    private final Context mContext;
    /**
     * Read only inside build(), so setting it after the dialog is built changes nothing on that
     * dialog.
     */
    private boolean mShowProgress;
    /**
     * Null until build() runs; a second build() replaces it with the newer dialog.
     */
    private Dialog mBuilt;

    public DialogBuilder2(Context context) {
        super(context);
        mContext = context;
    }

    public DialogBuilder2 setTitle(int titleResId) {
        title(titleResId);
        return this;
    }

    public DialogBuilder2 setTitle(CharSequence title) {
        title(title);
        return this;
    }

    public DialogBuilder2 setMessage(int messageResId) {
        content(messageResId);
        return this;
    }

    public DialogBuilder2 setMessage(CharSequence message) {
        content(message);
        return this;
    }

    /**
     * Alias of setMessage(int); like the other alias setters in this class, it adds no behaviour
     * of its own.
     */
    public DialogBuilder2 setMessageRes(int messageResId) {
        return setMessage(messageResId);
    }

    public DialogBuilder2 setContent(int contentResId) {
        return setMessage(contentResId);
    }

    public DialogBuilder2 setContent(CharSequence content) {
        return setMessage(content);
    }

    public DialogBuilder2 setHint(CharSequence hint) {
        hint(hint);
        return this;
    }

    public DialogBuilder2 setIcon(int iconResId) {
        typeIcon(iconResId);
        return this;
    }

    public DialogBuilder2 setIconRes(int iconResId) {
        return setIcon(iconResId);
    }

    public DialogBuilder2 setCustomView(int layoutResId) {
        setCustomizeView(layoutResId);
        return this;
    }

    public DialogBuilder2 setLayout(int layoutResId) {
        return setCustomView(layoutResId);
    }

    public DialogBuilder2 setContentLayout(int layoutResId) {
        return setCustomView(layoutResId);
    }

    /**
     * The custom layout's view, once built.
     */
    public View getContentView() {
        // Delegates to getCustomizeView(); build() makes the same call to decide whether a
        // progress bar is added.
        return getCustomizeView();
    }

    public DialogBuilder2 setPositiveText(int textResId) {
        positiveText(textResId);
        return this;
    }

    public DialogBuilder2 setPositiveText(CharSequence text) {
        positiveText(text);
        return this;
    }

    public DialogBuilder2 setPositiveButton(int textResId) {
        return setPositiveText(textResId);
    }

    public DialogBuilder2 setPositiveButton(CharSequence text) {
        return setPositiveText(text);
    }

    public DialogBuilder2 setNegativeText(int textResId) {
        negativeText(textResId);
        return this;
    }

    public DialogBuilder2 setNegativeText(CharSequence text) {
        negativeText(text);
        return this;
    }

    public DialogBuilder2 setNegativeButton(int textResId) {
        return setNegativeText(textResId);
    }

    public DialogBuilder2 setNegativeButton(CharSequence text) {
        return setNegativeText(text);
    }

    /**
     * A listener given after build() shows the built dialog's confirm button (with its layout's
     * plain word where no text was set, as in the Wi-Fi password dialogs) and the button row.
     */
    public DialogBuilder2 setPositiveListener(ButtonCallback listener) {
        onPositive(listener);
        // Before build() mBuilt is null, so only the callback is stored. Afterwards the confirm
        // button and its row are made visible on the live dialog, which needs its layout to hold
        // R.id.confirm and R.id.btn_area.
        if (mBuilt != null) {
            mBuilt.findViewById(R.id.confirm).setVisibility(View.VISIBLE);
            mBuilt.findViewById(R.id.btn_area).setVisibility(View.VISIBLE);
        }
        return this;
    }

    public DialogBuilder2 setOnPositiveListener(ButtonCallback listener) {
        return setPositiveListener(listener);
    }

    public DialogBuilder2 setPositiveClickListener(ButtonCallback listener) {
        return setPositiveListener(listener);
    }

    public DialogBuilder2 setOnPositiveClickListener(ButtonCallback listener) {
        return setPositiveListener(listener);
    }

    public DialogBuilder2 setOnPositiveClick(ButtonCallback listener) {
        return setPositiveListener(listener);
    }

    public DialogBuilder2 setOnConfirmListener(ButtonCallback listener) {
        return setPositiveListener(listener);
    }

    /**
     * Unlike the positive setter, this stores the callback only and never touches the built
     * dialog's views.
     */
    public DialogBuilder2 setNegativeClickListener(ButtonCallback listener) {
        onNegative(listener);
        return this;
    }

    /**
     * One listener for both buttons; it tells them apart by the action it gets.
     */
    public DialogBuilder2 setOnClickListener(ButtonCallback listener) {
        // The same object is registered for both actions, so it is called with POSITIVE or
        // NEGATIVE and has to branch on that, as ConfirmDialog does.
        onPositive(listener);
        onNegative(listener);
        return this;
    }

    public DialogBuilder2 setClickListener(ButtonCallback listener) {
        return setOnClickListener(listener);
    }

    public DialogBuilder2 setButtonClickListener(ButtonCallback listener) {
        return setOnClickListener(listener);
    }

    public DialogBuilder2 setListener(ButtonCallback listener) {
        return setOnClickListener(listener);
    }

    public DialogBuilder2 setCallback(ButtonCallback listener) {
        return setOnClickListener(listener);
    }

    /**
     * Shows a spinning progress in the dialog's content area.
     */
    public DialogBuilder2 setShowProgress(boolean showProgress) {
        mShowProgress = showProgress;
        return this;
    }

    /**
     * Overridden only to narrow the return type, so a chain keeps access to DialogBuilder2's
     * setters.
     */
    @Override
    public DialogBuilder2 setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        return this;
    }

    @Override
    public DialogBuilder2 setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        super.setCanceledOnTouchOutside(canceledOnTouchOutside);
        return this;
    }

    @Override
    public Dialog build() {
        Dialog dialog = super.build();
        // Set on every build, so later listener calls act on the newest dialog.
        mBuilt = dialog;
        // The spinner is added only when mShowProgress is set and no custom view exists.
        // R.id.content_area must be a FrameLayout for the cast to hold.
        if (mShowProgress && getCustomizeView() == null) {
            FrameLayout contentArea = (FrameLayout) dialog.findViewById(R.id.content_area);
            contentArea.addView(new ProgressBar(mContext));
        }
        return dialog;
    }

    /**
     * Alias of build().
     */
    public Dialog create() {
        return build();
    }

    /**
     * Shows a message dialog with one button; every id must name a string.
     */
    public static Dialog show(@NonNull Context context, int contentResId, int titleResId,
            int buttonResId, ButtonCallback listener) {
        // The arguments go in the order content, title, button, each a string resource id;
        // listener receives the click of the single button.
        return showInfoDialog(context, contentResId, titleResId, buttonResId, listener);
    }

    public static Dialog showDialog(@NonNull Context context, String content, String title,
            String button, ButtonCallback listener) {
        return showInfoDialog(context, content, title, button, listener);
    }

    public static Dialog showTipDialog(@NonNull Context context, String content, String title,
            String button, ButtonCallback listener) {
        return showInfoDialog(context, content, title, button, listener);
    }
}
