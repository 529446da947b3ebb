/*
 * Callbacks that a web view forwards from its chrome client: opening and closing windows, choosing
 * files, geolocation prompts, full-screen custom views, JS alert and confirm dialogs, loading
 * progress and page titles. Most methods also receive the LTWebView the event came from.
 */
package com.webview;

import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

import com.tencent.smtt.sdk.ValueCallback;

public interface WebChromeClientListener {

    void closeWindow(LTWebView view);

    boolean createWindow(LTWebView view, boolean isDialog, boolean isUserGesture, Message resultMsg);

    /**
     * The file callback type is the one from com.tencent.smtt.sdk, while the params type is the
     * platform's WebChromeClient.FileChooserParams.
     */
    boolean showFileChooser(LTWebView view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams params);

    void showGeolocationPrompt(String origin, GeolocationPermissions.Callback callback);

    void hideGeolocationPrompt();

    void showCustomView(View view, WebChromeClient.CustomViewCallback callback);

    void hideCustomView();

    boolean jsAlert(LTWebView view, String url, String message, JsDialogResult result);

    boolean jsConfirm(LTWebView view, String url, String message, JsDialogResult result);

    void progressChanged(LTWebView view, int progress);

    void receivedTitle(LTWebView view, String title);
}
