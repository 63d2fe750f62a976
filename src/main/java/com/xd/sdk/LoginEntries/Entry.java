package com.xd.sdk.LoginEntries;

public enum Entry {
    WECHAT, TAPTAP, GUEST, APPLE, QQ, ZENLELIX
}
