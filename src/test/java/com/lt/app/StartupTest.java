/*
 * Tests WebActivity start-up and the UI around the page: splash and guide, the licence gate's
 * answer, nav and tab bars, pull to refresh, the update download, the back key, and the floating
 * GIF. Most tests call launch, which seeds a cached config through behindLicence and waits for the
 * X5WebView. Loads, reloads, back steps and evaluated JavaScript are read from the system
 * WebView's Robolectric shadow. Config bits are built by bits from bit positions. serve runs one
 * loopback HTTP server for bytes that must really be fetched. One test changes the live
 * App.getConfig object between back presses.
 */
package com.lt.app;

import static com.lt.app.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.X5WebView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.lt.app.busi.CryptoUtil;
import com.lt.app.config.AppConfig;
import com.lt.app.screens.GuideFragment;
import com.lt.app.screens.SplashFragment;
import com.lt.app.views.ActionDialog;
import com.lt.app.views.ExitDialog;
import com.sishenys.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import pl.droidsonroids.gif.GifImageView;

/**
 * Start-up and the chrome around the page, behind the licence unless said otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * Base for URLs the tests only compare with what the shadow web view or started intents
     * recorded; content that must really download goes through serve.
     */
    private static final String U = "http://127.0.0.1:9/";
    private static final String HOME = U + "home";
    /**
     * A guide with verCode 3 and two images; the splash tests compare the stored k_guide_ver with
     * this 3.
     */
    private static final String GUIDE = ",guide:{verCode:3,imgs:['" + U + "g1.png','" + U + "g2.png']}";
    /**
     * Response bodies keyed by request path, read by the handler serve installs; serving a path
     * again replaces its body.
     */
    private static final Map<String, byte[]> FILES = new HashMap<>();
    /**
     * Created lazily on the first serve call, on a free loopback port.
     */
    private static HttpServer server;

    @Test
    public void splashCountsDownThenGuideThenHomePage() throws Exception {
        WebActivity a = launch(",sd:2" + GUIDE);
        SplashFragment splash = (SplashFragment) a.getSupportFragmentManager().findFragmentByTag("splash");
        TextView tick = (TextView) splash.getView().findViewById(R.id.tickdown);
        // With sd:2 the countdown label reads "Skip 2" while the home page has already loaded
        // underneath the splash.
        assertTrue(waitFor(() -> "Skip 2".equals(tick.getText().toString())));
        assertEquals(HOME, web(a).getLastLoadedUrl());
        // The guide is added as a child fragment of the splash, with one pager page for each of
        // its two images.
        assertTrue(waitFor(() -> !splash.getChildFragmentManager().getFragments().isEmpty()));
        GuideFragment guide = (GuideFragment) splash.getChildFragmentManager().getFragments().get(0);
        ViewPager pager = (ViewPager) guide.getView().findViewById(R.id.viewpager);
        assertTrue(waitFor(() -> pager.getChildCount() == 2));
        View start = pager.getChildAt(1).findViewById(R.id.btnStart); // on the last page
        assertTrue(start.isShown());
        start.performClick();
        assertTrue(waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("splash") == null));
        // Finishing the guide stores its verCode, so the same guide is not shown again.
        assertEquals(3, App.getInstance().getPrefs().getInt("k_guide_ver", -1));
    }

    @Test
    public void seenGuideVersionEndsSplashWithCountdown() throws Exception {
        // The stored version already equals the config's verCode 3, so the splash must end by
        // itself after the one-second countdown.
        App.getInstance().getPrefs().edit().putInt("k_guide_ver", 3).commit();
        WebActivity a = launch(",sd:1" + GUIDE);
        assertTrue(waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("splash") == null));
    }

    @Test
    public void noGateNoCacheFallsBackToBuiltInConfigWhichIsRefused() throws Exception {
        // The cached config is left empty and the gate port is closed; the refusal dialog is
        // expected to read "built-in config".
        start("");
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals("built-in config", message());
    }

    @Test
    public void gateAnswerIsStoredWithItsLicenceBits() throws Exception {
        // x:2 has only bit 1 set, and isFeatureEnabled(1, false) is then expected to be true after
        // the cached load.
        TestSupport.behindLicence("{isOk:true,x:2}");
        AtomicInteger loads = new AtomicInteger();
        App.loadConfig(c -> loads.incrementAndGet());
        assertTrue(waitFor(() -> loads.get() == 1));
        assertTrue(App.isFeatureEnabled(1, false));
        // The second load reaches the real gate, whose refusal replaces the cached answer: k_x
        // becomes 0, the stored JSON has isOk false, and feature 1 turns off.
        TestSupport.useGate();
        App.loadConfig(c -> loads.incrementAndGet());
        assertTrue(waitFor(() -> loads.get() == 2));
        assertEquals(0, App.getInstance().getPrefs().getLong("k_x", -1));
        assertTrue(App.getInstance().getPrefs().getString("k_lt", "").contains("\"isOk\":false"));
        assertFalse(App.isFeatureEnabled(1, false));
    }

    @Test
    public void metaDataLeftOutCountsAsUnset() {
        Application app = RuntimeEnvironment.getApplication();
        // Removes FULLSCREEN from the manifest meta-data, then re-runs App.onCreate so that it
        // reads the meta-data again.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.remove("FULLSCREEN");
        App.getInstance().onCreate();
        assertFalse(App.getInstance().isFullScreen());
    }

    @Test
    public void wrongKeyDecryptsToNull() throws Exception {
        byte[] asset = new byte[4096];
        // A single read fills up to 4096 bytes, and copyOf trims the array to the count that read
        // returned.
        asset = Arrays.copyOf(asset, RuntimeEnvironment.getApplication().getAssets().open("y.x").read(asset));
        // A key that is not the right one must give null rather than throw.
        assertNull(CryptoUtil.decrypt(asset, "com.sishenyz"));
    }

    @Test
    public void navBarToolbarAndTabBar() throws Exception {
        // An image served at /i.png so that the left nav button's icon really loads.
        String icon = serve("/i.png", Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="));
        // bits(1, 2, 7, 63) sets those four positions; bit 63 makes the long negative. Toolbar and
        // tabs are JSON strings nested in the config, and pages adds a menu for URLs ending in /p.
        WebActivity a = launch(",features:" + bits(1, 2, 7, 63) + ",options:1,cbg:'#112233',cft:'#445566'"
                + ",tabh:40,tb:\"[{title:'T',url:'" + U + "t'}]\",tab:\"[{title:'A',url:'" + U + "a'},{title:'B',url:'"
                + U + "b'}]\",page:{left:{icon:'" + icon + "',url:'" + U + "l'},actions:[{title:'M',url:'" + U + "m'}]}"
                + ",pages:[{match:'/p$',actions:[{title:'N',url:'" + U + "n'}]}]");
        ViewGroup nav = (ViewGroup) a.findViewById(R.id.navigationBar);
        assertEquals(0xff112233, ((ColorDrawable) nav.getBackground()).getColor());
        // The last child of the nav bar takes the config's cft text colour.
        assertEquals(0xff445566, ((TextView) nav.getChildAt(nav.getChildCount() - 1)).getCurrentTextColor());
        assertEquals(View.VISIBLE, a.findViewById(R.id.nav_qr).getVisibility());
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.toolbar)).getChildCount());
        ViewGroup tab = (ViewGroup) a.findViewById(R.id.tab); // on top (63), 40 dp high
        assertEquals(R.id.navigationBar, ((RelativeLayout.LayoutParams) tab.getLayoutParams()).getRules()[RelativeLayout.BELOW]);
        // Layout height is in pixels, so 40 dp is 40 times the display density, within a tolerance
        // of 1.
        assertEquals(40 * a.getResources().getDisplayMetrics().density, tab.getLayoutParams().height, 1);
        tab.getChildAt(1).performClick();
        assertEquals(U + "b", web(a).getLastLoadedUrl());
        a.findViewById(R.id.nav_home).performClick();
        assertEquals(HOME, web(a).getLastLoadedUrl());

        // The left button stays hidden until its served icon has loaded, so the looper is run
        // until it shows.
        assertTrue(waitFor(() -> a.findViewById(R.id.nav_leftbtn).isShown())); // once its icon is loaded
        a.findViewById(R.id.nav_leftbtn).performClick();
        assertEquals(U + "l", shadowOf(a).getNextStartedActivity().getDataString());
        a.findViewById(R.id.nav_more).performClick();
        // Item id 0 is the first page action, M, which opens its URL in a new activity.
        a.moreMenu.getMenu().performIdentifierAction(0, 0);
        assertEquals(U + "m", shadowOf(a).getNextStartedActivity().getDataString());
        WebView sys = (WebView) x5(a).getView();
        // Reporting a navigation to U + "p" makes that URL the current page, so the more menu
        // switches to the pages entry whose match is '/p$'.
        assertFalse(shadowOf(sys).getWebViewClient().shouldOverrideUrlLoading(sys, U + "p"));
        a.findViewById(R.id.nav_more).performClick(); // the menu of the page now shown
        assertEquals("N", a.moreMenu.getMenu().getItem(0).getTitle());

        a.setShareVisible(true);
        assertEquals(View.VISIBLE, a.findViewById(R.id.nav_share).getVisibility());
        a.setNavBarVisible(false);
        assertEquals(View.GONE, nav.getVisibility());
        a.setPullRefreshEnabled(false);
        assertFalse(a.findViewById(R.id.swipe_layout).isEnabled());
    }

    @Test
    public void licenceBitsRefuseNavChanges() throws Exception {
        // With x:1 and features bit 2, the toolbar is not inflated even though tb is set, and both
        // setters below refuse with a toast instead of acting.
        WebActivity a = launch(",x:1,features:" + bits(2) + ",options:1,tb:\"[{title:'T',url:'" + U + "t'}]\"");
        assertNull(a.findViewById(R.id.toolbar));
        View nav = a.findViewById(R.id.navigationBar);
        assertEquals(View.GONE, nav.getVisibility());
        a.setNavBarVisible(true);
        assertEquals(View.GONE, nav.getVisibility());
        assertEquals("The navigation bar cannot be changed in this app", ShadowToast.getTextOfLatestToast());
        a.setPullRefreshEnabled(true);
        assertFalse(a.findViewById(R.id.swipe_layout).isEnabled());
        assertEquals("This feature is not enabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pullToRefreshOnHomeClearsCacheThenReloads() throws Exception {
        WebActivity a = launch(",features:" + bits(6));
        assertTrue(waitFor(() -> HOME.equals(web(a).getLastLoadedUrl()))); // loaded after a first clearing
        File cached = new File(a.getCacheDir(), "d/f.txt");
        cached.getParentFile().mkdirs();
        new FileOutputStream(cached).close();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) a.findViewById(R.id.swipe_layout);
        // SwipeRefreshLayout offers no public way to fire a refresh, so its private mListener is
        // read by reflection and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertTrue(waitFor(() -> web(a).getReloadInvocations() == 1));
        // The refresh removes the cache subdirectory before its one reload.
        assertFalse(cached.getParentFile().exists());

        // Pull to refresh is enabled only while the page is scrolled to the top: 120 disables it
        // and 0 enables it again.
        scroll(a, 120);
        assertFalse(swipe.isEnabled());
        scroll(a, 0);
        assertTrue(swipe.isEnabled());
    }

    @Test
    public void feature3DisablesPullToRefresh() throws Exception {
        WebActivity a = launch(",features:" + bits(3));
        scroll(a, 0);
        assertFalse(a.findViewById(R.id.swipe_layout).isEnabled());
    }

    @Test
    public void updateDownloadsApkThenStartsInstaller() throws Exception {
        String apk = serve("/lt.apk", "APK".getBytes("UTF-8"));
        WebActivity a = launch(",ver:{code:999,msg:'New',apk:'" + apk + "'}");
        // After five seconds of looper time the update dialog must still be absent; waitFor then
        // runs the looper until it appears.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog));
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("New", d.getContentView().getText().toString());
        d.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // Drains the system permission screen so that the next started activity is the installer.
        shadowOf(a).getNextStartedActivity(); // the system's permission request
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Maps Download onto shared storage and clears FileProvider's cached roots, so the content
        // URI below resolves under the provider's external path.
        TestSupport.sharedDownloads();
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "lt.ver.apk");
        file.getParentFile().mkdirs();
        // Each zero entry equals PackageManager.PERMISSION_GRANTED, so the requested permissions
        // are reported as granted.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[2]);
        assertTrue(waitFor(() -> shadowOf(a).peekNextStartedActivity() != null));
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.sishenys.fileprovider/external/Download/lt.ver.apk", install.getDataString());
        // The downloaded file must hold exactly the bytes the loopback server sent.
        assertArrayEquals("APK".getBytes("UTF-8"), java.nio.file.Files.readAllBytes(file.toPath()));
    }

    @Test
    public void backAsksToExitThenClearsConfig() throws Exception {
        WebActivity a = launch(",features:" + bits(20));
        List<Boolean> answers = new ArrayList<>();
        new ExitDialog(a).showConfirm("?", (exiting, m) -> answers.add(exiting));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // A back key down and up on the confirm dialog cancels it, and the callback receives
        // false.
        confirm.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        confirm.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(false), answers);
        assertFalse(confirm.isShowing());
        a.onBackPressed();
        assertEquals("Do you want to exit?", message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(a.isFinishing());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        a.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
        // Confirming the exit finishes the activity and also drops the loaded config.
        assertNull(App.getConfig());
    }

    @Test
    public void backKeyFeatures() throws Exception {
        WebActivity a = launch("");
        AppConfig c = App.getConfig();
        // The live config is changed between presses, and each onBackPressed reads the current
        // bits: 57 stays, 55 moves the task back, 23 steps back in history, and 21 with no history
        // needs a second press.
        c.features = bits(57);
        a.onBackPressed();
        assertFalse(a.isFinishing());
        c.features = bits(55);
        a.onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertFalse(a.isFinishing());
        c.features = bits(23);
        web(a).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, web(a).getGoBackInvocations());
        c.features = bits(21);
        web(a).setCanGoBack(false);
        // Reset so that the earlier presses cannot count as the first of a pair; the next press
        // only shows the toast.
        a.lastBackTime = 0;
        a.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void floatingGifAsksPageMenuThenActionDialog() throws Exception {
        WebActivity a = launch(",features:" + bits(43) + ",gifUrl:'" + U + "f.gif'");
        ViewGroup content = (ViewGroup) a.findViewById(R.id.content);
        View gif = content.getChildAt(content.getChildCount() - 1);
        assertTrue(gif instanceof GifImageView);
        gif.performClick();
        // A click first asks the page through JavaScript: "true" means the page's onMenuAction
        // handled it and no dialog opens, while "false" falls back to ActionDialog.
        assertEquals("(function(){var f=window[\"onMenuAction\"];if(typeof f!=='function')return false;f();return true;})()",
                web(a).getLastEvaluatedJavascript());
        web(a).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        ShadowLooper.idleMainLooper();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("action"));
        gif.performClick();
        web(a).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        ShadowLooper.idleMainLooper();
        ActionDialog menu = (ActionDialog) a.getSupportFragmentManager().findFragmentByTag("action");
        // The first item of the fallback menu reloads the page once.
        shadowOf(((AlertDialog) menu.getDialog()).getListView()).performItemClick(0);
        assertEquals(1, web(a).getReloadInvocations());
        // An ActionDialog shown without init, as after a system restore, removes itself, so no
        // fragment keeps the tag "restored".
        new ActionDialog().show(a.getSupportFragmentManager(), "restored"); // as the system restores it: no init
        ShadowLooper.idleMainLooper();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("restored"));
    }

    @Test
    public void configBitsetsAreSeparate() {
        // Each field is its own bitset: features 2 is bit 1, options 4 is bit 2 and flags 8 is bit
        // 3, and no bit leaks into the other two checks.
        AppConfig c = new Gson().fromJson("{features:2,options:4,flags:8}", AppConfig.class);
        assertTrue(c.hasFeature(1) && c.hasOption(2) && c.hasFlag(3));
        assertFalse(c.hasFeature(2) || c.hasFeature(3) || c.hasOption(1) || c.hasOption(3) || c.hasFlag(1) || c.hasFlag(2));
    }

    /**
     * ORs 1L shifted by each position, so bits(1, 2) is 6 and bits(63) is Long.MIN_VALUE; the long
     * shift keeps positions up to 63 in range.
     */
    private static long bits(int... b) {
        long x = 0;
        for (int i : b) x |= 1L << i;
        return x;
    }

    private static String message() {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Seeds the config behind the licence and starts the app from its launcher intent. */
    private static WebActivity start(String config) throws Exception {
        // behindLicence points the gate at a closed port and seeds pref k_lt, so start-up uses
        // that cached JSON.
        TestSupport.behindLicence(config);
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(WebActivity.class, launcher).setup().get();
    }

    private static WebActivity launch(String fields) throws Exception {
        WebActivity a = start("{isOk:true,flags:16,url:'" + HOME + "'" + fields + "}");
        assertTrue(waitFor(() -> x5(a) != null));
        return a;
    }

    private static X5WebView x5(WebActivity a) {
        ViewGroup swipe = (ViewGroup) a.findViewById(R.id.swipe_layout);
        // Scans every child of the swipe layout rather than only the last one, and returns null
        // while the web view is absent.
        for (int i = 0; swipe != null && i < swipe.getChildCount(); i++) {
            if (swipe.getChildAt(i) instanceof X5WebView) return (X5WebView) swipe.getChildAt(i);
        }
        return null;
    }

    private static ShadowWebView web(WebActivity a) {
        // The system WebView under the X5WebView is shadowed, and the shadow records loads,
        // reloads, goBack calls and evaluated scripts.
        return shadowOf((WebView) x5(a).getView());
    }

    /** The page scrolled to scrollY, as the web view reports it. */
    private static void scroll(WebActivity a, int scrollY) throws Exception {
        // onScrollChanged is protected on View, so it is invoked by reflection on the X5WebView
        // with old values 0, and whatever listens to its scroll sees the new scrollY.
        Method m = View.class.getDeclaredMethod("onScrollChanged", int.class, int.class, int.class, int.class);
        m.setAccessible(true);
        m.invoke(x5(a), 0, scrollY, 0, 0);
    }

    /** Serves the bytes at path from a 127.0.0.1 server and returns their URL. */
    private static String serve(String path, byte[] body) throws Exception {
        if (server == null) {
            // Port 0 lets the system choose a free port, and backlog 0 takes the system default.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", ex -> {
                byte[] b = FILES.get(ex.getRequestURI().getPath());
                // A missing path answers 404 with length -1, which means no body; a known one
                // answers 200 with its exact length.
                ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
                if (b != null) ex.getResponseBody().write(b);
                ex.close();
            });
            server.start();
        }
        FILES.put(path, body);
        // The URL carries the port that was actually bound, read from the server's address.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
