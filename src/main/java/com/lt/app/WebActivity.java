/*
 * Runs one web page screen around an LTWebView, in two modes chosen in onCreate. Without a data
 * Uri or loaded config (app mode) a splash waits for the app config, then setupPage runs on the
 * config's home URL; otherwise setupPage runs at once on the intent's URL. setupPage builds the
 * views and web clients once, picks a PageConfig for the URL, styles the nav bar and loads the
 * page. Later navigations pass through the event listener's shouldOverrideUrl, which reselects the
 * page config or hands the URL to DialogHelper.openUrl. File chooser requests flow from an action
 * sheet through a permission check, an external activity or plugin, and onActivityResult, and end
 * in deliverFileChoice. The back key and finish apply the config's exit rules.
 */
package com.lt.app;

import android.Manifest;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.actionsheet.ActionSheet;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.lt.app.busi.BridgeManager;
import com.lt.app.busi.CacheTasks;
import com.lt.app.busi.DownloadHandler;
import com.lt.app.busi.LoadingPopup;
import com.lt.app.busi.NavController;
import com.lt.app.busi.ShareHelper;
import com.lt.app.busi.StartupTask;
import com.lt.app.busi.UrlTarget;
import com.lt.app.config.ActionConfig;
import com.lt.app.config.AppConfig;
import com.lt.app.config.PageConfig;
import com.lt.app.config.PageRule;
import com.lt.app.screens.FullscreenHolder;
import com.lt.app.screens.SplashFragment;
import com.lt.app.views.ActionDialog;
import com.lt.app.views.CustomWebChromeClient;
import com.lt.app.views.CustomWebViewClient;
import com.lt.app.views.ExitDialog;
import com.lt.app.views.LTTabView;
import com.lt.app.views.NavStyler;
import com.lt.app.views.WebEventListener;
import com.lt.plugin.AudioRecorderPlugin;
import com.lt.plugin.FileSelectorPlugin;
import com.lt.plugin.FileUtils;
import com.lt.plugin.PluginLoader;
import com.lt.plugin.ResultCallback2;
import com.lt.plugin.X5Plugin;
import com.sishenys.R;
import com.webview.LTWebView;
import com.tencent.smtt.sdk.WebView;
import com.webview.ScrollListener;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

/**
 * Implements NavController, so other components can toggle the nav bar, share and more buttons and
 * pull refresh through the overrides further down. It also serves as the click listener for every
 * nav bar button, dispatched by view id in onClick.
 */
public class WebActivity extends BaseActivity implements View.OnClickListener, NavController {

