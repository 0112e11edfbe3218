/*
 * Handles the server's reply to the card-deleted report, doing all UI work inside a Runnable
 * posted with zero delay. A code other than HH0000 shows the server's message and keeps the screen
 * open. On HH0000, the caller's result is set only when the confirmation dialog is dismissed, and
 * then the activity finishes.
 */
package cn.lorbevio.locker.first.member;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;

/**
 * The server knows the card is gone: the member list gets its id back (result 1) to drop the row.
 */
class DoorCardDeleteCallback extends ResponseCallback {
    private final DoorCardMemeberDetailsActivity activity;

    DoorCardDeleteCallback(DoorCardMemeberDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String result) {
        // The response is final so the posted Runnable can read it.
        final ApiResponse response = new ApiResponse(result);
        activity.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.dismissProgressDialog();
                if (!"HH0000".equalsIgnoreCase(response.getCode())) {
                    activity.showDialog(response.getMessage());
                    return;
                }
                activity.showDialog(activity.getString(R.string.delete_door_ok)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Intent data = new Intent();
                        data.putExtra("result", 1);
                        // The card id goes back under the key mDoorId, together with result 1, so
                        // the caller can find the row to drop.
                        data.putExtra("mDoorId", activity.doorId);
                        activity.setResult(Activity.RESULT_OK, data);
                        activity.finish();
                    }
                });
            }
        }, 0);
    }

    @Override
    public void onFailure(String msg) {
        // A network failure uses the same postMessage path as the other card-deletion errors.
        activity.postMessage(activity.getString(R.string.key_detail_name_error_network_exception));
    }
}
