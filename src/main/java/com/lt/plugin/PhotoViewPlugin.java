/*
 * Declares how a caller shows a list of images. The caller fills PhotoOptions with PhotoItem
 * entries (URL and caption) plus download, share and orientation settings, then passes it to show
 * along with a Context.
 */
package com.lt.plugin;

import android.content.Context;

import java.util.List;

/**
 * 查看指定URL的图片列表
 */

public interface PhotoViewPlugin {

    class PhotoItem {
        /**
         * 图片URL
         */
        public String url;

        /**
         * 图片标题
         */
        public String caption;
    }

    /**
     * Of these fields, PPhotoView checks only items before opening the viewer; the rest travel
     * along inside the serialized options.
     */
    class PhotoOptions extends BitFlags {

        /**
         * 是否显示下载
         */
        public boolean showDownload;

        /**
         * 是否显示分享
         */
        public boolean showShare;

        /**
         * 分享标题
         */
        public String shareTitle;

        /**
         * 屏幕方向: 1 横屏, 2 竖屏
         */
        public int orientation;

        /**
         * 图片
         */
        public List<PhotoItem> items;
    }

    /**
     * 显示图片
     */
    void show(Context context, PhotoOptions config);
}
