/*
 * Drives WebActivity's web view under Robolectric without a network. start() puts a licence config
 * in place, launches the activity, waits for the X5WebView and takes the platform WebView behind
 * it. That view's shadow exposes the WebViewClient, WebChromeClient, download listener and
 * long-click listener the activity registered. Each test calls those callbacks directly and checks
 * what the activity did: the URL and headers it loaded, the intents it started, its views, dialogs
 * and notifications, and the scripts it evaluated. The Engine shadow keeps its state in static
 * fields shared by every test, and start() clears the script list once the view exists, so a test
 * sees only the scripts from its own steps.
 */
package com.lt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.X5WebView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sishenys.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The web view's pages and links, fed to the clients WebActivity registers on the X5 view. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewTest.Engine.class)
public class WebViewTest {
    /**
     * Home URL that start() writes into every licence config; it is also the first URL the view
     * loads and the Referer that a page opened from it carries.
     */
    private static final String HOME = "http://127.0.0.1:9/home";
    /**
     * All three are reassigned by each start(), so after a relaunch they refer to the new activity
     * and its views.
     */
    private WebActivity activity;
    private X5WebView x5;
    private WebView sys;

    /** The engine's part the shadow lacks: all evaluated scripts, the focused node's href/src. */
    @Implements(WebView.class)
    public static class Engine extends ShadowWebView {
        /**
         * Static, so scripts from every WebView instance land in one list; start() clears it, and
         * the tests either join it or read its last entry.
         */
        static final List<String> scripts = new ArrayList<>();
        /**
         * Values that requestFocusNodeHref hands back; only the long-press test sets them.
         */
        static String href, src;

        @Implementation
        protected void evaluateJavascript(String js, ValueCallback<String> callback) {
            // Records the script before delegating, so the shadow's own handling of the callback
            // still runs.
            scripts.add(js);
            super.evaluateJavascript(js, callback);
        }

        @Implementation
        protected void requestFocusNodeHref(Message msg) {
            // Fills the message the caller passes under the keys url and src, as the platform
            // does, then sends it, so the handler the caller attached receives the link and image
            // addresses.
            msg.getData().putString("url", href);
            msg.getData().putString("src", src);
            msg.sendToTarget();
        }
    }

    /** Behind the licence: launcher intent, config = HOME plus the given members, until the X5 view exists. */
    private void start(String config, Intent intent) throws Exception {
        if (config != null) {
            TestSupport.behindLicence("{\"isOk\":true,\"flags\":16,\"url\":\"" + HOME + "\"," + config + "}");
            intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.sishenys");
        }
        // setup() takes the activity through its launch lifecycle up to visible.
        final WebActivity a = activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // The condition assigns x5 each time it is evaluated, so a passing assert leaves x5 set to
        // the view that was found.
        assertTrue(TestSupport.waitFor(() -> (x5 = find(a.getWindow().getDecorView(), X5WebView.class, null)) != null));
        sys = (WebView) x5.getView();
        // Cleared only after the view exists, so scripts run during launch do not count toward a
        // test's checks.
        Engine.scripts.clear();
    }

    private android.webkit.WebViewClient web() {
        return shadowOf(sys).getWebViewClient();
    }

    private android.webkit.WebChromeClient chrome() {
        return shadowOf(sys).getWebChromeClient();
    }

    /**
     * With touched set, an ACTION_DOWN at (1,1) reaches the view first. The result is the client's
     * answer to shouldOverrideUrlLoading: true when the app took the URL over instead of letting
     * the view load it. The touch changes outcomes, as the link test shows with touched links.
     */
    private boolean route(String url, boolean touched) {
        if (touched) {
            sys.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        }
        return web().shouldOverrideUrlLoading(sys, url);
    }

