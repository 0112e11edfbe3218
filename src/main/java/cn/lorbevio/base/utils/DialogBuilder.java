/*
 * A MaterialDialog builder that starts with a light theme and the app's dialog colors. build
 * applies the app fonts and the touch-outside setting, and can also tie the dialog to the home
 * key. When setSystemAlert(true) is set before build, a receiver for the close-system-dialogs
 * broadcast is registered on the builder's context. It dismisses the dialog on the home key and is
 * unregistered when the dialog is dismissed. The set-prefixed methods wrap the parent's builder
 * calls and return this for chaining.
 */
package cn.lorbevio.base.utils;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import cn.lorbevio.base.R;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

public class DialogBuilder extends MaterialDialog.Builder{
	/**
	 * Read only inside build, so it must be set before build or show is called.
	 */
	boolean mSystemAlert = false;
	
	public DialogBuilder(Context context) {
		super(context);
		
		this.theme(Theme.LIGHT);
		this.titleColorRes(R.color.dialog_title);
		this.dividerColorRes(R.color.light_divider);
		this.positiveColorRes(R.color.dialog_positive);
		this.negativeColorRes(R.color.dialog_negative);
		this.backgroundColorRes(R.color.dialog_background);
	}

	public void setSystemAlert(boolean systemAlert){
		mSystemAlert = systemAlert;
	}
	
