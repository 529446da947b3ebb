/*
 * Configuration deserialized from the gateway response, with helpers that test bits in its
 * feature, option and flag masks and check a host against the hosts list. isValid depends on __t,
 * a transient field that deserialization leaves at 0, so it holds only after code sets __t above
 * zero.
 */
package com.lt.app.config;

import android.text.TextUtils;

import java.util.List;

/**
 * 应用配置, 由网关下发
 */
public class AppConfig {

    /**
     * 本次运行从网关获取的时间, 缓存的配置为 0
     */
    public transient long __t;

    public boolean isOk;
    public String msg;

    /**
     * 授权的功能位, 由 App.isFeatureEnabled 读取
     */
    public long x;

    public long features;
    public long options;
    public long flags;

    public long ltid;
    public String title;
    public String url;

    public String tb;
    public String tab;
    public int tabh;

    public String ua;
    public String uaExt;

    public int gifWidth;
    public String gifUrl;

    /**
     * 加载样式: 1 进度条, 2-12 加载动画
     */
    public int ls;
    public List<String> jss;

    public String cft;
    public String cbg;
    public String csb;
    public String navLogo;

    /**
     * 忽略的 scheme, 以逗号分隔
     */
    public String igs;

    /**
     * 交给电商扩展打开的主机
     */
    public List<String> hosts;

    public PageConfig page;
    public List<PageRule> pages;

    /**
     * 启动页秒数
     */
    public int sd;

    public Ver ver;
    public Guide guide;
    public Splash splash;

    public static class Ver {
        public int code;
        public String msg;
        public String apk;
    }

    public static class Guide {
        public List<String> imgs;
        public int verCode;
    }

    public static class Splash {
        public String img;
        public String img_android;
        public String url;
        public int delay;
    }

    public boolean isValid() {
        return __t > 0;
    }

    /**
     * A missing or non-positive gifWidth becomes 48.
     */
    public void normalize() {
        if (gifWidth <= 0) {
            gifWidth = 48;
        }
    }

    public boolean hasFeature(int bit) {
        return isSet(features, bit);
    }

    public boolean hasOption(int bit) {
        return isSet(options, bit);
    }

    public boolean hasFlag(int bit) {
        return isSet(flags, bit);
    }

    public boolean isHostAllowed(String host) {
        if (TextUtils.isEmpty(host) || hosts == null) {
            return false;
        }
        for (String item : hosts) {
            // A host matches an entry exactly or as a subdomain. With entry a.com, shop.a.com
            // matches but evila.com does not, because of the leading dot.
            if (host.equals(item) || host.endsWith("." + item)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSet(long bits, int bit) {
        // Java masks a long shift count to its low 6 bits, so bit 64 tests bit 0 again; meaningful
        // bits are 0 to 63.
        long mask = 1L << bit;
        return (bits & mask) == mask;
    }
}
