/*
 * Maps menu names to fixed int values from 2131623936 to 2131623970, rising in listed order;
 * actions_menu alone is a blank final, set in the static block, so only it is read at run time
 * instead of inlined.
 */
package app.reader.settings;

public abstract class MenuIds
{
	public static final int actions_menu;
	public static final int inbox_actions_menu = 2131623941;
	public static final int main = 2131623946;
	public static final int quote_of_the_day_share_edit_menu = 2131623954;
	public static final int quote_of_the_day_share_menu = 2131623955;
	public static final int reader_activity_actions = 2131623956;
	public static final int reader_activity_drp_actions = 2131623957;
	public static final int reader_activity_pdf_actions = 2131623958;
	public static final int reader_lookup_actions = 2131623959;
	public static final int reader_lookup_full_actions = 2131623960;
	public static final int reader_note_actions = 2131623961;
	public static final int selection = 2131623967;
	public static final int web_view = 2131623970;

	static
	{
		actions_menu = 2131623936;
	}
}
