/*
 * Handles the server's reply to registering the swiped card. On HH0000, sendOpCardResult(0) runs
 * on a new thread rather than in this callback. Any other code, or a network error, posts a
 * message task that dismisses progress and shows the text.
 */
package cn.lorbevio.locker.first.member;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ResponseCallback;

/**
 * The server registered the card (lock/auth_device.do op_type 0): the lock is told to keep it.
 */
class AddDoorCardCallback extends ResponseCallback {
    private final AddDoorCardMemeberActivity activity;

    AddDoorCardCallback(AddDoorCardMemeberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String result) {
        ApiResponse response = new ApiResponse(result);
        if ("HH0000".equalsIgnoreCase(response.getCode())) {
            // Each success starts its own Thread; nothing here keeps or joins it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    activity.sendOpCardResult(0);
                }
            }).start();
        } else {
            activity.postDelayed(new AddDoorCardMessageTask(activity, response.getMessage()), 0L);
        }
    }

    @Override
    public void onFailure(String msg) {
        activity.postDelayed(new AddDoorCardMessageTask(activity,
                activity.getString(R.string.key_detail_name_error_network_exception)), 0L);
    }
}
