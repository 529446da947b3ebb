/*
 * Routes commands that a page sends over the JS bridge to native actions, and answers each one
 * through a page function. create registers one manager per web view in a static weak map, and
 * getManager reads that map back. dispatch picks a branch by command name. Branches that finish
 * later (permission prompts, activity results, gateway requests, WeChat answers) all end in reply,
 * which evaluates the named callback with a {code, data} map. Payment takes two steps: first an
 * order from the App gateway, then WeChat or the order page, with failed turning gateway errors
 * into code 100.
 */
package com.lt.app.busi;

import android.Manifest;
import android.content.Intent;
import android.util.Log;

import com.koushikdutta.async.future.FutureCallback;
import com.lt.app.App;
import com.lt.app.QrActivity;
import com.lt.app.model.PayAliResult;
import com.lt.app.model.PayWxResult;
import com.lt.app.model.ResponseWrapper;
import com.lt.plugin.FileUtils;
import com.lt.plugin.FlagChecker;
import com.lt.plugin.PhotoViewPlugin;
import com.lt.plugin.PluginActivity;
import com.lt.plugin.PluginLoader;
import com.lt.plugin.ResultCallback;
import com.sishenys.R;
import com.webview.LTWebView;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * JS 桥: 页面以 jsbridge:[{name, data}] 调用, data.callback 为接收结果 {code, data} 的页面函数
 */
public class BridgeManager {
    // 管理器引用网页, 故此处只弱引用它; 由 create 的调用者持有
    private static final Map<LTWebView, WeakReference<BridgeManager>> managers = new WeakHashMap<>();

    /**
     * The view every reply is evaluated in and the one aliPay loads into; dispatch's own webView
     * parameter serves only for its context, share and clearCache.
     */
    private final LTWebView webView;

    private BridgeManager(LTWebView webView) {
        this.webView = webView;
    }

    /**
     * Calling create again for the same view replaces the earlier entry, so getManager then
     * returns only the newest manager.
     */
    public static BridgeManager create(LTWebView webView) {
        BridgeManager manager = new BridgeManager(webView);
        managers.put(webView, new WeakReference<>(manager));
        return manager;
    }

    /**
     * Returns null if create was never called for this view, or if the manager it made has since
     * been collected.
     */
    public static BridgeManager getManager(LTWebView webView) {
        WeakReference<BridgeManager> manager = managers.get(webView);
        return manager == null ? null : manager.get();
    }

    /**
     * Each branch matches one exact name, checked in this order. The web view's context must be a
     * PluginActivity, since it is cast without a check.
     */
    public void dispatch(final LTWebView webView, String name, JSONObject data) {
        // A missing data object becomes empty, so every opt lookup below falls back to its
        // default; for example, setNavBarVisible without data shows the bar.
        if (data == null) {
            data = new JSONObject();
        }
        final PluginActivity activity = (PluginActivity) webView.getContext();
        // This is null when the page passes no callback, which makes every reply for this call do
        // nothing.
        final String callback = data.optString("callback", null);
        final NavController nav = activity instanceof NavController ? (NavController) activity : null;

        // The four nav commands need an activity that implements NavController; otherwise they
        // match nothing below and, having no dot, end in the 404 branch.
        if ("setNavBarVisible".equals(name) && nav != null) {
            nav.setNavBarVisible(data.optBoolean("visible", true));
        } else if ("setShareVisible".equals(name) && nav != null) {
            nav.setShareVisible(data.optBoolean("visible", true));
        } else if ("setMoreVisible".equals(name) && nav != null) {
            nav.setMoreVisible(data.optBoolean("visible", true));
        } else if ("setPullRefreshEnabled".equals(name) && nav != null) {
            nav.setPullRefreshEnabled(data.optBoolean("enabled", true));
        } else if ("share".equals(name)) {
            // Scene defaults to -1; in BridgeTest scene -1 opens the system chooser and scene 0
            // goes to WeChat.
            ShareHelper.share(data.optInt("scene", -1), webView, data.optString("title", null), resultOf(callback), true);
        } else if ("scanQr".equals(name)) {
            scanQr(activity, callback);
        } else if ("wxLogin".equals(name)) {
            wxLogin(activity, callback);
        } else if ("wxPay".equals(name)) {
            wxPay(activity, data, callback);
        } else if ("aliPay".equals(name)) {
            aliPay(data, callback);
        } else if ("showPhotos".equals(name)) {
            PhotoViewPlugin plugin = PluginLoader.photoViewPlugin();
            if (plugin == null) {
                FileUtils.showNotPackaged(activity);
            } else {
                // The whole data object, callback included, is re-parsed as PhotoOptions; this
                // branch never replies.
                plugin.show(activity, FileUtils.fromJson(data.toString(), PhotoViewPlugin.PhotoOptions.class));
            }
        } else if ("clearCache".equals(name)) {
            CacheTasks.clearCache(new CacheTasks.ClearCallback() {
                @Override
                public void onCleared() {
                    reply(callback, 0, null);
                }
            }, webView);
        } else if ("cacheSize".equals(name)) {
            CacheTasks.calculateCache(new CacheTasks.SizeCallback() {
                @Override
                public void onSize(long size) {
                    reply(callback, 0, size);
                }
            });
        } else if (name != null && name.contains(".")) {
            PluginLoader.invokeJsMethod(name, data, activity, resultOf(callback), new FlagChecker<Integer, Boolean>() {
                @Override
                public Boolean check(Integer bit) {
                    return activity.handlePermission(bit, true);
                }
            });
        } else {
            Log.d("LTApp-Bridge", "unknown command " + name);
            reply(callback, 404, "unknown command " + name);
        }
    }

