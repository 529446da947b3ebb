/*
 * Handles the web view's chrome events. Title, progress and file-chooser requests are forwarded to
 * a WebEventListener. JS alert and confirm dialogs and geolocation prompts are answered with
 * AlertDialogs built on the view's context. New windows and custom full-screen views are not
 * handled here.
 */
package com.lt.app.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

import com.sishenys.R;
import com.tencent.smtt.sdk.ValueCallback;
import com.webview.JsDialogResult;
import com.webview.LTWebView;
import com.webview.WebChromeClientListener;

/**
 * 转发标题, 进度和选择文件事件; 显示 JS 对话框和定位授权
 */
public class CustomWebChromeClient implements WebChromeClientListener {
    private final LTWebView webView;
    private final WebEventListener listener;
    /**
     * Only the latest geolocation dialog is kept, so hideGeolocationPrompt can dismiss it.
     */
    private AlertDialog geolocationDialog = null;

    public CustomWebChromeClient(LTWebView webView, WebEventListener listener) {
        this.webView = webView;
        this.listener = listener;
    }

    @Override
    public void closeWindow(LTWebView view) {
    }

    @Override
    public boolean createWindow(LTWebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Returning false declines to create a new window.
        return false;
    }

    @Override
    public boolean showFileChooser(LTWebView view, final ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams params) {
        // With no listener, false reports that no chooser was shown.
        if (listener == null) {
            return false;
        }
        // Adapts the platform ValueCallback the listener uses to the X5 one. The web view expects
        // one value back, null on cancel.
        listener.onShowFileChooser(new android.webkit.ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                filePathCallback.onReceiveValue(value);
            }
        }, params == null ? null : params.createIntent(), params == null ? null : params.getAcceptTypes());
        return true;
    }

    @Override
    public void showGeolocationPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        if (callback == null) {
            return;
        }
        geolocationDialog = new AlertDialog.Builder(webView.getContext())
                .setMessage(webView.getContext().getString(R.string.geo_prompt, origin))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Permission is granted for this origin without being retained, so the
                        // page is asked again next time.
                        callback.invoke(origin, true, false);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Denial is not retained either.
                        callback.invoke(origin, false, false);
                    }
                })
                .show();
    }

    @Override
    public void hideGeolocationPrompt() {
        // Clearing the reference makes a later hide call do nothing.
        if (geolocationDialog != null) {
            geolocationDialog.dismiss();
            geolocationDialog = null;
        }
    }

    /**
     * Empty, so full-screen requests such as video are ignored by this client.
     */
    @Override
    public void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
    }

    @Override
    public void hideCustomView() {
    }

    @Override
    public boolean jsAlert(LTWebView view, String url, String message, final JsDialogResult result) {
        return showJsDialog(message, result, false);
    }

    @Override
    public boolean jsConfirm(LTWebView view, String url, String message, final JsDialogResult result) {
        return showJsDialog(message, result, true);
    }

    private boolean showJsDialog(String message, final JsDialogResult result, boolean withCancel) {
        // With no result to answer, false is returned and the dialog is not treated as handled.
        if (result == null) {
            return false;
        }
        // The dialog is not cancelable, so the page's result is always answered by a button and
        // never left pending by the back key.
        AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext())
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
        // Only confirm gets a Cancel button; an alert has just OK.
        if (withCancel) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            });
        }
        builder.show();
        // True tells the web view the dialog is handled and the result will be answered.
        return true;
    }

    @Override
    public void progressChanged(LTWebView view, int progress) {
        // Progress and title are dropped when no listener was given.
        if (listener != null) {
            listener.onProgressChanged(view, progress);
        }
    }

    @Override
    public void receivedTitle(LTWebView view, String title) {
        if (listener != null) {
            listener.onReceivedTitle(view, title);
        }
    }
}
