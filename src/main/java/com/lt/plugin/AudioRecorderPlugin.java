/*
 * Declares a plug-in call that records audio to a given output path.
 */
package com.lt.plugin;

import android.app.Activity;

/**
 * 录音
 */

public interface AudioRecorderPlugin {
    void start(Activity activity, String outputPath, int requestCode);
}