    /**
     * Pops the next activity start recorded by the shadow, or null when none is left, so each
     * intent can be read once.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Depth-first search in child order that returns the first match. With a non-null text, the
     * match must also be a TextView whose text equals that text, which is how menu buttons are
     * found by label. Searching by text with a type that is not a TextView fails on the cast.
     */
    private static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void browseLoadsHomeWithAppHeaderAndUserAgent() throws Exception {
        start("\"features\":4", null);
        // The first load must carry the app id in the x-app header, and the user agent must end
        // with the app's own suffix.
        assertEquals(HOME, shadowOf(sys).getLastLoadedUrl());
        assertEquals(App.getInstance().getXAppId(), shadowOf(sys).getLastAdditionalHttpHeaders().get("x-app"));
        assertTrue(x5.getUserAgent().endsWith(" LT-APP/24/1"));
    }

    @Test
    public void linksRouteByRuleTargetAndScheme() throws Exception {
        start("\"features\":4,\"igs\":\"weixin\",\"page\":{\"blank\":[\"/new/\"],\"browser\":[\"ext[.]com\"]}", null);
        String blank = "http://127.0.0.1:9/new/?x-nav=1&x-share=1";
        // A touched link matching the blank rule becomes a new WebActivity. Its data is the full
        // URL, and its referer extra is the page it was opened from.
        assertTrue(route(blank, true));
        Intent page = started();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(blank, page.getDataString());
        assertEquals(HOME, page.getStringExtra("com.lt.app.k_referer"));
        assertTrue(route("http://ext.com/a", false));
        assertEquals("http://ext.com/a", started().getDataString());
        assertTrue(route("http://127.0.0.1:9/b?x-target=browser", false));
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        assertTrue(route("tel:10086", false));
        assertEquals("tel:10086", started().getDataString());
        assertTrue(route("weixin://pay", false));
        assertTrue(route("intent:#Intent;component=com.sishenys/com.lt.app.QrActivity;end", false));
        Intent outside = started(); // a page starts no activity of the app by name
        assertTrue(outside.getComponent() == null && outside.hasCategory(Intent.CATEGORY_BROWSABLE));
        // The jsbridge: payload is a URL-encoded JSON array of calls, here one share call with
        // empty data; the client claims it.
        assertTrue(route("jsbridge:" + Uri.encode("[{\"name\":\"share\",\"data\":{}}]"), false));
        // A touched link that matches no rule stays in this view: the client returns false, and no
        // activity is started.
        assertFalse(route("http://127.0.0.1:9/other", true));
        assertNull(started());

        // the new page: its URL's x-nav/x-share show the nav bar and share button, the opener is the Referer
        start(null, page);
        assertEquals(blank, shadowOf(sys).getLastLoadedUrl());
        assertEquals(HOME, shadowOf(sys).getLastAdditionalHttpHeaders().get("Referer"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navigationBar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_share).getVisibility());
    }

    @Test
    public void loadFeedbackProgressTitleAndInjection() throws Exception {
        // ls:1 gives the progress bar checked here. jss lists scripts injected with ids numbered
        // from 0. The pages entry matching /home$ adds a style and a script for the home page.
        start("\"ls\":1,\"jss\":[\"http://127.0.0.1:9/j.js\"],\"page\":{},\"pages\":[{\"match\":\"/home$\","
                + "\"style\":\"http://127.0.0.1:9/s.css\",\"script\":\"http://127.0.0.1:9/s.js\"}]", null);
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progressBar);
        web().onPageStarted(sys, HOME, null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        chrome().onProgressChanged(sys, 95);
        assertEquals(95, bar.getProgress());
        // After page start and progress 95, the evaluated scripts must include the jss entry (id
        // -x-jss0 for index 0) plus the page rule's style link and script.
        String js = String.join("\n", Engine.scripts);
        assertTrue(js.contains("a.id='-x-jss0',a.src='http://127.0.0.1:9/j.js'"));
        assertTrue(js.contains("a.href='http://127.0.0.1:9/s.css'"));
        assertTrue(js.contains("a.src='http://127.0.0.1:9/s.js'"));
        chrome().onReceivedTitle(sys, "Page title");
        ViewGroup nav = (ViewGroup) activity.findViewById(R.id.navigationBar);
        // The received title must land in the navigation bar's last child.
        assertEquals("Page title", ((TextView) nav.getChildAt(nav.getChildCount() - 1)).getText().toString());
    }

