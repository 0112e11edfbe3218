package cn.lorbevio.locker.history;

import cn.lorbevio.base.util.Logger;
import cn.lorbevio.locker.api.ResponseCallback;

/**
 * The records past the first 51: only the result is logged.
 */
class RemainingHistoryUploadCallback extends ResponseCallback {

    @Override
    public void onSucc(String result) {
        Logger.log("开门记录上传：" + result);
    }

    @Override
    public void onfailed(String msg) {
        Logger.log("开门记录上传失败：" + msg);
    }
}
