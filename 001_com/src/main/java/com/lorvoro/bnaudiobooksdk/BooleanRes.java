/*
 * Groups int fields named after boolean settings as static final members of an abstract class; the
 * fields are ints, not booleans, and should be treated as opaque identifiers. Most are
 * compile-time constants inlined into callers. Seven are blank finals assigned in the static
 * initializer, so code reading those seven gets them at run time and triggers initialization of
 * this class. Values increase in declaration order, including the ones set in the static block, so
 * each name maps to a distinct number.
 */
package com.lorvoro.bnaudiobooksdk;

public abstract class BooleanRes {
    public static final int abc_action_bar_embed_tabs= 2131034112;
    public static final int abc_config_actionMenuItemAllCaps= 2131034113;
    public static final int chapter_item_show_download_progress;
    public static final int config_materialPreferenceIconSpaceReserved= 2131034116;
    public static final int download_in_parts_set_progress_tint_color;
    public static final int download_in_parts_show_expand_button_animation;
    public static final int download_in_parts_show_top_divider;
    public static final int enable_system_alarm_service_default= 2131034121;
    public static final int enable_system_foreground_service_default= 2131034122;
    public static final int enable_system_job_service_default= 2131034123;
    /**
     * isLandscape, isTablet, is_tablet and is_epd_tablet are four separate fields with four
     * different values. Changing or reading one says nothing about the others.
     */
    public static final int isLandscape;
    public static final int isTablet= 2131034127;
    public static final int is_epd_tablet= 2131034128;
    public static final int is_tablet= 2131034129;
    public static final int ll_collect_adid= 2131034132;
    public static final int ll_fcm_direct_boot_aware= 2131034133;
    public static final int ll_fcm_push_services_auto_integrate= 2131034134;
    public static final int ll_fcm_push_services_enabled= 2131034135;
    public static final int ll_gdpr_server_integration= 2131034136;
    public static final int ll_ignore_standard_event_clv= 2131034137;
    public static final int ll_live_logging_enabled= 2131034138;
    public static final int ll_places_enabled= 2131034139;
    public static final int ll_push_tracking_activity_enabled= 2131034140;
    public static final int ll_referral_receiver_enabled= 2131034141;
    public static final int ll_use_https= 2131034142;
    public static final int mtrl_btn_textappearance_all_caps= 2131034144;
    public static final int settings_dual_panel= 2131034152;
    public static final int show_audiobook_content_and_bookmark_popover;
    public static final int show_full_screen_contents_popup;
    public static final int show_label_text_on_grid= 2131034156;
    public static final int show_label_text_on_hlist= 2131034157;
    public static final int show_quote_wallpapers= 2131034158;
    public static final int show_reading_progress_on_grid= 2131034159;
    public static final int support_epub3= 2131034160;
    public static final int support_portrait_only= 2131034161;
    public static final int use_max_screen_width_as_hlist_base_width= 2131034164;
    public static final int workmanager_test_configuration= 2131034165;

    static {
        chapter_item_show_download_progress= 2131034115;
        download_in_parts_set_progress_tint_color= 2131034117;
        download_in_parts_show_expand_button_animation= 2131034118;
        download_in_parts_show_top_divider= 2131034119;
        isLandscape= 2131034126;
        show_audiobook_content_and_bookmark_popover= 2131034153;
        show_full_screen_contents_popup= 2131034154;
    }
}
