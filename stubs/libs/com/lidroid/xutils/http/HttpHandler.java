// Stand-in for xUtils 2 (com.lidroid.xutils, not on Maven Central): HttpHandler, the handle of a running request.
package com.lidroid.xutils.http;

public class HttpHandler<T> {

    private volatile boolean cancelled;

    /** After cancel the request's callback is not called. */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