    //permissions
    private final String[] cameraPermissions = new String[]{Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Requested before starting the audio recorder plugin, which writes its file to shared
     * storage.
     */
    private final String[] audioPermissions = new String[]{Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Requested before opening a plain file picker, with no capture involved.
     */
    private final String[] storagePermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Pending file chooser callback from the page. It is set in onShowFileChooser and cleared
     * after one delivery, either by deliverFileChoice or by a cancelled action sheet.
     */
    private ValueCallback<Uri[]> filePathCallback = null;
    /**
     * MediaStore row created before the camera starts. The camera writes into it, and
     * onActivityResult reads it back for request code 5174, where it may be downscaled in place.
     */
    private Uri photoUri = null;
    private Uri videoUri = null;
    /**
     * File Uri of the recorder's wav output, returned to the page when request 5177 completes.
     */
    private Uri recordUri = null;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Splash fragment that holds the config-ready callback. It is dismissed early when the loaded
     * config reports a not-ok status.
     */
    private SplashFragment splashDialog = null;

    /**
     * Created once in setupPage. Until then it is null, so loadUrl and injectPageScripts return
     * without doing anything.
     */
    private LTWebView webView = null;
    private LTTabView tabBar = null;
    private FullscreenHolder fullscreenHolder = null;
    /**
     * True when the activity starts with no data Uri or with no loaded config. It switches on the
     * config-driven toolbar, tab bar, nav buttons, title rules and exit behavior.
     */
    private boolean appMode = false;
    /**
     * Set once the exit dialog is accepted, so the following finish call skips the dialog.
     */
    private boolean exitConfirmed = false;

    private NavBarHolder navBar;

    /**
     * Page settings for the URL now shown. selectPageConfig replaces it on each navigation that
     * stays in this webview.
     */
    private PageConfig pageConfig = null;
    /**
     * Parsed only from the URL given to setupPage. Its override flags take precedence over the
     * config for pull refresh, the share button and nav bar visibility.
     */
    private UrlTarget urlInfo = null;
    /**
     * Desired pull refresh state. While it is true, the swipe layout is enabled or disabled by
     * scroll position.
     */
    private boolean pullRefreshEnabled;

    /**
     * Created lazily by initBridge, at most once per activity.
     */
    private BridgeManager bridge = null;

    /**
     * Config actions open through loadUrl's forced path, so a javascript: URL runs in this page
     * and any other URL goes to DialogHelper.openUrl.
     */
    private void openActionConfig(ActionConfig config) {
        if (config == null || TextUtils.isEmpty(config.url)) {
            return;
        }

        loadUrl(config.url, true);
    }

    /**
     * Loads the icon asynchronously with Ion. If no bitmap arrives, the view is left untouched,
     * with no size change, no visibility change and no listener.
     */
    private void loadNavIcon(String url, final ImageView imageView, final View.OnClickListener listener) {
        if (TextUtils.isEmpty(url) || imageView == null) {
            return;
        }

        Ion.with(this).load(url).asBitmap().setCallback(new FutureCallback<Bitmap>() {
            @Override
            public void onCompleted(Exception e, Bitmap bitmap) {
                if (bitmap != null) {
                    // The icon is scaled to 44dp tall and its width follows the aspect ratio. At
                    // density 2 a 200x100 bitmap gives 88px by 176px, and the view's paddings are
                    // then added to each side.
                    float logoHeight = 44 * getResources().getDisplayMetrics().density;
                    int iconWidth = imageView.getPaddingLeft() + imageView.getPaddingRight();
                    int iconHeight = imageView.getPaddingTop() + imageView.getPaddingBottom();
                    float logoWidth = logoHeight / bitmap.getHeight() * bitmap.getWidth();

                    logoHeight += iconHeight;
                    logoWidth += iconWidth;
                    ViewGroup.LayoutParams params = imageView.getLayoutParams();
                    params.width = (int) logoWidth;
                    params.height = (int) logoHeight;
                    imageView.setLayoutParams(params);
                    imageView.setImageBitmap(bitmap);
                    imageView.setVisibility(View.VISIBLE);

                    if (listener != null) {
                        imageView.setOnClickListener(listener);
                    }
                }
            }
        });
    }

    /**
     * Order of checks: a javascript: URL is evaluated in the page, a forced URL is handed off, the
     * home URL may clear the cache first, a URL equal to the current one is reloaded, and anything
     * else is loaded with headers.
     */
    private void loadUrl(final String url, boolean force) {
        if (webView == null || TextUtils.isEmpty(url)) {
            return;
        }

        //if it is js code
        if (URLUtil.isJavaScriptUrl(url)) {
            webView.evaluateJs(url);
            return;
        }

        if (force) {
            // The current URL is passed along with the target, and the target is not loaded into
            // this webview.
            DialogHelper.openUrl(this, url, webView.getUrl(), false);
            return;
        }

        // The referer the launching intent carried decides which extra headers App supplies for
        // the load.
        final String referer = getIntent().getStringExtra("com.lt.app.k_referer");
        final Map<String, String> headers = App.getInstance().getHeaders(referer);

        //in app mode, clear the cache before loading the homepage
        if (appMode
                && App.getConfig() != null
                && App.getConfig().hasFeature(6)
                && url.equals(App.getConfig().url)) {
            // The same-URL check is made only after clearing finishes, against the URL the webview
            // holds at that moment.
            CacheTasks.clearCache(new CacheTasks.ClearCallback() {
                @Override
                public void onCleared() {
                    if (url.equals(webView.getUrl())) {
                        webView.reload();
                    } else {
                        // Marking the target as 1 makes the next shouldOverrideUrl call keep the
                        // navigation in this webview and reset the mark to 0.
                        webView.setXTarget(1);
                        webView.loadUrl(url, headers);
                    }
                }
            }, webView);
            return;
        }

        // An identical URL is reloaded instead of being loaded again with headers.
        if (url.equals(webView.getUrl())) {
            webView.reload();
            return;
        }

        webView.setXTarget(1);
        webView.loadUrl(url, headers);
    }

    /**
     * Clearing the field after delivery makes later calls no-ops until the page opens a new
     * chooser.
     */
    private void deliverFileChoice(Uri[] results) {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        }
    }

    /**
     * Returns true as soon as config and button exist, so the caller tints the button at once. The
     * button becomes visible only if its icon later downloads.
     */
    private boolean bindActionButton(ActionConfig config, ImageButton button) {
        if (config == null || button == null) {
            return false;
        }

        loadNavIcon(config.icon, button, this);
        return true;
    }

    /**
     * Runs from onCreate or from the config callback. The view tree, clients and listeners are
     * built only while webView is null. Page config selection, nav styling and the final load run
     * on every call.
     */
    private void setupPage(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // Parsed before the views are built, because the pull refresh setup and applyNavStyle read
        // its override flags.
        urlInfo = UrlTarget.parse(url);

        final AppConfig config = App.getConfig();

        if (config == null) {
            return;
        }

        //keep the screen on
        if (config.hasFeature(14)) {
            // With feature 14 set, the window keeps the screen on for the activity's whole life.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Chosen before the views are built, because applyNavStyle and the title logic dereference
        // pageConfig.
        selectPageConfig(url);

        //create page views
        if (webView == null) {
            setContentView(R.layout.activity_web);
            final ViewGroup content = findViewById(R.id.content);

            //setup toolbar
            LTTabView toolbar = null;
            // A bottom toolbar exists only in app mode, with feature 29 enabled, option 0 set and
            // a non-empty config.tb.
            if (appMode && App.isFeatureEnabled(29, true) && config.hasOption(0) && !TextUtils.isEmpty(config.tb)) {
                toolbar = (LTTabView) View.inflate(this, R.layout.toolbar, null);
                // The toolbar is 36dp high, converted with the screen density, and pinned to the
                // bottom of the root layout.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (36 * getResources().getDisplayMetrics().density));
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                ((ViewGroup) findViewById(R.id.root)).addView(toolbar, 0, params);

                toolbar.setLTTabViewListener(new LTTabView.TabListener() {

                    @Override
                    public void onTabSelected(String url) {
                        // Toolbar and tab selections use the normal load path, so a javascript:
                        // URL still runs in the page.
                        loadUrl(url, false);
                    }
                });
                toolbar.setContent(config.tb);
            }

            if (appMode && !TextUtils.isEmpty(config.tab)) {
                final boolean onTop = config.hasFeature(63);
                // Tab height in dp defaults to 49 and is replaced by config.tabh only when that
                // value is positive; for example, tabh 56 gives a 56dp bar.
                int tabHeight = 49;
                if (config.tabh > 0) {
                    tabHeight = config.tabh;
                }
                //setup tab bar
                tabBar = (LTTabView) View.inflate(this, R.layout.tabbar, null);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (tabHeight * getResources().getDisplayMetrics().density));
                // With feature 63 the bar sits at the top, under the navigation bar only when
                // feature 2 is also set. Otherwise it sits at the bottom, above the toolbar when
                // one exists.
                if (onTop) {
                    if (config.hasFeature(2)) {
                        params.addRule(RelativeLayout.BELOW, R.id.navigationBar);
                    }
                } else {
                    if (toolbar != null) {
                        params.addRule(RelativeLayout.ABOVE, R.id.toolbar);
                    } else {
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    }
                }
                ((ViewGroup) findViewById(R.id.root)).addView(tabBar, 0, params);

                tabBar.setLTTabViewListener(new LTTabView.TabListener() {
                    @Override
                    public void onTabSelected(String url) {
                        loadUrl(url, false);
                    }
                });
                tabBar.setContent(config.tab);

                //re-layout wrapper
                RelativeLayout.LayoutParams wrapperParams = (RelativeLayout.LayoutParams) content.getLayoutParams();
                // The content wrapper is laid out relative to the view with id tab, below it for a
                // top bar and above it for a bottom bar. A top bar with a toolbar also keeps
                // content above the toolbar.
                wrapperParams.addRule(onTop ? RelativeLayout.BELOW : RelativeLayout.ABOVE, R.id.tab);
                if (onTop && toolbar != null) {
                    wrapperParams.addRule(RelativeLayout.ABOVE, R.id.toolbar);
                }

                content.setLayoutParams(wrapperParams);
            } else if (toolbar != null) {
                RelativeLayout.LayoutParams wrapperParams = (RelativeLayout.LayoutParams) content.getLayoutParams();
                wrapperParams.addRule(RelativeLayout.ABOVE, R.id.toolbar);
                content.setLayoutParams(wrapperParams);
            }

            //setup pull refresh
            refreshLayout = findViewById(R.id.swipe_layout);

            //setup webview
            webView = DialogHelper.createWebView(this);
            webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webView.setUserAgent(App.userAgent, config.ua, config.uaExt);

            // The webview's underlying view goes inside the swipe layout, so the pull-to-refresh
            // gesture wraps the page.
            refreshLayout.addView(webView.getViewEx());
            NavStyler.attach(webView, config);

            // Feature 43 adds a floating GIF button over the content, and its size and position
            // come from config.
            if (config.hasFeature(43)) {
                final GifImageView gifView = new GifImageView(this);
                content.addView(gifView);
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                final float density = dm.density;
                final FrameLayout.LayoutParams gifParams = (FrameLayout.LayoutParams) gifView.getLayoutParams();
                // Both dimensions come from config.gifWidth, so the button is always square.
                gifParams.width = (int) (config.gifWidth * density);
                gifParams.height = (int) (config.gifWidth * density);
                // Placement needs measured content size, so it runs at the first pre-draw. The
                // drawn flag keeps later frames from undoing the position the user drags to.
                content.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    private boolean drawn = false;

                    @Override
                    public boolean onPreDraw() {
                        if (!drawn) {
                            final int width = content.getMeasuredWidth();
                            final int height = content.getMeasuredHeight();
                            // An 8dp margin from each edge; bottom placements also leave an extra
                            // 20dp.
                            int padding = (int) (density * 8);

                            if (config.hasFeature(45)) {
                                // Bottom-right example at density 3, with content 1080x1920 and
                                // gifWidth 60 (180px): top is 1920-180-24-60=1656 and left is
                                // 1080-180-24=876.
                                gifParams.topMargin = height - gifParams.height - padding - (int) (20 * density);
                                gifParams.leftMargin = width - gifParams.width - padding;
                            } else if (config.hasFeature(46)) {
                                gifParams.topMargin = (height - gifParams.height) / 2;
                                gifParams.leftMargin = width - gifParams.width - padding;
                            } else if (config.hasFeature(47)) {
                                gifParams.topMargin = padding;
                                gifParams.leftMargin = width - gifParams.width - padding;
                            } else if (config.hasFeature(48)) {
                                gifParams.topMargin = height - gifParams.height - padding - (int) (20 * density);
                                gifParams.leftMargin = padding;
                            } else if (config.hasFeature(49)) {
                                gifParams.topMargin = (height - gifParams.height) / 2;
                                gifParams.leftMargin = padding;
                            } else if (config.hasFeature(50)) {
                                gifParams.topMargin = padding;
                                gifParams.leftMargin = padding;
                            } else if (config.hasFeature(51)) {
                                gifParams.topMargin = height - gifParams.height - padding - (int) (20 * density);
                                gifParams.leftMargin = (width - gifParams.width) / 2;
                            } else if (config.hasFeature(52)) {
                                gifParams.topMargin = (height - gifParams.height) / 2;
                                gifParams.leftMargin = (width - gifParams.width) / 2;
                            } else {
                                gifParams.topMargin = padding;
                                gifParams.leftMargin = (width - gifParams.width) / 2;
                            }
                            gifView.setLayoutParams(gifParams);
                            drawn = true;
                        }
                        return true;
                    }
                });
                Ion.with(this).load(config.gifUrl).intoImageView(gifView);
                gifView.setClickable(true);
                gifView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The page gets first chance to handle the tap through its onMenuAction JS
                        // function. When that call does not succeed, the native action dialog
                        // opens instead.
                        webView.callJs("onMenuAction", null, new LTWebView.WebViewCallback() {
                            @Override
                            public void onResult(boolean isSuccess, Object value) {
                                if (!isSuccess) {
                                    new ActionDialog().init(null, webView).show(getSupportFragmentManager(), "action");
                                }
                            }
                        });
                    }
                });
                // Feature 44 makes the button draggable within the bounds of the content.
                if (config.hasFeature(44)) {
                    gifView.setOnTouchListener(new View.OnTouchListener() {
                        private int downX;
                        private int downY;
                        private int offsetX;
                        private int offsetY;
                        private int maxLeft;
                        private int maxTop;

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            int currX = (int) event.getRawX();
                            int currY = (int) event.getRawY();
                            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                // Records the press and the finger-to-margin offsets, then returns
                                // false so the clickable view also receives the down event and can
                                // still produce a click.
                                case MotionEvent.ACTION_DOWN:
                                    downX = currX;
                                    downY = currY;
                                    offsetX = currX - gifParams.leftMargin;
                                    offsetY = currY - gifParams.topMargin;
                                    maxLeft = content.getWidth() - gifParams.width;
                                    maxTop = content.getHeight() - gifParams.height;
                                    return false;

                                case MotionEvent.ACTION_MOVE:
                                    // The new margin is the finger position minus the offset,
                                    // clamped to 0..maxLeft. With offset 30 and maxLeft 900, a raw
                                    // x of 1000 clamps to 900 and a raw x of 10 clamps to 0.
                                    currX -= offsetX;
                                    currX = Math.max(currX, 0);
                                    currX = Math.min(currX, maxLeft);
                                    currY -= offsetY;
                                    currY = Math.max(currY, 0);
                                    currY = Math.min(currY, maxTop);
                                    // Layout is redone only when the margin actually changes, and
                                    // the move is then consumed.
                                    if (gifParams.leftMargin != currX || gifParams.topMargin != currY) {
                                        gifParams.leftMargin = currX;
                                        gifParams.topMargin = currY;
                                        gifView.setLayoutParams(gifParams);
                                        return true;
                                    }
                                    break;

                                case MotionEvent.ACTION_UP:
                                    //a short move still counts as a click
                                    if (Math.abs(downX - currX) > 20 || Math.abs(downY - currY) > 20) {
                                        return true;
                                    }
                                    return false;
                            }
                            return true;
                        }
                    });
                }
            }

            //setup nav bar
            navBar = new NavBarHolder(findViewById(R.id.navigationBar), appMode);

            //setup pull refresh
            pullRefreshEnabled = App.isFeatureEnabled(3, true);
            if (pullRefreshEnabled) {
                if (urlInfo.hasRefreshOverride) {
                    pullRefreshEnabled = urlInfo.refreshEnabled;
                } else {
                    pullRefreshEnabled = !config.hasFeature(3);
                }
            }
            if (pullRefreshEnabled) {
                refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Pages that are not http(s) are never refreshed, and the spinner is
                        // stopped at once.
                        if (!DialogHelper.isHttpUrl(webView.getUrl())) {
                            refreshLayout.setRefreshing(false);
                        } else if (appMode && App.getConfig() != null
                                && App.getConfig().hasFeature(6)
                                && App.getConfig().url.equals(webView.getUrl())) {
                            // The home page in app mode is reloaded only after the cache clear
                            // completes, while the spinner is stopped immediately.
                            CacheTasks.clearCache(new CacheTasks.ClearCallback() {
                                @Override
                                public void onCleared() {
                                    webView.reload();
                                }
                            }, webView);
                            refreshLayout.setRefreshing(false);
                        } else {
                            webView.reload();
                            refreshLayout.setRefreshing(false);
                        }
                    }
                });
            } else {
                refreshLayout.setEnabled(false);
            }

            // config.ls picks the loading indicator: 1 uses the inline progress bar, above 1 a
            // LoadingPopup of that style, and anything else shows none.
            final ProgressBar progressBar = config.ls == 1 ? findViewById(R.id.progressBar) : null;
            final PopupWindow popup = config.ls > 1 ? LoadingPopup.create(this, config.ls) : null;

            // fillAfter keeps the bar hidden after the fade. onPageStarted clears the animation to
            // show the bar again.
            final AlphaAnimation fadeOut = new AlphaAnimation(1.f, 0.f);
            fadeOut.setDuration(1500);
            fadeOut.setFillAfter(true);

            final WebEventListener eventListener = new WebEventListener() {
                @Override
                public void onScroll(int scrollY) {
                    // Enabling the swipe layout only at scrollY 0 stops a pull gesture mid-page
                    // from triggering a refresh.
                    if (pullRefreshEnabled) {
                        //only allow pull refresh at the top of the page
                        if (scrollY == 0 && !refreshLayout.isEnabled()) {
                            refreshLayout.setEnabled(true);
                        } else if (scrollY != 0 && refreshLayout.isEnabled()) {
                            refreshLayout.setEnabled(false);
                        }
                    }
                }

                /**
                 * inject the configured scripts
                 */
                private void injectJss() {
                    AppConfig config = App.getConfig();
                    if (config == null || config.jss == null || config.jss.size() == 0) {
                        return;
                    }

                    String concat = "";
                    for (int i = 0; i < config.jss.size(); ++i) {
                        // Each configured URL becomes a script tag with an indexed id; two entries
                        // yield ids -x-jss0 and -x-jss1.
                        String append = String.format("var a=document.createElement('script');a.id='-x-jss%s',a.src='%s',document.documentElement.appendChild(a);", String.valueOf(i), config.jss.get(i));
                        concat += append;
                    }

                    if (!TextUtils.isEmpty(concat)) {
                        // Presence of -x-jss0 marks the scripts as already injected in this
                        // document.
                        concat = String.format("!function(){if (!document.documentElement || document.getElementById('-x-jss0')) return;%s}()", concat);
                        webView.evaluateJs(concat);
                    }
                }

                @Override
                public void onShowFileChooser(ValueCallback<Uri[]> filePathCallback, Intent intent, String[] params) {
                    final WebActivity activity = WebActivity.this;
                    //deliver callback
                    activity.filePathCallback = filePathCallback;

                    final List<String> titles = new ArrayList<>(2);
                    final List<Integer> ids = new ArrayList<>(2);

                    // The chooser intent is built from the page's request and params, and its MIME
                    // type decides which capture entry is offered.
                    final Intent fileIntent = AppUtil.createFileIntent(intent, params);
                    if (App.isFeatureEnabled(18, true)) {
                        // Media type 1 offers image capture, 3 video capture and 2 audio
                        // recording, each unless its config feature or option turns it off.
                        final int type = AppUtil.getMediaType(fileIntent.getType());

                        if (!App.getConfig().hasFeature(18) && type == 1) {
                            titles.add(getString(R.string.file_choose_capture));
                            ids.add(0);
                        }
                        if (!App.getConfig().hasOption(1) && type == 3) {
                            titles.add(getString(R.string.file_choose_capture_video));
                            ids.add(3);
                        }
                        if (!App.getConfig().hasOption(2) && type == 2) {
                            titles.add(getString(R.string.file_choose_capture_audio));
                            ids.add(2);
                        }
                    }
                    // The choose entry is added when no capture entry was offered or feature 19 is
                    // off. For example, an image input with feature 19 set shows capture alone.
                    if (titles.size() == 0 || !App.getConfig().hasFeature(19)) {
                        titles.add(getString(R.string.file_choose_choose));
                        ids.add(1);
                    }

                    ActionSheet.ActionSheetListener listener = new ActionSheet.ActionSheetListener() {
                        @Override
                        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                            // Titles and ids were added in step, so the sheet index maps straight
                            // to an action id.
                            switch (ids.get(index)) {
                                case 0:
                                    captureImage();
                                    break;

                                case 1:
                                    chooseFile();
                                    break;

                                case 2:
                                    captureAudio();
                                    break;

                                case 3:
                                    captureVideo();
                                    break;
                            }
                        }

                        @Override
                        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                            // A cancelled sheet answers the page with null so its chooser request
                            // completes.
                            if (isCancel) {
                                activity.filePathCallback.onReceiveValue(null);
                                activity.filePathCallback = null;
                            }
                        }

                        void chooseFile() {
                            // Each path asks for permissions first. A refusal answers the page
                            // with null instead of leaving its request pending.
                            ensurePermissions(new PermissionCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    if (!result) {
                                        deliverFileChoice(null);
                                    } else {
                                        startFileChooser(fileIntent);
                                    }
                                }
                            }, R.string.file_choose_perm_choose_f, storagePermissions);
                        }

                        void captureImage() {
                            ensurePermissions(new PermissionCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    if (!result) {
                                        deliverFileChoice(null);
                                    } else {
                                        launchCameraCapture();
                                    }
                                }
                            }, R.string.file_choose_perm_capture_f, cameraPermissions);
                        }

                        void captureAudio() {
                            ensurePermissions(new PermissionCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    if (!result) {
                                        deliverFileChoice(null);
                                    } else {
                                        launchAudioCapture();
                                    }
                                }
                            }, R.string.file_choose_perm_capture_a_f, audioPermissions);
                        }

                        void captureVideo() {
                            ensurePermissions(new PermissionCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    if (!result) {
                                        deliverFileChoice(null);
                                    } else {
                                        launchVideoCapture();
                                    }
                                }
                            }, R.string.file_choose_perm_capture_v_f, cameraPermissions);
                        }
                    };

                    // The string array is sized from the title list, so the sheet shows exactly
                    // the collected entries.
                    String[] choices = new String[titles.size()];
                    titles.toArray(choices);

                    ActionSheet.createBuilder(activity, activity.getSupportFragmentManager())
                            .setCancelButtonTitle(R.string.cancel)
                            .setOtherButtonTitles(choices)
                            .setCancelableOnTouchOutside(true)
                            .setListener(listener)
                            .show();
                }

                @Override
                public void onReceivedTitle(LTWebView view, String title) {
                    //set the title from page
                    setTitle(title);
                    //inject page style and script
                    injectPageScripts();
                }

                @Override
                public boolean shouldOverrideUrl(LTWebView view, String url) {
                    Log.d("onHandleUrlLoading", view.getUrl() + " -> " + url);

                    // Until a page config is chosen, every URL loads in place.
                    if (pageConfig == null) {
                        return false;
                    }

                    String target = UrlTarget.targetOf(url);

                    // ---------- check if it is internal url ----------------

                    //'browser' means open it in a new browser
                    if ("browser".equals(target) || pageConfig.isBrowserUrl(url)) {
                        DialogHelper.openUrl(WebActivity.this, url, view.getUrl(), true);
                        return true;
                    }

                    //this url will always open in a new page
                    if (view.isUserGesture() && (view.getXTarget() == 2 || "blank".equals(target) || pageConfig.isBlankUrl(url))) {
                        view.setXTarget(0);
                        DialogHelper.openUrl(WebActivity.this, url, view.getUrl(), false);
                        return true;
                    }

                    //check if load it in this webview or open it in a new page
                    if (view.getXTarget() == 1 || "self".equals(target) || !config.hasFeature(2) || pageConfig.isInternalUrl(url)) {
                        view.setXTarget(0);
                        selectPageConfig(url);
                    } else {
                        LTWebView.HitTestResult result = view.getLTHitTestResult();
                        // A known hit-test type such as a tapped link opens a new page. A
                        // navigation with no hit target, such as a script redirect, stays here.
                        if (result != null && result.getType() != WebView.HitTestResult.UNKNOWN_TYPE) {
                            DialogHelper.openUrl(WebActivity.this, url, view.getUrl(), false);
                            return true;
                        }

                        //no hit target: load it in this webview
                        selectPageConfig(url);
                    }
                    return false;
                }

                @Override
                public void onPageStarted(LTWebView view, String url, Bitmap favicon) {
                    if (isFinishing()) {
                        return;
                    }

                    // The bar starts at 8% so it is visible at once, and any leftover fade is
                    // cancelled.
                    if (progressBar != null) {
                        progressBar.setProgress(8);
                        progressBar.clearAnimation();
                        progressBar.setVisibility(View.VISIBLE);
                    } else if (!isFinishing() && popup != null && !popup.isShowing() && DialogHelper.isHttpUrl(url) && WebActivity.this.webView.getViewEx().getWidth() > 0) {
                        popup.showAtLocation(WebActivity.this.webView.getViewEx(), Gravity.CENTER, 0, 0);
                    }
                }

                @Override
                public void onProgressChanged(LTWebView view, int newProgress) {
                    //确保注入
                    injectJss();
                    // Page styles are injected once progress passes 90, without waiting for the
                    // finish event.
                    if (newProgress > 90) {
                        //inject page style and script when loading complete
                        injectPageScripts();
                    }
                    if (progressBar != null) {
                        // Progress below 8 is shown as 8; at 100 the bar starts fading.
                        progressBar.setProgress(newProgress < 8 ? 8 : newProgress);
                        if (newProgress == 100) {
                            progressBar.startAnimation(fadeOut);
                        }
                    } else if (popup != null && popup.isShowing()) {
                        // The popup closes once progress passes 80.
                        if (newProgress > 80) {
                            popup.dismiss();
                        }
                    }
                }

                @Override
                public void onPageFinished(LTWebView view, String url) {
                    //inject page style and script when the page loading is completed
                    injectJss();
                    injectPageScripts();

                    if (progressBar != null) {
                        progressBar.startAnimation(fadeOut);
                    } else if (popup != null && popup.isShowing()) {
                        popup.dismiss();
                    }
                }
            };

            //setup web view clients
            webView.setWebChromeClient(new CustomWebChromeClient(webView, eventListener) {
                private WebChromeClient.CustomViewCallback customViewCallback = null;

                @Override
                public void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                    // hide webview
                    WebActivity.this.webView.getViewEx().setVisibility(View.GONE);

                    // create FullscreenHolder to full screen
                    fullscreenHolder = new FullscreenHolder();
                    // Dismissing the holder routes through hideCustomView, so the webview is
                    // restored and the page is told the custom view is gone.
                    fullscreenHolder.show(getSupportFragmentManager(), view, new ResultCallback2<DialogFragment>() {
                        @Override
                        public void onResult(DialogFragment fragment) {
                            hideCustomView();
                        }
                    });

                    // Kept so hideCustomView can notify the page that the custom view closed.
                    customViewCallback = callback;

                    super.showCustomView(view, callback);
                }

                @Override
                public void hideCustomView() {
                    // remove FullscreenHolder
                    if (fullscreenHolder != null) {
                        fullscreenHolder.hide();
                        fullscreenHolder = null;
                    }

                    if (customViewCallback != null) {
                        customViewCallback.onCustomViewHidden();
                    }

                    // show webview
                    WebActivity.this.webView.getViewEx().setVisibility(View.VISIBLE);

                    super.hideCustomView();
                }
            });
            webView.setWebViewClient(new CustomWebViewClient(webView, eventListener));
            webView.setDownloadListener(new DownloadHandler(this));
            webView.setVScrollListener(new ScrollListener() {
                @Override
                public void onScroll(int scrollY) {
                    // Vertical scroll events are forwarded to the listener that toggles pull
                    // refresh.
                    eventListener.onScroll(scrollY);
                }
            });
        }

        //now apply page config nav bar style
        applyNavStyle();

        loadUrl(url, false);
    }

    /**
     * Image requests go to the picker plugin when one is packaged; otherwise the system chooser
     * starts. Any failure shows a toast and answers the page with null.
     */
    private void startFileChooser(Intent intent) {
        try {
            if (AppUtil.getMediaType(intent.getType()) == 1) {
                FileSelectorPlugin plugin = PluginLoader.pickerPlugin();
                if (plugin != null) {
                    // Plugin mode 9 is used when the page allows multiple files, and mode 1
                    // otherwise; the plugin replies under request code 5175.
                    int type = intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false) ? 9 : 1;
                    plugin.open(this, type, 5175);
                    return;
                }
            }
            startActivityForResult(intent, 5173);
        } catch (Exception e) {
            Toast.makeText(this, R.string.file_choose_fail, Toast.LENGTH_LONG).show();
            deliverFileChoice(null);
        }
    }

    /**
     * The splash stays up until the config arrives. A null config shows a network error, a not-ok
     * config shows its message, and either dialog finishes the activity when dismissed.
     */
    private void checkAppStatus() {
        final Context context = this;
        App.ConfigCallback callback = new App.ConfigCallback() {
            @Override
            public void onConfigLoaded(AppConfig config) {
                if (config == null) {
                    DialogHelper.showDialog(context, null, App.getResString(R.string.network_error), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                    return;
                }

                if (!config.isOk) {
                    if (splashDialog != null && splashDialog.isAdded()) {
                        splashDialog.dismiss();
                        splashDialog = null;
                    }

                    DialogHelper.showDialog(context, null, config.msg, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                    return;
                }

                // setup page
                setupPage(config.url);
                // jump to a url for intent url
                handleIntent(getIntent());

                //start up tasks
                final Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        StartupTask.checkUpdate(context);
                    }
                };
                handler.sendEmptyMessageDelayed(0, 6000);
            }
        };

        //show splash until the config is ready
        splashDialog = new SplashFragment();
        splashDialog.setReadyCallback(callback);
        splashDialog.setCancelable(false);
        splashDialog.show(getSupportFragmentManager(), "splash");
    }

    /**
     * Called many times per page. The style and script tags carry fixed ids and are added only
     * when absent, while the CSS property sets can repeat.
     */
    private void injectPageScripts() {
        if (pageConfig == null || webView == null) {
            return;
        }

        //disable touch callout
        webView.evaluateJs("document.documentElement.style.webkitTouchCallout='none'");

        //disable selection
        if (App.isFeatureEnabled(14, true)) {
            AppConfig config = App.getConfig();
            if (config != null && !config.hasFeature(10)) {
                webView.evaluateJs("document.documentElement.style.webkitUserSelect='none'");
            }
        }

        if (!TextUtils.isEmpty(pageConfig.style)) {
            // The page config's stylesheet URL is inserted into the template as a link with id
            // -x-style.
            String js = String.format("!function(){if(!document.getElementById('-x-style')){var a=document.createElement('link');a.id='-x-style',a.href='%s',a.rel='stylesheet',a.type='text/css',document.documentElement.appendChild(a)}}();", pageConfig.style);
            webView.evaluateJs(js);
        }
        if (!TextUtils.isEmpty(pageConfig.script)) {
            String js = String.format("!function(){if(!document.getElementById('-x-script')){var a=document.createElement('script');a.id='-x-script',a.src='%s',document.documentElement.appendChild(a)}}();", pageConfig.script);
            webView.evaluateJs(js);
        }

        Log.i("LT", "inject");
    }

    private void initBridge() {
        if (bridge == null) {
            bridge = BridgeManager.create(webView);
        }
    }

    /**
     * Nav bar buttons and colors are set only when the nav feature is enabled. Actual visibility
     * is then decided from the URL override or the config's feature 2, and the status bar is
     * colored last.
     */
    private void applyNavStyle() {
        AppConfig config = App.getConfig();

        if (config == null) {
            return;
        }

        if (config.hasFeature(8)) {
            initBridge();
        }

        // Icons and title are tinted with config.cft, or white when it is missing or unparsable.
        int color = parseColorOr(config.cft, Color.WHITE);
        boolean navVisible = App.isFeatureEnabled(1, true);

        if (navVisible) {
            // Gives the nav bar 1dp of elevation, converted to pixels with the screen density.
            ViewCompat.setElevation(navBar.root, 1 * getResources().getDisplayMetrics().density);
            if (appMode) {
                // setTitle(null) applies the app-mode title rules at once: a logo keeps the title
                // empty, and otherwise config.title is shown.
                setTitle(null);
                if (bindActionButton(pageConfig.left, navBar.leftButton)) {
                    navBar.leftButton.setColorFilter(color);
                }
                if (config.hasFeature(1)) {
                    navBar.qrButton.setColorFilter(color);
                    navBar.qrButton.setOnClickListener(this);
                    navBar.qrButton.setVisibility(View.VISIBLE);
                }
                if (!TextUtils.isEmpty(config.navLogo)) {
                    loadNavIcon(config.navLogo, navBar.logoView, null);
                }
                if (config.hasFeature(7)) {
                    navBar.homeButton.setColorFilter(color);
                    navBar.homeButton.setOnClickListener(this);
                    navBar.homeButton.setVisibility(View.VISIBLE);
                }
            } else {
                // Outside app mode the nav bar shows only a back button, and tapping it finishes
                // the activity.
                navBar.backButton.setColorFilter(color);
                navBar.backButton.setVisibility(View.VISIBLE);
                navBar.backButton.setOnClickListener(this);
            }

            if (!TextUtils.isEmpty(config.cbg)) {
                navBar.root.setBackgroundColor(parseColorOr(config.cbg, Color.BLACK));
            }
            if (!TextUtils.isEmpty(config.cft)) {
                navBar.titleView.setTextColor(color);
            }

            navBar.shareButton.setColorFilter(color);
            navBar.shareButton.setOnClickListener(this);

            // A URL share override wins; otherwise the page config decides whether the share
            // button is shown.
            if (urlInfo.hasShareOverride ? urlInfo.shareEnabled : pageConfig.share) {
                navBar.shareButton.setVisibility(View.VISIBLE);
            }

            navBar.moreButton.setColorFilter(color);
            navBar.moreButton.setOnClickListener(this);

            // The more button appears only when the page defines at least one action.
            if (pageConfig.actions != null && pageConfig.actions.size() > 0) {
                navBar.moreButton.setVisibility(View.VISIBLE);
            }

            if (bindActionButton(pageConfig.right, navBar.rightButton)) {
                navBar.rightButton.setColorFilter(color);
            }
        }

        // A disabled nav feature keeps the bar hidden whatever the URL or config says.
        if (navVisible) {
            if (urlInfo.hasNavOverride) {
                navVisible = urlInfo.navVisible;
            } else {
                navVisible = config.hasFeature(2);
            }
        }

        if (!navVisible) {
            navBar.root.setVisibility(View.GONE);
        }

        // config.csb colors the status bar on Lollipop and later, and black is used when the value
        // cannot be parsed.
        if (!TextUtils.isEmpty(config.csb) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(parseColorOr(config.csb, Color.BLACK));
        }
    }

    /**
     * The camera writes into a new MediaStore image row named after the current time in
     * milliseconds. With no camera app, the page gets null.
     */
    private void launchCameraCapture() {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (captureIntent.resolveActivity(getPackageManager()) != null) {
            ContentValues values = new ContentValues(2);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, String.valueOf(System.currentTimeMillis()) + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

            photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(captureIntent, 5174);
        } else {
            deliverFileChoice(null);
        }
    }

    /**
     * No output location is given, so the result Uri comes from the returned intent under request
     * code 5176.
     */
    private void launchVideoCapture() {
        Intent captureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (captureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(captureIntent, 5176);
        } else {
            deliverFileChoice(null);
        }
    }

    /**
     * Without the recorder plugin a not-packaged notice is shown and the page gets null. Otherwise
     * a time-named wav file in the public music directory is recorded under request code 5177.
     */
    private void launchAudioCapture() {
        final AudioRecorderPlugin plugin = PluginLoader.audioRecorderPlugin();
        if (plugin == null) {
            FileUtils.showNotPackaged(this);
            deliverFileChoice(null);
            return;
        }

        File fileOut = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), String.valueOf(System.currentTimeMillis()) + ".wav");
        fileOut.getParentFile().mkdirs();

        recordUri = Uri.fromFile(fileOut);
        plugin.start(this, fileOut.toString(), 5177);
    }

    @Override
    public void finish() {
        final AppConfig config = App.getConfig();

        if (appMode && !exitConfirmed && config != null && config.hasFeature(20)) {
            new ExitDialog(this).showConfirm(getString(R.string.exit_confirm), new ExitDialog.ExitListener() {
                @Override
                public void onResult(boolean isExiting, String lastTitle) {
                    if (isExiting) {
                        exitConfirmed = true;
                        // This second call skips the dialog. With feature 55 also set, it still
                        // takes the move-to-back branch, which resets exitConfirmed.
                        finish();
                    }
                }
            });
        } else if (appMode && config != null && config.hasFeature(55)) {
            moveTaskToBack(true);
            exitConfirmed = false;
            releaseVoicePlugin();
        } else {
            if (webView != null) {
                // Loading an empty document stops page activity before the activity closes.
                webView.stopLoading();
                webView.loadData("", "text/html", "UTF-8");
            }

            super.finish();
            if (appMode) {
                releaseVoicePlugin();
                // Clearing the config in app mode means the next launch loads it again.
                App.getInstance().clearConfig();
            }
        }
    }

    /**
     * The menu is built once per page config, since selectPageConfig resets it, and item order i
     * maps back to actions.get(i).
     */
    private void showActionMenu() {
        if (pageConfig.actions == null || pageConfig.actions.size() == 0) {
            Toast.makeText(this, "No Action Defined", Toast.LENGTH_LONG).show();
            return;
        }

        if (moreMenu == null) {
            moreMenu = new PopupMenu(this, navBar.moreButton);
            for (int i = 0; i < pageConfig.actions.size(); ++i) {
                ActionConfig config = pageConfig.actions.get(i);
                moreMenu.getMenu().add(0, i, i, config.title);
            }

            moreMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int i = item.getOrder();
                    ActionConfig config = pageConfig.actions.get(i);
                    openActionConfig(config);
                    return true;
                }
            });
        }
        moreMenu.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri[] choosed = null;
        switch (requestCode) {
            case 5175:
            case 5176:
            case 5177:
            case 5174:
            case 5173:
                if (resultCode == RESULT_OK) {
                    if (requestCode == 5174) {
                        OutputStream os = null;
                        try {
                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            // A bounds-only decode reads the photo's size without loading its
                            // pixels.
                            opts.inJustDecodeBounds = true;
                            InputStream is = getContentResolver().openInputStream(photoUri);
                            BitmapFactory.decodeStream(is, null, opts);
                            is.close();
                            // The sample size is the longer side divided by 1280. A 4000x3000
                            // photo gives 3, so it is re-decoded smaller and rewritten at JPEG
                            // quality 80; a 2000px photo gives 1 and is left untouched.
                            opts.inSampleSize = Math.max(opts.outWidth, opts.outHeight) / 1280;
                            if (opts.inSampleSize > 1) {
                                opts.inJustDecodeBounds = false;
                                is = getContentResolver().openInputStream(photoUri);
                                Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
                                is.close();
                                os = getContentResolver().openOutputStream(photoUri);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
                            }
                        } catch (Exception e) {
                            //ignore
                        } finally {
                            if (os != null) {
                                try {
                                    os.flush();
                                    os.close();
                                } catch (Exception e) {
                                    //ignore
                                }
                            }
                        }
                        // The photo Uri is delivered even when downscaling threw, because every
                        // error in that step is caught.
                        choosed = new Uri[]{photoUri};
                    } else if (requestCode == 5176) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            choosed = new Uri[]{uri};
                        }
                    } else if (requestCode == 5177) {
                        if (recordUri != null) {
                            choosed = new Uri[]{recordUri};
                        }
                    } else if (requestCode == 5175) {
                        FileSelectorPlugin plugin = PluginLoader.pickerPlugin();
                        if (plugin != null) {
                            List<String> list = plugin.getSelectedPaths(data);
                            if (list != null && list.size() > 0) {
                                // Each plugin path becomes a file Uri, in list order.
                                choosed = new Uri[list.size()];
                                for (int i = 0; i < list.size(); ++i) {
                                    choosed[i] = Uri.fromFile(new File(list.get(i)));
                                }
                            }
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Multi-select results arrive as ClipData; a single pick falls back to
                        // FileChooserParams.parseResult.
                        ClipData cd = data.getClipData();
                        if (cd != null && cd.getItemCount() > 0) {
                            choosed = new Uri[cd.getItemCount()];
                            for (int i = 0; i < cd.getItemCount(); ++i)
                                choosed[i] = cd.getItemAt(i).getUri();
                        } else {
                            choosed = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                        }

                    } else if (data != null) {
                        choosed = new Uri[]{data.getData()};
                    }
                }
                deliverFileChoice(choosed);
                break;
        }
        // The superclass sees every result, including the chooser codes handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (fullscreenHolder != null) {
            fullscreenHolder.hide();
            fullscreenHolder = null;
            return;
        }

        AppConfig config = App.getConfig();
        if (config != null && config.hasFeature(57)) {
            return;
        }

        if (appMode && config != null && webView != null) {
            if (config.hasFeature(21) && !webView.canGoBack()) {
                // Two presses within 800 ms exit. A press at 0 shows the toast; a second at 500 ms
                // finishes, while one at 1000 ms only shows the toast again.
                if (System.currentTimeMillis() - lastBackTime > 800) {
                    lastBackTime = System.currentTimeMillis();
                    if (exitToast != null) {
                        exitToast.cancel();
                    }

                    exitToast = Toast.makeText(this, R.string.exit, Toast.LENGTH_SHORT);
                    exitToast.show();
                    return;
                }

                finish();
                return;
            }

            if (config.hasFeature(22) && !webView.canGoBack()) {
                finish();
                return;
            }

            // Feature 23 applies even with history: the first press goes back, and a second press
            // within 800 ms finishes, skipping the remaining history.
            if (config.hasFeature(23)) {
                if (System.currentTimeMillis() - lastBackTime > 800) {
                    lastBackTime = System.currentTimeMillis();
                    if (webView.canGoBack()) {
                        webView.goBack();
                        return;
                    }

                    if (exitToast != null) {
                        exitToast.cancel();
                    }

                    exitToast = Toast.makeText(this, R.string.exit, Toast.LENGTH_SHORT);
                    exitToast.show();
                    return;
                }

                finish();
                return;
            }

            if (config.hasFeature(24)) {
                finish();
                return;
            }
        }

        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nav_back:
                finish();
                break;

            case R.id.nav_qr:
                // The QR scanner is started through QrActivity's permission-checking entry point.
                QrActivity.startWithPermission(this);
                break;

            case R.id.nav_home:
                AppConfig config = App.getConfig();
                if (config != null && !TextUtils.isEmpty(config.url)) {
                    // The home button loads the config's URL through the normal path, so in app
                    // mode it may clear the cache first.
                    loadUrl(config.url, false);
                }
                break;

            case R.id.nav_leftbtn:
                openActionConfig(pageConfig.left);
                break;

            case R.id.nav_rightbtn:
                openActionConfig(pageConfig.right);
                break;

            case R.id.nav_more:
                showActionMenu();
                break;

            case R.id.nav_share:
                // The current webview is handed to ShareHelper with -1 and the true flag.
                ShareHelper.share(-1, webView, null, null, true);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Uri data = getIntent().getData();
        // A null data Uri already makes appMode true, so the next check amounts to appMode.
        appMode = data == null || !App.getInstance().hasConfig();

        if (appMode || data == null) {
            //check app status
            checkAppStatus();
        } else {
            // With a data Uri and a loaded config, the Uri is shown at once with no splash.
            setupPage(data.toString());
        }
    }

    @Override
    protected void onDestroy() {
        // webView may still be null if the activity closes before the config arrives.
        if (webView != null) {
            webView.destroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void setTitle(CharSequence title) {
        //in app mode the configured logo or title takes precedence
        if (appMode) {
            AppConfig config = App.getConfig();
            if (config != null) {
                if (!TextUtils.isEmpty(config.navLogo)) {
                    return;
                }

                if (!TextUtils.isEmpty(config.title)) {
                    navBar.titleView.setText(config.title);
                    return;
                }
            }
        }

        if (pageConfig.showTitle) {
            String text = title == null ? "" : title.toString();
            // Titles that look like URLs are skipped.
            if (text.startsWith("http://") || text.startsWith("https://")) {
                return;
            }
            // A title the current URL ends with is also skipped. Because every string ends with
            // the empty string, an empty or null title never clears the text either.
            if (webView.getUrl() != null && webView.getUrl().endsWith(text)) {
                return;
            }

            navBar.titleView.setText(text);
        }
    }

    /**
     * Any exception from Color.parseColor, such as one thrown for an unparsable string, leaves the
     * default in place.
     */
    int parseColorOr(String color, int defaultColor) {
        try {
            defaultColor = Color.parseColor(color);
        } catch (Exception e) {
            //ignore
        }
        return defaultColor;
    }

    /**
     * Picks the first page rule matching the URL and applies it to config.page.copy(). Without a
     * match config.page itself is used, and without any page an empty PageConfig. prepare() then
     * runs on the result. Without a config the current page config is kept.
     */
    void selectPageConfig(String url) {
        AppConfig config = App.getConfig();
        if (config == null) {
            return;
        }

        pageConfig = null;
        // Dropping the menu makes showActionMenu rebuild it from the new page's actions.
        moreMenu = null;
        if (config.page != null) {
            if (config.pages != null && config.pages.size() > 0) {
                for (PageRule rule : config.pages) {
                    if (rule.matches(url)) {
                        pageConfig = config.page.copy();
                        pageConfig.applyRule(rule);
                        break;
                    }
                }
            }

            if (pageConfig == null) {
                pageConfig = config.page;
            }
        }
        if (pageConfig == null) {
            pageConfig = new PageConfig();
        }
        pageConfig.prepare();
    }

    void setNavVisible(boolean value, View view) {
        // Visibility changes are refused with a toast when the nav feature is disabled app-wide.
        if (!App.isFeatureEnabled(1, true)) {
            Toast.makeText(this, R.string.m_n_nav, Toast.LENGTH_LONG).show();
            return;
        }

        view.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setNavBarVisible(boolean visible) {
        setNavVisible(visible, navBar.root);
    }

    /**
     * The home flag is honored only in app mode. Otherwise an intent Uri is passed to
     * DialogHelper.openUrlFromIntent, and this webview does not load it.
     */
    protected void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        if (intent.getBooleanExtra("com.lt.app.k_loadhomepage", false) && appMode) {
            loadUrl(App.getConfig().url, false);
            return;
        }

        Uri uri = intent.getData();
        if (uri != null) {
            DialogHelper.openUrlFromIntent(this, uri.toString());
            return;
        }
    }

    @Override
    public void setShareVisible(boolean visible) {
        setNavVisible(visible, navBar.shareButton);
    }

    @Override
    public void setMoreVisible(boolean visible) {
        setNavVisible(visible, navBar.moreButton);
    }

    @Override
    public void setPullRefreshEnabled(boolean enabled) {
        // Refused with a toast when pull refresh is disabled app-wide. Otherwise the swipe layout
        // follows the new value at once, and scrolling keeps toggling it only while the value is
        // true.
        if (!App.isFeatureEnabled(3, true)) {
            Toast.makeText(this, R.string.m_n, Toast.LENGTH_LONG).show();
            return;
        }

        pullRefreshEnabled = enabled;
        refreshLayout.setEnabled(pullRefreshEnabled);
    }

    /**
     * Runs only when config option 3 is set and the X5 plugin is packaged, and then passes this
     * activity to attachActivity.
     */
    void releaseVoicePlugin() {
        if (App.getConfig() != null && App.getConfig().hasOption(3)) {
            X5Plugin plugin = PluginLoader.x5Plugin();
            if (plugin != null) {
                plugin.attachActivity(this);
            }
        }
    }

    /**
     * Cached action menu, reset to null by each selectPageConfig call.
     */
    PopupMenu moreMenu = null;
    /**
     * Kept so a new exit toast can cancel the previous one instead of stacking.
     */
    Toast exitToast = null;
    /**
     * Time of the last counted back press, used for the 800 ms exit window; it starts at 0, so the
     * first press always falls outside the window.
     */
    long lastBackTime = 0;

    /**
     * Holds the nav bar's child views looked up by id, and adds a title view inflated to match the
     * layout mode.
     */
    private static class NavBarHolder {
        public final View root;
        public final ImageButton qrButton;
        public final ImageButton homeButton;
        public final ImageButton shareButton;
        public final ImageButton moreButton;
        public final ImageButton leftButton;
        public final ImageButton rightButton;
        public final ImageButton backButton;
        public final ImageView logoView;
        public final TextView titleView;

        /**
         * hasLogo receives appMode. It picks the title layout and whether the title is pinned
         * between the left and right button groups.
         */
        public NavBarHolder(RelativeLayout root, boolean hasLogo) {
            this.root = root;

            qrButton = root.findViewById(R.id.nav_qr);
            logoView = root.findViewById(R.id.nav_logo);
            backButton = root.findViewById(R.id.nav_back);
            homeButton = root.findViewById(R.id.nav_home);
            shareButton = root.findViewById(R.id.nav_share);
            moreButton = root.findViewById(R.id.nav_more);
            leftButton = root.findViewById(R.id.nav_leftbtn);
            rightButton = root.findViewById(R.id.nav_rightbtn);

            titleView = (TextView) View.inflate(root.getContext(), hasLogo ? R.layout.nav_title_root : R.layout.nav_title, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (!hasLogo) {
                // Outside app mode the title fills only the space between the nav_left and
                // nav_right groups.
                params.addRule(RelativeLayout.LEFT_OF, R.id.nav_right);
                params.addRule(RelativeLayout.RIGHT_OF, R.id.nav_left);
            }
            titleView.setLayoutParams(params);

            // The title view is added last, so it sits above the bar's other children.
            root.addView(titleView);
        }
    }
}
