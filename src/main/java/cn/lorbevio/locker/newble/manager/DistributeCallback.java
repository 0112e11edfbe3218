/*
 * Handles the server reply to a member update. The progress dialog is hidden on success and on
 * failure, and the reply code picks between a success dialog and the server's message.
 */
package cn.lorbevio.locker.newble.manager;

import cn.lorbevio.locker.api.ResponseCallback;
import cn.lorbevio.locker.api.ApiResponse;

class DistributeCallback extends ResponseCallback {
    final NewBleUserDetailActivity activity;

    DistributeCallback(NewBleUserDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSucc(String data) {
        activity.dismissProgressDialog();
        ApiResponse parser = new ApiResponse(data);
        // Code HH0000 is compared ignoring case. Dismissing the success dialog closes the screen
        // through DistributeDismissListener.
        if ("HH0000".equalsIgnoreCase(parser.getCode())) {
            activity.showDialog("保存成功").setOnDismissListener(new DistributeDismissListener(this));
        } else {
            activity.showDialog(parser.getMessage());
        }
    }

    @Override
    public void onfailed(String error) {
        activity.dismissProgressDialog();
        activity.showDialog("保存失败，请检查网络是否畅通");
    }
}
