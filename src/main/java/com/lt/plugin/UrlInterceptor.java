/*
 * Declares a URL hook whose string result arrives through a callback.
 */
package com.lt.plugin;

import android.app.Activity;

/**
 * 拦截网页链接, 结果为需要加载的URL
 */

public interface UrlInterceptor {
    boolean intercept(Activity activity, String url, ResultCallback2<String> callback);
}
