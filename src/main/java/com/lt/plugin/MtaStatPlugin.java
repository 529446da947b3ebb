/*
 * Declares a statistics plug-in that is initialised with a key and then told when activities
 * resume and pause.
 */
package com.lt.plugin;

import android.app.Activity;
import android.content.Context;

/**
 * 统计
 */

public interface MtaStatPlugin {
    void init(Context context, String key);

    void onResume(Activity activity);

    void onPause(Activity activity);
}
