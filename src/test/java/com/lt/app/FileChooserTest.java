/*
 * Exercises a page's file input. choose makes the chrome client show a file chooser for one accept
 * type and collects the action sheet's buttons, click taps a button and answers any permission
 * request it raised, and received records every Uri array handed back to the page. Tests check
 * what the sheet offers under the config's features and options. They also check that each ending
 * (picked file, denial, missing app, cancel, recorder plug-in not packaged) answers the page once.
 */
package com.lt.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.Button;

import com.X5WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** A page's file input through the action sheet, and permissions granted or denied for good. */
@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {
    private WebActivity web;
    private final List<Uri[]> received = new ArrayList<>();
    private final List<Button> sheet = new ArrayList<>();

    /** The page asks for a file of this type; returns the action sheet's button texts. */
    private List<String> choose(String accept) throws Exception {
        // The activity is launched once per test and reused by later choose calls, so config
        // changes made between calls show up in the next sheet.
        if (web == null) web = QrTest.launch("{\"isOk\":true,\"url\":\"http://127.0.0.1:9/\",\"flags\":16}").get();
        X5WebView x5 = QrTest.x5(web);
        x5.getWebChromeClientEx().showFileChooser(x5, received::add, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{accept}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(accept); }
        });
        // Idles so the sheet is showing before its buttons are collected.
        shadowOf(Looper.getMainLooper()).idle();
        sheet.clear();
        buttons(web.findViewById(android.R.id.content));
        return sheet.stream().map(b -> b.getText().toString()).collect(Collectors.toList());
    }

    private void buttons(View view) {
        if (view instanceof Button) sheet.add((Button) view);
        // Walks the content view depth-first and collects every Button.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) buttons(((ViewGroup) view).getChildAt(i));
    }

    /** Clicks a sheet entry; a permission request that follows gets the answer (0 granted, -1 denied). */
    private void click(String title, int answer) {
        for (Button b : sheet) if (title.equals(b.getText().toString())) b.performClick();
        // Answers every requested permission the same way, through the activity's own result
        // method, as the system would.
        ShadowActivity.PermissionsRequest request = shadowOf(web).getLastRequestedPermission();
        if (request != null) {
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, answer);
            web.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        // Runs posted work so the page's answer lands in received.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantedChooserDeliversPickedUriToPage() throws Exception {
        choose("image/*");
        click("Choose a file", 0);
        // Granting starts the chooser for a result under request code 5173.
        ShadowActivity.IntentForResult chooser = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(5173, chooser.requestCode);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        Intent result = new Intent().setData(picked);
        result.setClipData(ClipData.newRawUri(null, picked)); // parseResult needs a real WebView provider
        // Delivering the result answers the page once, with the picked Uri.
        shadowOf(web).receiveResult(chooser.intent, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[]{picked}, received.get(0));
        assertEquals(1, received.size());
    }

    @Test
    public void deniedForGoodDeliversNullAndOffersSettings() throws Exception {
        choose("image/*");
        // A denial for good answers the page with null at once and opens a dialog offering the
        // system settings.
        click("Choose a file", -1);
        assertEquals(Arrays.asList((Object) null), received);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(web.getString(com.sishenys.R.string.file_choose_perm_choose_f), shadowOf(dialog).getMessage());
        assertEquals("Settings", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
    }

    @Test
    public void noAppToChooseOrRecordVideoStillAnswersPage() throws Exception {
        // Permissions are granted up front so no request interrupts, and checkActivities makes
        // starting an activity that has no handler fail.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(Arrays.asList("Record a video", "Choose a file", "Cancel"), choose("video/*"));
        // Recording with no app to handle it answers null; choosing afterwards shows a toast and
        // also answers null.
        click("Record a video", 0);
        choose("video/*");
        click("Choose a file", 0);
        assertEquals("Could not open the file chooser", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(null, null), received);
    }

    @Test
    public void sheetFollowsFeaturesAndOptionsAndEveryEndAnswersPage() throws Exception {
        // The default sheet for images offers both capture and choosing.
        assertEquals(Arrays.asList("Take a photo", "Choose a file", "Cancel"), choose("image/*"));
        // With no camera app the page gets null.
        click("Take a photo", 0); // no camera app here
        App.getConfig().features = 1 << 19; // no choosing beside a capture entry
        assertEquals(Arrays.asList("Take a photo", "Cancel"), choose("image/*"));
        // Cancel also answers the page with null.
        click("Cancel", 0);
        App.getConfig().features = 1 << 18 | 1 << 19; // no capture: choosing stays
        assertEquals(Arrays.asList("Choose a file", "Cancel"), choose("image/*"));
        click("Cancel", 0);
        App.getConfig().options = 1 << 1;
        assertEquals(Arrays.asList("Choose a file", "Cancel"), choose("video/*"));
        click("Cancel", 0);
        // audio capture needs the recorder plug-in, which is not packaged
        assertEquals(Arrays.asList("Record audio", "Cancel"), choose("audio/*"));
        click("Record audio", 0);
        assertEquals("This feature is not packaged in this app", ShadowToast.getTextOfLatestToast());
        // One null for each sheet ending: the photo entry, three cancels and the audio entry.
        assertEquals(Arrays.asList(null, null, null, null, null), received);
    }
}
