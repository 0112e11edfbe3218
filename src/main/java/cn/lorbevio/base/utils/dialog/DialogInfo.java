package cn.lorbevio.base.utils.dialog;

import android.app.Dialog;

/**
 * What a dialog button callback learns about its dialog: the dialog and the texts it shows.
 */
public class DialogInfo {

    private final Dialog dialog;
    private final String title;
    private final String content;

    public DialogInfo(Dialog dialog, String title, String content) {
        this.dialog = dialog;
        this.title = title;
        this.content = content;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
