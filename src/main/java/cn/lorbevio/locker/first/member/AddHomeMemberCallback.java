/*
 * Handles the reply to the add-member request, dismissing the progress dialog before any branch.
 * HH0000 shows a success dialog, and only its dismissal finishes the activity, so the user sees
 * the confirmation first. Other codes show the server's message, and a network failure shows a
 * fixed add-failed prompt to check the network.
 */
package cn.lorbevio.locker.first.member;

import android.content.DialogInterface;

import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;

/**
 * On HH0000 "添加成功" closes the screen; the member list reloads when it shows again.
 */
class AddHomeMemberCallback extends ResponseCallback {
    private final AddHomeMemeberActivity activity;

    AddHomeMemberCallback(AddHomeMemeberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String result) {
        activity.dismissProgressDialog();
        ApiResponse response = new ApiResponse(result);
        if ("HH0000".equalsIgnoreCase(response.getCode())) {
            activity.showDialog("添加成功").setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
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
        activity.showDialog("添加失败，请检查网络是否畅通");
    }
}
