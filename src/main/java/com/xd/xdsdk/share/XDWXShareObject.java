/*
 * Mutable holder for everything one WeChat share needs: scene and type codes, a title, description
 * and thumbnail common to all types, and one content field per type, read back through getters by
 * XDWXShare. Defaults are the session scene and text type, with every other field null. share()
 * passes the object to XDWXShare.share, which reads it later on a background thread.
 */
package com.xd.xdsdk.share;

import android.graphics.Bitmap;

/**
 * <p>Title: XDWXShareObject</p>
 * <p>Description: 微信分享内容</p>
 */

public class XDWXShareObject
{
    /**
     * Scene codes are copied unchanged into the request's scene field; the type code picks the
     * builder in XDWXShare.share, where unknown values send nothing.
     */
    public static final int SCENE_SESSION = 0;
    public static final int SCENE_TIMELINE = 1;
    public static final int SCENE_FAVOURITE = 2;
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_MUSIC = 2;
    public static final int TYPE_VIDEO = 3;
    public static final int TYPE_WEB = 4;
    private String title = null;
    private String description = null;
    /**
     * Thumbnails have two sources: this bitmap, used first, and thumbPath, which is read from disk
     * only when this bitmap is null.
     */
    private Bitmap thumbData = null;

    private int scene = SCENE_SESSION;
    private int type = TYPE_TEXT;

    //Text 文本内容
    private String text = null;
    //Image 图片类型
    private Bitmap imageData = null;
    private String imagePath = null;

    private String musicUrl = null;

    private String videoUrl = null;

    //Web
    private String webPageUrl = null;

    private String thumbPath = null;

    public void setScene(int xdwxScene)
    {
        scene = xdwxScene;
    }

    public void setType(int xdwxType)
    {
        type = xdwxType;
    }

    public void setTitle(String string)
    {
        title = string;
    }

    public void setDescription(String string)
    {
        description = string;
    }

    public void setText(String string)
    {
        text = string;
    }

    public void setMusicUrl(String string)
    {
        musicUrl = string;
    }

    public void setVideoUrl(String string)
    {
        videoUrl = string;
    }

    public void setWebPageUrl(String string)
    {
        webPageUrl = string;
    }

    public int getScene()
    {
        return this.scene;
    }

    public int getType()
    {
        return this.type;
    }

    public String getTitle()
    {
        return this.title;
    }

    public String getDescription()
    {
        return this.description;
    }

    public Bitmap getThumbData()
    {
        return this.thumbData;
    }

    public String getText()
    {
        return this.text;
    }

    public Bitmap getImageData()
    {
        return this.imageData;
    }

    public String getImagePath()
    {
        return this.imagePath;
    }

    public String getMusicUrl()
    {
        return this.musicUrl;
    }

    public String getVideoUrl()
    {
        return this.videoUrl;
    }

    public String getWebPageUrl()
    {
        return this.webPageUrl;
    }

    public String getThumbPath()
    {
        return this.thumbPath;
    }

    /**
     * The Bitmap overload sets imageData and the String overload sets imagePath; imageData wins
     * when both are set, and an empty path counts as unset.
     */
    public void setImage(Bitmap bitmap)
    {
        this.imageData = bitmap;
    }

    public void setImage(String string)
    {
        this.imagePath = string;
    }

    public void setThumb(String string)
    {
        this.thumbPath = string;
    }

    public void setThumb(Bitmap bitmap)
    {
        this.thumbData = bitmap;
    }

    /**
     * Fields are read later on another thread, so changing them after this call may change what is
     * sent.
     */
    public void share()
    {
        XDWXShare.share(this);
    }

}
