package com.xd.xdsdk;

/**
 * <p>Title: OnResultListener</p>
 * <p>Description: 平台的callback</p>
 */

public interface OnResultListener
{
    /**
     * A single result code plus message. XDLoginInterface.openLogin(OnResultListener) takes this
     * type.
     */
    void onResult(int code, String msg);
}
