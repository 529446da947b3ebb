/*
 * Adapts the com.tencent.smtt SDK web view to the program's LTWebView-style interfaces by wrapping
 * each listener the program passes in into an SDK callback object that forwards to it. Download,
 * chrome and client setters all follow the same pattern: a null listener clears the SDK hook, and
 * otherwise an anonymous adapter casts the reporting view to LTWebView and converts SDK types into
 * platform or program types. A shared touched flag is set by the first ACTION_DOWN that any
 * installed touch listener sees, and cleared after each shouldOverrideUrlLoading call;
 * isUserGesture reports it. A View keeps only one OnTouchListener, so calling initSettings after
 * setOnDoubleClickListener replaces the double-tap touch listener.
 */
package com;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;

import com.core.web.BaseWebView;
import com.webview.JsDialogResult;
import com.webview.WebChromeClientListener;
import com.webview.LTWebView;
import com.webview.WebViewClientListener;
import com.webview.DownloadListener2;
import com.webview.ScrollListener;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class X5WebView extends BaseWebView
{
    /**
     * Kept only so getWebChromeClientEx can return it; it becomes null when setWebChromeClient is
     * given null.
     */
    private WebChromeClientListener webChromeClientListener;
    private ScrollListener scrollListener;
    /**
     * Becomes true on the first ACTION_DOWN passed to recordTouch and stays true until
     * shouldOverrideUrlLoading resets it.
     */
    private boolean touched = false;
    /**
     * Only stored and returned in this class; nothing here reads it for layout or scrolling.
     */
    private int xTarget = 0;
    private GestureDetector gestureDetector = null;
    /**
     * Package-private and read at tap time by the gesture callback, so replacing it later changes
     * who gets double taps without rebuilding the detector.
     */
    LTWebView.DoubleClickListener doubleClickListener = null;

    //----------------------------------------------------------
    // 初始化方法
    //----------------------------------------------------------
    public X5WebView(Context context) {
        super(context);
    }

    /**
     * Both SDK callbacks are empty, so callers cannot learn from this method when core or view
     * initialisation finishes.
     */
    public static void initX5Environment(Context context)
	{
		QbSdk.initX5Environment(context, new QbSdk.PreInitCallback() { //x5內核初始化接口
			@Override
			public void onCoreInitFinished() {
			}

			@Override
			public void onViewInitFinished(boolean complete) {
			}
		});
	}

    private void setupGestureDetector() {
        // The detector and its touch listener are built at most once, and only after a
        // double-click listener exists; setting the listener to null later leaves the detector in
        // place, and the null check in onDoubleTapEvent then stops delivery.
        if (doubleClickListener == null || gestureDetector != null)
            return;
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                // onDoubleTapEvent receives the down, move and up events of the second tap, so
                // acting only on ACTION_UP gives one callback per double tap.
                if (e.getAction() == MotionEvent.ACTION_UP && doubleClickListener != null) {
                    doubleClickListener.onDoubleClick(X5WebView.this);
                    return true;
                } else {
                    return super.onDoubleTapEvent(e);
                }
            }
        });
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Touches are recorded here too, because this listener replaces the one installed
                // by initSettings.
                recordTouch(event);
                if (event.getAction() == MotionEvent.ACTION_UP)
                    performClick();
                // When the detector reports the event as handled, the view's own onTouchEvent is
                // skipped for that event.
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

	@Override
    public void evaluateJavascript(String script, final ValueCallback<String> callback) {
        // Wraps the platform callback so the JsValueCallback overload does the evaluation; a null
        // callback stays null instead of becoming a wrapper around null.
        BaseWebView.JsValueCallback jsValueCallback = callback == null ? null : new BaseWebView.JsValueCallback() {
            @Override
            public void onReceiveValue(String value) {
                callback.onReceiveValue(value);
            }
        };
        evaluateJavascript(script, jsValueCallback);
    }

    @Override
    public LTWebView.HitTestResult getLTHitTestResult() {
	    // A null SDK result becomes a result with UNKNOWN_TYPE and a null extra, so callers always
	    // get a non-null object.
	    WebView.HitTestResult result = super.getHitTestResult();
	    LTWebView.HitTestResult hitTestResult = new LTWebView.HitTestResult();
	    hitTestResult.setExtra(result==null?null:result.getExtra());
	    hitTestResult.setType(result==null?WebView.HitTestResult.UNKNOWN_TYPE:result.getType());
        return hitTestResult;
    }

    public String getUserAgent() {
        return this.getSettings().getUserAgentString();
    }

	@Override
	public View getViewEx() {
		// The SDK view is itself the Android View that callers add to layouts.
		return this;
	}

    public WebChromeClientListener getWebChromeClientEx() {
        return this.webChromeClientListener;
    }

    @Override
    public int getXTarget() {
        return this.xTarget;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt){
        super.onScrollChanged(l, t, oldl, oldt);
        // Only the new vertical offset t is passed on; horizontal scrolling and the old offsets
        // are not reported.
        if (scrollListener!=null)
            scrollListener.onScroll(t);
    }

    @Override
    public void setDownloadListener(DownloadListener2 downloadListener2) {
        // A null listener clears the SDK download hook; otherwise all five download arguments are
        // passed through unchanged.
        DownloadListener downloadListener = downloadListener2==null?null:new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                downloadListener2.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
            }
        };
        super.setDownloadListener(downloadListener);
    }

    @Override
    public void setGeolocationEnabled(boolean enabled) {
        WebSettings webSettings = getSettings();
        // The database is switched on and given a private app directory named "database" before
        // the flag is set; both stay on even when enabled is false.
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationDatabasePath(getContext().getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath());
        webSettings.setGeolocationEnabled(enabled);
    }

    @Override
    public void setOnDoubleClickListener(LTWebView.DoubleClickListener doubleClickListener) {
        this.doubleClickListener = doubleClickListener;
        setupGestureDetector();
    }

    @Override
    public void setVScrollListener(ScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    public void setWebChromeClient(final WebChromeClientListener webChromeClientListener) {
        // The listener is stored before the null check, so clearing it also makes
        // getWebChromeClientEx return null.
        this.webChromeClientListener = webChromeClientListener;
        if (this.webChromeClientListener == null) {
            super.setWebChromeClient((WebChromeClient) null);
            return;
        }
        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView webView) {
                // Every callback below casts the SDK view to LTWebView, which throws
                // ClassCastException if the reporting view is not one.
                webChromeClientListener.closeWindow((LTWebView)webView);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean onShowFileChooser(final WebView webView, final com.tencent.smtt.sdk.ValueCallback<Uri[]> filePathCallback, final com.tencent.smtt.sdk.WebChromeClient.FileChooserParams params) {
                // Each getter of this platform FileChooserParams delegates to the SDK params, so
                // the listener only sees platform types; null params stay null.
                android.webkit.WebChromeClient.FileChooserParams fileChooserParams = params==null?null:new android.webkit.WebChromeClient.FileChooserParams() {
                    @Override
                    public Intent createIntent() {
                        return params.createIntent();
                    }

                    @Override
                    public String[] getAcceptTypes() {
                        return params.getAcceptTypes();
                    }

                    @Override
                    public String getFilenameHint() {
                        return params.getFilenameHint();
                    }

                    @Override
                    public int getMode() {
                        return params.getMode();
                    }

                    @Override
                    public CharSequence getTitle() {
                        return params.getTitle();
                    }

                    @Override
                    public boolean isCaptureEnabled() {
                        return params.isCaptureEnabled();
                    }
                };
                return webChromeClientListener.showFileChooser((LTWebView) webView, filePathCallback, fileChooserParams);
            }

            @Override
            public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                return webChromeClientListener.createWindow((LTWebView)webView, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                webChromeClientListener.hideGeolocationPrompt();
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissionsCallback callback) {
                // The wrapper always invokes the SDK callback with the origin from the prompt and
                // ignores the requestOrigin it is given.
                if (callback == null)
                    webChromeClientListener.showGeolocationPrompt(origin, null);
                else
                    webChromeClientListener.showGeolocationPrompt(origin, new GeolocationPermissions.Callback() {
                        @Override
                        public void invoke(String requestOrigin, boolean allow, boolean retain) {
                            callback.invoke(origin, allow, retain);
                        }
                    });
            }

            @Override
            public void onHideCustomView() {
                webChromeClientListener.hideCustomView();
                // The listener is notified first, then the SDK's default handling runs;
                // onShowCustomView uses the same order.
                super.onHideCustomView();
            }

            @Override
            public boolean onJsAlert(WebView webView, String url, String message, final JsResult result) {
                // The JsResult is wrapped so the listener can confirm or cancel the dialog; the
                // listener's return value tells the SDK whether the dialog was handled.
                return webChromeClientListener.jsAlert((LTWebView) webView, url, message, result == null? null: new JsDialogResult() {
                    @Override
                    public void cancel() {
                        result.cancel();
                    }

                    @Override
                    public void confirm() {
                        result.confirm();
                    }
                });
            }

            @Override
            public boolean onJsConfirm(WebView webView, String url, String message, final JsResult result) {
                return webChromeClientListener.jsConfirm((LTWebView) webView, url, message, result == null? null: new JsDialogResult() {
                    @Override
                    public void cancel() {
                        result.cancel();
                    }

                    @Override
                    public void confirm() {
                        result.confirm();
                    }
                });
            }

            @Override
            public void onProgressChanged(WebView webView, int progress) {
                webChromeClientListener.progressChanged((LTWebView)webView, progress);
            }

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                webChromeClientListener.receivedTitle((LTWebView)webView, title);
            }

            @Override
            public void onShowCustomView(final View view, final IX5WebChromeClient.CustomViewCallback callback) {
                // A null SDK callback is passed on as null, not wrapped.
                webChromeClientListener.showCustomView(view, callback == null ? null : new android.webkit.WebChromeClient.CustomViewCallback() {
                    @Override
                    public void onCustomViewHidden() {
                        callback.onCustomViewHidden();
                    }
                });
                super.onShowCustomView(view, callback);
            }
        };
        super.setWebChromeClient(webChromeClient);
    }

    @Override
    public void setWebViewClient(final WebViewClientListener webViewClientListener) {
        // Unlike the chrome listener, this listener is not stored in a field; only the adapter
        // captures it.
        if (webViewClientListener == null) {
            super.setWebViewClient((WebViewClient) null);
            return;
        }
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                webViewClientListener.onPageFinished((LTWebView)webView, url);
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                webViewClientListener.onPageStarted((LTWebView)webView, url, favicon);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
                // This older overload always reports code 0 with the failing URL, and the SDK's
                // errorCode and description are dropped.
                webViewClientListener.onReceivedError((LTWebView)webView, 0, failingUrl);
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(webView, request, error);
                // Subresource failures are filtered out, so only main-frame network errors reach
                // the listener, with code 0.
                if (request.isForMainFrame())
                    webViewClientListener.onReceivedError((LTWebView)webView, 0, request.getUrl().toString());
            }

            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(webView, request, errorResponse);
                // Main-frame HTTP failures report the response status, so a page answering 404
                // reaches the listener as 404, while a network failure arrives as 0.
                if (request.isForMainFrame())
                    webViewClientListener.onReceivedError((LTWebView)webView, errorResponse.getStatusCode(), request.getUrl().toString());
            }

            @Override
            public void onReceivedSslError(WebView webView, final SslErrorHandler handler, SslError error) {
                // The SslError details are not passed on; the load waits until the listener calls
                // proceed or cancel on the decision object.
                webViewClientListener.onReceivedSslError((LTWebView)webView, new WebViewClientListener.SslDecision() {
                    @Override
                    public void proceed() {
                        handler.proceed();
                    }

                    @Override
                    public void cancel() {
                        handler.cancel();
                    }
                });
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                boolean handled = webViewClientListener.shouldOverrideUrlLoading((LTWebView)webView, url);
                // The flag is reset only after the listener returns, so isUserGesture still
                // reports the touch during that call; the next navigation counts as a gesture only
                // after a fresh ACTION_DOWN.
                touched = false;
                return handled;
            }
        };
        super.setWebViewClient(webViewClient);
    }

    @Override
    public void setXTarget(int target) {
        this.xTarget = target;
    }

    //----------------------------------------------------------
    // 公共方法
    //----------------------------------------------------------
	@Override
	public void initSettings() {
		// The base settings are applied first so that the settings below take precedence.
		super.initSettings();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Third-party cookies are enabled only on API 21 and above.
			CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
			CookieManager.getInstance().acceptThirdPartyCookies(this);
		}

		WebSettings webSetting = this.getSettings();
		webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

		webSetting.setUseWideViewPort(true);
		webSetting.setLoadWithOverviewMode(true);

		webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
		webSetting.setSupportMultipleWindows(false); // 不可以开启多窗口

		webSetting.setSupportZoom(false); // 不可以缩放
		webSetting.setBuiltInZoomControls(false); // 不可以缩放

		webSetting.setDefaultTextEncodingName("UTF-8");
		webSetting.setAppCacheEnabled(true);
		webSetting.setAllowFileAccess(true);

		webSetting.setDomStorageEnabled(true);

		webSetting.setMediaPlaybackRequiresUserGesture(false);

		// createInstance has to run before getInstance, or getInstance has no instance to return.
		CookieSyncManager.createInstance(getContext());
		CookieSyncManager.getInstance().sync();

		// Returning false lets the web view process every touch normally; this listener replaces
		// any touch listener installed earlier, including the double-tap one.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				recordTouch(event);
				return false;
			}
		});
	}
    void recordTouch(MotionEvent event) {
        // Only ACTION_DOWN sets the flag; other actions never clear it.
        if (!touched) {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                touched = true;
        }
    }

    @Override
    public void evaluateJs(String script) { evaluateJavascript(script, (BaseWebView.JsValueCallback) null);}

    @Override
    public void setUserAgent(String userAgent, String userAgentCustomString, String userAgentAppString) {
        WebSettings webSettings = getSettings();
        // With custom "C" and userAgent "X" the result is "CX". With an empty custom and app
        // "App/1" it is current UA + " App/1" + "X", with no separator before userAgent. The
        // current UA already carries any suffix from an earlier call, so repeated calls add to it.
        if (TextUtils.isEmpty(userAgentCustomString)) {
            if (!TextUtils.isEmpty(userAgentAppString))
                userAgentCustomString = webSettings.getUserAgentString()+" "+userAgentAppString;
            else userAgentCustomString = webSettings.getUserAgentString();
        }
        // A null userAgent is concatenated as the text "null".
        webSettings.setUserAgentString(userAgentCustomString + userAgent);
    }

    @Override
    public boolean isUserGesture() {
        // True once any touch has started since the last shouldOverrideUrlLoading call.
        return touched;
    }
}
