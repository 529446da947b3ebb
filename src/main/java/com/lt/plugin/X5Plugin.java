package com.lt.plugin;

/**
 * TBS X5 内核
 */

public interface X5Plugin {

    void attachActivity(PluginActivity activity);

}
