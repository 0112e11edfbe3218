package cn.lorbevio.locker.key;

import android.view.View;

/**
 * The delete button of the key details asks first.
 */
class DeleteClickListener implements View.OnClickListener {

    private final KeyDetailsActivity activity;

    DeleteClickListener(KeyDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showDeleteDialog();
    }
}
