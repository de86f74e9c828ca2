/*
 * Declares the bookmark-update mode, the HTML image correction flag and the typefaces offered.
 */
package com.bn.nook.drpcommon;

import com.bn.nook.reader.lib.model.TypefaceInfo;

import java.util.List;

public interface IParameters
{
	boolean asyncBookmarksUpdate();

	boolean isHtmlImagesCorrectionRequired();
	
	List<TypefaceInfo> getAvaialbaleTypefaces();
}
