package cn.lorbevio.base.utils;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.lorbevio.base.R;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

/**
 * Builder for MaterialDialog with the app's light theme and colours applied up front. Setters
 * called after construction override these defaults.
 */
public class DialogBuilder extends MaterialDialog.Builder{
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

		// With system alert on, the dialog closes itself when the user presses Home.
		if(mSystemAlert){
			CloseSystemDialogsReceiver receiver = new CloseSystemDialogsReceiver(dialog);
			IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			getContext().registerReceiver(receiver, filter);
		}
		
		// The field defaults to false, so a dialog stays open on outside touches unless the setter
		// was called.
		dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
		return dialog;
	}
	
	@Override
	public MaterialDialog show(){
		MaterialDialog dialog = build();
		// Fonts are applied again here, this time through the built dialog's own context.
		PlatformUtils.applyFonts(dialog.getContext(), dialog.getView());
		dialog.show();
		
		return dialog;
	}
	
	private class CloseSystemDialogsReceiver extends BroadcastReceiver {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
        Dialog dialog;

        public CloseSystemDialogsReceiver(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // Other close reasons, such as the recent-apps key, are ignored. The receiver
                // unregisters itself only when the reason is Home.
                if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                    dialog.dismiss();
                    dialog.getContext().unregisterReceiver(this);
                }
            }
        }
    }

	private boolean canceledOnTouchOutside;
	public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside){
		this.canceledOnTouchOutside = canceledOnTouchOutside;
	}
	
	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}
	
	

}
