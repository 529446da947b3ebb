/*
 * URL rule whose non-null fields override a PageConfig through applyRule.
 */
package com.lt.app.config;

import java.util.List;
import java.util.regex.Pattern;

/**
 * 按 URL 匹配的页面配置, 非空的项覆盖默认页面配置
 */
public class PageRule {
    /**
     * 正则表达式
     */
    public String match;

    public ActionConfig left;
    public ActionConfig right;
    public Boolean share;
    public Boolean showTitle;
    public List<ActionConfig> actions;
    public String style;
    public String script;

    public boolean matches(String url) {
        if (match == null || url == null) {
            return false;
        }
        try {
            // The regex is recompiled on each call and searched with find. An invalid pattern
            // never matches.
            return Pattern.compile(match).matcher(url).find();
        } catch (Exception e) {
            return false;
        }
    }
}
