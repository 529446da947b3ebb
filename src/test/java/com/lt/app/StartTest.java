/*
 * Runs the start from the launcher intent against the local gate server that TestSupport.useGate
 * starts, and waits for the licence refusal dialog. It then checks that the splash fragment is
 * gone and prints the dialog's text. It also draws the activity with the dialog on top into
 * target/start.png and checks that dismissing the dialog finishes the activity.
 */
package com.lt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The start as a user meets it: the launcher intent, the splash, the gate's answer (the licence refusal).
 * Also the README's start command: it prints what the screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherShowsSplashThenGateRefusal() throws Exception {
        // useGate sets the lt.gate system property to that server's base URL, so this test reaches
        // a live gate instead of a closed port.
        String gate = TestSupport.useGate();
        System.out.println("gate stand-in: " + gate);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, launcher).setup();
        final WebActivity activity = controller.get();

        // The refusal arrives after network work, so the main looper is run until an AlertDialog
        // exists or waitFor's timeout passes.
        assertTrue("gate answered", TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        }));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        System.out.println("screen: dialog \"" + message + "\"");
        assertEquals("This app is not licensed: the licence server refused it.", message);
        // The splash fragment must already be removed by the time the refusal shows.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("splash") == null);
        screenshot(activity, dialog);

        dialog.dismiss();
        // Runs the main-looper work queued by the dismissal before isFinishing is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue("refusal closes the app", activity.isFinishing());
    }

    private static void screenshot(WebActivity activity, AlertDialog dialog) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A decor view that was never laid out reports 0, so a 480 by 800 canvas is used instead.
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        root.draw(canvas);
        View dv = dialog.getWindow().getDecorView();
        // The dialog lives in its own window, so it is drawn separately and centred; for example,
        // a 480 px canvas with a 400 px dialog shifts it 40 px right.
        canvas.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
        dv.draw(canvas);
        File out = new File("target/start.png");
        // Creates target when it is missing; the relative path resolves against the process's
        // working directory.
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }
}
