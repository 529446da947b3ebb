/*
 * Interface over a web view engine that lets the rest of the program load pages, run JavaScript
 * and react to page events without depending on one implementation. Callers take the Android view
 * from getViewEx and install listeners for page, chrome, download, scroll and double-click events
 * through the setters. Nested types carry a hit-test result as a type code with extra text, plus
 * the callbacks for double clicks and for the outcome of callJs.
 */
package com.webview;

import android.content.Context;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;

import java.util.Map;

/**
 * 网页视图接口
 */
public interface LTWebView {

    Context getContext();

    View getViewEx();

    String getUrl();

    void loadUrl(String url, Map<String, String> headers);

    void loadData(String data, String mimeType, String encoding);

    void reload();

    void stopLoading();

    boolean canGoBack();

    void goBack();

    void destroy();

    void clearCache(boolean includeDiskFiles);

    void setLayoutParams(ViewGroup.LayoutParams params);

    void setLongClickable(boolean longClickable);

    void setOnLongClickListener(View.OnLongClickListener listener);

    void requestFocusNodeHref(Message hrefMsg);

    /**
     * Hit-test data comes back as the nested HitTestResult holder rather than as a type from one
     * engine.
     */
    HitTestResult getLTHitTestResult();

    /**
     * Unlike evaluateJavascript, this takes no callback, so any value the script yields is not
     * handed back.
     */
    void evaluateJs(String script);

    void evaluateJavascript(String script, ValueCallback<String> callback);

    /**
     * 调用页面的 JS 函数 handler(data)
     */
    void callJs(String handler, Object data, WebViewCallback callback);

    boolean isUserGesture();

    int getXTarget();

    void setXTarget(int target);

    void setUserAgent(String userAgent, String userAgentCustomString, String userAgentAppString);

    void setWebViewClient(WebViewClientListener listener);

    void setWebChromeClient(WebChromeClientListener listener);

    void setDownloadListener(DownloadListener2 listener);

    void setVScrollListener(ScrollListener listener);

    void setGeolocationEnabled(boolean enabled);

    void setOnDoubleClickListener(DoubleClickListener listener);

    /**
     * Plain mutable holder: type starts at 0 and extra at null until the setters are called.
     */
    class HitTestResult {
        private int type;
        private String extra;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getExtra() {
            return extra;
        }

        public void setExtra(String extra) {
            this.extra = extra;
        }
    }

    interface DoubleClickListener {
        void onDoubleClick(LTWebView webView);
    }

    /**
     * isSuccess tells whether the JS call worked; value carries what it returned.
     */
    interface WebViewCallback {
        void onResult(boolean isSuccess, Object value);
    }
}
