/*
 * Table of named int constants, all compile-time constants except epub3_activity_menu. That field
 * is assigned in the static block, so callers read it at run time instead of inlining it, and it
 * cannot be a switch case label.
 */
package reader.ui;

public abstract class MenuIds
{
	public static final int actions_menu=0x7f0e0000;
	public static final int epub3_activity_menu;
	
	static {
	
		epub3_activity_menu=0x7f0e0003 ;
	}
	public static final int inbox_actions_menu=0x7f0e0005;
	public static final int main=0x7f0e000a;
	public static final int quote_of_the_day_share_edit_menu=0x7f0e0012;
	public static final int quote_of_the_day_share_menu=0x7f0e0013;
	public static final int reader_activity_actions=0x7f0e0014;
	public static final int reader_activity_drp_actions=0x7f0e0015;
	public static final int reader_activity_pdf_actions=0x7f0e0016;
	public static final int reader_lookup_actions=0x7f0e0017;
	public static final int reader_lookup_full_actions=0x7f0e0018;
	public static final int reader_note_actions=0x7f0e0019;
	public static final int selection=0x7f0e001f;
	public static final int web_view=0x7f0e0022;
}
