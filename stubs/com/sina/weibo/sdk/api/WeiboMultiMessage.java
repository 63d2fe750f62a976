// Stand-in for the Sina Weibo 4.x SDK (not served): the message to share.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
}
