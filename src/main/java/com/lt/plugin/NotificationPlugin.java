package com.lt.plugin;

/**
 * 通知, JS 方法通过反射调用
 */

public interface NotificationPlugin {
}
