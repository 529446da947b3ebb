/*
 * Per-page settings for the nav bar, injected style and script, plus three regex lists that choose
 * how links open. A default config can be copied, given PageRule overrides with applyRule, and
 * then prepared. The is*Url checks return false until prepare has compiled the patterns.
 */
package com.lt.app.config;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 页面配置: 导航栏按钮, 注入的样式和脚本, 链接的打开方式
 */
public class PageConfig {
    public ActionConfig left;
    public ActionConfig right;
    public boolean share;
    public boolean showTitle = true;
    public List<ActionConfig> actions;
    public String style;
    public String script;

    /**
     * 在浏览器打开 / 在新页面打开 / 在当前页面打开的链接, 正则表达式
     */
    public List<String> browser;
    public List<String> blank;
    public List<String> internal;

    /**
     * These compiled forms are transient, so they are never deserialized and are rebuilt only by
     * prepare.
     */
    private transient List<Pattern> browserPatterns;
    private transient List<Pattern> blankPatterns;
    private transient List<Pattern> internalPatterns;

    public boolean isBrowserUrl(String url) {
        return matchesAny(browserPatterns, url);
    }

    public boolean isBlankUrl(String url) {
        return matchesAny(blankPatterns, url);
    }

    public boolean isInternalUrl(String url) {
        return matchesAny(internalPatterns, url);
    }

    /**
     * Shallow copy: lists and ActionConfig objects are shared, and compiled patterns are not
     * copied, so the copy needs its own prepare call.
     */
    public PageConfig copy() {
        PageConfig config = new PageConfig();
        config.left = left;
        config.right = right;
        config.share = share;
        config.showTitle = showTitle;
        config.actions = actions;
        config.style = style;
        config.script = script;
        config.browser = browser;
        config.blank = blank;
        config.internal = internal;
        return config;
    }

    /**
     * Only non-null rule fields override, and the Boolean wrappers let a rule set share or
     * showTitle to false. The link lists are never changed by a rule.
     */
    public void applyRule(PageRule rule) {
        if (rule.left != null) left = rule.left;
        if (rule.right != null) right = rule.right;
        if (rule.share != null) share = rule.share;
        if (rule.showTitle != null) showTitle = rule.showTitle;
        if (rule.actions != null) actions = rule.actions;
        if (rule.style != null) style = rule.style;
        if (rule.script != null) script = rule.script;
    }

    /**
     * 编译链接规则
     */
    public void prepare() {
        browserPatterns = compile(browser);
        blankPatterns = compile(blank);
        internalPatterns = compile(internal);
    }

    private static List<Pattern> compile(List<String> items) {
        List<Pattern> patterns = new ArrayList<>();
        if (items != null) {
            for (String item : items) {
                try {
                    // Invalid regexes are dropped, so a bad entry matches nothing.
                    patterns.add(Pattern.compile(item));
                } catch (Exception e) {
                    //ignore
                }
            }
        }
        return patterns;
    }

    private static boolean matchesAny(List<Pattern> patterns, String url) {
        if (patterns == null || url == null) {
            return false;
        }
        for (Pattern pattern : patterns) {
            // find is used, not matches: a pattern like pay\.com matches anywhere in the URL
            // unless it is anchored.
            if (pattern.matcher(url).find()) {
                return true;
            }
        }
        return false;
    }
}