    @Test
    public void loadingPopupForSpinnerStyles() throws Exception {
        // ls:3 shows a popup window instead of the bar: it is shown on page start and gone by
        // progress 85.
        start("\"ls\":3", null);
        web().onPageStarted(sys, HOME, null);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        chrome().onProgressChanged(sys, 85);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void pageRuleFollowsTheUrlInTheSameView() throws Exception {
        // The page entry applies to every URL, and the pages entry only to URLs ending in /home.
        start("\"page\":{\"script\":\"http://127.0.0.1:9/all.js\"},"
                + "\"pages\":[{\"match\":\"/home$\",\"script\":\"http://127.0.0.1:9/home.js\"}]", null);
        assertFalse(route("http://127.0.0.1:9/other", false));
        chrome().onReceivedTitle(sys, "Other");
        // After moving to /other in the same view, the last injected script must be the page-wide
        // one, so rules follow the current URL, not the one the view started with.
        assertTrue(Engine.scripts.get(Engine.scripts.size() - 1).contains("/all.js'"));
    }

    @Test
    public void loadErrorShowsErrorPage() throws Exception {
        start("\"features\":4", null);
        // Error code -2 comes with its description and failing URL. The client must load HTML that
        // shows the URL in a p element with id u, plus the three error strings.
        web().onReceivedError(sys, -2, "net::ERR_NAME_NOT_RESOLVED", "http://127.0.0.1:9/gone");
        String html = shadowOf(sys).getLastLoadData().data;
        assertTrue(html.contains("<p id=\"u\">http://127.0.0.1:9/gone</p>"));
        for (int id : new int[]{R.string.e_load_failed, R.string.e_no_network, R.string.e_reload}) {
            assertTrue(html.contains(App.getResString(id)));
        }
    }

    @Test
    public void sslErrorAsksWhenFeatureOnElseCancels() throws Exception {
        // Features with only bit 60 set make the client ask first; the one handler records every
        // decision in order.
        start("\"features\":" + (1L << 60), null);
        final List<String> decisions = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            public void proceed() { decisions.add("proceed"); }

            public void cancel() { decisions.add("cancel"); }
        };
        web().onReceivedSslError(sys, handler, null);
        // The expected record shows that the first dialog's negative button led to proceed and the
        // second dialog's positive button to cancel. Idling the looper lets posted work finish
        // before the features are cleared.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        web().onReceivedSslError(sys, handler, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // With features 0, no dialog is expected: the handler is cancelled at once, giving the
        // third entry.
        App.getConfig().features = 0;
        web().onReceivedSslError(sys, handler, null);
        assertEquals("[proceed, cancel, cancel]", decisions.toString());
    }

    @Test
    public void fullScreenVideoClosesWithBackKey() throws Exception {
        start("\"features\":4", null);
        final boolean[] hidden = new boolean[1];
        View video = new View(activity);
        // Once the looper runs, the custom view must sit in a dialog fragment tagged fullscreen
        // while the web view is GONE. The lambda is the hide callback, which sets hidden.
        chrome().onShowCustomView(video, () -> hidden[0] = true);
        ShadowLooper.idleMainLooper();
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fullscreen")).getDialog();
        assertTrue(dialog.isShowing() && video.isAttachedToWindow());
        assertEquals(View.GONE, x5.getVisibility());
        // A full back press, down then up, on the dialog must call the callback, close the dialog
        // and show the web view again.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertTrue(hidden[0] && !dialog.isShowing());
        assertEquals(View.VISIBLE, x5.getVisibility());
    }

