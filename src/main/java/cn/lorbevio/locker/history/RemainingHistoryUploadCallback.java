package cn.lorbevio.locker.history;

import cn.lorbevio.base.utils.LogUtils;
import cn.lorbevio.locker.api.ResponseCallback;

/**
 * The records past the first 51: only the result is logged.
 */
class RemainingHistoryUploadCallback extends ResponseCallback {

    @Override
    public void onSucc(String result) {
        LogUtils.log("开门记录上传：" + result);
    }

    @Override
    public void onfailed(String msg) {
        LogUtils.log("开门记录上传失败：" + msg);
    }
}
