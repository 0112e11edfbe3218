/*
 * Handles the server's reply to removing a home member, dismissing the progress dialog on every
 * path. On success a confirmation shows, and only when it is dismissed does the activity return
 * RESULT_OK with result 3 and the member's id, then finish. Any other code shows the server's
 * message, and a network failure shows a fixed hint.
 */
package cn.lorbevio.locker.first.member;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;

/**
 * On HH0000 the member list gets this member's key id back (result 3) to drop the row.
 */
class HomeMemberUnbindCallback extends ResponseCallback {
    private final HomeMemeberDetailsActivity activity;

    HomeMemberUnbindCallback(HomeMemeberDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String result) {
        activity.dismissProgressDialog();
        ApiResponse response = new ApiResponse(result);
        if ("HH0000".equalsIgnoreCase(response.getCode())) {
            activity.showDialog("删除成功").setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Intent data = new Intent();
                    data.putExtra("result", 3);
                    // The id is read when the dialog closes, not when the reply arrives.
                    data.putExtra("keyId", activity.id);
                    activity.setResult(Activity.RESULT_OK, data);
                    activity.finish();
                }
            });
        } else {
            activity.showDialog(response.getMessage());
        }
    }

    @Override
    public void onFailure(String msg) {
        activity.dismissProgressDialog();
        activity.showDialog("删除失败，请检查网络是否畅通");
    }
}
