package cn.lorbevio.locker.key;

import android.os.Bundle;
import android.view.View;

import cn.lorbevio.base.utils.ActivityUtils;

/**
 * The holder row opens the rename screen; its new name comes back under request 1.
 */
class DetailsClickListener implements View.OnClickListener {

    private final KeyDetailsActivity activity;

    DetailsClickListener(KeyDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("lock_id", activity.lockerId);
        bundle.putString("auth_user_id", activity.recordId);
        ActivityUtils.startActivityForResult(activity, KeyDetailsChangeNameActivity.class, bundle, 1);
    }
}
