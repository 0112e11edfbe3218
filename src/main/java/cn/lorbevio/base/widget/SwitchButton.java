package cn.lorbevio.base.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's on/off switch: kyleduo's SwitchButton under the name the app's layouts and screens
 * use.
 */
public class SwitchButton extends com.kyleduo.switchbutton.SwitchButton {

    public SwitchButton(Context context) {
        super(context);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
