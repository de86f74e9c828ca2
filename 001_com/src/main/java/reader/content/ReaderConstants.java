/*
 * Groups static reader settings: a debug flag from the app configuration, theme palettes, zoom,
 * margin and font-size choices, default display flags and sizes, and the accepted orientation
 * names.
 */
package reader.content;

import java.util.Arrays;
import java.util.List;

import config.AppConfig;

public abstract class ReaderConstants {
	public static final boolean debugEnabled = AppConfig.DEBUG;
	public static abstract class ThemeResources {
		/**
		 * The light and dark palettes each hold six hex colour strings, so an index valid in one
		 * is valid in the other.
		 */
		public static final String lightColors[] = new String[]
		{
			"#ffffff", "#ffebde", "#dccac0", "#e3e3e3", "#7a7879", "#000000"
		};
		public static final String darkColors[] = new String[]
		{
			"#1A1A1A", "#5F4536", "#2F0F02", "#1A1A1A", "#E1DDDE", "#A0A0A0"
		};
		public static final String zoomLevels[] = new String[]
		{
			"125%", "150%", "200%"
		};
		public static final String marginValues[] = new String[]
		{
			"17px", "47px", "67px"
		};
		/**
		 * Ten sizes in ascending order, from 19 to 37.
		 */
		public static final int fontSizes[] = new int[]
		{
			19, 20, 21, 23, 24, 26, 29, 31, 34, 37
		};
	}
	public static abstract class ReaderDefaults {
		public static boolean keepScreenOn;
		public static boolean fullScreen;
		public static boolean showToolbar = true;
		public static int defaultWidth = 180;
		public static int defaultHeight = 130;
		static { keepScreenOn = true; fullScreen = false; }
	}
	public static abstract class OrientationValues {
		/**
		 * Arrays.asList returns fixed-size lists, so adding or removing elements throws
		 * UnsupportedOperationException.
		 */
		public static final List<String> basicOrientations = Arrays.asList(new String[]
		{
			"portrait", "landscape", "auto"
		});
		public static final List<String> allOrientations = Arrays.asList(new String[]
		{
			"portrait", "landscape", "none", "both", "auto"
		});
	}
}
