/*
 * Receives backend errors as an event name, a numeric ErrorCode such as 1001 for PARAMS_ERROR, and
 * a message.
 */
package com.xd.ads;

public interface XDAdSdkCallback {
    void onError(String event, int code, String msg);

    enum ErrorCode {
        PARAMS_ERROR(1001),
        OTHER_ERROR(2001),
        PERMISSION_DENIED(3001);
        int code;

        ErrorCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }
}
