/*
 * Holds a flat table of named int constants with no methods. Because the class is abstract, it
 * cannot be instantiated directly. Names group by prefix (abc_, ll_, m3_, mtrl_, width_ and
 * others). Down the file the values rise in declaration order, with gaps where no entry is listed.
 * Every field but one is a compile-time constant.
 */
package reader.ui;

public abstract class DimensionIds
{
	/**
	 * A static final int initialised with a literal is a compile-time constant, so javac copies
	 * its value into each class that reads it. Changing a value here reaches those classes only
	 * after they are recompiled too.
	 */
	public static final int abc_config_activityDefaultDur=0x7f0a0000;
	public static final int abc_config_activityShortDur=0x7f0a0001;
	public static final int app_bar_elevation_anim_duration=0x7f0a0006;
	public static final int app_scale_percent=0x7f0a0007;
	public static final int bn_snackbar_unarchived_max_lines=0x7f0a000a;
	public static final int bottom_sheet_slide_duration=0x7f0a000d;
	public static final int cancel_button_image_alpha=0x7f0a000e;
	public static final int config_tooltipAnimTime=0x7f0a0011;
	public static final int default_font_size_index=0x7f0a0014;
	public static final int default_font_size_index_for_drp=0x7f0a0015;
	public static final int default_grid_num_columns=0x7f0a0016;
	public static final int design_snackbar_text_max_lines=0x7f0a0018;
	public static final int design_tab_indicator_anim_duration_ms=0x7f0a0019;
	public static final int find_in_book_list_count=0x7f0a001d;
	public static final int font_change_delay=0x7f0a001e;
	public static final int google_play_services_version=0x7f0a0021;
	public static final int hide_password_duration=0x7f0a0025;
	public static final int ll_bad_network_upload_interval_seconds=0x7f0a002f;
	public static final int ll_best_network_upload_interval_seconds=0x7f0a0030;
	public static final int ll_decent_network_upload_interval_seconds=0x7f0a0031;
	public static final int ll_default_places_channel_priority=0x7f0a0032;
	public static final int ll_default_push_channel_priority=0x7f0a0033;
	public static final int ll_great_network_upload_interval_seconds=0x7f0a0034;
	public static final int ll_location_fastest_update_interval_minutes=0x7f0a0035;
	public static final int ll_location_max_wait_time_minutes=0x7f0a0036;
	public static final int ll_location_priority=0x7f0a0037;
	public static final int ll_location_update_interval_minutes=0x7f0a0038;
	public static final int ll_max_monitoring_regions=0x7f0a0039;
	public static final int ll_max_region_dwell_time=0x7f0a003a;
	public static final int ll_min_region_dwell_time=0x7f0a003b;
	public static final int ll_region_throttle_time=0x7f0a003c;
	public static final int ll_session_timeout_seconds=0x7f0a003d;
	public static final int ll_wifi_upload_interval_seconds=0x7f0a003e;
	public static final int m3_btn_anim_delay_ms=0x7f0a0040;
	public static final int m3_btn_anim_duration_ms=0x7f0a0041;
	public static final int m3_card_anim_delay_ms=0x7f0a0042;
	public static final int m3_card_anim_duration_ms=0x7f0a0043;
	public static final int m3_chip_anim_duration=0x7f0a0044;
	public static final int m3_sys_motion_duration_extra_long1=0x7f0a0045;
	public static final int m3_sys_motion_duration_extra_long2=0x7f0a0046;
	public static final int m3_sys_motion_duration_extra_long3=0x7f0a0047;
	public static final int m3_sys_motion_duration_extra_long4=0x7f0a0048;
	public static final int m3_sys_motion_duration_long1=0x7f0a0049;
	public static final int m3_sys_motion_duration_long2=0x7f0a004a;
	public static final int m3_sys_motion_duration_long3=0x7f0a004b;
	public static final int m3_sys_motion_duration_long4=0x7f0a004c;
	public static final int m3_sys_motion_duration_medium1=0x7f0a004d;
	public static final int m3_sys_motion_duration_medium2=0x7f0a004e;
	public static final int m3_sys_motion_duration_medium3=0x7f0a004f;
	public static final int m3_sys_motion_duration_medium4=0x7f0a0050;
	public static final int m3_sys_motion_duration_short1=0x7f0a0051;
	public static final int m3_sys_motion_duration_short2=0x7f0a0052;
	public static final int m3_sys_motion_duration_short3=0x7f0a0053;
	public static final int m3_sys_motion_duration_short4=0x7f0a0054;
	public static final int material_motion_duration_long_1=0x7f0a005c;
	public static final int material_motion_duration_long_2=0x7f0a005d;
	public static final int material_motion_duration_medium_1=0x7f0a005e;
	public static final int material_motion_duration_medium_2=0x7f0a005f;
	public static final int material_motion_duration_short_1=0x7f0a0060;
	public static final int material_motion_duration_short_2=0x7f0a0061;
	public static final int material_motion_path=0x7f0a0062;
	/**
	 * The double underscore is part of this identifier and of min__text_font_size, so references
	 * elsewhere must spell it exactly the same way.
	 */
	public static final int max__text_font_size=0x7f0a0063;
	public static final int min__text_font_size=0x7f0a006c;
	public static final int mini_lookup_webview_large_text_size=0x7f0a006d;
	public static final int mini_lookup_webview_text_size=0x7f0a006e;
	public static final int mtrl_badge_max_character_count=0x7f0a0072;
	public static final int mtrl_btn_anim_delay_ms=0x7f0a0073;
	public static final int mtrl_btn_anim_duration_ms=0x7f0a0074;
	public static final int mtrl_calendar_header_orientation=0x7f0a0075;
	public static final int mtrl_calendar_selection_text_lines=0x7f0a0076;
	public static final int mtrl_calendar_year_selector_span=0x7f0a0077;
	public static final int mtrl_card_anim_delay_ms=0x7f0a0078;
	public static final int mtrl_card_anim_duration_ms=0x7f0a0079;
	public static final int mtrl_chip_anim_duration=0x7f0a007a;
	public static final int mtrl_switch_thumb_motion_duration=0x7f0a007b;
	public static final int mtrl_switch_thumb_post_morphing_duration=0x7f0a007c;
	public static final int mtrl_switch_thumb_pre_morphing_duration=0x7f0a007d;
	public static final int mtrl_switch_thumb_pressed_duration=0x7f0a007e;
	public static final int mtrl_switch_thumb_viewport_center_coordinate=0x7f0a007f;
	public static final int mtrl_switch_thumb_viewport_size=0x7f0a0080;
	public static final int mtrl_switch_track_viewport_height=0x7f0a0081;
	public static final int mtrl_switch_track_viewport_width=0x7f0a0082;
	public static final int mtrl_tab_indicator_anim_duration_ms=0x7f0a0083;
	public static final int mtrl_view_gone=0x7f0a0084;
	public static final int mtrl_view_invisible=0x7f0a0085;
	public static final int mtrl_view_visible=0x7f0a0086;
	public static final int nookLongAnimTime=0x7f0a0087;
	public static final int nookMediumAnimTime=0x7f0a0088;
	public static final int nookShortAnimTime=0x7f0a0089;
	public static final int note_max_length=0x7f0a008a;
	public static final int preferences_detail_pane_weight=0x7f0a0095;
	public static final int preferences_header_pane_weight=0x7f0a0096;
	public static final int product_view_2_grid_num_columns=0x7f0a0097;
	/**
	 * This field is declared blank and assigned in the static block below, so unlike its
	 * neighbours it is not a compile-time constant. Readers fetch it at run time after class
	 * initialisation, and it cannot be used as a switch case label or an annotation argument.
	 */
	public static final int s_multi_window_change_size_delay;
	
	static {

		// A blank final must be assigned exactly once, so removing this line or adding a second
		// assignment fails to compile. The value still follows the rising order of the table.
		s_multi_window_change_size_delay=0x7f0a009f ;
	}
	 /**
	  * From here the fields are ordinary compile-time constants again. Declaring them after the
	  * static block does not delay them, because constant fields are set before any static
	  * initialiser runs.
	  */
	 public static final int show_password_duration=0x7f0a00a8;
	 public static final int status_bar_notification_info_maxnum=0x7f0a00aa;
	 /**
	  * The number in each width_ name appears only in the name. The values held are consecutive
	  * and unrelated to 320 through 620, so doing arithmetic on them as widths gives meaningless
	  * results.
	  */
	 public static final int width_320=0x7f0a00b4;
	 public static final int width_400=0x7f0a00b5;
	 public static final int width_480=0x7f0a00b6;
	 public static final int width_540=0x7f0a00b7;
	 public static final int width_600=0x7f0a00b8;
	 public static final int width_620=0x7f0a00b9;
}