    @Test
    public void downloadSavesFileAndNotifies() throws Exception {
        start("\"features\":4", null);
        TestSupport.sharedDownloads();
        String url = TestSupport.useGate() + "qr/?x=report";
        // The filename from Content-Disposition, report.html, must prefill the name field.
        // Confirming must save the body under that name in the public Downloads folder and post a
        // done notification on channel ltapp; the file check shows the gate's qr page putting x
        // into the body.
        shadowOf(sys).getDownloadListener().onDownloadStart(url, "UA", "attachment; filename=report.html", "text/html", 80);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("report.html", dialog.getInputEditText().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        String done = activity.getString(R.string.down_done);
        assertTrue(TestSupport.waitFor(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(n ->
                "ltapp".equals(n.getChannelId()) && done.equals(String.valueOf(n.extras.get(Notification.EXTRA_TEXT))))));
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.html");
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("<p id=\"x\">report</p>"));

        // An unreachable URL with no Content-Disposition must end in a failure notification. Its
        // text starts with down_fail formatted with an empty argument and trimmed, and it is not
        // flagged ongoing.
        shadowOf(sys).getDownloadListener().onDownloadStart("http://127.0.0.1:9/gone", "UA", null, "text/html", 0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        String failed = activity.getString(R.string.down_fail, "").trim();
        assertTrue(TestSupport.waitFor(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(n ->
                String.valueOf(n.extras.get(Notification.EXTRA_TEXT)).startsWith(failed) && (n.flags & Notification.FLAG_ONGOING_EVENT) == 0)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void longPressMenuCopiesLinkAndScansQrInImage() throws Exception {
        // 7L << 11 sets features bits 11 to 13 (value 14336).
        start("\"features\":" + (7L << 11), null);
        BitMatrix m = new QRCodeWriter().encode("hello qr", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap qr = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // Draws the QR matrix pixel by pixel: index i maps to column i % 200 and row i / 200, so i
        // = 401 is (1, 2). Set modules are opaque black and the rest opaque white. Native graphics
        // mode keeps real pixels so the scan can read them back.
        for (int i = 0; i < 200 * 200; i++) {
            qr.setPixel(i % 200, i / 200, m.get(i % 200, i / 200) ? 0xff000000 : 0xffffffff);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        qr.compress(Bitmap.CompressFormat.PNG, 100, png);
        Engine.href = "http://127.0.0.1:9/linked";
        // The image is a base64 PNG data URL, which is the src the focus-node request returns.
        Engine.src = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        // The hit test reports an image inside a link, and the menu is expected to offer both link
        // and image actions.
        shadowOf(sys).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, Engine.src));
        View content = activity.findViewById(android.R.id.content);

        // A handled long press returns true, and the menu appears after the looper runs. The
        // copy-link button must put href on the clipboard.
        assertTrue(shadowOf(sys).getOnLongClickListener().onLongClick(sys));
        ShadowLooper.idleMainLooper();
        for (int id : new int[]{R.string.long_click_url_browser, R.string.long_click_save, R.string.long_click_copy, R.string.long_click_qr}) {
            assertNotNull(find(content, Button.class, activity.getString(id)));
        }
        find(content, Button.class, activity.getString(R.string.long_click_url_copy)).performClick();
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(Engine.href, cm.getPrimaryClip().getItemAt(0).getText().toString());

        // The scan needs a fresh long press. The QR action must start a page on the gate's qr path
        // with the decoded text as x; the start is waited for rather than expected at once.
        assertTrue(shadowOf(sys).getOnLongClickListener().onLongClick(sys));
        ShadowLooper.idleMainLooper();
        find(content, Button.class, activity.getString(R.string.long_click_qr)).performClick();
        assertTrue(TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent qrPage = started();
        assertTrue(qrPage.getDataString().startsWith(System.getProperty("lt.gate") + "qr/?x="));
        assertEquals("hello qr", qrPage.getData().getQueryParameter("x"));
    }

    @Test
    public void longPressMenuNeedsLicenceBit14() throws Exception {
        // Licence x of 1L << 13 (8192), with the same menu features as above, must leave the view
        // without a long-click listener.
        start("\"x\":" + (1L << 13) + ",\"features\":" + (7L << 11), null);
        assertNull(shadowOf(sys).getOnLongClickListener());
    }

    @Test
    public void screenOptionsKeepScreenOnAndStatusBarColour() throws Exception {
        // 1L << 14 (16384) in features must keep the screen on, and csb #FF112233 must become the
        // status bar colour, ARGB 0xFF112233.
        start("\"features\":" + (1L << 14) + ",\"csb\":\"#FF112233\"", null);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(0xFF112233, activity.getWindow().getStatusBarColor());
    }
}
