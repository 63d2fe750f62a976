/*
 * Shares text, image, music, video or web-page content to WeChat through the WeChat open SDK,
 * driven by an XDWXShareObject. share checks that XDCore reports initialisation, then, on a new
 * background thread, dispatches on the object's type to one builder. That builder fills a
 * WXMediaMessage, attaches a JPEG thumbnail when one is given, stamps a transaction id and sends
 * the request through WXAPIHelper. One static callback, shared by every call, is told of
 * IOExceptions raised while reading or encoding images.
 */
package com.xd.xdsdk.share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.xd.sdklib.helper.api.WXAPIHelper;
import com.xd.xdsdk.XDCore;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class XDWXShare
{
    private static final String TAG = "XDWXShare";
    /**
     * Static, so one callback serves every share call; it is read on the worker thread only when a
     * failure occurs, so it must be set before that point for the failure to be reported.
     */
    private static XDWXShareCallback xdwxShareCallback;

    /**
     * <p>Title:Deprecated </p>
     *
     * @param wxShareCallback
     */
    @Deprecated
    public static void setWXShareCallBack(XDWXShareCallback wxShareCallback)
    {
        xdwxShareCallback = wxShareCallback;
    }

    /**
     * <p>Title:Deprecated </p>
     */
    @Deprecated
    public static XDWXShareCallback getWXShareCallback()
    {
        return xdwxShareCallback;
    }


    /**
     * <p>Title:Deprecated </p>
     *
     * @param wxShareContent
     */
    @Deprecated
    public static void share(final XDWXShareObject wxShareContent)
    {
        // This check runs before any thread starts, so an uninitialised SDK only logs an error and
        // the callback is not called.
        if (!XDCore.isInited())
        {
            Log.e(TAG, "SDK should be inited first");
            return;
        }

        // Work runs off the calling thread, so share returns at once and any image-file decoding
        // happens in the background; the result reaches the caller only through the callback or
        // WeChat's own response.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // A null share object is ignored silently, even though a thread has already been
                // started for it.
                if (wxShareContent != null)
                {
                    try
                    {
                        // Any type other than the five TYPE_ codes falls to default, and nothing
                        // is sent.
                        switch (wxShareContent.getType())
                        {
                            case XDWXShareObject.TYPE_TEXT:
                                shareText(wxShareContent);
                                break;
                            case XDWXShareObject.TYPE_IMAGE:
                                shareImage(wxShareContent);
                                break;
                            case XDWXShareObject.TYPE_MUSIC:
                                shareMusic(wxShareContent);
                                break;
                            case XDWXShareObject.TYPE_VIDEO:
                                shareVideo(wxShareContent);
                                break;
                            case XDWXShareObject.TYPE_WEB:
                                shareWeb(wxShareContent);
                                break;
                            default:
                                break;
                        }
                    }
                    catch (IOException e)
                    {
                        // Only IOExceptions from image or thumbnail reading are reported, passed
                        // as the exception's toString text, for example "java.io.IOException:
                        // cannot decode image: a.png" when a file is not a decodable image.
                        e.printStackTrace();
                        if (xdwxShareCallback != null)
                            xdwxShareCallback.onWXShareFailed(e.toString());
                    }
                }
            }
        }).start();
    }

    @Deprecated
    private static void shareText(XDWXShareObject wxShareContent)
    {
        // A text share carries no thumbnail; the body goes in the text object, while title and
        // description are set on the message.
        WXTextObject textObj = new WXTextObject();
        textObj.text = wxShareContent.getText();

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.title = wxShareContent.getTitle();
        msg.description = wxShareContent.getDescription();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text");
        req.message = msg;
        req.scene = wxShareContent.getScene();

        WXAPIHelper.getWxApi().sendReq(req);
    }

    @Deprecated
    private static void shareImage(XDWXShareObject wxShareContent) throws IOException
    {
        // imageObj stays null unless a bitmap or a non-empty path is given.
        WXImageObject imageObj = null;
        byte[] thumbData = null;

        Bitmap imageData = wxShareContent.getImageData();
        // An in-memory bitmap takes priority over a file path when both are set.
        if (imageData != null)
        {
            imageObj = new WXImageObject(wxShareContent.getImageData());
        }
        else if ((wxShareContent.getImagePath() != null) && (!wxShareContent.getImagePath().equals("")))
        {
            imageObj = new WXImageObject();
            imageObj.setImagePath(wxShareContent.getImagePath());
        }

        // Thumbnails use the same order: bitmap first, then path. The path case passes needRecycle
        // true because that bitmap is decoded here and owned by this code; a caller's bitmap is
        // never recycled.
        if (wxShareContent.getThumbData() != null)
        {
            thumbData = bmpToByteArray(wxShareContent.getThumbData(), false);
        }
        else if ((wxShareContent.getThumbPath() != null) && (!wxShareContent.getThumbPath().equals("")))
        {
            thumbData = bmpToByteArray(wxShareContent.getThumbPath(), true);
        }

        // With no image source the method returns without sending anything and without calling the
        // callback.
        if (imageObj != null)
        {
            shareImage(imageObj, thumbData, wxShareContent);
        }
    }

    @Deprecated
    private static void shareImage(WXImageObject imageObj, byte[] thumbData, XDWXShareObject contentObject)
    {
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imageObj;
        msg.title = contentObject.getTitle();
        msg.description = contentObject.getDescription();
        // The thumbnail is optional; with no thumbnail source, msg.thumbData is left unset.
        if (thumbData != null)
            msg.thumbData = thumbData;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = contentObject.getScene();

        WXAPIHelper.getWxApi().sendReq(req);
    }

    @Deprecated
    private static void shareMusic(XDWXShareObject wxShareContent) throws IOException
    {
        // Only the music URL is attached; the thumbnail follows the same bitmap-then-path order as
        // images.
        WXMusicObject music = new WXMusicObject();
        music.musicUrl = wxShareContent.getMusicUrl();
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = music;
        msg.title = wxShareContent.getTitle();
        msg.description = wxShareContent.getDescription();
        if (wxShareContent.getThumbData() != null)
        {
            msg.thumbData = bmpToByteArray(wxShareContent.getThumbData(), false);
        }
        else if ((wxShareContent.getThumbPath() != null) && (!wxShareContent.getThumbPath().equals("")))
        {
            msg.thumbData = bmpToByteArray(wxShareContent.getThumbPath(), true);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("music");
        req.message = msg;
        req.scene = wxShareContent.getScene();

        WXAPIHelper.getWxApi().sendReq(req);
    }

    @Deprecated
    private static void shareVideo(XDWXShareObject wxShareContent) throws IOException
    {
        WXVideoObject video = new WXVideoObject();
        video.videoUrl = wxShareContent.getVideoUrl();

        // Here the video object goes through the WXMediaMessage constructor, instead of being
        // assigned to mediaObject afterwards as in shareMusic.
        WXMediaMessage msg = new WXMediaMessage(video);
        msg.title = wxShareContent.getTitle();
        msg.description = wxShareContent.getDescription();
        if (wxShareContent.getThumbData() != null)
        {
            msg.thumbData = bmpToByteArray(wxShareContent.getThumbData(), false);
        }
        else if ((wxShareContent.getThumbPath() != null) && (!wxShareContent.getThumbPath().equals("")))
        {
            msg.thumbData = bmpToByteArray(wxShareContent.getThumbPath(), true);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("video");
        req.message = msg;
        req.scene = wxShareContent.getScene();

        WXAPIHelper.getWxApi().sendReq(req);
    }

    @Deprecated
    private static void shareWeb(XDWXShareObject wxShareContent) throws IOException
    {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = wxShareContent.getWebPageUrl();

        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = wxShareContent.getTitle();
        msg.description = wxShareContent.getDescription();
        if (wxShareContent.getThumbData() != null)
        {
            msg.thumbData = bmpToByteArray(wxShareContent.getThumbData(), false);
        }
        else if ((wxShareContent.getThumbPath() != null) && (!wxShareContent.getThumbPath().equals("")))
        {
            msg.thumbData = bmpToByteArray(wxShareContent.getThumbPath(), true);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = wxShareContent.getScene();

        WXAPIHelper.getWxApi().sendReq(req);
    }

    /**
     * Appends the current epoch milliseconds to the tag, so tag "img" with a clock of 12345 ms
     * gives "img12345"; a null tag yields the digits alone. Two calls with the same tag in the
     * same millisecond get the same id.
     */
    private static String buildTransaction(String tag)
    {
        return tag == null ? String.valueOf(System.currentTimeMillis()) : tag + System.currentTimeMillis();
    }

    /**
     * BitmapFactory returns null for a file it cannot decode; that null becomes an IOException
     * naming the path, so share reports it through the callback. A missing file fails earlier,
     * with FileNotFoundException.
     */
    private static byte[] bmpToByteArray(String imgPath, boolean needRecycle) throws IOException
    {
        FileInputStream fin = new FileInputStream(imgPath);
        Bitmap bmp = BitmapFactory.decodeStream(fin);
        fin.close();
        if (bmp == null)
        {
            throw new IOException("cannot decode image: " + imgPath);
        }
        return bmpToByteArray(bmp, needRecycle);
    }

    /**
     * Encodes as JPEG at quality 100, so any alpha channel is dropped. The bitmap is recycled only
     * when needRecycle is true, meaning this code decoded it; recycling happens after compress, so
     * the bytes are already written.
     */
    private static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) throws IOException
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
        if (needRecycle)
        {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        output.close();

        return result;
    }

    /**
     * <p>Title: XDWXShareCallback</p>
     * <p>Description: 微信分享结果回调</p>
     */
    public interface XDWXShareCallback
    {
        /**
         * Share outcome hooks; onWXShareFailed receives the exception text produced in share.
         */
        void onWXShareSucceed();

        void onWXShareFailed(String errorStr);

    }
}
