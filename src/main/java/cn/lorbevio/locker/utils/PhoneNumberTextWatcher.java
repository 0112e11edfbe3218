/*
 * Formats a phone-number field as it is edited into groups of 3, 4 and 4 digits separated by
 * spaces, at most 13 characters. After each change it removes every space, rebuilds the grouped
 * text and places the cursor by counting the digits before it in the old text. A key listener set
 * in the constructor moves the cursor back past a space when delete is pressed, so the deletion
 * lands on a digit rather than a separator.
 */
package cn.lorbevio.locker.utils;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/**
 * 电话号码输入框分割: 3位 空格 4位 空格 4位
 */
public class PhoneNumberTextWatcher implements TextWatcher {

    /**
     * previousText and previousSelection are snapshots of the text and cursor, taken at the start
     * of afterTextChanged before the text is rewritten.
     */
    private String previousText;
    private int previousSelection;
    private String digitsText;
    /**
     * The watcher must be registered on this same field, because afterTextChanged removes and
     * re-adds it here.
     */
    private EditText editText;

    public PhoneNumberTextWatcher(EditText editText) {
        this.editText = editText;
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                    // 删除
                    if (editText.getText() != null && editText.getText().toString().length() > 0) {
                        // 之前有字符
                        if (editText.getSelectionEnd() > 0
                                && editText.getText().toString().charAt(editText.getSelectionEnd() - 1) == ' ') {
                            // 光标前一个字符为空格，光标前移跳过空格
                            editText.setSelection(editText.getSelectionEnd() - 1);
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     *
     * @param beforeText 修改前的整串字符串
     * @param digitBeforePosition 修改前的光标位置
     * @return 修改前 光标位置之前有几位有效数字
     */
    private int countDigitsBefore(String beforeText, int digitBeforePosition) {
        // Counts non-space characters before the cursor: for "138 12" with the cursor at 5, five
        // characters minus one space give 4. A cursor past the end is clamped to the length, and
        // empty text or cursor 0 gives 0.
        if (TextUtils.isEmpty(beforeText) || digitBeforePosition == 0) {
            return 0;
        }
        if (digitBeforePosition > beforeText.length()) {
            digitBeforePosition = beforeText.length();
        }
        int digitOfPhone = digitBeforePosition;
        for (int i = 0; i < digitBeforePosition; i++) {
            char c = beforeText.charAt(i);
            if (c == ' ') {
                digitOfPhone--;
            }
        }
        return digitOfPhone;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (editable == null) {
            return;
        }
        // The listener is removed first because setText below would otherwise call
        // afterTextChanged recursively.
        editText.removeTextChangedListener(this);

        previousText = editable.toString();
        previousSelection = editText.getSelectionEnd();
        digitsText = editable.toString().replaceAll(" ", "");
        // Three digits or fewer need no separator, so the cursor index equals its digit count.
        if (digitsText.length() < 4) {
            // 第一段
            editText.setText(digitsText);
            // 当前光标位置
            int selection = countDigitsBefore(previousText, previousSelection);

            editText.setSelection(selection);
        } else if (digitsText.length() < 8) {
            // 第一段+第二段
            String newText = new StringBuilder(digitsText).insert(3, " ").toString();
            editText.setText(newText);

            // 当前光标位置
            int selection = countDigitsBefore(previousText, previousSelection);
            // 判断新光标位置前是不是空格
            if (selection >= 4) {
                selection++;
            }
            // 防止越界
            if (selection > newText.length()) {
                selection = newText.length();
            }
            if (selection < 0) {
                selection = 0;
            }
            editText.setSelection(selection);
        } else {
            // 第一段+第二段+第三段
            String newText = new StringBuilder(digitsText).insert(3, " ").insert(8, " ").toString();
            // Digits beyond eleven are cut off: 12 digits give 14 characters, which are trimmed to
            // 13.
            if (newText.length() > 13) {
                newText = newText.substring(0, 13);
            }
            editText.setText(newText);

            // 当前光标位置
            int selection = countDigitsBefore(previousText, previousSelection);
            // 判断新光标位置前有几个空格
            if (selection >= 4) {
                if (selection < 8) {
                    // 一个空格
                    selection++;
                } else {
                    /// 两个
                    selection += 2;
                }
            }
            // 防止越界
            if (selection > newText.length()) {
                selection = newText.length();
            }
            if (selection < 0) {
                selection = 0;
            }
            editText.setSelection(selection);
        }

        // Re-registered so that the next edit is formatted again.
        editText.addTextChangedListener(this);
    }
}
