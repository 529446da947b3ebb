/*
 * Callbacks a page uses to show or hide the nav bar and the share and more buttons, and to toggle
 * pull-to-refresh.
 */
package com.lt.app.busi;

/**
 * 页面控制导航栏, 由 JS 调用
 */
public interface NavController {
    void setNavBarVisible(boolean visible);

    void setShareVisible(boolean visible);

    void setMoreVisible(boolean visible);

    void setPullRefreshEnabled(boolean enabled);
}
