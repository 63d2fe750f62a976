package com.xd.sdklib.helper.http;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;

/**
 * A response handler for binary bodies (images): a 2xx answer whose Content-Type is one of the
 * allowed types goes to onSuccess(byte[]); another type, like an error status, is a failure.
 */
public class BinaryHttpResponseHandler extends AsyncHttpResponseHandler {

    private final String[] allowedContentTypes;

    public BinaryHttpResponseHandler(String[] allowedContentTypes) {
        super();
        this.allowedContentTypes = allowedContentTypes;
    }

    public void onSuccess(byte[] binaryData) {
    }

    @Override
    void handleSuccess(int statusCode, Header[] headers, byte[] body) {
        String type = null;
        for (Header h : headers) {
            if (h.getName().equalsIgnoreCase("Content-Type")) type = h.getValue();
        }
        if (type != null) {
            String bare = type.split(";")[0].trim();
            for (String allowed : allowedContentTypes) {
                if (allowed.equalsIgnoreCase(bare)) {
                    onSuccess(body == null ? new byte[0] : body);
                    return;
                }
            }
        }
        onFailure(new HttpResponseException(statusCode, "Content-Type not allowed!"), (String) null);
    }
}
