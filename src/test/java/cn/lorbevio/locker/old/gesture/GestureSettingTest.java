package cn.lorbevio.locker.old.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

import cn.lorbevio.base.widget.SwitchButton;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.old.locker.setting.SecuritySetting;
import cn.lorbevio.locker.setting.gesture.GestureActivity;

/**
 * G2A-11: the gesture password switch of the profile screen: turning it on asks for a new gesture,
 * turning it off asks the gesture screen to cancel it.
 */
@RunWith(RobolectricTestRunner.class)
public class GestureSettingTest {

    private static Intent gestureResult(String gesture) {
        Intent data = new Intent();
        data.putExtra("state", true);
        data.putExtra("gesture", gesture);
        return data;
    }

    @Test
    public void switchSetsAndCancelsTheGesture() {
        SecuritySetting.enableGesture(false);
        GestureSettingActivity activity = Robolectric.setupActivity(GestureSettingActivity.class);
        SwitchButton toggle = activity.findViewById(R.id.toggle_gesture);
        assertFalse(toggle.isChecked());

        toggle.setChecked(true);
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.confirm).performClick();
        ShadowActivity.IntentForResult setting = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GestureActivity.class.getName(), setting.intent.getComponent().getClassName());
        assertEquals("GestureActivity.MODE_SETTING", setting.intent.getBundleExtra("extra").getString("GestureActivity.KEY_MODE"));

        // The gesture screen stores the new gesture, then answers.
        SecuritySetting.setGesture("1478");
        SecuritySetting.enableGesture(true);
        shadowOf(activity).receiveResult(setting.intent, 257, gestureResult("1478"));
        assertTrue(toggle.isChecked());

        toggle.setChecked(false);
        ShadowActivity.IntentForResult cancel = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("GestureActivity.MODE_CANCEL", cancel.intent.getBundleExtra("extra").getString("GestureActivity.KEY_MODE"));
        shadowOf(activity).receiveResult(cancel.intent, 258, gestureResult(null));
        assertFalse(SecuritySetting.getGestureState());
        assertFalse(toggle.isChecked());
    }
}
