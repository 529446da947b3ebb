package com.lt.plugin;

/**
 * 电商
 */

public interface AlibcPlugin extends PluginRouter {
}
