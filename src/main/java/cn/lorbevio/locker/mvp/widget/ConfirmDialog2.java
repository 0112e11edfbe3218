/*
 * A slide-up confirmation sheet built from dialog_common_bottom. The cancel button only dismisses
 * it, and the confirm button dismisses it and then calls the caller's listener. An empty title or
 * confirm text leaves the layout's own text in place.
 */
package cn.lorbevio.locker.mvp.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.lorbevio.locker.R;

/**
 * 底部弹出的确定窗
 */
public class ConfirmDialog2 extends SlideUpDialog {
    public ConfirmDialog2(Context context, @NonNull String title,
                          @NonNull String confirmText, @NonNull final View.OnClickListener listener) {
        super(context, R.layout.dialog_common_bottom);

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        if (!TextUtils.isEmpty(title)) {
            TextView titleView = (TextView) findViewById(R.id.tv_message_title);
            titleView.setText(title);
        }

        if (!TextUtils.isEmpty(confirmText)) {
            TextView confirmButton = (TextView) findViewById(R.id.btnConfirm);
            confirmButton.setText(confirmText);
        }

        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sheet closes before the listener runs. The listener is called without a null
                // check, so passing null would throw here.
                dismiss();
                listener.onClick(view);
            }
        });
    }
}
