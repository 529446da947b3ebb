/*
 * Callback told when a web view starts a download, with its details.
 */
package com.webview;

public interface DownloadListener2 {
    void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);
}
