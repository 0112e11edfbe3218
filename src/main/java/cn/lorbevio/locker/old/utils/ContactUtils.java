/*
 * Helpers for the contacts picker and the dialer. Both startContactSelectActivity overloads launch
 * a pick over phone-number rows; the Uri of the picked row is then read by getContactInfo. call
 * opens the dialer on a given number.
 */
package cn.lorbevio.locker.old.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;

import cn.lorbevio.base.AppContext;

/**
 * Picks a phone number from the contacts, and calls a number.
 */
public class ContactUtils {

    /**
     * Picking from Phone.CONTENT_URI returns a row of the phone data table, so DISPLAY_NAME and
     * NUMBER can be read from it directly.
     */
    private static Intent pickIntent() {
        return new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
    }

    public static void startContactSelectActivity(Activity activity, int requestCode) {
        activity.startActivityForResult(pickIntent(), requestCode);
    }

    /**
     * The Fragment overload delivers the result to that fragment's onActivityResult instead of the
     * activity's.
     */
    public static void startContactSelectActivity(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(pickIntent(), requestCode);
    }

    /**
     * What the picked contact row holds: index 0 the name, 1 the phone number without spaces;
     * null when it cannot be read.
     */
    public static String getContactInfo(Uri uri, int index) {
        if (uri == null) {
            return null;
        }
        // The projection order fixes what index means: 0 is DISPLAY_NAME, 1 is NUMBER.
        String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        Cursor cursor = AppContext.getContext().getContentResolver().query(uri, projection, null, null, null);
        // A null cursor and an empty result both give null.
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            String value = cursor.getString(index);
            // Only the number is normalised: "555 012-3456" becomes "5550123456"; the name comes
            // back as stored.
            return value == null ? null : (index == 1 ? value.replaceAll("[\\s-]", "") : value);
        } finally {
            // finally closes the cursor on every path, including the early return on an empty
            // result.
            cursor.close();
        }
    }

    /**
     * phone may already be a "tel:" address.
     */
    public static void call(String phone, Context context) {
        // phone must not be null, as startsWith would throw. ACTION_DIAL only fills in the dialer
        // and the user still places the call, so no call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(phone.startsWith("tel:") ? phone : "tel:" + phone));
        // NEW_TASK lets a non-Activity context, such as the application context, start the dialer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
