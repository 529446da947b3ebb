/*
 * Handles a web view download request by asking the user for a file name, then fetching the URL
 * with Ion into the public Downloads directory while a notification shows progress. The dialog
 * prefills a name guessed from the URL, content disposition and MIME type, and shows the size when
 * it is known. When the dialog shows, its listener preselects the part of the name before the
 * extension. On confirmation the request reuses the page's User-Agent and cookies, and progress
 * updates a single notification by its id. When the transfer ends, that same notification becomes
 * either a tap-to-open result or a failure message.
 */
package com.lt.app.busi;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.builder.Builders;
import com.lt.app.DialogHelper;
import com.sishenys.R;
import com.webview.DownloadListener2;

import java.io.File;

public class DownloadHandler implements DownloadListener2 {
    private final Context context;

    public DownloadHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
        // The input is prefilled with the guessed name and does not accept an empty entry; the
        // callback receives the final text.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context).title(R.string.down_saveas).inputType(InputType.TYPE_CLASS_TEXT).input("", fileName, false, new MaterialDialog.InputCallback() {
            @Override
            public void onInput(MaterialDialog dialog, CharSequence input) {
                String saveFileName = input.toString();
                // Nothing is downloaded when the entered name is empty.
                if (!TextUtils.isEmpty(saveFileName)) {
                    final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Notification channels exist only from Android O onward, and the channel id
                    // ltapp must match the one given to the builder below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        notificationManager.createNotificationChannel(new NotificationChannel("ltapp", context.getString(R.string.down_file), NotificationManager.IMPORTANCE_LOW));
                    }
                    // Marking the notification as ongoing keeps it from being swiped away until
                    // the download ends.
                    final NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "ltapp").setContentText(context.getString(R.string.down_file)).setSmallIcon(R.mipmap.ic_launcher).setOngoing(true);
                    final String saveFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separatorChar + saveFileName;
                    Builders.Any.B request = Ion.with(context).load(url);
                    if (!TextUtils.isEmpty(userAgent)) {
                        request.setHeader("User-Agent", userAgent);
                    }
                    // The web view's cookies for this URL are sent so that downloads behind a
                    // login use the same session.
                    String cookie = CookieManager.getInstance().getCookie(url);
                    if (!TextUtils.isEmpty(cookie)) {
                        request.setHeader("Cookie", cookie);
                    }
                    // The millisecond clock modulo 100,000,000 stays inside int range, so
                    // downloads started in different milliseconds get their own notification, and
                    // every update for this download reuses the same id.
                    final int notId = (int) (System.currentTimeMillis() % 100000000);
                    request.progressHandler(new ProgressCallback() {
                        // This holds the last whole percent posted and is used to skip updates
                        // that would not change the bar.
                        private int lastProgress = 0;

                        @Override
                        public void onProgress(long soFar, long total) {
                            // With a known total, a notification is posted only when the whole
                            // percent rises; for example, 512 of 2048 bytes gives 25, and later
                            // callbacks still at 25 return early. With an unknown total, every
                            // callback posts.
                            if (total > 0) {
                                int progress = (int) ((soFar * 1.0 / total) * 100);
                                if (progress <= lastProgress) {
                                    return;
                                }
                                lastProgress = progress;
                            }
                            if (notification != null && notificationManager != null) {
                                notification.setProgress((int) total, (int) soFar, false);
                                notificationManager.notify(notId, notification.build());
                            }
                        }
                    }).write(new File(saveFilePath)).setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception ex, final File result) {
                            // On success the notification opens the saved file when tapped, clears
                            // itself on tap, drops the progress bar and can be dismissed.
                            if (ex == null) {
                                Intent intent = DialogHelper.fileIntent(new File(saveFilePath));
                                notification.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0));
                                notification.setAutoCancel(true);
                                notification.setProgress(0, 0, false).setContentTitle(saveFileName).setContentText(context.getString(R.string.down_done)).setOngoing(false);
                                notificationManager.notify(notId, notification.build());
                            } else if (notification != null && notificationManager != null) {
                                // The failure text carries the exception message through the
                                // down_fail format.
                                notification.setProgress(0, 0, false).setContentText(context.getString(R.string.down_fail, ex.getMessage())).setOngoing(false);
                                notificationManager.notify(notId, notification.build());
                            }
                        }
                    });
                }
            }
        }).positiveText(R.string.ok).negativeText(R.string.cancel);
        if (contentLength > 0) {
            // Bytes are converted to mebibytes and floored at 0.01 so tiny files do not show as
            // zero; for example, 5,242,880 bytes gives 5.0 and 1,000 bytes gives 0.01.
            float sizeM = (contentLength / (1024 * 1024f));
            if (sizeM < 0.01) {
                sizeM = 0.01f;
            }
            builder.content(R.string.down_filesize, sizeM);
        }
        final MaterialDialog dialog = builder.show();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Only the part before the last dot is selected, so typing replaces the name but
                // keeps the extension; for example, report.pdf selects report, and a name with no
                // dot is fully selected.
                if (!TextUtils.isEmpty(fileName)) {
                    EditText editText = dialog.getInputEditText();
                    if (editText != null) {
                        int dot = fileName.lastIndexOf(".");
                        if (dot < 0) {
                            editText.selectAll();
                        } else {
                            editText.setSelection(0, dot);
                        }
                    }
                }
            }
        });
    }
}
