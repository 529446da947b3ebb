/*
 * Declares file selection: open starts it under a request code, and getSelectedPaths reads the
 * result Intent.
 */
package com.lt.plugin;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

/**
 * 选择文件
 */

public interface FileSelectorPlugin {
    /**
     * @param type 1 单选, 9 多选
     */
    void open(Activity activity, int type, int requestCode);

    List<String> getSelectedPaths(Intent data);
}
