// Stand-in for the Alipay SDK's EnvUtils (com.alipay.sdk.app, not served): the Alipay environment
// setting; the stand-in PayTask answers the same in either.
package com.alipay.sdk.app;

public class EnvUtils {
    public enum EnvEnum {
        ONLINE,
        SANDBOX
    }

    public static void setEnv(EnvEnum envEnum) {
    }
}
