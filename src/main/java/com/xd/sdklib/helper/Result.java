package com.xd.sdklib.helper;

/**
 * 支付宝支付结果：9000 成功，8000 处理中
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
