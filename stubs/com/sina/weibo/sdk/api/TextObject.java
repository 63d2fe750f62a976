// Stand-in for the Sina Weibo 4.x SDK (not served): a text to share.
package com.sina.weibo.sdk.api;

public class TextObject {
    public String title;
    public String text;
}
