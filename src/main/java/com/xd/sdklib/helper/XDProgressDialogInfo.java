/*
 * Holds progress dialog settings (text, whether it can be cancelled, whether a close button shows)
 * and carries them through a Parcel. The Context is kept only in memory: writeToParcel skips it,
 * so an instance rebuilt through CREATOR has a null context.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 进度条对话框信息
 */
public class XDProgressDialogInfo implements Parcelable {
    // 上下文（不能打包，打包后为空）
    private Context context;

    // 显示内容
    private String content;

    // 是否可以取消
    private boolean cancelable;

    // 是否显示关闭按钮
    private boolean isReturnButtonShow;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public boolean isReturnButtonShow() {
        return isReturnButtonShow;
    }

    public void setReturnButtonShow(boolean returnButtonShow) {
        isReturnButtonShow = returnButtonShow;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor: the string first, then the two flags as
        // bytes.
        dest.writeString(this.content);
        dest.writeByte(this.cancelable ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isReturnButtonShow ? (byte) 1 : (byte) 0);
    }

    public XDProgressDialogInfo() {
    }

    /**
     * Reads in the same order as writeToParcel; any nonzero byte is read as true.
     */
    protected XDProgressDialogInfo(Parcel in) {
        this.content = in.readString();
        this.cancelable = in.readByte() != 0;
        this.isReturnButtonShow = in.readByte() != 0;
    }

    /**
     * Android looks up this field by name to rebuild instances from a Parcel.
     */
    public static final Creator<XDProgressDialogInfo> CREATOR = new Creator<XDProgressDialogInfo>() {
        @Override
        public XDProgressDialogInfo createFromParcel(Parcel source) {
            return new XDProgressDialogInfo(source);
        }

        @Override
        public XDProgressDialogInfo[] newArray(int size) {
            return new XDProgressDialogInfo[size];
        }
    };
}
