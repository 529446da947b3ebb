/*
 * Static helpers shared by the app: an MD5 hex digest, QR decoding from a gallery image or a
 * bitmap, scheme matching against a comma-separated list, building a file-picker intent and
 * classifying MIME types. pickImage registers a result listener on the activity before launching
 * the picker, then decodes the returned image into a bitmap. It hands that bitmap to decodeQr,
 * which works on its own thread, and pickImage posts the decoded text back to the UI thread.
 */
package com.lt.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.lt.plugin.PluginActivity;
import com.lt.plugin.ResultCallback2;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.EnumMap;
import java.util.Map;

/**
 * 通用工具
 */
public final class AppUtil {

    public static String md5(String text) {
        try {
            // Returns null on any failure, such as a null text throwing inside the try; otherwise
            // the output is 32 lowercase hex characters, two per digest byte.
            byte[] bytes = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // The mask yields an int from 0 to 255, so each byte prints as two digits, e.g. -1
                // becomes ff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 从相册选择图片并识别二维码, 结果在主线程返回, 未识别为 null
     */
    public static void pickImage(final PluginActivity activity, final ResultCallback2<String> callback) {
        // The listener below filters on this code, so results for other requests started by the
        // same activity are ignored.
        final int requestCode = 5178;
        activity.setResultListener(new PluginActivity.ActivityResultListener() {
            @Override
            public void onActivityResult2(int code, int resultCode, Intent data) {
                // A cancelled pick or an empty result returns without invoking the callback at
                // all, so the caller gets no null in that case.
                if (code != requestCode || resultCode != PluginActivity.RESULT_OK || data == null || data.getData() == null) {
                    return;
                }
                Bitmap bitmap = null;
                try {
                    InputStream is = activity.getContentResolver().openInputStream(data.getData());
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // An unreadable or undecodable image is reported as null directly from the
                // listener, without going through decodeQr.
                if (bitmap == null) {
                    callback.onResult(null);
                    return;
                }
                decodeQr(bitmap, new ResultCallback2<String>() {
                    @Override
                    public void onResult(final String result) {
                        // decodeQr answers on its worker thread, so the result is posted back to
                        // the UI thread here.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(result);
                            }
                        });
                    }
                });
            }
        });
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 在后台线程识别图片中的二维码, 未识别为 null
     */
    public static void decodeQr(final Bitmap bitmap, final ResultCallback2<String> callback) {
        // A new thread is started per call, and the callback runs on that thread rather than the
        // caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String text = null;
                try {
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    // Pixels are copied row by row with a stride equal to width, giving
                    // width*height ints, so a large photo allocates a large array.
                    int[] pixels = new int[width * height];
                    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                    Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
                    hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
                    text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints).getText();
                } catch (Exception e) {
                    //no code found
                }
                // Called exactly once: with the decoded text, or with null when no code is found
                // or any step above throws.
                callback.onResult(text);
            }
        }).start();
    }

    /**
     * scheme 是否在忽略列表中(以逗号分隔)
     */
    public static boolean matchesScheme(String igs, String scheme) {
        if (TextUtils.isEmpty(igs) || TextUtils.isEmpty(scheme)) {
            return false;
        }
        // Entries are trimmed and compared case-insensitively, so "weixin, Alipay" matches
        // "alipay". An empty entry never matches because scheme was already checked to be
        // non-empty.
        for (String item : igs.split(",")) {
            if (scheme.equalsIgnoreCase(item.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 选择文件的 Intent, 类型取第一个接受的类型
     */
    public static Intent createFileIntent(Intent intent, String[] acceptTypes) {
        // The passed intent is copied, not modified, and a missing action defaults to GET_CONTENT.
        Intent result = intent == null ? new Intent(Intent.ACTION_GET_CONTENT) : new Intent(intent);
        if (result.getAction() == null) {
            result.setAction(Intent.ACTION_GET_CONTENT);
        }
        result.addCategory(Intent.CATEGORY_OPENABLE);
        String type = null;
        if (acceptTypes != null && acceptTypes.length > 0 && !TextUtils.isEmpty(acceptTypes[0])) {
            type = acceptTypes[0].split(",")[0].trim();
            if (type.startsWith(".")) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type.substring(1));
            }
        }
        result.setType(TextUtils.isEmpty(type) ? "*/*" : type);
        return result;
    }

    /**
     * 1 图片, 2 音频, 3 视频, 0 其他
     */
    public static int getMediaType(String mimeType) {
        // Only the top-level type prefix is checked: "image/png" gives 1, while "application/ogg"
        // gives 0.
        if (mimeType == null) {
            return 0;
        }
        if (mimeType.startsWith("image/")) {
            return 1;
        }
        if (mimeType.startsWith("audio/")) {
            return 2;
        }
        if (mimeType.startsWith("video/")) {
            return 3;
        }
        return 0;
    }
}
