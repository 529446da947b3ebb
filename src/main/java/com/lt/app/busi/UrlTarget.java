/*
 * Reads x- query parameters that override page behaviour from a page URL. parse fills a
 * present/value pair for each of refresh, share and nav, and targetOf returns x-target exactly as
 * given.
 */
package com.lt.app.busi;

import android.net.Uri;
import android.text.TextUtils;

/**
 * 链接参数: x-target (browser/blank/self), x-refresh, x-share, x-nav (0/1)
 */
public class UrlTarget {
    public boolean hasRefreshOverride;
    public boolean refreshEnabled;
    public boolean hasShareOverride;
    public boolean shareEnabled;
    public boolean hasNavOverride;
    public boolean navVisible;

    public static UrlTarget parse(String url) {
        UrlTarget target = new UrlTarget();
        String value = param(url, "x-refresh");
        // Each has*Override flag records only that the parameter is present. The value is true
        // only for exactly "1", so x-refresh=0 or x-refresh=true both mean present but disabled.
        target.hasRefreshOverride = value != null;
        target.refreshEnabled = "1".equals(value);
        value = param(url, "x-share");
        target.hasShareOverride = value != null;
        target.shareEnabled = "1".equals(value);
        value = param(url, "x-nav");
        target.hasNavOverride = value != null;
        target.navVisible = "1".equals(value);
        return target;
    }

    public static String targetOf(String url) {
        return param(url, "x-target");
    }

    private static String param(String url, String name) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            Uri uri = Uri.parse(url);
            // Opaque or unparsable URLs yield no parameters.
            return uri.isHierarchical() ? uri.getQueryParameter(name) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
