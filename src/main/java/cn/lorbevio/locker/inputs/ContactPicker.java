package cn.lorbevio.locker.inputs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.locker.utils.ContactUtils;

/**
 * Phone helpers of the settings screens, and the contact picker of the member and password
 * screens.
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

    /**
     * Opens the contacts; the picked contact's URI comes back to the activity under requestCode.
     */
    public static void pickContact(Activity activity, int requestCode) {
        ContactUtils.startPicker(activity, requestCode);
    }

    public static void pickContact(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), requestCode);
    }

    /**
     * Field 0: the picked contact's name; 1: its first phone number. Null when the contact is gone.
     */
    public static String queryContact(Uri contactUri, int field) {
        Context context = AppContext.getContext();
        Cursor cursor = context.getContentResolver().query(contactUri, null, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return field == 0 ? ContactUtils.getContactName(context, cursor) : ContactUtils.getPhoneNumber(context, cursor);
        } finally {
            cursor.close();
        }
    }
}
