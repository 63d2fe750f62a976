/*
 * Enumerates three payment channel kinds: UPPAY, ALIPAY and WX.
 */
package com.xd.sdklib.helper;

/**
 * 定义支付渠道
 */

enum ChannelEnum {
    UPPAY,
    ALIPAY,
    WX
}
