// Stand-in for xUtils 2 (com.lidroid.xutils, not on Maven Central): RequestParams, query-string and form-body parameters.
package com.lidroid.xutils.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RequestParams {

    private List<NameValuePair> queryStringParams;
    private List<NameValuePair> bodyParams;

    /** Sent in the URL's query string, whatever the method. */
    public void addQueryStringParameter(String name, String value) {
        if (queryStringParams == null) {
            queryStringParams = new ArrayList<NameValuePair>();
        }
        queryStringParams.add(new BasicNameValuePair(name, value));
    }

    /** Sent form-encoded in the request body. */
    public void addBodyParameter(String name, String value) {
        if (bodyParams == null) {
            bodyParams = new ArrayList<NameValuePair>();
        }
        bodyParams.add(new BasicNameValuePair(name, value));
    }

    /** Null until a query-string parameter is added. */
    public List<NameValuePair> getQueryStringParams() {
        return queryStringParams;
    }

    public List<NameValuePair> getBodyParams() {
        return bodyParams;
    }

    /** name=value pairs joined with '&', UTF-8 URL-encoded; "" for none. */
    public static String encode(List<NameValuePair> pairs) {
        StringBuilder sb = new StringBuilder();
        if (pairs != null) {
            for (NameValuePair pair : pairs) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(urlEncode(pair.getName())).append('=');
                if (pair.getValue() != null) {
                    sb.append(urlEncode(pair.getValue()));
                }
            }
        }
        return sb.toString();
    }

    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
