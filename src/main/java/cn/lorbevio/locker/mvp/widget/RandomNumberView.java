/*
 * Horizontal row of single-digit inputs that flicker random digits and then settle on target
 * digits. setDigits builds one input-plus-underline view per character and stores that character
 * as the input's Integer tag; start then schedules ticker every 100 ms on the view's Handler. Each
 * tick before duration shows new random digits; once elapsed passes duration the tags are written
 * as text and the OnFinishListener is called.
 */
package cn.lorbevio.locker.mvp.widget;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.lorbevio.locker.R;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * 随机数字跳动动画View
 */

public class RandomNumberView extends LinearLayout {

    /**
     * Built as a LinkedHashMap, so iteration follows the order the digits were added, left to
     * right.
     */
    private HashMap<EditText, View> inputViews; // 输入框 -> 下划线
    private Context context;
    private long elapsed;
    /**
     * Animation length in milliseconds; setDigitsWithDuration overwrites it.
     */
    private long duration = 2000;
    private Handler handler;
    private OnFinishListener finishListener;

    public RandomNumberView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public RandomNumberView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        this.context = context;
        this.handler = new Handler();

    }

    private void animateDigits() {
        if (inputViews != null && !inputViews.isEmpty()) {
            Random random = new Random();
            for (Map.Entry<EditText, View> entry : inputViews.entrySet()) {
                entry.getValue().setBackgroundColor(getResources().getColor(R.color.white_30));
                entry.getKey().setTextColor(getResources().getColor(R.color.white));
                // nextInt(9) yields 0 through 8.
                entry.getKey().setText(String.valueOf(random.nextInt(9)));
            }
        }
    }

    public RandomNumberView setDigits(String digits) {
        return setDigitsWithDuration(digits, duration);
    }

    public RandomNumberView setDigitsWithDuration(String digits, long duration) {
        this.duration = duration;
        inputViews = new LinkedHashMap<>(digits.length() + 1);

        try {
            for (char c : digits.toCharArray()) {
                View v = LayoutInflater.from(context).inflate(R.layout.layout_rnd_input, null);
                View underline = v.findViewById(R.id.underline);
                EditText editText = v.findViewById(R.id.digit_input);
                editText.setText("0");
                // A non-digit character throws here, before addView, so the loop stops and only
                // the earlier digits are shown; the exception is caught below.
                editText.setTag(Integer.valueOf(String.valueOf(c)));
                addView(v);
                inputViews.put(editText, underline);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }


    public RandomNumberView setFinalDigits(String digits) {
        if (inputViews != null) {
            char[] c = digits.toCharArray();
            int i = 0;
            for (Map.Entry<EditText, View> entry : inputViews.entrySet()) {
                // Characters are assigned to inputs in order, so digits needs at least as many
                // characters as there are inputs.
                entry.getKey().setTag(Integer.valueOf(String.valueOf(c[i])));
                i++;
            }
        }
        return this;
    }

    public void start(final OnFinishListener listener) {
        this.finishListener = listener;
        elapsed = 0;
        if (inputViews != null && !inputViews.isEmpty()) {
            // The first tick runs 100 ms after start.
            handler.postDelayed(ticker, 100);
        }
    }


    private Runnable ticker = new Runnable() {
        @Override
        public void run() {
            elapsed += 100;
            // With the default 2000 ms, ticks at 100 through 2000 ms animate (20 frames) and the
            // tick at 2100 ms shows the final digits without reposting.
            if (elapsed > duration) {
                elapsed = 0;
                if (inputViews != null && !inputViews.isEmpty()) {
                    for (EditText editText : inputViews.keySet()) {
                        if (editText.getTag() != null) {
                            editText.setText(String.valueOf(((Integer) editText.getTag()).intValue()));
                        }
                    }
                }
                if (finishListener != null) {
                    finishListener.onFinish();
                }
            } else {
                animateDigits();
                handler.postDelayed(this, 100);
            }
        }
    };

    public interface OnFinishListener {
        void onFinish();
    }

}
