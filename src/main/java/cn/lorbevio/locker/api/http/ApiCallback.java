package cn.lorbevio.locker.api.http;

import retrofit2.Response;

/**
 * Callback of HttpClient's map requests. Code HH0000 calls onSuccess and onSucc and onResponse
 * with the parsed reply; any other code calls onFailure, onError, onFailed and onFinished with
 * the server's message, or with the transport error.
 */
public abstract class ApiCallback<T> {

    public void onSuccess(Response<T> response) {
    }

    public void onSucc(Response<T> response) {
    }

    public void onResponse(Response<T> response) {
    }

    public void onFailure(String message) {
    }

    public void onError(String message) {
    }

    public void onFailed(String message) {
    }

    public void onFinished(String message) {
    }
}
