/*
 * Declares a plug-in that opens a page by URL, in H5 or Native mode, and reports through a
 * ResultCallback.
 */
package com.lt.plugin;

import android.app.Activity;

/**
 * 由扩展打开页面
 */

public interface PluginRouter {

    enum PageMode {
        H5, Native
    }

    enum PageType {
        Url
    }

    void open(Activity activity, PageMode mode, PageType type, String url, String param1, String param2, String param3, ResultCallback callback);
}
