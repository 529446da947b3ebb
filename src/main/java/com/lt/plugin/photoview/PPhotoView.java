/*
 * Opens the PhotoViewer activity for a PhotoOptions, passing the whole options object as JSON.
 */
package com.lt.plugin.photoview;

import android.content.Context;
import android.content.Intent;

import com.lt.plugin.FileUtils;
import com.lt.plugin.PhotoViewPlugin;

/**
 * 显示图片
 */
public class PPhotoView implements PhotoViewPlugin {

    /**
     * 打开图片查看界面
     */
    @Override
    public void show(Context cxt, PhotoOptions option) {
        // A null context does nothing: no toast and no error.
        if (cxt != null) {
            if (option == null || option.items == null || option.items.size() == 0) {
                FileUtils.showToast(cxt, "No photo item to show");
            } else {
                Intent intent = new Intent(cxt, PhotoViewer.class);
                // The options are serialized to a JSON string, and the viewer must read this same
                // key to get them back.
                intent.putExtra("com.lt.plugin.K_OPTION", FileUtils.toJson(option));
                cxt.startActivity(intent);
            }
        }
    }
}
