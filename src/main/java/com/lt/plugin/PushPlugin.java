/*
 * Declares a push plug-in that registers and unregisters against a Context.
 */
package com.lt.plugin;

import android.content.Context;

/**
 * 推送
 */

public interface PushPlugin {
    void register(Context context);

    void unregister(Context context);
}