	@Override
	public MaterialDialog build(){
		MaterialDialog dialog = super.build();
		
		PlatformUtils.applyFonts(getContext(), dialog.getView());

		if(mSystemAlert){
			final CloseSystemDialogsReceiver receiver = new CloseSystemDialogsReceiver(dialog);
			IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			getContext().registerReceiver(receiver, filter);
			// The builder's own dismiss listener is saved here because setOnDismissListener below
			// replaces it; the wrapper calls it after unregistering the receiver.
			final DialogInterface.OnDismissListener userDismissListener = dismissListener;
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					receiver.unregister();
					if (userDismissListener != null) {
						userDismissListener.onDismiss(d);
					}
				}
			});
		}
		
		// This field is a plain boolean that defaults to false, so dialogs from this builder don't
		// close on an outside touch unless setCanceledOnTouchOutside(true) was called.
		dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
		return dialog;
	}
	
	@Override
	public MaterialDialog show(){
		MaterialDialog dialog = build();
		PlatformUtils.applyFonts(dialog.getContext(), dialog.getView());
		dialog.show();
		
		return dialog;
	}
	
	/**
	 * Holds the dialog it closes and tracks whether it is still registered on the builder's
	 * context.
	 */
	private class CloseSystemDialogsReceiver extends BroadcastReceiver {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
        Dialog dialog;
        /**
         * Starts as true because build registers the receiver right after creating it.
         */
        boolean registered = true;

        public CloseSystemDialogsReceiver(Dialog dialog) {
            this.dialog = dialog;
        }

        /**
         * The flag makes a second call a no-op, so both the home-key path and the dismiss listener
         * can call this without unregistering twice.
         */
        void unregister() {
            if (registered) {
                registered = false;
                getContext().unregisterReceiver(this);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // Other close reasons, such as the recent-apps key, are ignored. The receiver
                // is unregistered whenever the dialog is dismissed.
                if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                    // Dismissing also runs the dismiss listener, which calls unregister too;
                    // whichever call comes second does nothing.
                    dialog.dismiss();
                    unregister();
                }
            }
        }
    }

	/**
	 * Applied to the dialog in build, overriding whatever the parent builder set.
	 */
	private boolean canceledOnTouchOutside;
	public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside){
		this.canceledOnTouchOutside = canceledOnTouchOutside;
	}
	
	/**
	 * Writes the parent builder's cancelable field directly; it returns nothing, unlike the
	 * chaining setters.
	 */
	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	/* ---- setter names the screens use ---- */

	public DialogBuilder setTitle(CharSequence title) {
		title(title);
		return this;
	}

	public DialogBuilder setTitle(int titleResId) {
		title(titleResId);
		return this;
	}

	public DialogBuilder setTitleRes(int titleResId) {
		return setTitle(titleResId);
	}

	public DialogBuilder setMessage(CharSequence message) {
		content(message);
		return this;
	}

	public DialogBuilder setMessage(int messageResId) {
		content(messageResId);
		return this;
	}

	public DialogBuilder setMessageRes(int messageResId) {
		return setMessage(messageResId);
	}

	public DialogBuilder setContent(CharSequence content) {
		return setMessage(content);
	}

	public DialogBuilder setContent(int contentResId) {
		return setMessage(contentResId);
	}

	/**
	 * The content string is built from the resource with formatArgs filled in, as String.format
	 * does.
	 */
	public DialogBuilder setContent(int contentResId, Object... formatArgs) {
		content(contentResId, formatArgs);
		return this;
	}

	public DialogBuilder setPositiveText(int textResId) {
		positiveText(textResId);
		return this;
	}

	public DialogBuilder setPositiveButton(int textResId) {
		return setPositiveText(textResId);
	}

	public DialogBuilder setNegativeText(int textResId) {
		negativeText(textResId);
		return this;
	}

	public DialogBuilder setNegativeButton(int textResId) {
		return setNegativeText(textResId);
	}

	/**
	 * Sets the single-button callback for the positive button only; setOnButtonClickListener sets
	 * one for every button.
	 */
	public DialogBuilder setPositiveCallback(MaterialDialog.SingleButtonCallback callback) {
		onPositive(callback);
		return this;
	}

	public DialogBuilder setOnPositiveListener(MaterialDialog.SingleButtonCallback callback) {
		return setPositiveCallback(callback);
	}

	public DialogBuilder setNegativeCallback(MaterialDialog.SingleButtonCallback callback) {
		onNegative(callback);
		return this;
	}

	/**
	 * The negative ("cancel") button's callback.
	 */
	public DialogBuilder setCancelCallback(MaterialDialog.SingleButtonCallback callback) {
		return setNegativeCallback(callback);
	}

	/**
	 * One callback for every button; it tells them apart by the action it gets.
	 */
	public DialogBuilder setOnButtonClickListener(MaterialDialog.SingleButtonCallback callback) {
		onAny(callback);
		return this;
	}

	/**
	 * Sets the older callback style that has one method per button, as WebViewFragment uses.
	 */
	public DialogBuilder setCallback(MaterialDialog.ButtonCallback callback) {
		callback(callback);
		return this;
	}

	public DialogBuilder setInput(CharSequence hint, CharSequence prefill,
			MaterialDialog.InputCallback callback) {
		input(hint, prefill, callback);
		return this;
	}

	public DialogBuilder setInput(int hintResId, int prefillResId,
			MaterialDialog.InputCallback callback) {
		input(hintResId, prefillResId, callback);
		return this;
	}

	public DialogBuilder setInput(int hintResId, int prefillResId, boolean allowEmpty,
			MaterialDialog.InputCallback callback) {
		input(hintResId, prefillResId, allowEmpty, callback);
		return this;
	}

	public DialogBuilder setInputType(int inputType) {
		inputType(inputType);
		return this;
	}

	/**
	 * Input length limits: the positive button works only for min to max characters.
	 */
	public DialogBuilder setInputLength(int minLength, int maxLength) {
		inputRange(minLength, maxLength);
		return this;
	}

	public DialogBuilder setInputRange(int minLength, int maxLength, int errorColorResId) {
		// The color resource is turned into a color value here, because the parent takes a color
		// value, not a resource id.
		inputRange(minLength, maxLength, getContext().getResources().getColor(errorColorResId));
		return this;
	}

	public DialogBuilder setProgress(boolean indeterminate, int max, boolean showMinMax) {
		progress(indeterminate, max, showMinMax);
		return this;
	}

}
