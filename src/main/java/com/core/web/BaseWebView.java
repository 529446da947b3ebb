/*
 * Wraps the X5 WebView so callers can run JavaScript without X5 callback types. callJs builds a
 * guarded call to a named global function, runs it through evaluateJavascript and turns the
 * script's return value into a success flag. initSettings turns on JavaScript, which callJs relies
 * on.
 */
package com.core.web;

import android.content.Context;

import com.google.gson.Gson;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebView;
import com.webview.LTWebView;

/**
 * X5 网页视图基类
 */
public abstract class BaseWebView extends WebView implements LTWebView {

    public interface JsValueCallback {
        void onReceiveValue(String value);
    }

    public BaseWebView(Context context) {
        super(context);
    }

    public void initSettings() {
        getSettings().setJavaScriptEnabled(true);
    }

    public void evaluateJavascript(String script, final JsValueCallback callback) {
        super.evaluateJavascript(script, callback == null ? null : new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                callback.onReceiveValue(value);
            }
        });
    }

    @Override
    public void callJs(String handler, Object data, final WebViewCallback callback) {
        Gson gson = new Gson();
        // handler and data are JSON-encoded, so a handler onPay becomes window["onPay"] and quotes
        // inside either value cannot break the script. Null data calls f() with no argument, and
        // the script returns false when no such function exists.
        String js = String.format("(function(){var f=window[%s];if(typeof f!=='function')return false;f(%s);return true;})()", gson.toJson(handler), data == null ? "" : gson.toJson(data));
        evaluateJavascript(js, callback == null ? null : new JsValueCallback() {
            @Override
            public void onReceiveValue(String value) {
                // Success holds only when the result string is exactly "true"; a missing function
                // yields "false", and the raw value is passed along as well.
                callback.onResult("true".equals(value), value);
            }
        });
    }
}
