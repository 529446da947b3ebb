/*
 * Drives the JS bridge end to end under Robolectric. start launches WebActivity with a licence
 * config and finds its X5WebView. page and call feed jsbridge: URLs to the underlying WebView's
 * client, and answer and assertAnswer read the last evaluated script to see what the page function
 * cb received. TestSupport.useGate switches App's gateway requests to the address it returns. The
 * one test that makes WeChat look present restores WeChatHelper.api to null afterwards.
 */
package com.lt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.X5WebView;
import com.lt.app.busi.BridgeManager;
import com.lt.app.busi.ShareHelper;
import com.lt.app.busi.WeChatHelper;
import com.lt.app.model.PayWxResult;
import com.lt.app.model.ResponseWrapper;
import com.lt.plugin.photoview.PhotoViewer;
import com.sishenys.R;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The JS bridge as a page calls it: jsbridge: URLs fed to the web-view client WebActivity registers behind
 * the licence, the effect, and the answer the page function "cb" gets through callJs.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Configured start page; assertSharedPage expects shared text to end with it.
     */
    private static final String HOME = "http://127.0.0.1:9/home";
    private final Context app = RuntimeEnvironment.getApplication();
    private WebActivity activity;
    private X5WebView x5;
    private android.webkit.WebView sys;

    /** Launches WebActivity behind the licence with these config fields and waits for its web view. */
    private void start(String fields) throws Exception {
        // The fields are spliced in raw, so they must be comma-separated JSON members without
        // surrounding braces.
        TestSupport.behindLicence("{\"isOk\":true,\"url\":\"" + HOME + "\",\"flags\":16," + fields + "}");
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(WebActivity.class, launcher).setup().get();
        // Polls because the X5WebView may appear in swipe_layout only after setup returns; the
        // assert fails if it never appears.
        assertTrue(TestSupport.waitFor(() -> {
            ViewGroup swipe = activity.findViewById(R.id.swipe_layout);
            for (int i = 0; swipe != null && i < swipe.getChildCount(); i++) {
                if (swipe.getChildAt(i) instanceof X5WebView) x5 = (X5WebView) swipe.getChildAt(i);
            }
            return x5 != null;
        }));
        // The client and the evaluated scripts are read from this platform WebView's shadow.
        sys = (android.webkit.WebView) x5.getView();
    }

    /** What the page does: location.href = "jsbridge:" + encodeURIComponent(JSON.stringify(calls)). */
    private boolean page(String calls) throws Exception {
        // Returns the client's override result: true means the URL was consumed, which
        // bridgeFeatureOffIgnoresPageCalls checks even with no manager.
        return shadowOf(sys).getWebViewClient().shouldOverrideUrlLoading(sys, "jsbridge:" + URLEncoder.encode(calls, "UTF-8"));
    }

    private boolean call(String name, String data) throws Exception {
        // Null data leaves out the data key, so dispatch sees null and uses its defaults.
        return page("[{\"name\":\"" + name + "\"" + (data == null ? "" : ",\"data\":" + data) + "}]");
    }

    private String answer() {
        // This is null until some script has been evaluated, and the shadow keeps only the latest
        // one.
        return shadowOf(sys).getLastEvaluatedJavascript();
    }

    /** Waits until the page function cb was called with this result JSON. */
    private void assertAnswer(String result) throws Exception {
        // Polls because many answers arrive from callbacks. The script must name window["cb"] and
        // call f with exactly this JSON, and the last script is shown if the wait fails.
        assertTrue(answer(), TestSupport.waitFor(() -> answer() != null && answer().contains("window[\"cb\"]")
                && answer().contains("f(" + result + ")")));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void navBarCommandsChangeTheNavBar() throws Exception {
        // After setup the bar shows and the share button is hidden; the four commands flip each
        // state, and the last one disables swipe_layout.
        start("\"features\":260");
        assertEquals(View.VISIBLE, view(R.id.navigationBar).getVisibility());
        assertEquals(View.GONE, view(R.id.nav_share).getVisibility());
        call("setNavBarVisible", "{\"visible\":false}");
        call("setShareVisible", "{\"visible\":true}");
        call("setMoreVisible", "{\"visible\":true}");
        call("setPullRefreshEnabled", "{\"enabled\":false}");
        assertEquals(View.GONE, view(R.id.navigationBar).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.nav_share).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.nav_more).getVisibility());
        assertFalse(view(R.id.swipe_layout).isEnabled());
    }

    @Test
    public void shareSystemOrWeChatAndNavShareButton() throws Exception {
        start("\"features\":260,\"page\":{\"share\":true}");
        // Scene -1 opens the system chooser, and the answer reaches cb as the string "true".
        call("share", "{\"scene\":-1,\"title\":\"T\",\"callback\":\"cb\"}");
        assertSharedPage("T");
        assertAnswer("{\"code\":0,\"data\":\"true\"}");

        // WeChat is absent here, so scene 0 shows a toast and answers 100 with the same message,
        // leaving no WeChat share waiting.
        call("share", "{\"scene\":0,\"callback\":\"cb\"}");
        String notInstalled = app.getString(R.string.wx_not_install);
        assertEquals(notInstalled, ShadowToast.getTextOfLatestToast());
        assertAnswer("{\"code\":100,\"data\":\"" + notInstalled + "\"}");
        assertNull("no WeChat share waits for WXEntryActivity", ShareHelper.getInstance());

        assertEquals(View.VISIBLE, view(R.id.nav_share).getVisibility());
        // The nav share button shares the page with an empty title.
        view(R.id.nav_share).performClick();
        assertSharedPage("");
    }

    private void assertSharedPage(String title) {
        // The chooser wraps an ACTION_SEND whose text starts with the title and ends with the page
        // URL.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(title));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(HOME));
    }

    @Test
    public void wxLoginWeChatAbsentThenGateSignIn() throws Exception {
        start("\"features\":256,\"ltid\":7");
        // With WeChat absent, login fails and answers 100 at once.
        call("wxLogin", "{\"callback\":\"cb\"}");
        String notInstalled = app.getString(R.string.wx_not_install);
        assertEquals(notInstalled, ShadowToast.getTextOfLatestToast());
        assertAnswer("{\"code\":100,\"data\":\"" + notInstalled + "\"}");
        // WeChat absent: login registered no receiver, so an auth response reaches nobody
        app.sendBroadcast(new Intent(WeChatHelper.AUTH_RESP_ACTION).putExtra("k_SUCCESS", true).putExtra("k_MESSAGE", "c1"));
        // Idling would deliver the broadcast to any receiver; the last answer still holds the
        // absent message.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answer().contains(notInstalled));

        TestSupport.useGate();
        final String[] result = new String[1];
        // Calls the gateway directly with code c1; the reply's openid contains the code, and the
        // configured ltid comes back as a string.
        App.getInstance().wxLogin("c1", (e, r) -> result[0] = e == null ? r : e.toString());
        assertTrue(TestSupport.waitFor(() -> result[0] != null));
        assertTrue(result[0], result[0].contains("\"openid\":\"wx-c1\"") && result[0].contains("\"ltid\":\"7\""));
    }

    @Test
    public void weChatAnswersReachLoginAndPayOnlyFromItsEntry() throws Exception {
        // Replacing the SDK handle makes WeChat look installed: int methods return
        // Integer.MAX_VALUE and all other methods return true.
        Field api = WeChatHelper.class.getDeclaredField("api"); // WeChat present, as its SDK reports it
        api.setAccessible(true);
        api.set(null, Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (p, m, a) -> m.getReturnType() == int.class ? Integer.MAX_VALUE : (Object) true));
        List<String> results = new ArrayList<>();
        try {
            // Both calls leave a callback waiting for WeChat's answer.
            WeChatHelper.login(app, (code, msg) -> results.add(code + msg));
            WeChatHelper.pay("a", "p", "pp", "n", "v", "t", "s", app, (code, msg) -> results.add(code + msg));
            // another app's broadcasts are no answers
            app.sendBroadcast(new Intent(WeChatHelper.AUTH_RESP_ACTION).putExtra("k_SUCCESS", true).putExtra("k_MESSAGE", "x"));
            app.sendBroadcast(new Intent(WeChatHelper.PAY_RESP_ACTION).putExtra("k_SUCCESS", true));
            shadowOf(Looper.getMainLooper()).idle();
            // Broadcasts with the response actions reached neither callback, so only the entry
            // activity delivers answers.
            assertTrue(results.isEmpty());

            WeChatHelper.WXEntryActivity entry = Robolectric.buildActivity(WeChatHelper.WXEntryActivity.class).create().get();
            SendAuth.Resp auth = new SendAuth.Resp();
            auth.code = "c1";
            // The auth response with code c1 becomes login's "0c1", the pay response with errCode
            // -2 becomes "100cancelled", and the share response reaches neither callback.
            entry.onResp(auth);
            PayResp pay = new PayResp();
            pay.errCode = -2;
            pay.errStr = "cancelled";
            entry.onResp(pay);
            entry.onResp(new SendMessageToWX.Resp());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList("0c1", "100cancelled"), results);
            // No broadcast carried the auth code.
            assertTrue("the code stays in the app", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                    .noneMatch(i -> "c1".equals(i.getStringExtra("k_MESSAGE"))));
            assertTrue(entry.isFinishing());
        } finally {
            // Other tests rely on WeChat being absent, so the handle is cleared even when an
            // assert fails.
            api.set(null, null);
        }
    }

    @Test
    public void discardedWebViewIsReleased() throws Exception {
        // Only the weak reference holds the view, so its collection shows the manager map keeps
        // neither the view nor its manager alive.
        WeakReference<X5WebView> view = new WeakReference<>(new X5WebView(app));
        BridgeManager.create(view.get());
        // Retries collection up to 20 times with 50 ms pauses, because a single System.gc does not
        // guarantee collection.
        for (int i = 0; i < 20 && view.get() != null; i++) {
            System.gc();
            Thread.sleep(50);
        }
        assertNull(view.get());
    }

    @Test
    public void wxPayGetsUnpaidOrderThenWeChatAbsent() throws Exception {
        start("\"features\":256,\"ltid\":7");
        TestSupport.useGate();
        final Object[] result = new Object[1];
        // Fetches an order directly; the answer's appId equals the configured ltid, and all
        // signing fields are filled.
        App.getInstance().wxPay("T", "o1", new BigDecimal("0.01"), (e, r) -> result[0] = e == null ? r : e);
        assertTrue(TestSupport.waitFor(() -> result[0] != null));
        PayWxResult order = ((ResponseWrapper<PayWxResult>) result[0]).data;
        assertEquals("o1", order.orderid);
        assertEquals("0.01", order.amount);
        assertEquals("7", order.appId);
        assertFalse(order.paid);
        for (String field : new String[]{order.partnerId, order.prepayId, order.nonceStr, order.packageValue, order.timeStamp, order.sign}) {
            assertTrue(field != null && !field.isEmpty());
        }

        // Through the bridge the order is fetched first, and then WeChat's absence comes back as
        // code 100.
        call("wxPay", "{\"title\":\"T\",\"orderid\":\"o2\",\"amount\":\"0.01\",\"callback\":\"cb\"}");
        assertAnswer("{\"code\":100,\"data\":\"" + app.getString(R.string.wx_not_install) + "\"}");
    }

    @Test
    public void aliPayLoadsTheOrderPage() throws Exception {
        start("\"features\":256");
        String gate = TestSupport.useGate();
        call("aliPay", "{\"title\":\"T\",\"orderid\":\"o1\",\"amount\":\"0.01\",\"callback\":\"cb\"}");
        // The bridge loads the gateway's order URL for o1 into the web view and answers cb with
        // the order as a JSON object.
        assertTrue(TestSupport.waitFor(() -> (gate + "pay/ali/order/?orderid=o1").equals(shadowOf(sys).getLastLoadedUrl())));
        assertTrue(TestSupport.waitFor(() -> answer().contains("{\"code\":0,\"data\":{\"orderid\":\"o1\"")));
        assertTrue(answer().contains("\"paid\":false"));
        // PAlipay is not packaged: an Alipay page link is left to the web view
        assertFalse(shadowOf(sys).getWebViewClient().shouldOverrideUrlLoading(sys, "https://mclient.alipay.com/cashier/mobilepay.htm?o=1"));
    }

    @Test
    public void dottedNamesGoToPlugins() throws Exception {
        start("\"features\":256,\"x\":2048");
        // n.getBadge and n.requestAuth answer with strings, and requestAuth follows the
        // notification manager's enabled state.
        call("n.getBadge", "{\"callback\":\"cb\"}");
        assertAnswer("{\"code\":0,\"data\":\"0\"}");
        call("n.requestAuth", "{\"callback\":\"cb\"}");
        assertAnswer("{\"code\":0,\"data\":\"true\"}");
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        call("n.requestAuth", "{\"callback\":\"cb\"}");
        assertAnswer("{\"code\":0,\"data\":\"false\"}");
        // assertSame holds only if no new script was evaluated, which shows that setBadge sends no
        // answer.
        String last = answer();
        call("n.setBadge", "{\"count\":3,\"callback\":\"cb\"}");
        assertSame("setBadge answers nothing", last, answer());

        // Plug-ins that are not packaged show plugin_not_packaged, while b.x shows plugin_m_n
        // instead.
        for (String absent : new String[]{"x5.anything", "j.x"}) {
            ShadowToast.reset();
            call(absent, "{\"callback\":\"cb\"}");
            assertEquals(absent, app.getString(R.string.plugin_not_packaged), ShadowToast.getTextOfLatestToast());
        }
        ShadowToast.reset();
        call("b.x", "{\"callback\":\"cb\"}");
        assertEquals(app.getString(R.string.plugin_m_n), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showPhotosStartsPhotoViewer() throws Exception {
        start("\"features\":256");
        // No callback is passed and this branch never replies; the data travels to PhotoViewer as
        // the K_OPTION extra.
        call("showPhotos", "{\"items\":[{\"url\":\"http://127.0.0.1:9/a.png\"},{\"url\":\"http://127.0.0.1:9/b.png\"}]}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewer.class.getName(), intent.getComponent().getClassName());
        String option = intent.getStringExtra("com.lt.plugin.K_OPTION");
        assertTrue(option, option.contains("a.png") && option.contains("b.png"));
    }

    @Test
    public void clearCacheAndCacheSizeAnswer() throws Exception {
        start("\"features\":256");
        File old = new File(app.getCacheDir(), "old");
        // An empty file that clearCache must remove.
        new FileOutputStream(old).close();
        call("clearCache", "{\"callback\":\"cb\"}");
        // Clearing answers with null data, which is missing from the JSON.
        assertAnswer("{\"code\":0}");
        assertFalse(old.exists());
        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "new"))) {
            // After the clear the cache holds only this file, so the reported size is exactly its
            // 1234 bytes.
            out.write(new byte[1234]);
        }
        call("cacheSize", "{\"callback\":\"cb\"}");
        assertAnswer("{\"code\":0,\"data\":1234}");
    }

    @Test
    public void dispatchRules() throws Exception {
        start("\"features\":260");
        call("nope", "{\"callback\":\"cb\"}");
        // An unrecognised name without a dot answers 404 with the name in the message.
        assertAnswer("{\"code\":404,\"data\":\"unknown command nope\"}");
        // several calls in one URL, in order; a call without data takes the defaults (visible)
        page("[{\"name\":\"setNavBarVisible\",\"data\":{\"visible\":false}},{\"name\":\"setShareVisible\"}]");
        assertEquals(View.GONE, view(R.id.navigationBar).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.nav_share).getVisibility());
        // Without a data key the bar becomes visible again.
        call("setNavBarVisible", null);
        assertEquals(View.VISIBLE, view(R.id.navigationBar).getVisibility());
    }

    @Test
    public void bridgeFeatureOffIgnoresPageCalls() throws Exception {
        start("\"features\":4");
        // With this config no manager is registered for the view.
        assertNull(BridgeManager.getManager(x5));
        assertTrue("jsbridge: URL still consumed", call("setNavBarVisible", "{\"visible\":false,\"callback\":\"cb\"}"));
        assertEquals(View.VISIBLE, view(R.id.navigationBar).getVisibility());
        // No script was evaluated at all, so the page got no answer.
        assertNull(answer());
    }
}
