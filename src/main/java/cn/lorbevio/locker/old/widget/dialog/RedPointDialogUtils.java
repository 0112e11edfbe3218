/*
 * Collects a main text plus optional top and centre lines, and only in build joins them into the
 * single content string the base DialogUtils shows.
 */
package cn.lorbevio.locker.old.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

import cn.lorbevio.base.utils.DialogUtils;

/**
 * A DialogUtils whose content is led by up to two marked lines (top, then centre).
 */
public class RedPointDialogUtils extends DialogUtils {

    private final Context context;
    private CharSequence content;
    private String top;
    private String center;

    public RedPointDialogUtils(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Resolving the resource here sends both content overloads into the same stored field instead
     * of straight to the base.
     */
    @Override
    public DialogUtils content(int contentResId) {
        return content(context.getString(contentResId));
    }

    @Override
    public DialogUtils content(CharSequence content) {
        this.content = content;
        return this;
    }

    /**
     * contentTop and contentCenter return this type and chain, but content returns DialogUtils, so
     * call them before content in a chain.
     */
    public RedPointDialogUtils contentTop(String top) {
        this.top = top;
        return this;
    }

    public RedPointDialogUtils contentCenter(String center) {
        this.center = center;
        return this;
    }

    @Override
    public Dialog build() {
        StringBuilder text = new StringBuilder();
        // Lines are bulleted in a fixed order and empty or null ones are skipped: top "A", centre
        // null and content "B" give "● A\nB".
        for (String line : new String[]{top, center}) {
            if (!TextUtils.isEmpty(line)) {
                text.append("● ").append(line).append('\n');
            }
        }
        if (content != null) {
            text.append(content);
        }
        // trim drops the trailing newline when there is no content, so "● A\n" becomes "● A".
        super.content(text.toString().trim());
        return super.build();
    }
}
