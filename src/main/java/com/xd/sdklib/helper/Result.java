package com.xd.sdklib.helper;

/**
 * An Alipay payment result: the status code ("9000" paid, "8000" being processed, others not paid).
 */
public class Result {

    private final String result;

    public Result(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}
