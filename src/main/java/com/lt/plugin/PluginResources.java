/*
 * Holds integer string-resource IDs under fixed names, so plugin code can pass them to Android
 * calls such as getString. PluginActivity uses plugin_request_perm_setting, plugin_go_setting and
 * plugin_cancel for its settings dialog after a permission is permanently denied.
 */
package com.lt.plugin;

/**
 * 拓展引入资源对象
 */
public final class PluginResources {
    /**
     * Each value must be an ID that the running app's resource table maps to a string. A number
     * that maps to something else yields the wrong text, and one with no entry makes getString
     * throw Resources.NotFoundException.
     */
    public static final class StringRes {

        /**
         * These fields are initialized with literals, which makes them compile-time constants that
         * the compiler copies into any class reading them. Changing a value here has no effect on
         * those classes until they are recompiled.
         */
        public static final int abc_action_bar_home_description = 2131689476;
        public static final int abc_action_bar_up_description = 2131689477;
        public static final int abc_action_menu_overflow_description = 2131689478;
        public static final int abc_action_mode_done = 2131689479;
        public static final int abc_activity_chooser_view_see_all = 2131689480;
        public static final int abc_activitychooserview_choose_application = 2131689481;
        public static final int abc_capital_off = 2131689482;
        public static final int abc_capital_on = 2131689483;
        public static final int abc_font_family_body_1_material = 2131689484;
        public static final int abc_font_family_body_2_material = 2131689485;
        public static final int abc_font_family_button_material = 2131689486;
        public static final int abc_font_family_caption_material = 2131689487;
        public static final int abc_font_family_display_1_material = 2131689488;
        public static final int abc_font_family_display_2_material = 2131689489;
        public static final int abc_font_family_display_3_material = 2131689490;
        public static final int abc_font_family_display_4_material = 2131689491;
        public static final int abc_font_family_headline_material = 2131689492;
        public static final int abc_font_family_menu_material = 2131689493;
        public static final int abc_font_family_subhead_material = 2131689494;
        public static final int abc_font_family_title_material = 2131689495;
        public static final int abc_search_hint = 2131689496;
        public static final int abc_searchview_description_clear = 2131689497;
        public static final int abc_searchview_description_query = 2131689498;
        public static final int abc_searchview_description_search = 2131689499;
        public static final int abc_searchview_description_submit = 2131689500;
        public static final int abc_searchview_description_voice = 2131689501;
        public static final int abc_shareactionprovider_share_with = 2131689502;
        public static final int abc_shareactionprovider_share_with_application = 2131689503;
        public static final int abc_toolbar_collapse_description = 2131689504;
        public static final int app_name = 2131689514;
        public static final int search_menu_title = 2131689614;
        public static final int status_bar_notification_info_overflow = 2131689631;

        // 框架资源
        public static final int plugin_cancel;
        public static final int plugin_go_setting;

        public static final int plugin_m_n;
        public static final int plugin_not_packaged;
        public static final int plugin_request_perm_setting;

        static {
            // The plugin_* fields are blank finals assigned here, so they are not compile-time
            // constants. Readers load the current value from this class at run time, which first
            // runs this static block.
            plugin_cancel = 2131689589;
            plugin_go_setting = 2131689590;
            plugin_m_n = 2131689591;
            plugin_not_packaged = 2131689592;
            plugin_request_perm_setting = 2131689597;
        }
    }
}
