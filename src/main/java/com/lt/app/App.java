/*
 * Application subclass that holds process-wide state, reached through static accessors, and talks
 * to a remote gateway for configuration, WeChat login and payments. onCreate must run first: it
 * stores the singleton, restores the feature bit mask from preferences and reads the manifest
 * metadata keys. fetchConfig then gets an AppConfig from the network, the cached JSON in
 * preferences, or a bundled asset, in that order. It copies the config's bit mask into configX and
 * registers or unregisters push plugins to match before it notifies callbacks. Every gateway URL
 * is built by buildUrl, and ids such as the x-app id are created lazily and persisted.
 */
package com.lt.app;

import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.lt.app.busi.CryptoUtil;
import com.lt.app.config.AppConfig;
import com.lt.app.model.PayAliResult;
import com.lt.app.model.PayWxResult;
import com.lt.app.model.ResponseWrapper;
import com.lt.plugin.MtaStatPlugin;
import com.lt.plugin.PluginLoader;
import com.lt.plugin.PushPlugin;
import com.tencent.tauth.Tencent;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class App extends Application {

    /**
     * Assigned in onCreate; every static helper dereferences it, so calling them before the
     * application is created throws NullPointerException.
     */
    private static App instance;

    private int versionCode;

    private AppConfig config = null;

    /**
     * If set, it is notified and cleared after each config load, next to the caller's callback;
     * clearConfig also drops it.
     */
    private ConfigCallback pendingCallback;

    private String appName;

    /**
     * Tracks whether each push plugin is registered, so updateComponents calls register or
     * unregister only when that state changes.
     */
    private boolean pushRegistered = false;

    private boolean gtPushRegistered = false;

    private String fullScreen;

    private String deviceId = null;

    private String xappId = null;

    private String qqAppId;

    private String jpushKey;

    private String weixinId;

    private String qqMtaKey;

    private String baiscKey;

    public static String userAgent = " LT-APP/24";

    private Tencent tencent = null;

    private String packageName;

    /**
     * Feature bit mask, restored from preference k_x at startup and replaced by config.x after
     * each load; zero means no bits are known yet.
     */
    private long configX;

    public static Future loadConfig(final ConfigCallback callback) {
        return instance.fetchConfig(callback);
    }

    public static String getResString(int resId) {
        return instance.getString(resId);
    }

    /**
     * Returns defaultValue only while the mask is zero; once any bit is set, a clear bit means
     * false. Example: bitIndex 36 gives mask 1L << 36, so the result is true only when bit 36 of
     * configX is set. Java masks a long shift distance to six bits, so index 64 would test bit 0.
     */
    public static boolean isFeatureEnabled(int bitIndex, boolean defaultValue) {
        long x = instance.configX;
        if(x != 0) {
            long bitMask = 1L << bitIndex;
            return (instance.configX & bitMask) == bitMask;
        }
        return defaultValue;
    }

    /**
     * Loads only when no config is held or the held one is no longer valid. Otherwise the
     * callbacks run synchronously and null is returned. The network path returns the Ion future
     * and notifies from its completion handler.
     */
    private Future fetchConfig(final ConfigCallback callback) {
        if (config == null || !config.isValid()) {
            String url = buildUrl("gate/android/");
            return Ion.with(this).load(url)
                    .setTimeout(15000)
                    .asByteArray().setCallback(new FutureCallback<byte[]>() {
                        @Override
                        public void onCompleted(Exception ex, byte[] content) {
                            //解析结果
                            if (ex == null && content != null && content.length > 0) {
                                try {
                                    // The response is decrypted using the package name; any
                                    // failure here is printed and swallowed, and the cached and
                                    // bundled fallbacks below are tried instead.
                                    String result = CryptoUtil.decrypt(content, packageName);
                                    AppConfig tempCfg = new Gson().fromJson(result, AppConfig.class);
                                    if (tempCfg != null) {
                                        // The load time is stamped into __t. k_x keeps the raw
                                        // mask for the next startup, and k_lt keeps the already
                                        // decrypted JSON, which is why the cache fallback parses
                                        // it without decrypting.
                                        tempCfg.__t = System.currentTimeMillis();
                                        getPrefs().edit().putLong("k_x", tempCfg.x).putString("k_lt", result).apply();
                                        config = tempCfg;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            //下载失败，试着从缓存中解析
                            if (config == null) {
                                // The fallbacks run only when config is null, so if a held config
                                // has become invalid and the download fails, that old config is
                                // kept.
                                String storageCfg = getPrefs().getString("k_lt", null);
                                if (!TextUtils.isEmpty(storageCfg))
                                    config = new Gson().fromJson(storageCfg, AppConfig.class);
                            }

                            // Last resort: the asset y.x, decrypted the same way as a network
                            // response.
                            if (config == null) {
                                //从assets加载
                                byte[] ltbytes = readAssetConfig();
                                if (ltbytes != null && ltbytes.length > 0) {
                                    String ltjson = CryptoUtil.decrypt(ltbytes, packageName);
                                    if(!TextUtils.isEmpty(ltjson)) App.this.config = new Gson().fromJson(ltjson, AppConfig.class);
                                }
                            }

                            // normalize runs on whichever source succeeded. configX then follows
                            // the loaded config, so later isFeatureEnabled calls use the fresh
                            // bits.
                            if(config != null) {
                                config.normalize();
                                //以配置的bit为准
                                configX = config.x;
                            }

                            //初始化组件
                            App.this.updateComponents();

                            // Push state is synced before the callbacks run, so listeners see
                            // registrations that match the new config; they receive null if no
                            // source produced a config.
                            if (callback != null)
                                callback.onConfigLoaded(App.this.config);

                            if (pendingCallback != null) {
                                pendingCallback.onConfigLoaded(App.this.config);
                                pendingCallback = null;
                            }
                        }
                    });
        } else {
            if (callback != null)
                callback.onConfigLoaded(config);

            if (pendingCallback != null) {
                pendingCallback.onConfigLoaded(config);
                pendingCallback = null;
            }
        }
        return null;
    }

    /**
     * Reads the whole asset with one read, sized by available(); returns null on any error, so
     * fetchConfig skips this source.
     */
    private byte[] readAssetConfig() {
        InputStream is = null;
        try {
            is = getAssets().open("y.x");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            return buffer;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) try {
                is.close();
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Each plugin is registered when the config's flag 0 and its feature bit allow it, and
     * unregistered when they stop allowing it. The bits are 36 for the first plugin and 39 for the
     * second, both defaulting to true. The first plugin also needs a JPUSH metadata key. Nothing
     * changes while config is null.
     */
    private void updateComponents() {
        if (config != null) {
            PushPlugin plugin = PluginLoader.jpushPlugin();
            //极光推送
            if (plugin != null) {
                if (config.hasFlag(0) && !TextUtils.isEmpty(jpushKey) && isFeatureEnabled(36, true)) {
                    if (!pushRegistered) {
                        plugin.register(this);
                        pushRegistered = true;
                    }
                } else {
                    if (pushRegistered) {
                        plugin.unregister(this);
                        pushRegistered = false;
                    }
                }
            }
            plugin = PluginLoader.gtPushPlugin();
            if (plugin != null) {
                if (config.hasFlag(0) && isFeatureEnabled(39, true)) {
                    if (!gtPushRegistered) {
                        plugin.register(this);
                        gtPushRegistered = true;
                    }
                } else {
                    if (gtPushRegistered) {
                        plugin.unregister(this);
                        gtPushRegistered = false;
                    }
                }
            }
        }
    }

    public static AppConfig getConfig() {
        return instance.config;
    }

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else because getPrefs and the static helpers go through instance.
        instance = this;
        //读取配置
        configX = getPrefs().getLong("k_x", 0);

        // All metadata is read inside one try. If metaData is null or a lookup throws, the later
        // fields stay null and the statistics plugin is not initialised.
        try {
            packageName = this.getPackageName();
            PackageManager pkgManager = this.getPackageManager();
            versionCode = pkgManager.getPackageInfo(packageName, 0).versionCode;
            // Example: version code 57 gives the user agent suffix " LT-APP/24/57".
            userAgent = " LT-APP/24/" + versionCode;

            ApplicationInfo appInfo = pkgManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            appName = Objects.toString(bundle.get("APP_NAME"), null);
            jpushKey = Objects.toString(bundle.get("JPUSH"), null);
            qqAppId = Objects.toString(bundle.get("QQ"), null);
            qqMtaKey = Objects.toString(bundle.get("QQ_MTA"), null);
            weixinId = Objects.toString(bundle.get("WEIXIN"), null);
            baiscKey = Objects.toString(bundle.get("BAISC"), null);
            fullScreen = Objects.toString(bundle.get("FULLSCREEN"), null);

            // Statistics start only with a QQ_MTA key and feature bit 35, which counts as true
            // while no mask is stored.
            if(!TextUtils.isEmpty(qqMtaKey) && isFeatureEnabled(35, true)) {
                MtaStatPlugin plugin = PluginLoader.mtaStatPlugin();
                if(plugin != null) plugin.init(this, qqMtaKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void registerComponentCallbacks(ComponentCallbacks callback) {
        super.registerComponentCallbacks(callback);
    }

    /**
     * Sends the login code with the config's ltid, or "0" before a config is loaded, and hands the
     * raw response string to the callback.
     */
    public final Future wxLogin(String code, FutureCallback<String> callback) {
        String url = buildUrl("gate/wxlogin/");
        return Ion.with(this).load(url).setTimeout(15000)
                .setBodyParameter("id", config != null ? String.valueOf(config.ltid) : "0")
                .setBodyParameter("code", code)
                .asString().setCallback(callback);
    }

    /**
     * Sends title, order id and amount (as BigDecimal.toString) to pay/ali/ and parses the
     * response into ResponseWrapper<PayAliResult>; wxPay does the same for pay/wx/.
     */
    public final Future aliPay(final String title, final String order, final BigDecimal price,
                          FutureCallback<ResponseWrapper<PayAliResult>> callback) {
        String url = buildUrl("pay/ali/");
        return Ion.with(this).load(url).setTimeout(15000)
                .setBodyParameter("id", config != null ? String.valueOf(config.ltid) : "0")
                .setBodyParameter("title", title)
                .setBodyParameter("orderid", order)
                .setBodyParameter("amount", price.toString()).as(new TypeToken<ResponseWrapper<PayAliResult>>(){}).setCallback(callback);
    }

    public final Future wxPay(final String title, final String order, final BigDecimal price,
                         FutureCallback<ResponseWrapper<PayWxResult>> callback) {
        String url = buildUrl("pay/wx/");
        return Ion.with(this).load(url).setTimeout(15000)
                .setBodyParameter("id", config != null ? String.valueOf(config.ltid) : "0")
                .setBodyParameter("title", title)
                .setBodyParameter("orderid", order)
                .setBodyParameter("amount", price.toString()).as(new TypeToken<ResponseWrapper<PayWxResult>>(){}).setCallback(callback);
    }

    /**
     * The base address comes from system property lt.gate when it is set, else from the encoded
     * default; then the path and three query parameters are added. Example: path "gate/android/"
     * gives base + "gate/android/?__v=24&__k=<package>&v=<versionCode>". A path that already has a
     * query, as QrActivity passes, keeps it, and these parameters are added after it.
     */
    public String buildUrl(String path) {
        String debu = "aH3R9c3Do3vL323d3hd3GUu3dXB3pbjE31O3C53jb3293v";
        byte[] bytes = Base64.decode(debu.replaceAll(String.valueOf(9), String.valueOf(0)).replaceAll(String.valueOf(3), ""), Base64.DEFAULT);
        //lt.gate 设置时替换网关地址
        String url = System.getProperty("lt.gate", new String(bytes)) + path;
        //lt参数，当前版本
        Uri.Builder builder = Uri.parse(url).buildUpon().appendQueryParameter("__v", "24")
                .appendQueryParameter("__k", packageName);
        //适用版本号
        builder.appendQueryParameter("v", String.valueOf(versionCode));
        return builder.build().toString();
    }

    /**
     * True only when feature bit 20 allows it, a config is loaded and the config's flag 4 is not
     * set.
     */
    public boolean isLoginEnabled() {
        return isFeatureEnabled(20, true) && config != null && !config.hasFlag(4);
    }

    /**
     * The x-app header is always present; Referer is added only when it is non-empty.
     */
    public Map<String, String> getHeaders(String referer) {
        Map<String, String> headers = new HashMap<>();
        headers.put("x-app", getXAppId());
        if (!TextUtils.isEmpty(referer))
            headers.put("Referer", referer);
        return headers;
    }

    public interface ConfigCallback {
        void onConfigLoaded(AppConfig config);
    }

    public boolean hasConfig() {
        return config != null;
    }

    /**
     * Makes the next loadConfig fetch again instead of answering from memory.
     */
    public void clearConfig() {
        config = null;
        pendingCallback = null;
    }

    public String getAppName() {
        return appName;
    }

    public int getVersionCode() {
        return instance.versionCode;
    }

    public String getAppPackage() {
        return packageName;
    }

    public boolean hasBaiscKey() {
        return !TextUtils.isEmpty(baiscKey);
    }

    public boolean isFullScreen() {
        return !TextUtils.isEmpty(fullScreen);
    }

    public String getWeixinId() {
        return weixinId;
    }

    public String getQqId() {
        return qqAppId;
    }

    /**
     * Cached for the life of the process: a hash from AppUtil.md5 of ANDROID_ID followed by
     * Build.SERIAL. A null ANDROID_ID is joined in as the text "null".
     */
    public String getAppDeviceId() {
        if (deviceId == null) {
            String prevId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            deviceId = AppUtil.md5(prevId + Build.SERIAL);
        }
        return deviceId;
    }

    /**
     * Generated once as a random UUID and stored under k_xapp, so it stays the same until the
     * app's data is cleared.
     */
    public String getXAppId() {
        if (xappId == null) {
            xappId = getPrefs().getString("k_xapp", null);
            if (TextUtils.isEmpty(xappId)) {
                xappId = UUID.randomUUID().toString();
                getPrefs().edit().putString("k_xapp", xappId).apply();
            }
        }
        return xappId;
    }

    /**
     * Always goes through instance, so it works from any App reference once onCreate has run; this
     * class uses the keys k_x, k_lt and k_xapp.
     */
    public SharedPreferences getPrefs() {
        return instance.getSharedPreferences("LT-APP", Context.MODE_PRIVATE);
    }

    /**
     * Created on the first call and reused after that; returns null when no QQ metadata id is set.
     */
    public Tencent getTencent() {
        if (!TextUtils.isEmpty(qqAppId)) {
            if (tencent != null)
                return tencent;

            tencent = Tencent.createInstance(qqAppId, instance);
            return tencent;
        }
        return null;
    }
}
