/*
 * Maps animation names to fixed int values and has no behaviour of its own; code reads the static
 * fields directly. Most fields are constant variables, but eight are blank finals given their
 * values in the static initializer, which runs once, the first time the class is initialized.
 */
package app.reader.settings;

/**
 * Declared abstract with no abstract members, so new AnimationIds() does not compile, while the
 * implicit constructor still lets a subclass exist.
 */
public abstract class AnimationIds
{
	/**
	 * Values ascend in the same order as the names are listed, starting here at 2130771968 and
	 * ending at 2130772053 for spread_zoomout, with some numbers skipped: after
	 * design_snackbar_out at 2130771997 come fade_in 2130771998, fade_out 2130771999 and then
	 * fragment_fast_out_extra_slow_in at 2130772001, so 2130772000 is matched by no field here.
	 */
	public static final int abc_fade_in = 2130771968;
	public static final int abc_fade_out = 2130771969;
	public static final int abc_grow_fade_in_from_bottom = 2130771970;
	public static final int abc_popup_enter = 2130771971;
	public static final int abc_popup_exit = 2130771972;
	public static final int abc_shrink_fade_out_from_bottom = 2130771973;
	public static final int abc_slide_in_bottom = 2130771974;
	public static final int abc_slide_in_top = 2130771975;
	public static final int abc_slide_out_bottom = 2130771976;
	public static final int abc_slide_out_top = 2130771977;
	public static final int abc_tooltip_enter = 2130771978;
	public static final int abc_tooltip_exit = 2130771979;
	public static final int anim_slide_down_in = 2130771980;
	public static final int anim_slide_down_out = 2130771981;
	public static final int btn_checkbox_to_checked_box_inner_merged_animation = 2130771982;
	public static final int btn_checkbox_to_checked_box_outer_merged_animation = 2130771983;
	public static final int btn_checkbox_to_checked_icon_null_animation = 2130771984;
	public static final int btn_checkbox_to_unchecked_box_inner_merged_animation = 2130771985;
	public static final int btn_checkbox_to_unchecked_check_path_merged_animation = 2130771986;
	public static final int btn_checkbox_to_unchecked_icon_null_animation = 2130771987;
	public static final int btn_radio_to_off_mtrl_dot_group_animation = 2130771988;
	public static final int btn_radio_to_off_mtrl_ring_outer_animation = 2130771989;
	public static final int btn_radio_to_off_mtrl_ring_outer_path_animation = 2130771990;
	public static final int btn_radio_to_on_mtrl_dot_group_animation = 2130771991;
	public static final int btn_radio_to_on_mtrl_ring_outer_animation = 2130771992;
	public static final int btn_radio_to_on_mtrl_ring_outer_path_animation = 2130771993;
	public static final int design_bottom_sheet_slide_in = 2130771994;
	public static final int design_bottom_sheet_slide_out = 2130771995;
	public static final int design_snackbar_in = 2130771996;
	public static final int design_snackbar_out = 2130771997;
	/**
	 * A blank final, so unlike the initialized fields it is not a constant expression: other
	 * classes read it at run time instead of having the number inlined, reading it triggers
	 * initialization of AnimationIds, and it cannot serve as a switch case label.
	 */
	public static final int fade_in;
	public static final int fade_out;
	public static final int fragment_fast_out_extra_slow_in = 2130772001;
	public static final int gallery_transition_in;
	public static final int gallery_transition_out;
	public static final int hydraulic_brake_interpolator = 2130772007;
	public static final int linear_indeterminate_line1_head_interpolator = 2130772010;
	public static final int linear_indeterminate_line1_tail_interpolator = 2130772011;
	public static final int linear_indeterminate_line2_head_interpolator = 2130772012;
	public static final int linear_indeterminate_line2_tail_interpolator = 2130772013;
	public static final int m3_bottom_sheet_slide_in = 2130772014;
	public static final int m3_bottom_sheet_slide_out = 2130772015;
	public static final int m3_motion_fade_enter = 2130772016;
	public static final int m3_motion_fade_exit = 2130772017;
	public static final int m3_side_sheet_slide_in = 2130772018;
	public static final int m3_side_sheet_slide_out = 2130772019;
	public static final int mtrl_bottom_sheet_slide_in = 2130772022;
	public static final int mtrl_bottom_sheet_slide_out = 2130772023;
	public static final int mtrl_card_lowers_interpolator = 2130772024;
	public static final int my_slide_down_in;
	public static final int my_slide_down_out;
	public static final int my_slide_top = 2130772027;
	public static final int my_slide_top_to_bottom = 2130772028;
	public static final int no_anim = 2130772029;
	public static final int popover_enter;
	public static final int popover_exit;
	public static final int popover_v5_bottom_arrow_enter = 2130772032;
	public static final int popover_v5_left_arrow_enter = 2130772033;
	public static final int popover_v5_right_arrow_enter = 2130772034;
	public static final int popover_v5_top_arrow_enter = 2130772035;
	public static final int scrubber_anim_slide_down_in = 2130772038;
	public static final int scrubber_anim_slide_down_out = 2130772039;
	public static final int slide_down_enter = 2130772041;
	public static final int slide_down_exit = 2130772042;
	public static final int slide_in_left = 2130772043;
	public static final int slide_in_right = 2130772044;
	public static final int slide_out_left = 2130772047;
	public static final int slide_out_right = 2130772048;
	public static final int slide_up_enter = 2130772050;
	public static final int slide_up_exit = 2130772051;
	public static final int spread_zoomin = 2130772052;
	public static final int spread_zoomout = 2130772053;

	/**
	 * Assigns the eight blank finals exactly once each, as definite-assignment rules require;
	 * dropping a line here or assigning a field twice stops the class from compiling. Since these
	 * values are not inlined, changing one here reaches callers without recompiling them, unlike
	 * the initialized fields above.
	 */
	static
	{
		fade_in = 2130771998;
		fade_out = 2130771999;
		gallery_transition_in = 2130772002;
		gallery_transition_out = 2130772003;
		my_slide_down_in = 2130772025;
		my_slide_down_out = 2130772026;
		popover_enter = 2130772030;
		popover_exit = 2130772031;
	}
}
