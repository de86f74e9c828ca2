/*
 * Table of named int constants in two groups. The eight shader entries are declared blank and
 * assigned in the static block, which makes them run-time values that are not inlined into callers
 * and cannot be case labels. The other ten are ordinary compile-time constants. Values rise within
 * each group but interleave across the two.
 */
package reader.ui;

public abstract class RawIds
{
	public static final int bitmap_fold_back_fragment_shader;
	public static final int bitmap_fragment_shader;
	public static final int fold_back_fragment_shader;
	public static final int fold_back_vertex_shader;
	public static final int fragment_shader;
	public static final int shadow_fragment_shader;
	public static final int shadow_vertex_shader;
	public static final int vertex_shader;
	
	static {
	
		// Each blank final must be assigned exactly once in this block, or the class fails to
		// compile.
		bitmap_fold_back_fragment_shader=0x7f110000 ;
		bitmap_fragment_shader=0x7f110001 ;
		fold_back_fragment_shader=0x7f11001f ;
		fold_back_vertex_shader=0x7f110020 ;
		fragment_shader=0x7f110021 ;
		shadow_fragment_shader=0x7f110027 ;
		shadow_vertex_shader=0x7f110028 ;
		vertex_shader=0x7f11002a ;
	}
	
	  public static final int caffeinesnake=0x7f110002;
	  public static final int firebase_common_keep=0x7f11001d;
	  public static final int firebase_crashlytics_keep=0x7f11001e;
	  public static final int keypressreturn=0x7f110023;
	  public static final int pageturn=0x7f110025;
	  public static final int pixiedust=0x7f110026;
	  public static final int turn_page=0x7f110029;
	  public static final int webview_dictionary_pagination=0x7f11002b;
	  public static final int webview_terms_pagination=0x7f11002c;
	  public static final int webview_text_content_pagination=0x7f11002d;
}
