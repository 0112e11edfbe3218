package cn.lorbevio.locker.old.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.lorbevio.locker.R;

import com.afollestad.materialdialogs.DialogAction;

/**
 * A message dialog with a title, a text and up to two buttons; a button without text is hidden.
 * A click goes to the callback, and the dialog closes unless the callback says it handled it.
 */
public class GoPlusDialog extends Dialog {

    private GoPlusDialogUtils.DialogCallback callback;

    public GoPlusDialog(Context context, String title, String content, String positive, String negative,
                        GoPlusDialogUtils.DialogCallback callback) {
        super(context, R.style.dialog_common);
        setContentView(R.layout.dialog_new_common);
        this.callback = callback;
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        titleView.setText(title);
        ((TextView) findViewById(R.id.message)).setText(content);
        bindButton((TextView) findViewById(R.id.btnOK), positive, DialogAction.POSITIVE);
        bindButton((TextView) findViewById(R.id.btnCancel), negative, DialogAction.NEGATIVE);
        findViewById(R.id.divider).setVisibility(TextUtils.isEmpty(positive) || TextUtils.isEmpty(negative) ? View.GONE : View.VISIBLE);
    }

    private void bindButton(TextView button, String text, final DialogAction action) {
        button.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback == null || !callback.onClick(GoPlusDialog.this, action)) {
                    dismiss();
                }
            }
        });
    }
}
