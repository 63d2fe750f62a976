package com.xd.sdklib.helper.http;

/**
 * Request parameters: the served loopj RequestParams (put, URL-encoded parameter string).
 */
public class RequestParams extends com.loopj.android.http.RequestParams {

    /** key=value&... URL-encoded, as sent in a query string or a form body. */
    String paramString() {
        return getParamString();
    }
}
