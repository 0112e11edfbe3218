/*
 * Adds chainable setters over the base ConfirmDialog. Each text setter stores its part and
 * rebuilds the whole message or hint, so the setters may be called in any order. The message is
 * the heading and three lines joined by newlines, with empty parts skipped. The hint is always
 * both tips joined by one newline.
 */
package cn.lorbevio.locker.inputs;

import android.content.Context;

/**
 * base.util.ConfirmDialog with the setters of the gateway and period-password screens: a heading
 * and up to three lines make the message, two tips make the hint.
 */
public class ConfirmDialog extends cn.lorbevio.base.util.ConfirmDialog {

    public interface ConfirmDialogListener extends ButtonCallback {
    }

    private final Context context;
    private String heading = "";
    private final String[] lines = {"", "", ""};
    private final String[] tips = {"", ""};

    public ConfirmDialog(Context context) {
        super(context);
        this.context = context;
    }

    private ConfirmDialog updateContent() {
        StringBuilder content = new StringBuilder(heading);
        for (String line : lines) {
            // With heading "A" and lines "", "B", "" the content is "A\nB". With an empty heading,
            // the first nonempty line gets no leading newline. A null line throws here.
            if (line.length() > 0) {
                content.append(content.length() > 0 ? "\n" : "").append(line);
            }
        }
        setContent(content.toString());
        return this;
    }

    public ConfirmDialog setTitleText(int titleResId) {
        setTitle(titleResId);
        return this;
    }

    public ConfirmDialog setHeading(int headingResId) {
        heading = context.getString(headingResId);
        return updateContent();
    }

    public ConfirmDialog setFirstText(String text) {
        lines[0] = text;
        return updateContent();
    }

    public ConfirmDialog setSecondText(String text) {
        lines[1] = text;
        return updateContent();
    }

    public ConfirmDialog setThirdText(String text) {
        lines[2] = text;
        return updateContent();
    }

    public ConfirmDialog setFirstTip(String tip) {
        tips[0] = tip;
        // Both tips are always written, so with only the first tip set the hint ends in a newline.
        // A null tip appears as "null".
        setHint(tips[0] + "\n" + tips[1]);
        return this;
    }

    public ConfirmDialog setSecondTip(String tip) {
        tips[1] = tip;
        setHint(tips[0] + "\n" + tips[1]);
        return this;
    }

    public ConfirmDialog setConfirmText(int textResId) {
        setPositiveText(textResId);
        return this;
    }

    public ConfirmDialog setConfirmListener(ConfirmDialogListener listener) {
        setOnPositiveListener(listener);
        return this;
    }

    public void showDialog() {
        show();
    }

    public void dismissDialog() {
        dismiss();
    }
}
