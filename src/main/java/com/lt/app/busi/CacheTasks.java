/*
 * Clears or measures the app's cache in a background AsyncTask and reports back through a callback
 * on the UI thread. Both tasks cover the internal cache directory, and cover the external cache
 * directory only while external storage is mounted. Each method starts its task at once and
 * returns it, so the caller can cancel it or check its status.
 */
package com.lt.app.busi;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.lt.app.App;
import com.lt.plugin.FileUtils;
import com.webview.LTWebView;

public final class CacheTasks {
    public static AsyncTask clearCache(final ClearCallback cb, final LTWebView webView) {
        AsyncTask<Void, Void, Void> clear = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Context context = App.getInstance();
                FileUtils.clearDir(context.getCacheDir(),false);
                // The external cache is skipped when storage is not mounted, because its directory
                // may not be available then.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    FileUtils.clearDir(context.getExternalCacheDir(),false);
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void v) {
                // This runs on the UI thread once the files are removed, so the web view is
                // touched only from the thread that owns it.
                if (webView != null) {
                    webView.clearCache(true);
                }
                if (cb != null) {
                    cb.onCleared();
                }
            }
        };
        clear.execute();
        return clear;
    }
    public static AsyncTask calculateCache(final SizeCallback cb) {
        AsyncTask<Void, Void, Long> ct = new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... voids) {
                Context context = App.getInstance();
                // The total is the sum of both directories in the units FileUtils.size returns;
                // for example, 2,000 internal plus 500 external gives 2,500.
                long size=FileUtils.size(context.getCacheDir());
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    size+=FileUtils.size(context.getExternalCacheDir());
                }
                return size;
            }

            @Override
            protected void onPostExecute(Long size) {
                if (cb != null) {
                    cb.onSize(size);
                }
            }
        };
        ct.execute();
        return ct;
    }
    public interface SizeCallback{
        void onSize(long size);
    }
    public interface ClearCallback{
        void onCleared();
    }
}
