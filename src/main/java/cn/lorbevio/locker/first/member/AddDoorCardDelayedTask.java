/*
 * Builds and shows the card-name dialog, and does nothing if the activity is finishing. The
 * dialog's text field is handed to the activity as remarkView. The save button dismisses the
 * dialog, shows an indeterminate progress dialog and calls queryAuthorization, which reads that
 * field.
 */
package cn.lorbevio.locker.first.member;

import android.app.Dialog;
import android.support.annotation.NonNull;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import cn.lorbevio.base.utils.PreferenceUtils;
import cn.lorbevio.base.utils.DialogBuilder2;
import cn.lorbevio.locker.R;

/**
 * The name dialog (empty: "门卡" and the next number); saving asks the server for the add-card
 * command (command/get_command.do op_type 2).
 */
class AddDoorCardDelayedTask implements Runnable {
    private final AddDoorCardMemeberActivity activity;

    AddDoorCardDelayedTask(AddDoorCardMemeberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.isFinishing()) {
            return;
        }
        DialogBuilder2 builder = new DialogBuilder2(activity);
        builder.setCustomView(R.layout.install_locker_set_comment_dialog_content);
        builder.setPositiveText(R.string.save);
        builder.setOnPositiveClickListener(new DialogBuilder2.DialogClickListener() {
            @Override
            public boolean onClick(@NonNull Dialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
                activity.showProgressDialogIntederminate(false);
                activity.queryAuthorization();
                return true;
            }
        });
        Dialog dialog = builder.build();
        // remarkView is replaced by the field of each new dialog, so only the latest dialog's text
        // reaches the activity.
        activity.remarkView = (TextView) dialog.findViewById(R.id.locker_comment);
        // The hint is one more than the stored "commensize" count. For example, a stored 2 gives
        // 门卡3, and with nothing stored the default 0 gives 门卡1. Only the hint is set, so the field
        // itself starts empty.
        activity.remarkView.setHint("门卡" + (PreferenceUtils.getInt("commensize", 0) + 1));
        dialog.show();
    }
}
