package cn.lorbevio.locker.api;

/**
 * A ResponseCallback that hands the reply to onRequestSuccess.
 */
public abstract class ApiCallback extends ResponseCallback {

    public void onRequestSuccess(String result) {
    }

    @Override
    public void onSucc(String result) {
        onRequestSuccess(result);
    }
}
