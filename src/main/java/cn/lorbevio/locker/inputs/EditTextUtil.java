package cn.lorbevio.locker.inputs;

import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import cn.lorbevio.locker.R;

/**
 * Input helpers of the account screens: a length cap, and the underline under a field that turns
 * red while the field holds text.
 */
public class EditTextUtil {

    public static void setMaxLength(EditText editText, int maxLength) {
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    public static void highlightLine(CharSequence text, View line) {
        if (line == null) {
            return;
        }
        line.setBackgroundResource(text != null && text.length() > 0 ? R.color.goplus_red : R.color.dividor);
    }

    public static void updateLine(CharSequence text, View line) {
        highlightLine(text, line);
    }

    public static void updateUnderline(CharSequence text, View line) {
        highlightLine(text, line);
    }

    public static int dp2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
