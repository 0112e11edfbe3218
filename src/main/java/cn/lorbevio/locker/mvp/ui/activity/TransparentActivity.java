/*
 * Relays a gesture check. On creation it starts GestureActivity for a result with request code 260
 * and forwards the caller's "extra" bundle. When that activity returns with success, it posts a
 * GestureResultEvent to the default EventBus.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.lorbevio.locker.event.GestureResultEvent;
import cn.lorbevio.locker.setting.gesture.GestureActivity;
import cn.lorbevio.base.utils.PlatformUtils;

import org.greenrobot.eventbus.EventBus;

public class TransparentActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = null;
        if (getIntent()!=null){
            bundle = getIntent().getBundleExtra("extra");
        }
        PlatformUtils.startActivityForResult(this, GestureActivity.class,bundle,260);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The gesture screen reports success with result code 260
        if (resultCode==  260) {
            EventBus.getDefault().post(new GestureResultEvent());
        }
        // Finishes on every result, so this activity never stays on screen after the gesture
        // screen closes.
        finish();
    }
}
