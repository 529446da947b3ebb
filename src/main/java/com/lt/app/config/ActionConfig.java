/*
 * Title, icon and URL of one button or menu item.
 */
package com.lt.app.config;

/**
 * 导航栏按钮或菜单项
 */
public class ActionConfig {
    public String title;
    public String icon;
    public String url;
}
