package cn.lorbevio.locker.api;

import org.json.JSONObject;

/**
 * Callback of ApiClient. A reply calls onStart, then onSucc (which calls onRequestSuccess),
 * onSuccess, onResult, onJsonSuccess and onCallback(what, result, reply) with result 0 for
 * HH0000 and 1 otherwise; a failure calls onfailed, onFailure and onCallback(what, 1, message),
 * and onRequestTimeout when the request timed out. Callers override what they need.
 */
public abstract class ResponseCallback {

    public void onStart() {
    }

    public void onSucc(String result) {
        onRequestSuccess(result);
    }

    public void onRequestSuccess(String result) {
    }

    public void onSuccess(String result) {
    }

    public void onSuccess(String result, String header) {
    }

    public void onResult(String result) {
    }

    public void onJsonSuccess(JSONObject body) {
    }

    public void onfailed(String msg) {
    }

    public void onFailure(String msg) {
    }

    public void onFailure(ApiException apiException) {
    }

    public void onRequestTimeout() {
    }

    public void onCallback(int what, int result, Object ret) {
    }
}
