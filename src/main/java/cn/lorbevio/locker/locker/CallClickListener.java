/*
 * Places a phone call to a fixed service number from the help screen.
 */
package cn.lorbevio.locker.locker;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

/**
 * Dials the service line, asking for the phone permission first where it is missing.
 */
class CallClickListener implements View.OnClickListener {
    private final HomeLockerHelpActivity activity;

    CallClickListener(HomeLockerHelpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "400-555-0100"));
        // From Android 6 (M) onward, CALL_PHONE is a runtime permission; below that it is granted
        // at install, so the check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // Requests the permission with code 123 and returns, so this click does not dial.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 123);
            return;
        }
        activity.startActivity(intent);
    }
}
