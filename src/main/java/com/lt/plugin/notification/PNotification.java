/*
 * Implements NotificationPlugin without badge support. Authorization is reduced to checking
 * whether the app's notifications are enabled, and results go back through
 * PluginLoader.reportResult.
 */
package com.lt.plugin.notification;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

import com.lt.plugin.NotificationPlugin;
import com.lt.plugin.PluginActivity;
import com.lt.plugin.PluginLoader;
import com.lt.plugin.ResultCallback;

import org.json.JSONObject;

public class PNotification implements NotificationPlugin {

    /**
     * 不支持获取角标数, 固定返回 0
     */
    public void getBadge(JSONObject options, PluginActivity cxt, ResultCallback callback) {
        // Reports the string "0" whatever the options, so callers always see a badge count of
        // zero.
        PluginLoader.reportResult("0", callback);
    }

    /**
     * The callback is not invoked here, so no result is reported for this call.
     */
    public void setBadge(JSONObject options, PluginActivity cxt, ResultCallback callback) {
        // 无法设置
    }

    public void requestAuth(JSONObject options, PluginActivity cxt, ResultCallback callback) {
        // Does not prompt the user; it reports the current enabled state as a boolean.
        PluginLoader.reportResult(areNotificationsEnabled(cxt), callback);
    }

    /**
     * 通知权限
     */
    public boolean areNotificationsEnabled(Context cxt) {
        return NotificationManagerCompat.from(cxt).areNotificationsEnabled();
    }
}