    private void scanQr(final PluginActivity activity, final String callback) {
        // A fixed code that the result listener below matches, so it picks out only the scanner's
        // answer.
        final int requestCode = 5179;
        activity.ensurePermissions(new PluginActivity.PermissionCallback() {
            @Override
            public void onResult(boolean granted) {
                if (!granted) {
                    reply(callback, 100, null);
                    return;
                }
                // The listener is installed before the scanner starts, so the scanner's result
                // cannot arrive with nothing to handle it.
                activity.setResultListener(new PluginActivity.ActivityResultListener() {
                    @Override
                    public void onActivityResult2(int code, int resultCode, Intent data) {
                        if (code == requestCode) {
                            // Anything other than RESULT_OK with an Intent counts as failure and
                            // answers code 100 with null data.
                            boolean ok = resultCode == PluginActivity.RESULT_OK && data != null;
                            reply(callback, ok ? 0 : 100, ok ? data.getStringExtra("k_result") : null);
                        }
                    }
                });
                activity.startActivityForResult(new Intent(activity, QrActivity.class).putExtra("k_needresult", true), requestCode);
            }
        }, R.string.rationale_ask_again, Manifest.permission.CAMERA);
    }

    private void wxLogin(PluginActivity activity, final String callback) {
        WeChatHelper.login(activity, new WeChatHelper.ResultCallback() {
            @Override
            public void onResult(int resultCode, String message) {
                // A nonzero code from WeChat, such as 100 when WeChat is absent, goes straight to
                // the page.
                if (resultCode != 0) {
                    reply(callback, resultCode, message);
                    return;
                }
                // On success the message is the auth code; the App gateway exchanges it, and the
                // gateway's answer or the exception message becomes the reply.
                App.getInstance().wxLogin(message, new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        reply(callback, e == null ? 0 : 100, e == null ? result : e.getMessage());
                    }
                });
            }
        });
    }

    private void wxPay(final PluginActivity activity, JSONObject data, final String callback) {
        // Title and order id default to empty strings and amount defaults to "0"; a non-numeric
        // amount makes the BigDecimal constructor throw before any request is sent.
        App.getInstance().wxPay(data.optString("title"), data.optString("orderid"), new BigDecimal(data.optString("amount", "0")),
                new FutureCallback<ResponseWrapper<PayWxResult>>() {
                    @Override
                    public void onCompleted(Exception e, ResponseWrapper<PayWxResult> result) {
                        if (failed(e, result, callback)) {
                            return;
                        }
                        PayWxResult order = result.data;
                        // The gateway's order fields go to WeChat unchanged, and WeChat's code and
                        // message are forwarded as they come.
                        WeChatHelper.pay(order.appId, order.partnerId, order.prepayId, order.nonceStr, order.packageValue, order.timeStamp, order.sign, activity,
                                new WeChatHelper.ResultCallback() {
                                    @Override
                                    public void onResult(int resultCode, String message) {
                                        reply(callback, resultCode, message);
                                    }
                                });
                    }
                });
    }

    private void aliPay(JSONObject data, final String callback) {
        App.getInstance().aliPay(data.optString("title"), data.optString("orderid"), new BigDecimal(data.optString("amount", "0")),
                new FutureCallback<ResponseWrapper<PayAliResult>>() {
                    @Override
                    public void onCompleted(Exception e, ResponseWrapper<PayAliResult> result) {
                        if (failed(e, result, callback)) {
                            return;
                        }
                        // The order page replaces the current page and is loaded with the headers
                        // App gives for the current URL. The page is then answered with the whole
                        // PayAliResult, which BridgeTest sees as a JSON object.
                        webView.loadUrl(result.data.url, App.getInstance().getHeaders(webView.getUrl()));
                        reply(callback, 0, result.data);
                    }
                });
    }

    /**
     * 网关请求失败或订单无效时答复页面
     */
    private boolean failed(Exception e, ResponseWrapper<?> result, String callback) {
        // Four failure cases share one reply: an exception gives its message, a null wrapper gives
        // null data, and a nonzero code or missing data gives the gateway's msg. Returning true
        // tells the caller to stop.
        if (e != null || result == null || result.code != 0 || result.data == null) {
            reply(callback, 100, e != null ? e.getMessage() : result == null ? null : result.msg);
            return true;
        }
        return false;
    }

    /**
     * Adapts share and plug-in results to reply; the string message becomes data, so BridgeTest's
     * share result reaches the page as "true".
     */
    private ResultCallback resultOf(final String callback) {
        return new ResultCallback() {
            @Override
            public void onResult(int code, String msg) {
                reply(callback, code, msg);
            }
        };
    }

    /**
     * 把结果 {code, data} 交给页面函数 callback
     */
    private void reply(String callback, int code, Object data) {
        // Nothing is sent without a page function, so calls made without a callback run silently.
        if (callback == null || callback.length() == 0) {
            return;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("code", code);
        // A null data value is still put here; in BridgeTest the clearCache answer then reads
        // {"code":0}.
        result.put("data", data);
        webView.callJs(callback, result, null);
    }
}
