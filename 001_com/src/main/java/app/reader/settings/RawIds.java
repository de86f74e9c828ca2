/*
 * Maps raw names to fixed int values from 2131820546 to 2131820589, rising in listed order;
 * turn_page is the one blank final, given 2131820585 in the static block, so it is read at run
 * time and cannot be a switch case label.
 */
package app.reader.settings;

public abstract class RawIds
{
	public static final int caffeinesnake = 2131820546;
	/**
	 * The centerflip values follow the names in text order, not numeric order: centerflip1 is
	 * 2131820548, centerflip10 through centerflip19 take 2131820549 to 2131820558, and centerflip2
	 * comes after them at 2131820559, so adding a frame number to centerflip0 does not give that
	 * frame: centerflip0 plus 2 is 2131820549, which is centerflip10.
	 */
	public static final int centerflip0 = 2131820547;
	public static final int centerflip1 = 2131820548;
	public static final int centerflip10 = 2131820549;
	public static final int centerflip11 = 2131820550;
	public static final int centerflip12 = 2131820551;
	public static final int centerflip13 = 2131820552;
	public static final int centerflip14 = 2131820553;
	public static final int centerflip15 = 2131820554;
	public static final int centerflip16 = 2131820555;
	public static final int centerflip17 = 2131820556;
	public static final int centerflip18 = 2131820557;
	public static final int centerflip19 = 2131820558;
	public static final int centerflip2 = 2131820559;
	public static final int centerflip20 = 2131820560;
	public static final int centerflip21 = 2131820561;
	public static final int centerflip22 = 2131820562;
	public static final int centerflip23 = 2131820563;
	public static final int centerflip24 = 2131820564;
	public static final int centerflip3 = 2131820565;
	public static final int centerflip4 = 2131820566;
	public static final int centerflip5 = 2131820567;
	public static final int centerflip6 = 2131820568;
	public static final int centerflip7 = 2131820569;
	public static final int centerflip8 = 2131820570;
	public static final int centerflip9 = 2131820571;
	public static final int firebase_common_keep = 2131820573;
	public static final int firebase_crashlytics_keep = 2131820574;
	public static final int keypressreturn = 2131820579;
	public static final int page_turn = 2131820580;
	public static final int pageturn = 2131820581;
	public static final int pixiedust = 2131820582;
	public static final int turn_page;
	public static final int webview_dictionary_pagination = 2131820587;
	public static final int webview_terms_pagination = 2131820588;
	public static final int webview_text_content_pagination = 2131820589;

	static
	{
		turn_page = 2131820585;
	}
}
