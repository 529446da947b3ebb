package com.lt.app;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import gate.GateServer;

/**
 * Shared by the tests: the gate stand-in, a closed gate, a config written where an earlier gate answer leaves it,
 * and waiting on the main looper while network threads work.
 */
public final class TestSupport {
    /**
     * Started once and reused by every later call.
     */
    private static GateServer gate;

    /** Points the app at the gate stand-in on 127.0.0.1 and returns its base URL. */
    public static String useGate() throws Exception {
        if (gate == null) {
            gate = GateServer.start(0);
        }
        String base = "http://127.0.0.1:" + gate.port() + "/";
        // Set before the app is started; the next config load is expected to use this base.
        System.setProperty("lt.gate", base);
        return base;
    }

    /** Points the app at a closed 127.0.0.1 port and seeds the cached config (pref LT-APP/k_lt). */
    public static void behindLicence(String configJson) throws Exception {
        int port;
        // The port is bound and then closed at once, so nothing listens there and gate requests
        // fail to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("lt.gate", "http://127.0.0.1:" + port + "/");
        // commit() writes synchronously, so the config is stored before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("LT-APP", Context.MODE_PRIVATE)
                .edit().putString("k_lt", configJson).commit();
    }

    /** As on a device, Download lies in the shared storage (FileProvider's external-path); FileProvider caches roots. */
    public static void sharedDownloads() throws Exception {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // FileProvider keeps its roots in a private static cache; clearing it makes them be
        // rebuilt from the new external directory.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Runs the main looper (advancing its clock) until the condition holds or 20 s pass. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // This is a 20 s wall-clock deadline. Each round advances the looper clock 50 ms, then
        // sleeps 20 ms for network threads. A timeout returns false, leaving the failure to the
        // caller's assert.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
