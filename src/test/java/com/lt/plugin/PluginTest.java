/*
 * Tests the photo viewer end to end against a local HTTP server: paging counter and caption,
 * saving to the gallery, sharing and closing, each reached through views found by tag. Checks that
 * the plug-in string ids pinned in PluginResources.StringRes equal the ids generated in the app's
 * R. Checks that loaders for plug-ins not built in return null while the app still launches and
 * runs its lifecycle.
 */
package com.lt.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lt.app.QrTest;
import com.lt.app.TestSupport;
import com.lt.app.WebActivity;
import com.lt.plugin.photoview.PhotoViewer;
import com.lt.plugin.photoview.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;

/** The photo viewer, the pinned plug-in string ids, and the plug-ins that are not packaged. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    /**
     * Clicks the view carrying this tag anywhere under the decor view; an absent tag throws
     * NullPointerException because findViewWithTag gives null.
     */
    private static void tag(Activity activity, String tag) {
        activity.getWindow().getDecorView().findViewWithTag(tag).performClick();
    }

    @Test
    public void photoViewerPagesSavesSharesAndCloses() throws Exception {
        final byte[] png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", 0);
        // Port 0 lets the system choose a free port, which is read back for the base URL. Every
        // path returns the same PNG bytes with status 200 and their exact length.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // Two items, a and b, each with a caption, plus the download and share buttons turned
            // on.
            PhotoViewPlugin.PhotoOptions options = FileUtils.fromJson("{'showDownload':true,'showShare':true,'items':[{'url':'"
                    + base + "a','caption':'first'},{'url':'" + base + "b','caption':'second'}]}", PhotoViewPlugin.PhotoOptions.class);
            Activity page = Robolectric.buildActivity(Activity.class).setup().get();
            // show starts the viewer as a new activity that Robolectric does not run, so the
            // viewer is built from the intent the page recorded.
            PluginLoader.photoViewPlugin().show(page, options);
            final PhotoViewer viewer = Robolectric.buildActivity(PhotoViewer.class, shadowOf(page).getNextStartedActivity()).setup().get();
            TextView count = viewer.findViewById(R.id.txt_count), caption = viewer.findViewById(R.id.txt_text);
            // The counter reads position/total: 1/2 at first, then 2/2 after moving to index 1,
            // with the caption following the page.
            assertEquals("1/2", count.getText().toString());
            ((ViewPager) viewer.findViewById(R.id.viewpager)).setCurrentItem(1);
            assertEquals("2/2", count.getText().toString());
            assertEquals("second", caption.getText().toString());

            File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            // Permissions are granted before tag 2 saves. A progress dialog shows until the
            // gallery toast, and DCIM then holds two files.
            shadowOf(viewer.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
            tag(viewer, "2");
            final MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            assertTrue(TestSupport.waitFor(() -> "Saved to the gallery".equals(ShadowToast.getTextOfLatestToast())));
            assertTrue(!progress.isShowing());
            assertEquals(2, dcim.listFiles().length);

            // Tag 3 asks for a feature not packaged here and must only toast; tag 1 closes the
            // viewer.
            tag(viewer, "3");
            assertEquals("This feature is not packaged in this app", ShadowToast.getTextOfLatestToast());
            tag(viewer, "1");
            assertTrue(viewer.isFinishing());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the port bound.
            server.stop(0);
        }
        assertTrue(Robolectric.buildActivity(PhotoViewer.class).setup().get().isFinishing()); // no options
    }

    @Test
    public void pinnedStringIdsAreTheResourceIds() throws Exception {
        // Each pinned constant must equal the id generated in the app's R; the name serves as the
        // failure message.
        for (String name : new String[]{"plugin_cancel", "plugin_go_setting", "plugin_m_n", "plugin_not_packaged", "plugin_request_perm_setting"}) {
            assertEquals(name, com.sishenys.R.string.class.getField(name).getInt(null), PluginResources.StringRes.class.getField(name).getInt(null));
        }
    }

    @Test
    public void absentPluginsAreSkipped() throws Exception {
        // new Object[9] is nine nulls, one for each loader whose plug-in is missing from the
        // build.
        assertArrayEquals(new Object[9], new Object[]{PluginLoader.x5Plugin(), PluginLoader.shareImagesPlugin(),
                PluginLoader.audioRecorderPlugin(), PluginLoader.pickerPlugin(), PluginLoader.jpushPlugin(), PluginLoader.gtPushPlugin(),
                PluginLoader.alibcPlugin(), PluginLoader.alipayPlugin(), PluginLoader.mtaStatPlugin()});
        // push on (flag 0) and the X5 option (option 3): the splash's initPlugin, App.updateComponents, then
        // PluginActivity's onPause/onResume and releaseVoicePlugin on finish all skip what is absent
        ActivityController<WebActivity> controller = QrTest.launch("{\"isOk\":true,\"url\":\"http://127.0.0.1:9/p\",\"flags\":1,\"options\":8}");
        assertEquals("http://127.0.0.1:9/p", shadowOf((WebView) QrTest.x5(controller.get()).getView()).getLastLoadedUrl());
        controller.pause().resume();
        // Finishing first makes the later pause, stop and destroy run as a finishing teardown.
        controller.get().finish();
        controller.pause().stop().destroy();
    }
}
