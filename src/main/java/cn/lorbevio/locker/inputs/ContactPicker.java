package cn.lorbevio.locker.inputs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Phone helpers of the settings screens.
 */
public class ContactPicker {

    /**
     * Opens the dialer with the number filled in; the user places the call.
     */
    public static void dial(String phoneNumber, Context context) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
