// Stand-in for xUtils 2 (com.lidroid.xutils, not on Maven Central): ResponseInfo, the reply handed to RequestCallBack.onSuccess.
package com.lidroid.xutils.http;

public final class ResponseInfo<T> {

    /** The reply body as a String (send) or the downloaded File (download). */
    public final T result;
    public final int statusCode;

    public ResponseInfo(T result, int statusCode) {
        this.result = result;
        this.statusCode = statusCode;
    }
}
