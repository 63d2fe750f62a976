package com.xd.xdsdk.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.xd.sdklib.helper.WXEntryActivity;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class XDWXShareObjectTest extends XDTestBase {

    /** The next activity started (the share runs on a thread of its own); null after 2 s. */
    private Intent started() throws Exception {
        for (int i = 0; i < 100; i++) {
            Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
            if (intent != null) return intent;
            Thread.sleep(20);
        }
        return null;
    }

    /** WeChat answers as it does: it starts the app's .wxapi.WXEntryActivity with the response. */
    private void weChatAnswers(int errCode, String transaction) throws Exception {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        resp.transaction = transaction;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = activity.getPackageName();
        args.content = "weixin://sendresp?appid=" + XDCore.getWXAppId();
        args.bundle = bundle;
        MMessageActV2.send(activity, args);
        Intent answer = started();
        assertEquals(activity.getPackageName() + ".wxapi.WXEntryActivity", answer.getComponent().getClassName());
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
    }

    @Test
    public void sharesEachTypeThroughWeChatAndGetsItsAnswer() throws Exception {
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        XDWXShareObject early = new XDWXShareObject();
        early.setText("before init");
        early.share();
        assertNull(started());

        init();
        XDWXShare.setWXShareCallBack(new XDWXShare.XDWXShareCallback() {
            public void onWXShareSucceed() { events.add("onWXShareSucceed"); }
            public void onWXShareFailed(String e) { events.add("onWXShareFailed " + e); }
        });
        Class<?>[] objects = {WXTextObject.class, WXImageObject.class, WXMusicObject.class, WXVideoObject.class,
                WXWebpageObject.class};
        WXMediaMessage[] messages = new WXMediaMessage[5];
        String transaction = null;
        for (int type = XDWXShareObject.TYPE_TEXT; type <= XDWXShareObject.TYPE_WEB; type++) {
            XDWXShareObject share = new XDWXShareObject();
            share.setType(type);
            share.setScene(type % 3);
            share.setTitle("title " + type);
            share.setDescription("description");
            share.setText("text");
            share.setImage(picture);
            share.setMusicUrl("https://music.example/1");
            share.setVideoUrl("https://video.example/1");
            share.setWebPageUrl("https://page.example/1");
            share.setThumb(picture);
            share.share();
            Intent sent = started();
            assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", sent.getComponent().getClassName());
            SendMessageToWX.Req req = new SendMessageToWX.Req(sent.getExtras());
            WXMediaMessage message = req.message;
            assertEquals(type % 3, req.scene);
            assertEquals(objects[type], message.mediaObject.getClass());
            assertEquals("title " + type, message.title);
            assertEquals("description", message.description);
            assertEquals(type != XDWXShareObject.TYPE_TEXT, message.thumbData != null && message.thumbData.length > 0);
            transaction = req.transaction;
            messages[type] = message;
        }
        // what each type carries
        assertEquals("text", ((WXTextObject) messages[0].mediaObject).text);
        assertTrue(((WXImageObject) messages[1].mediaObject).imageData.length > 0);
        assertEquals("https://music.example/1", ((WXMusicObject) messages[2].mediaObject).musicUrl);
        assertEquals("https://video.example/1", ((WXVideoObject) messages[3].mediaObject).videoUrl);
        assertEquals("https://page.example/1", ((WXWebpageObject) messages[4].mediaObject).webpageUrl);

        weChatAnswers(BaseResp.ErrCode.ERR_OK, transaction);
        weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, transaction);
        assertArrayEquals(new Object[]{"onWXShareSucceed", "onWXShareFailed ERR_USER_CANCEL"},
                events.subList(1, events.size()).toArray());

        // a thumbnail file that is no picture (which the decoder then refuses): the share fails through the callback
        org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);
        java.io.File notPicture = new java.io.File(activity.getFilesDir(), "thumb.jpg");
        java.nio.file.Files.write(notPicture.toPath(), "not a picture".getBytes());
        XDWXShareObject web = new XDWXShareObject();
        web.setType(XDWXShareObject.TYPE_WEB);
        web.setWebPageUrl("https://page.example/1");
        web.setThumb(notPicture.getPath());
        web.share();
        assertNull(started());
        assertTrue(events.toString(), events.get(events.size() - 1).startsWith("onWXShareFailed java.io.IOException"));
    }
}
