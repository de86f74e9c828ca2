/*
 * Maps names to fixed int values with no logic; callers read the static fields. Values run from
 * 2131361792 to 2131361977, rising in the listed order, a range that does not overlap those of
 * AnimationIds, ArrayIds, MenuIds or RawIds. Three fields are blank finals set in the static
 * initializer, so only they are read at run time; the rest are constant variables copied into
 * calling code when it is compiled.
 */
package app.reader.settings;

/**
 * Abstract with no abstract methods, so it cannot be instantiated directly; every member is a
 * static field.
 */
public abstract class DimenIds
{
	/**
	 * Consecutive where the list is dense, as with abc_config_activityDefaultDur 2131361792 and
	 * abc_config_activityShortDur 2131361793, but numbers are skipped elsewhere:
	 * app_bar_elevation_anim_duration jumps to 2131361798, so 2131361794 through 2131361797 belong
	 * to no field in this class.
	 */
	public static final int abc_config_activityDefaultDur = 2131361792;
	public static final int abc_config_activityShortDur = 2131361793;
	public static final int app_bar_elevation_anim_duration = 2131361798;
	public static final int app_scale_percent = 2131361799;
	/**
	 * Blank final assigned 2131361800 in the static block, which places it between
	 * app_scale_percent at 2131361799 and bn_snackbar_unarchived_max_lines at 2131361802 in
	 * numeric order, though its value does not appear on this line.
	 */
	public static final int article_default_margin;
	public static final int bn_snackbar_unarchived_max_lines = 2131361802;
	public static final int bottom_sheet_slide_duration = 2131361805;
	public static final int cancel_button_image_alpha = 2131361806;
	public static final int config_tooltipAnimTime = 2131361809;
	public static final int default_font_size_index = 2131361812;
	/**
	 * Also a blank final, set to 2131361813, one past default_font_size_index at 2131361812;
	 * because it is not a constant expression, code testing for it cannot use it as a switch case
	 * label and needs an if comparison instead.
	 */
	public static final int default_font_size_index_for_drp;
	public static final int default_grid_num_columns = 2131361814;
	public static final int design_snackbar_text_max_lines = 2131361816;
	public static final int design_tab_indicator_anim_duration_ms = 2131361817;
	public static final int find_in_book_list_count = 2131361821;
	public static final int font_change_delay = 2131361822;
	public static final int google_play_services_version = 2131361825;
	public static final int hide_password_duration = 2131361829;
	public static final int ll_bad_network_upload_interval_seconds = 2131361839;
	public static final int ll_best_network_upload_interval_seconds = 2131361840;
	public static final int ll_decent_network_upload_interval_seconds = 2131361841;
	public static final int ll_default_places_channel_priority = 2131361842;
	public static final int ll_default_push_channel_priority = 2131361843;
	public static final int ll_great_network_upload_interval_seconds = 2131361844;
	public static final int ll_location_fastest_update_interval_minutes = 2131361845;
	public static final int ll_location_max_wait_time_minutes = 2131361846;
	public static final int ll_location_priority = 2131361847;
	public static final int ll_location_update_interval_minutes = 2131361848;
	public static final int ll_max_monitoring_regions = 2131361849;
	public static final int ll_max_region_dwell_time = 2131361850;
	public static final int ll_min_region_dwell_time = 2131361851;
	public static final int ll_region_throttle_time = 2131361852;
	public static final int ll_session_timeout_seconds = 2131361853;
	public static final int ll_wifi_upload_interval_seconds = 2131361854;
	public static final int m3_btn_anim_delay_ms = 2131361856;
	public static final int m3_btn_anim_duration_ms = 2131361857;
	public static final int m3_card_anim_delay_ms = 2131361858;
	public static final int m3_card_anim_duration_ms = 2131361859;
	public static final int m3_chip_anim_duration = 2131361860;
	/**
	 * The m3_sys_motion_duration fields run extra_long, long, medium and short with numbers 1 to 4
	 * in each, taking 2131361861 through 2131361876 with no gaps, sixteen values in all.
	 */
	public static final int m3_sys_motion_duration_extra_long1 = 2131361861;
	public static final int m3_sys_motion_duration_extra_long2 = 2131361862;
	public static final int m3_sys_motion_duration_extra_long3 = 2131361863;
	public static final int m3_sys_motion_duration_extra_long4 = 2131361864;
	public static final int m3_sys_motion_duration_long1 = 2131361865;
	public static final int m3_sys_motion_duration_long2 = 2131361866;
	public static final int m3_sys_motion_duration_long3 = 2131361867;
	public static final int m3_sys_motion_duration_long4 = 2131361868;
	public static final int m3_sys_motion_duration_medium1 = 2131361869;
	public static final int m3_sys_motion_duration_medium2 = 2131361870;
	public static final int m3_sys_motion_duration_medium3 = 2131361871;
	public static final int m3_sys_motion_duration_medium4 = 2131361872;
	public static final int m3_sys_motion_duration_short1 = 2131361873;
	public static final int m3_sys_motion_duration_short2 = 2131361874;
	public static final int m3_sys_motion_duration_short3 = 2131361875;
	public static final int m3_sys_motion_duration_short4 = 2131361876;
	public static final int material_motion_duration_long_1 = 2131361884;
	public static final int material_motion_duration_long_2 = 2131361885;
	public static final int material_motion_duration_medium_1 = 2131361886;
	public static final int material_motion_duration_medium_2 = 2131361887;
	public static final int material_motion_duration_short_1 = 2131361888;
	public static final int material_motion_duration_short_2 = 2131361889;
	public static final int material_motion_path = 2131361890;
	/**
	 * max__text_font_size at 2131361891 and min__text_font_size at 2131361900 are nine apart; the
	 * double underscore is part of each name, so references must spell it the same way.
	 */
	public static final int max__text_font_size = 2131361891;
	public static final int min__text_font_size = 2131361900;
	public static final int mini_lookup_webview_large_text_size = 2131361901;
	public static final int mini_lookup_webview_text_size = 2131361902;
	public static final int mtrl_badge_max_character_count = 2131361906;
	public static final int mtrl_btn_anim_delay_ms = 2131361907;
	public static final int mtrl_btn_anim_duration_ms = 2131361908;
	public static final int mtrl_calendar_header_orientation = 2131361909;
	public static final int mtrl_calendar_selection_text_lines = 2131361910;
	public static final int mtrl_calendar_year_selector_span = 2131361911;
	public static final int mtrl_card_anim_delay_ms = 2131361912;
	public static final int mtrl_card_anim_duration_ms = 2131361913;
	public static final int mtrl_chip_anim_duration = 2131361914;
	public static final int mtrl_switch_thumb_motion_duration = 2131361915;
	public static final int mtrl_switch_thumb_post_morphing_duration = 2131361916;
	public static final int mtrl_switch_thumb_pre_morphing_duration = 2131361917;
	public static final int mtrl_switch_thumb_pressed_duration = 2131361918;
	public static final int mtrl_switch_thumb_viewport_center_coordinate = 2131361919;
	public static final int mtrl_switch_thumb_viewport_size = 2131361920;
	public static final int mtrl_switch_track_viewport_height = 2131361921;
	public static final int mtrl_switch_track_viewport_width = 2131361922;
	public static final int mtrl_tab_indicator_anim_duration_ms = 2131361923;
	public static final int mtrl_view_gone = 2131361924;
	public static final int mtrl_view_invisible = 2131361925;
	public static final int mtrl_view_visible = 2131361926;
	public static final int nookLongAnimTime = 2131361927;
	public static final int nookMediumAnimTime = 2131361928;
	public static final int nookShortAnimTime = 2131361929;
	public static final int note_max_length = 2131361930;
	public static final int preferences_detail_pane_weight = 2131361941;
	public static final int preferences_header_pane_weight = 2131361942;
	public static final int product_view_2_grid_num_columns = 2131361943;
	/**
	 * Third blank final, set to 2131361951 in the static block, inside the gap between
	 * product_view_2_grid_num_columns at 2131361943 and show_password_duration at 2131361960.
	 */
	public static final int s_multi_window_change_size_delay;
	public static final int show_password_duration = 2131361960;
	public static final int status_bar_notification_info_maxnum = 2131361962;
	public static final int width_320 = 2131361972;
	public static final int width_400 = 2131361973;
	public static final int width_480 = 2131361974;
	public static final int width_540 = 2131361975;
	public static final int width_600 = 2131361976;
	public static final int width_620 = 2131361977;

	/**
	 * Runs once during class initialization and must assign each of the three blank finals exactly
	 * once; leaving one out or assigning it twice is a compile error. Values set here reach
	 * callers at run time, so changing one does not require recompiling them, whereas edits to the
	 * initialized fields do.
	 */
	static
	{
		article_default_margin = 2131361800;
		default_font_size_index_for_drp = 2131361813;
		s_multi_window_change_size_delay = 2131361951;
	}
}
