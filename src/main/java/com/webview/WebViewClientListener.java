/*
 * Declares the web-view client events passed on to a listener: page start and finish, resource
 * loads, errors, and URL overriding.
 */
package com.webview;

import android.graphics.Bitmap;

public interface WebViewClientListener {

    void onPageStarted(LTWebView view, String url, Bitmap favicon);

    void onPageFinished(LTWebView view, String url);

    void onLoadResource(LTWebView view, String url);

    void onReceivedError(LTWebView view, int errorCode, String failingUrl);

    void onReceivedSslError(LTWebView view, SslDecision decision);

    boolean shouldOverrideUrlLoading(LTWebView view, String url);

    /**
     * Handed over with an SSL error; the listener must call proceed or cancel.
     */
    interface SslDecision {
        void proceed();

        void cancel();
    }
}
