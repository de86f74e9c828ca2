/*
 * Maps array names to fixed int values from 2130903042 to 2130903085, ascending in listed order;
 * all but drp_reader_actions are constant variables that callers inline when they are compiled.
 */
package app.reader.settings;

public abstract class ArrayIds
{
	public static final int best_color_cover_spec_size = 2130903042;
	public static final int best_color_cover_spec_string = 2130903043;
	public static final int best_mono_cover_spec_size = 2130903044;
	public static final int best_mono_cover_spec_string = 2130903045;
	public static final int drpAnimationArray = 2130903050;
	public static final int drpAnimationValues = 2130903051;
	public static final int drp_fonts_array = 2130903052;
	public static final int drp_reader_actions;
	public static final int epub2PageModeArray = 2130903054;
	public static final int epub2PageModeValues = 2130903055;
	public static final int epubAnimationArray = 2130903056;
	public static final int epubAnimationValues = 2130903057;
	public static final int font_weight_values = 2130903063;
	public static final int font_weights = 2130903064;
	public static final int fonts_array = 2130903065;
	public static final int fonts_array_custom = 2130903066;
	public static final int readerOrientationArray = 2130903069;
	public static final int readerOrientationValues = 2130903070;
	public static final int upgrade_messages = 2130903082;
	public static final int upgrade_messages_nook_device = 2130903083;
	public static final int view_types = 2130903084;
	public static final int view_types_with_large_grid = 2130903085;

	/**
	 * drp_reader_actions gets 2130903053 here, between drp_fonts_array at 2130903052 and
	 * epub2PageModeArray at 2130903054, so it is read at run time, its first use initializes
	 * ArrayIds, and it cannot be a switch case label.
	 */
	static
	{
		drp_reader_actions = 2130903053;
	}
}
