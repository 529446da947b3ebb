/*
 * Base activity that switches to the full-screen theme when the app is in full-screen mode, and
 * answers plugin permission checks from the app's feature settings.
 */
package com.lt.app;

import android.os.Bundle;

import com.lt.plugin.PluginActivity;
import com.sishenys.R;

public class BaseActivity extends PluginActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(App.getInstance().isFullScreen()) {
            setTheme(R.style.AppTheme_FullScreen);
        }
    }

    @Override
    public boolean handlePermission(int feature, boolean defaultValue) {
        // Passes the feature id and defaultValue through unchanged to App's static feature lookup.
        return App.isFeatureEnabled(feature, defaultValue);
    }
}
