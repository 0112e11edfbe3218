/*
 * Input-field helpers: switching a container's background when a field has text, converting dp to
 * pixels, and installing input filters. setAsciiOnly and setMaxLengthNoSpace each replace every
 * existing filter on the field, so only the last call's filters remain.
 */
package cn.lorbevio.locker.utils;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;

import cn.lorbevio.locker.R;

public class EditTextUtils {

    public static void updateBackgroundByText(EditText editText, View rl) {
        String content = editText.getText().toString();
        // Uses the filled background when there is text and the outlined one when empty; it reads
        // the text only once, so it must be called again after each change.
        rl.setBackgroundResource(content.length() > 0 ? R.drawable.rect_solid_white_border_green : R.drawable.rect_white_border_green);
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 is 27.5,
        // which becomes 28 px.
        return (int) (dpValue * scale + 0.5f);
    }

    public static InputFilter asciiFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String speChat = source + "";
            // Returning "" rejects the whole inserted chunk if any character is non-ASCII, so a
            // paste mixing ASCII and other characters is dropped entirely. Returning null keeps
            // the input as typed.
            if (!speChat.matches("\\A\\p{ASCII}*\\z")) {
                return "";
            }
            return null;
        }
    };

    public static void setAsciiOnly(EditText editText) {
        editText.setFilters(new InputFilter[] {asciiFilter});
    }

    public static void setMaxLengthNoSpace(EditText editText, int maxLength) {
        editText.setFilters(new InputFilter[] {new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Only an insertion consisting of exactly one space is blocked.
                if (" ".contentEquals(source)) {
                    return "";
                }
                return null;
            }
        }, new InputFilter.LengthFilter(maxLength)});
    }

}
