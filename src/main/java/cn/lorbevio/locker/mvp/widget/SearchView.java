/*
 * Search box that inflates its layout into itself, shows a clear button only while the input holds
 * text, opens the soft keyboard on focus and on clear, and on the keyboard's search action hides
 * the keyboard and hands the text to the OnSearchListener.
 */
package cn.lorbevio.locker.mvp.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.KeyboardUtils;

import cn.lorbevio.locker.R;

public class SearchView extends RelativeLayout implements View.OnClickListener {

    private EditText input;
    private View clearButton;
    private ViewGroup root;

    private OnSearchListener listener;

    public void setSearchListener(OnSearchListener listener) {
        this.listener = listener;
    }

    public interface OnSearchListener {
        void onSearch(String keyword);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        // attachToRoot is true, so the returned root is this view itself.
        root = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.layout_search, this, true);
        input = root.findViewById(R.id.input);
        clearButton = root.findViewById(R.id.clear);
        clearButton.setOnClickListener(this);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // INVISIBLE keeps the button's space, so the input does not shift as the button
                // appears and disappears.
                clearButton.setVisibility(TextUtils.isEmpty(s) ? INVISIBLE : VISIBLE);
            }
        });

        input.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Gaining focus does not fire the text watcher, so the button state is
                    // refreshed here too.
                    clearButton.setVisibility(TextUtils.isEmpty(input.getText().toString()) ? INVISIBLE : VISIBLE);
                    KeyboardUtils.showSoftInput(input);
                }
            }
        });

        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    KeyboardUtils.hideSoftInput(input);
                    if (listener != null) {
                        // The keyword is passed as typed and may be empty.
                        listener.onSearch(input.getText().toString());
                    }
                }
                // Returning true consumes every editor action, not only search, so none reach
                // default handling.
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == clearButton) {
            // Setting empty text fires afterTextChanged, which hides the clear button.
            input.setText("");
            KeyboardUtils.showSoftInput(input);
        }
    }
}
