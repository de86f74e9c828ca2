/*
 * Maps small integer font codes to font file names and loads each font from the app's "fonts/"
 * asset folder. Fonts are loaded lazily and kept in a static cache, so each code is read from
 * assets at most once per process. getTypeface is the entry point, and it calls getFontByCode only
 * on a cache miss.
 */
package com.adobe.mobile_playpanel.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

public class FontManager {

	/**
	 * The cache is keyed by the code passed to getTypeface, not by file name. So two unknown codes
	 * get separate entries even though both resolve to the same default file.
	 */
	@SuppressLint("UseSparseArrays")
	private static HashMap<Integer,Typeface> fontCache = new HashMap<Integer,Typeface>();
	public static final int ROBOTO_REGULAR = 1;
	public static final int ROBOTO_THIN = 2;
	public static final int ROBOTO_THIN_ITALIC = 3;
	public static final int ROBOTO_LIGHT = 4;
	public static final int ROBOTO_BOLD = 5;
	public static final int ADOBE_CLEAN_LIGHT = 6;
	public static final int ADOBE_CLEAN_REGULAR = 7;
	public static final int ADOBE_CLEAN_BOLD = 8;
	public static final int ADOBE_CLEAN_BOLD_ITALIC = 9;

	public static String getFontByCode(int code){
		String fontName="";
		switch(code){
		case ROBOTO_REGULAR:
			fontName = "Roboto-Regular.ttf";
			break;
		case ROBOTO_THIN:
			fontName = "Roboto-Thin.ttf";
			break;
		case ROBOTO_THIN_ITALIC:
			fontName = "Roboto-ThinItalic.ttf";
			break;
		case ROBOTO_LIGHT:
			fontName = "Roboto-Light.ttf";
			break;
		case ROBOTO_BOLD:
			fontName = "Roboto-Bold.ttf";
			break;
		case ADOBE_CLEAN_LIGHT:
			fontName = "AdobeClean-Light.ttf";
			break;
		case ADOBE_CLEAN_REGULAR:
			fontName = "AdobeClean-Regular.ttf";
			break;
		case ADOBE_CLEAN_BOLD:
			fontName = "AdobeClean-Bold.ttf";
			break;
		case ADOBE_CLEAN_BOLD_ITALIC:
			fontName = "AdobeClean-BoldIt.ttf";
			break;
		// Any code outside 1–9, including 0 and negative values, falls back to the regular Roboto
		// file. So the empty initial value is never returned.
		default:
			fontName = "Roboto-Regular.ttf";
			break;
		}
		return fontName;
	}

	/**
	 * The view is used only to reach its context's assets. For example, the first call with code 4
	 * loads "fonts/Roboto-Light.ttf" and stores it under key 4. A second call with code 4 returns
	 * that same object without reading assets.
	 */
	public static Typeface getTypeface(View v,int typefacedId) {
		// Check if the typeface is already in cache
		Typeface typeface;

		if (fontCache.containsKey(typefacedId)) {
			typeface = fontCache.get(typefacedId);

		} else {

			String fontName = getFontByCode(typefacedId);
			// Create the typeface from assets and add it to cache
			typeface = Typeface.createFromAsset(v.getContext().getAssets(), 
					"fonts/" + fontName);
			fontCache.put(typefacedId, typeface);

		}

		return typeface;

	}

	public static void changeFonts(ViewGroup root, Activity act,int typefaceId) {
	}  


	public static void changeViewFont(View vroot, int typefaceId) {
	}



}
