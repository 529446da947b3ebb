/*
 * Tests the QR scanner under Robolectric. The first test seeds a cached config and launches
 * WebActivity; the QR nav button then starts QrActivity. The pick helper hands QrActivity an album
 * image drawn from a ZXing matrix. Decoded text either opens a WebActivity page URL or, when the
 * caller set k_needresult, comes back as the activity's result. The launch and x5 helpers are
 * public and static, and launch returns only once x5 finds the web view as the last child of the
 * swipe layout.
 */
package com.lt.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.X5WebView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sishenys.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.Collections;

/** The QR scanner from the nav button, album images decoded with ZXing, the camera error. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrTest {

    /** Starts WebActivity from the launcher behind the licence; returns once its web view exists. */
    public static ActivityController<WebActivity> launch(String config) throws Exception {
        TestSupport.behindLicence(config);
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // x5 returns null until the X5WebView is the swipe layout's last child, so the main looper
        // is run until it is; if waitFor reaches its timeout first, the assertion fails.
        assertTrue(TestSupport.waitFor(() -> x5(controller.get()) != null));
        return controller;
    }

    public static X5WebView x5(Activity activity) {
        ViewGroup swipe = activity.findViewById(R.id.swipe_layout);
        // An empty layout gives index -1, for which getChildAt returns null, so x5 then returns
        // null rather than throwing.
        View last = swipe == null ? null : swipe.getChildAt(swipe.getChildCount() - 1);
        return last instanceof X5WebView ? (X5WebView) last : null;
    }

    /** Clicks the album button and answers the picker with a PNG of the text as a QR code (blank when null). */
    private static void pick(QrActivity qr, String text) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        // -1 is 0xffffffff, opaque white, the background that the black modules are drawn on.
        bmp.eraseColor(-1);
        // When text is null the matrix is still built from "-" so encode has input, but the loop
        // below then draws nothing, which leaves a white PNG with no code in it.
        BitMatrix m = new QRCodeWriter().encode(text == null ? "-" : text, BarcodeFormat.QR_CODE, 240, 240,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        // The matrix is built at 240 by 240 like the bitmap, so each module cell maps one to one
        // onto a pixel.
        for (int y = 0; text != null && y < 240; y++) for (int x = 0; x < 240; x++) if (m.get(x, y)) bmp.setPixel(x, y, 0xff000000);
        File file = File.createTempFile("img", ".png", qr.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The click must come first: it starts the picker intent that getNextStartedActivity
        // takes, which receiveResult then answers with RESULT_OK and the file's URI.
        qr.findViewById(R.id.qr_album).performClick();
        shadowOf(qr).receiveResult(shadowOf(qr).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void navButtonScansAlbumImageAndOpensQrPage() throws Exception {
        WebActivity web = launch("{\"isOk\":true,\"url\":\"http://127.0.0.1:9/\",\"features\":2,\"flags\":16}").get();
        // Camera and storage are granted before the click; the next assertion expects the click to
        // start QrActivity directly.
        shadowOf(web.getApplication()).grantPermissions("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE");
        web.findViewById(R.id.nav_qr).performClick();
        Intent started = shadowOf(web).getNextStartedActivity();
        assertEquals(QrActivity.class.getName(), started.getComponent().getClassName());

        QrActivity qr = Robolectric.buildActivity(QrActivity.class, started).setup().get();
        // Robolectric has no camera: the scanner reports the error, named after the app
        assertEquals(qr.getString(R.string.qr_error, "Sishen"), ShadowToast.getTextOfLatestToast());

        String text = "hello 世界 & more";
        pick(qr, text);
        // Decoding is waited for through the looper; the activity finishing marks that a result
        // was handled.
        assertTrue(TestSupport.waitFor(qr::isFinishing));
        Intent page = shadowOf(qr).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        // URLEncoder turns spaces into '+', '&' into %26 and each CJK character into its UTF-8
        // bytes in percent form, so the page URL carries the text in a form that can be decoded
        // back.
        assertEquals(App.getInstance().buildUrl("qr/?x=" + URLEncoder.encode(text, "UTF-8")), page.getDataString());
    }

    @Test
    public void callerNeedingResultGetsDecodedTextAndBlankImageIsRefused() throws Exception {
        // k_needresult asks for the decoded text back as the result instead of a new page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QrActivity.class).putExtra("k_needresult", true);
        QrActivity qr = Robolectric.buildActivity(QrActivity.class, intent).setup().get();
        // A blank image fails to decode and the activity stays open, so the same instance takes
        // the second pick.
        pick(qr, null);
        String failed = qr.getString(R.string.long_click_qr_failed);
        assertTrue(TestSupport.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast())));

        pick(qr, "https://example.com/a?b=1");
        assertTrue(TestSupport.waitFor(qr::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(qr).getResultCode());
        assertEquals("https://example.com/a?b=1", shadowOf(qr).getResultIntent().getStringExtra("k_result"));
        // Returning a result must not also open a page.
        assertNull(shadowOf(qr).getNextStartedActivity());
    }
}
