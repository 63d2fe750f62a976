// Stand-in for the Alipay SDK's EnvUtils (com.alipay.sdk.app, not served): which Alipay environment
// PayTask pays in.
package com.alipay.sdk.app;

public class EnvUtils {
    public enum EnvEnum {
        ONLINE,
        SANDBOX
    }

    private static EnvEnum env = EnvEnum.ONLINE;

    public static void setEnv(EnvEnum envEnum) {
        env = envEnum;
    }
}
