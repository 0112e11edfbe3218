/*
 * Click handler that opens the contact picker from the add home member screen with request code 1.
 * The activity's result handling must check for that code to receive the picked contact.
 */
package cn.lorbevio.locker.first.member;

import android.view.View;

import cn.lorbevio.locker.utils.ContactUtils;

/**
 * Picks the member's number from the contacts (request 1).
 */
class SelectPhoneListener implements View.OnClickListener {
    private final AddHomeMemeberActivity activity;

    SelectPhoneListener(AddHomeMemeberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ContactUtils.startPicker(activity, 1);
    }
}
