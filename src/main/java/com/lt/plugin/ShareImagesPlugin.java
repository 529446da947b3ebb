/*
 * Declares a plug-in that shares a titled list of images from an activity.
 */
package com.lt.plugin;

import android.app.Activity;

import java.util.ArrayList;

/**
 * 分享多张图片
 */

public interface ShareImagesPlugin {
    void share(Activity activity, String title, ArrayList<String> images);
}
