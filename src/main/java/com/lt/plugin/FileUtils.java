/*
 * Static helpers shared by the plugin code: long toasts (one shows the not-packaged message from
 * the plugin string resources), Gson conversion to and from JSON, and recursive clearing and size
 * counting of directories through java.io.File. Each method stands alone and keeps no state
 * between calls.
 */
package com.lt.plugin;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.File;

/**
 * 文件及通用工具
 */

public final class FileUtils {

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    /**
     * 扩展未打包
     */
    public static void showNotPackaged(Activity activity) {
        showToast(activity, PluginResources.StringRes.plugin_not_packaged);
    }

    public static String toJson(Object obj) {
        return new Gson().toJson(obj);
    }

    public static <T> T fromJson(String json, Class<T> cls) {
        try {
            // Any parse failure, such as malformed JSON or a type that does not match, is caught
            // and turned into null, so callers must check the result for null.
            return new Gson().fromJson(json, cls);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 清空目录
     *
     * @param deleteSelf 是否同时删除目录本身
     */
    public static boolean clearDir(File dir, boolean deleteSelf) {
        // A null or missing directory gives false and nothing is touched.
        if (dir == null || !dir.exists()) {
            return false;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Subdirectories are cleared and removed depth first, because File.delete
                    // fails on a directory that still has entries; failures on single entries are
                    // ignored.
                    clearDir(file, true);
                } else {
                    file.delete();
                }
            }
        }
        // The result only reflects deleting dir itself, so with deleteSelf false it is true even
        // when some children could not be deleted.
        return !deleteSelf || dir.delete();
    }

    /**
     * 文件或目录大小
     */
    public static long size(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        // A plain file gives its length, while a directory sums its children recursively and adds
        // nothing for itself: files of 10 and 20 bytes plus an empty subfolder give 30.
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += size(f);
            }
        }
        return size;
    }
}
