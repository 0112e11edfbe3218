// Stand-in for xUtils 2 (com.lidroid.xutils, not on Maven Central): HttpRequest, here only its HttpMethod.
package com.lidroid.xutils.http.client;

public final class HttpRequest {

    private HttpRequest() {
    }

    public enum HttpMethod {
        GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE
    }
}
