// Stand-in for the QQ Open SDK's IUiListener (com.tencent.tauth, not served):
// what a QQ login or share reports.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
