package cn.lorbevio.locker.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;

/**
 * Picks a contact and reads the name and phone number of the picked one.
 */
public class ContactUtils {

    public static void startPicker(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The first phone number of the contact the cursor stands on, or null when it has none.
     */
    public static String getPhoneNumber(Context context, Cursor cursor) {
        String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
        if (phones == null) {
            return null;
        }
        try {
            return phones.moveToFirst()
                    ? phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) : null;
        } finally {
            phones.close();
        }
    }

    public static String getContactName(Context context, Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
    }
}
