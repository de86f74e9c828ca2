/*
 * Supplies fixed reader parameters through one lazily created shared instance: the list of
 * selectable typefaces and two constant feature flags. The typeface list is built on the first
 * request, wrapped as unmodifiable and cached, so every later call returns the same list object
 * and callers cannot add or remove entries. Each entry pairs a numeric id with a display name and
 * a font asset path.
 */
package com.bn.nook.drpreader;

import com.bn.nook.drpcommon.IParameters;
import com.bn.nook.reader.lib.model.TypefaceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Parameters implements IParameters {

	private static Parameters sParametersInstance;

	private List<TypefaceInfo> mTypefaceInfoList;

	/**
	 * Creates the instance on the first call; later calls return that same instance.
	 */
	public static Parameters getInstance() {
		if (sParametersInstance == null) {
			sParametersInstance = new Parameters();
		}

		return sParametersInstance;
	}

	private Parameters() {
	}

	/**
	 * Ids run 1 to 7 in list order, so an id of 3 picks the Georgia entry.
	 */
	public List<TypefaceInfo> getAvaialbaleTypefaces() {
		if (mTypefaceInfoList == null) {
			List<TypefaceInfo> typefaceInfos = new ArrayList<TypefaceInfo>();
			typefaceInfos
					.add(new TypefaceInfo(1, "Baskerville",
							"/fonts/Baskerville-Regular.ttf"));
			typefaceInfos.add(new TypefaceInfo(2, "Malabar",
					"/fonts/Malabar-Regular.ttf"));
			typefaceInfos.add(new TypefaceInfo(3, "Georgia",
					"/fonts/Georgia-Regular.ttf"));
			typefaceInfos.add(new TypefaceInfo(4, "Ascender Sans",
					"/fonts/AscenderSans-Regular.ttf"));
			typefaceInfos.add(new TypefaceInfo(5, "Mundo Sans",
					"/fonts/MundoSans-Regular.ttf"));
			typefaceInfos.add(new TypefaceInfo(6, "Joanna Sans",
					"/fonts/JoannaSans-Regular.ttf"));
			typefaceInfos.add(new TypefaceInfo(7, "OpenDyslexic",
					"/fonts/OpenDyslexic-Regular.ttf"));
			mTypefaceInfoList = Collections.unmodifiableList(typefaceInfos);
		}

		return mTypefaceInfoList;
	}

    /**
     * Constant answers to the IParameters queries: HTML image correction is reported as not
     * needed, and bookmark updates are reported as asynchronous.
     */
    public boolean isHtmlImagesCorrectionRequired() {
        return false;
    }

	public boolean asyncBookmarksUpdate() {
		return true;
	}
}
