/*
 * Shares the current page's title, and optionally its URL, through the system share sheet or
 * through WeChat. A WeChat result arrives later, so share stores a pending ShareHelper holding the
 * caller's callback in a static field. The code receiving the WeChat response fetches it with
 * getInstance and calls onResult, which clears it and reports to the callback.
 */
package com.lt.app.busi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lt.app.DialogHelper;
import com.lt.plugin.PluginLoader;
import com.lt.plugin.ResultCallback;
import com.sishenys.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.webview.LTWebView;

/**
 * 分享当前页面: scene -1 系统分享, 0 微信好友, 1 微信朋友圈
 */
public class ShareHelper {
    private static ShareHelper instance = null;

    private final ResultCallback callback;

    private ShareHelper(ResultCallback callback) {
        this.callback = callback;
    }

    /**
     * 等待微信分享结果的分享
     */
    public static ShareHelper getInstance() {
        return instance;
    }

    public static void share(int scene, LTWebView webView, String title, ResultCallback callback, boolean withUrl) {
        Context context = webView.getContext();
        // An empty title falls back to the activity title, but only when the view's context is an
        // activity.
        if (TextUtils.isEmpty(title) && context instanceof Activity) {
            CharSequence pageTitle = ((Activity) context).getTitle();
            title = pageTitle == null ? "" : pageTitle.toString();
        }
        String url = withUrl ? webView.getUrl() : null;

        if (scene < 0) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, url == null ? title : title + " " + url);
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
            // Reported as success once the chooser is launched; the actual share outcome is not
            // known.
            PluginLoader.reportResult(true, callback);
            return;
        }

        IWXAPI api = WeChatHelper.getApi();
        if (api == null || !api.isWXAppInstalled()) {
            DialogHelper.showToast(context, R.string.wx_not_install);
            // Error code 100 is the same code onResult uses for a failed share.
            PluginLoader.reportResult(100, context.getString(R.string.wx_not_install), callback);
            return;
        }
        WXWebpageObject page = new WXWebpageObject();
        page.webpageUrl = url;
        WXMediaMessage message = new WXMediaMessage(page);
        message.title = title;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "share" + System.currentTimeMillis();
        req.message = message;
        // Any scene other than 1 goes to a chat session, so both 0 and 2 share to a friend.
        req.scene = scene == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        // Set before sendReq so the response can find it. A second share replaces the pending one,
        // and the earlier callback is then never reported.
        instance = new ShareHelper(callback);
        api.sendReq(req);
    }

    /**
     * 微信分享结果
     */
    public void onResult(boolean success, String message) {
        // Cleared first, so a repeated response finds no instance through getInstance and is not
        // delivered twice.
        instance = null;
        PluginLoader.reportResult(success ? 0 : 100, message, callback);
    }
}
