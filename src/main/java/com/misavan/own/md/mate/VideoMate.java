/*
 * Carries one saved picture or recording into the media list, with its selection state read and
 * written through the accessors.
 */
package com.misavan.own.md.mate;

import android.graphics.Bitmap;

/**
 * 本地保存的一张图片或一段录像。isCheckOrVisi: -1 不可选, 0 未选, 1 已选；mode 0 用 bitmap, 其他用 path
 */
public class VideoMate {

    public String camName;
    public String name;
    public String path;
    public long time;
    public int mode;
    public int isCheckOrVisi;
    public Bitmap bitmap;

    public String getPath() {
        return path;
    }

    public int getIsCheckOrVisi() {
        return isCheckOrVisi;
    }

    public void setIsCheckOrVisi(int isCheckOrVisi) {
        this.isCheckOrVisi = isCheckOrVisi;
    }
}
