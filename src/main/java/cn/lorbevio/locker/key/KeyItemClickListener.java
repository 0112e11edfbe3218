/*
 * Opens the distribute screen for the tapped key, passing its lock id, type, lock name and key id
 * as extras.
 */
package cn.lorbevio.locker.key;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import cn.lorbevio.base.utils.ActivityUtils;

/**
 * The key chosen is the one given on.
 */
class KeyItemClickListener implements AdapterView.OnItemClickListener {

    private final KeyDistributeSelectActivity activity;

    KeyItemClickListener(KeyDistributeSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter rebuilds its list on every call, so this position maps to the matching key
        // in KeyManager as it stands at the moment of the tap.
        Key key = activity.adapter.getItem(position);
        Bundle bundle = new Bundle();
        bundle.putString(KeyDistributeActivity.LOCKER_ID, key.getLockerId());
        bundle.putInt(KeyDistributeActivity.TYPE, key.getType());
        bundle.putString(KeyDistributeActivity.LOCKER_NAME, key.getLockerName());
        // With SOURCE_KEY_ID set, KeyDeletedReceiver can close the distribute screen once this key
        // is gone from KeyManager.
        bundle.putString(KeyDistributeActivity.SOURCE_KEY_ID, key.getKeyId());
        ActivityUtils.startActivity(activity, KeyDistributeActivity.class, bundle);
    }
}
