/*
 * Entry points the app uses to open pages, show dialogs, popups and toasts, and hand local files
 * to other apps. The openUrl overloads funnel into the four-argument form. That form either starts
 * WebActivity with the URL as intent data or lets the system resolve a VIEW intent.
 * openUrlFromIntent extracts an http(s) target from a launch link before doing the same.
 */
package com.lt.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.PopupWindow;

import com.X5WebView;
import com.lt.app.busi.LoadingPopup;
import com.lt.plugin.FileUtils;
import com.webview.LTWebView;

import java.io.File;

/**
 * 页面, 对话框和文件的辅助方法
 */
public final class DialogHelper {

    public static LTWebView createWebView(Activity activity) {
        X5WebView webView = new X5WebView(activity);
        webView.initSettings();
        return webView;
    }

    public static void openUrl(Context context, String url) {
        openUrl(context, url, null, false);
    }

    public static void openUrl(Context context, String url, boolean external) {
        openUrl(context, url, null, external);
    }

    /**
     * 在新页面打开, external 为 true 时交给系统(浏览器或其他应用)打开
     */
    public static void openUrl(Context context, String url, String referer, boolean external) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent;
        if (external) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else {
            intent = new Intent(context, WebActivity.class);
            intent.setData(Uri.parse(url));
            if (!TextUtils.isEmpty(referer)) {
                intent.putExtra("com.lt.app.k_referer", referer);
            }
        }
        // Starting an activity from a non-activity context requires NEW_TASK, otherwise
        // startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            // Failures such as no app handling the scheme are swallowed, so the call then does
            // nothing.
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动应用的链接: http(s) 链接, 或其他 scheme 中 url 参数指定的链接
     */
    public static void openUrlFromIntent(Activity activity, String url) {
        Uri uri = Uri.parse(url);
        String target = isHttpUrl(url) ? url : uri.isHierarchical() ? uri.getQueryParameter("url") : null;
        // Only http(s) targets open, and always inside the app rather than externally.
        if (isHttpUrl(target)) {
            openUrl(activity, target, null, false);
        }
    }

    public static boolean isHttpUrl(String url) {
        return URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url);
    }

    public static boolean isWebLink(String url) {
        return isHttpUrl(url);
    }

    public static void showToast(Context context, int resId) {
        FileUtils.showToast(context, resId);
    }

    public static void showDialog(Context context, String title, String message, DialogInterface.OnDismissListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(listener)
                .show();
    }

    /**
     * 显示在 anchor 中间的等待框
     */
    public static PopupWindow createPopup(View anchor) {
        LoadingPopup popup = LoadingPopup.create(anchor.getContext(), 0);
        // Without a window token the anchor is not attached to a window yet, so the popup is
        // returned without being shown.
        if (anchor.getWindowToken() != null) {
            popup.showAt(anchor);
        }
        return popup;
    }

    public static Uri getFileUri(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            App app = App.getInstance();
            return FileProvider.getUriForFile(app, app.getAppPackage() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }

    /**
     * 打开文件的 Intent
     */
    public static Intent fileIntent(File file) {
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getFileUri(file), mime == null ? "*/*" : mime);
        // Read permission lets the receiving app open the content URI, and NEW_TASK allows
        // starting it from any context.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
