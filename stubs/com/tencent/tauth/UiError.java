// Stand-in for the QQ Open SDK's UiError (com.tencent.tauth, not served): a failed QQ call.
package com.tencent.tauth;

public class UiError {
    public String errorMessage;
    public String errorDetail;

    public UiError(String errorMessage, String errorDetail) {
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
