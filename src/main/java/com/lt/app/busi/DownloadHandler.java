package com.lt.app.busi;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.a.aa;
import android.text.InputType;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.EditText;

import com.afollestad.materialdialogs.f;
import com.e.b.k;
import com.e.b.w;
import com.lt.app.DialogHelper;
import com.sishenys.R;

import java.io.File;

public class DownloadHandler implements com.d.a_2 {
    private final Context context;

    public DownloadHandler(Context context) {
        this.context = context;
    }

    @Override
    public void ʻ(String url, String userAgent, String contentDistribution, String mimetype, long contentLength) {
        String fileName = URLUtil.guessFileName(url, contentDistribution, mimetype);
        f.a_2 builder = new f.a_2(context).ʻ(R.string.down_saveas).ʿ(InputType.TYPE_CLASS_TEXT).ʻ("", fileName, false, new f.d() {
            @Override
            public void ʻ(f dialog, CharSequence input) {
                String saveFileName = input.toString();
                if (!TextUtils.isEmpty(saveFileName)) {
                    final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    final aa.b_2 notification = new aa.b_2(context, "ltapp").ʼ(context.getString(R.string.down_file)).ʻ(R.mipmap.ic_launcher).ʻ(true);
                    final String saveFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separatorChar + saveFileName;
                    com.e.b.b.c_2.a_2.a_3 request = (com.e.b.b.c_2.a_2.a_3) k.ʻ(context).ʼ(url);
                    if (!TextUtils.isEmpty(userAgent)) {
                        request.ʿ("UserAgent", userAgent);
                    }
                    String cookie = CookieManager.getInstance().getCookie(url);
                    if (!TextUtils.isEmpty(cookie)) {
                        request.ʿ("Cookie", cookie);
                    }
                    final int notId = (int) (System.currentTimeMillis() % 100000000);
                    ((com.e.b.b.c_2.a_2.a_3) request.ʼ(new w() {
                        private int lastProgress = 0;

                        @Override
                        public void ʻ(long soFar, long total) {
                            if (total > 0) {
                                int progress = (int) ((soFar * 1.0 / total) * 100);
                                if (progress <= lastProgress) {
                                    return;
                                }
                                lastProgress = progress;
                            }
                            if (notification != null && notificationManager != null) {
                                notification.ʻ((int) total, (int) soFar, false);
                                notificationManager.notify(notId, notification.ʻ());
                            }
                        }
                    })).ʼ(new File(saveFilePath)).ʻ(new com.e.a.b.f<File>() {
                        @Override
                        public void ʻ(Exception ex, final File result) {
                            if (ex == null) {
                                Intent intent = DialogHelper.fileIntent(new File(saveFilePath));
                                notification.ʻ(PendingIntent.getActivity(context, 0, intent, 0));
                                notification.ʼ(true);
                                notification.ʻ(0, 0, false).ʻ(saveFileName).ʼ(context.getString(R.string.down_done)).ʻ(false);
                                notificationManager.notify(notId, notification.ʻ());
                            } else if (notification != null && notificationManager != null) {
                                notification.ʼ(context.getString(R.string.down_fail, ex.getMessage()));
                                notificationManager.notify(notId, notification.ʻ());
                            }
                        }
                    });
                }
            }
        }).ʽ(R.string.ok).ʾ(R.string.cancel);
        if (contentLength > 0) {
            float sizeM = (contentLength / (1024 * 1024f));
            if (sizeM < 0.01) {
                sizeM = 0.01f;
            }
            builder.ʻ(R.string.down_filesize, sizeM);
        }
        final f dialog = builder.ʽ();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                if (!TextUtils.isEmpty(fileName)) {
                    EditText editText = dialog.ˈ();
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
