/*
 * Creates optional plugin implementations by class name through reflection, and routes script
 * calls of the form "prefix.method" to them. Each getter builds its plugin with instantiate, which
 * yields null when the class cannot be loaded or constructed. Several getters keep the first
 * result in a static field, so later calls return that same instance. invokeJsMethod picks a
 * plugin by prefix, looks up a public method with the (JSONObject, PluginActivity, ResultCallback)
 * signature and runs it on the activity's UI thread. The reportResult overloads deliver outcomes
 * to an optional callback.
 */
package com.lt.plugin;

import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * 管理扩展类
 */

public class PluginLoader {

    /**
     * Each loaded flag records that a lookup was already tried, so a plugin whose class is absent
     * stays null and is not looked up again.
     */
    private static AlibcPlugin alibcPlugin = null;
    private static boolean alibcLoaded = false;

    /**
     * Cached only once it is non-null, so while the picker class is absent every pickerPlugin call
     * repeats the reflective lookup.
     */
    private static FileSelectorPlugin pickerPlugin = null;

    private static MtaStatPlugin mtaStatPlugin = null;
    private static boolean mtaStatLoaded = false;

    private static PushPlugin jpushPlugin = null;
    private static boolean jpushLoaded = false;

    private static PushPlugin gtPushPlugin = null;
    private static boolean gtPushLoaded = false;

    /**
     * Returns a new instance, or null, on every call, because nothing is cached for this plugin.
     */
    public static X5Plugin x5Plugin() {
        return instantiate("com.lt.plugin.x5.PX5");
    }

    public static ShareImagesPlugin shareImagesPlugin() {
        return instantiate("com.lt.plugin.shareimages.PShareImages");
    }

    public static AudioRecorderPlugin audioRecorderPlugin() {
        return instantiate("com.lt.plugin.audiorecorder.AudioRecorder");
    }

    public static FileSelectorPlugin pickerPlugin() {
        if (pickerPlugin != null) {
            return pickerPlugin;
        }
        pickerPlugin = instantiate("com.lt.plugin.picker.PPicker");
        return pickerPlugin;
    }

    /**
     * Synchronized, so the flag test and the assignment happen together and concurrent first calls
     * create a single push instance.
     */
    public synchronized static PushPlugin jpushPlugin() {
        if (!jpushLoaded) {
            jpushPlugin = instantiate("com.lt.plugin.jpush.PPush");
            jpushLoaded = true;
        }
        return jpushPlugin;
    }

    public synchronized static PushPlugin gtPushPlugin() {
        if (!gtPushLoaded) {
            gtPushPlugin = instantiate("com.lt.plugin.gtpush.GtPush");
            gtPushLoaded = true;
        }
        return gtPushPlugin;
    }

    public static NotificationPlugin notificationPlugin() {
        return instantiate("com.lt.plugin.notification.PNotification");
    }

    public static PhotoViewPlugin photoViewPlugin() {
        return instantiate("com.lt.plugin.photoview.PPhotoView");
    }

    public static AlibcPlugin alibcPlugin() {
        if (!alibcLoaded) {
            alibcPlugin = instantiate("com.lt.plugin.alibc.PAlibc");
            alibcLoaded = true;
        }
        return alibcPlugin;
    }

    public static AlipayPlugin alipayPlugin() {
        return instantiate("com.lt.plugin.alipay.PAlipay");
    }

    public synchronized static MtaStatPlugin mtaStatPlugin() {
        if (!mtaStatLoaded) {
            mtaStatPlugin = instantiate("com.lt.plugin.mtastat.PMtaStat");
            mtaStatLoaded = true;
        }
        return mtaStatPlugin;
    }

    /**
     * Needs a public no-argument constructor. A missing class or a failed constructor is caught,
     * logged under the "LTApp-Plug" tag and turned into null. The cast to T is unchecked, so a
     * type mismatch only surfaces where the caller uses the result.
     */
    private static <T> T instantiate(String clsName) {
        T obj = null;
        try {
            Class<?> cls = Class.forName(clsName);
            obj = (T) cls.newInstance();
        } catch (Exception e) {
            Log.d("LTApp-Plug", "no plug " + clsName);
        }
        return obj;
    }

    /**
     * 报告执行结果
     */
    public static void reportResult(int code, String msg, ResultCallback callback) {
        // With a null callback every overload does nothing.
        if (callback != null) {
            callback.onResult(code, msg);
        }
    }

    /**
     * 报告执行结果
     */
    public static void reportResult(String code, ResultCallback callback) {
        // Always reports code 0, the success code, with the given text as the message.
        reportResult(0, code, callback);
    }

    /**
     * 报告执行结果
     */
    public static void reportResult(boolean success, ResultCallback callback) {
        // Code is 0 for both outcomes, so the result is carried only by the message "true" or
        // "false".
        reportResult(0, success ? "true" : "false", callback);
    }

    /**
     * 调用扩展的JS方法
     */
    public static void invokeJsMethod(String method, final JSONObject params, final PluginActivity activity, final ResultCallback callback, FlagChecker<Integer, Boolean> client) {
        // Null or empty names are ignored without any feedback.
        if (TextUtils.isEmpty(method)) {
            return;
        }
        // For "j.init" the split gives ["j", "init"]. Names with no dot or with more than one dot,
        // such as "init" or "a.b.c", fail the length test and nothing happens.
        String[] parts = method.split("\\.");
        if (parts.length == 2) {
            Object plugin = null;
            if ("j".equals(parts[0])) {
                // 极光推送
                plugin = PluginLoader.jpushPlugin();
            } else if ("g".equals(parts[0])) {
                // 个推
                plugin = PluginLoader.gtPushPlugin();
            } else if ("b".equals(parts[0])) {
                // 电商
                if (client != null && client.check(40)) {
                    // Loaded only when client is present and check(40) returns true; otherwise a
                    // toast is shown and the call ends before any lookup.
                    plugin = PluginLoader.alibcPlugin();
                } else {
                    FileUtils.showToast(activity, PluginResources.StringRes.plugin_m_n);
                    return;
                }
            } else if ("n".equals(parts[0])) {
                // 通知
                plugin = PluginLoader.notificationPlugin();
            } else if ("x5".equals(parts[0])) {
                plugin = PluginLoader.x5Plugin();
            }
            // Null here covers both an unknown prefix and a missing plugin class, and both cases
            // show the not-packaged notice.
            if (plugin == null) {
                FileUtils.showNotPackaged(activity);
            } else {
                String methodName = parts[1];
                Method jsMethod = null;
                try {
                    // getMethod finds only public methods, inherited ones included, with exactly
                    // these three parameter types. A missing method throws, is printed, and leaves
                    // jsMethod null.
                    jsMethod = plugin.getClass().getMethod(methodName, JSONObject.class, PluginActivity.class, ResultCallback.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (jsMethod == null) {
                    FileUtils.showToast(activity, methodName + " function not supported");
                } else {
                    // Copied into final locals because the anonymous Runnable can only capture
                    // final variables.
                    final Object finalPlugin = plugin;
                    final Method finalMethod = jsMethod;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // Runs on the UI thread, so the plugin method may touch views. Any
                                // exception, including one thrown inside the plugin method and
                                // wrapped by invoke, reaches the callback as code 99.
                                finalMethod.invoke(finalPlugin, params, activity, callback);
                            } catch (Exception e) {
                                reportResult(99, "Invoke js method failed", callback);
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    }
}
