/*
 * Callbacks through which the web view clients report scrolling, file picking, titles, URL loads
 * and page progress to their host.
 */
package com.lt.app.views;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.ValueCallback;

import com.webview.LTWebView;

/**
 * 网页事件, 由 CustomWebViewClient 和 CustomWebChromeClient 转发
 */
public interface WebEventListener {

    void onScroll(int scrollY);

    /**
     * intent and acceptTypes may be null, and filePathCallback should receive exactly one value,
     * null on cancel.
     */
    void onShowFileChooser(ValueCallback<Uri[]> filePathCallback, Intent intent, String[] acceptTypes);

    void onReceivedTitle(LTWebView view, String title);

    boolean shouldOverrideUrl(LTWebView view, String url);

    void onPageStarted(LTWebView view, String url, Bitmap favicon);

    void onProgressChanged(LTWebView view, int newProgress);

    void onPageFinished(LTWebView view, String url);
}
